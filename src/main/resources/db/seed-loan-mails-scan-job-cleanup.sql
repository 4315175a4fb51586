-- The loan mail templates ($Name: the values the sender fills in): to the user a loan is made to, extended for,
-- or whose assets came back; each with the table of the loaned assets ($Loaned Assets).
INSERT INTO NotificationContent (NOTIFICATIONTYPE, SUBJECT, CONTENT) SELECT v.t, v.s, v.c FROM (VALUES
  ('NewLoanNotification', 'Loan $Loan: assets lent to $User', 'Dear $User,<br>these assets are lent to you from $From to $To (loan $Loan):<br>$Loaned Assets'),
  ('ExtendLoanNotification', 'Loan $Loan extended', 'Dear $User,<br>the loan $Loan of these assets is extended to $ExtendedTime:<br>$Loaned Assets'),
  ('ReturnAssetNotification', 'Loaned assets returned by $User', 'Dear $User,<br>these assets of loan $Loan are returned:<br>$Loaned Assets')) AS v (t, s, c)
  WHERE NOT EXISTS (SELECT 1 FROM NotificationContent n WHERE n.NOTIFICATIONTYPE = v.t);
INSERT INTO NotificationTemplate (NOTIFICATIONCONTENTID, VARIABLENAME) SELECT n.NOTIFICATIONCONTENTID, 'Loaned Assets' FROM NotificationContent n
  WHERE n.NOTIFICATIONTYPE IN ('NewLoanNotification', 'ExtendLoanNotification', 'ReturnAssetNotification')
  AND NOT EXISTS (SELECT 1 FROM NotificationTemplate x WHERE x.NOTIFICATIONCONTENTID = n.NOTIFICATIONCONTENTID);
INSERT INTO NotificationTemplateFields (TEMPLATEID, FIELDNAME, COLUMNNAME, TABLENAME, DISPLAYNAME, ISSELECTED, ORDER_BY)
  SELECT x.TEMPLATEID, 'name', 'RESOURCENAME', 'Resources', 'sdp.common.name', TRUE, 1 FROM NotificationTemplate x
  JOIN NotificationContent n ON n.NOTIFICATIONCONTENTID = x.NOTIFICATIONCONTENTID
  WHERE n.NOTIFICATIONTYPE IN ('NewLoanNotification', 'ExtendLoanNotification', 'ReturnAssetNotification')
  AND NOT EXISTS (SELECT 1 FROM NotificationTemplateFields y WHERE y.TEMPLATEID = x.TEMPLATEID);
-- The scan-job clean-up: a scan run still open after SCAN_TIMEOUT minutes is closed; job details older than
-- SDP_JOB_INFO_REMOVAL_INTERVAL days are removed.
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('DESKTOPCENTRAL', 'SCAN_TIMEOUT', '60'),
  ('DESKTOPCENTRAL', 'SDP_JOB_INFO_REMOVAL_INTERVAL', '90') ON CONFLICT DO NOTHING;
