-- The asset mail templates ($Name: the values the sender fills in): expiry and warranty-expiry notices to the
-- technicians (told 7 days before), and the notices to a user given or relieved of assets; with the asset
-- fields their tables show.
INSERT INTO NotificationContent (NOTIFICATIONTYPE, SUBJECT, CONTENT, ESCALATEBEFORE) SELECT v.t, v.s, v.c, v.b FROM (VALUES
  ('Notify_Asset_Expiry', 'Assets nearing their expiry', 'These assets expire soon:<br>$Expired Assets', 7),
  ('Notify_Asset_Warranty_Expiry', 'Asset warranties nearing their expiry', 'The warranties of these assets expire soon:<br>$Expired Assets', 7),
  ('AssignOwnerNotification', 'Assets assigned to $User', 'Dear $User,<br>these assets are now assigned to you ($Department):<br>$Assigned Assets', NULL),
  ('DeAssignOwnerNotification', 'Assets taken back from $User', 'Dear $User,<br>these assets are no longer assigned to you ($Department):<br>$Assigned Assets', NULL)) AS v (t, s, c, b)
  WHERE NOT EXISTS (SELECT 1 FROM NotificationContent n WHERE n.NOTIFICATIONTYPE = v.t);
INSERT INTO NotificationTemplate (NOTIFICATIONCONTENTID, VARIABLENAME) SELECT n.NOTIFICATIONCONTENTID, v.var FROM NotificationContent n
  JOIN (VALUES ('Notify_Asset_Expiry', 'Expired Assets'), ('Notify_Asset_Warranty_Expiry', 'Expired Assets'), ('AssignOwnerNotification', 'Assigned Assets'),
    ('DeAssignOwnerNotification', 'Assigned Assets')) AS v (t, var) ON v.t = n.NOTIFICATIONTYPE
  WHERE NOT EXISTS (SELECT 1 FROM NotificationTemplate x WHERE x.NOTIFICATIONCONTENTID = n.NOTIFICATIONCONTENTID);
INSERT INTO NotificationTemplateFields (TEMPLATEID, FIELDNAME, COLUMNNAME, TABLENAME, DISPLAYNAME, ISSELECTED, ORDER_BY)
  SELECT x.TEMPLATEID, f.field, f.col, 'Resources', f.label, TRUE, f.pos FROM NotificationTemplate x JOIN NotificationContent n ON n.NOTIFICATIONCONTENTID = x.NOTIFICATIONCONTENTID
  JOIN (VALUES ('Notify_Asset_Expiry', 'name', 'RESOURCENAME', 'sdp.common.name', 1), ('Notify_Asset_Expiry', 'endTime', 'EXPIRYDATE', 'sdp.asset.notification.endtime', 2),
    ('Notify_Asset_Warranty_Expiry', 'name', 'RESOURCENAME', 'sdp.common.name', 1), ('Notify_Asset_Warranty_Expiry', 'endTime', 'WARRANTYEXPIRY', 'sdp.asset.notification.endtime', 2),
    ('AssignOwnerNotification', 'name', 'RESOURCENAME', 'sdp.common.name', 1), ('DeAssignOwnerNotification', 'name', 'RESOURCENAME', 'sdp.common.name', 1))
    AS f (t, field, col, label, pos) ON f.t = n.NOTIFICATIONTYPE
  WHERE NOT EXISTS (SELECT 1 FROM NotificationTemplateFields y WHERE y.TEMPLATEID = x.TEMPLATEID);
