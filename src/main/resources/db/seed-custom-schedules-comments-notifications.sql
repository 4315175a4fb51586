-- The kinds of bell notification that comments send.
INSERT INTO NotificationAttributes (NOTIFY_TYPE, MESSAGE, ISCOMMONNOTIFICATION) VALUES ('comment-mention', '{0} mentioned you in a comment', FALSE),
  ('comment-reply', '{0} replied to your comment', FALSE) ON CONFLICT DO NOTHING;
