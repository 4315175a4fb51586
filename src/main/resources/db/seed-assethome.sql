-- The remote-control methods: the browser gateway and the endpoint-management server's viewer.
INSERT INTO RdsMethods (NAME, DISPLAYNAME, ISJREPLUGINREQUIRED, ISENABLED) VALUES ('Web Remote', 'Web Remote', FALSE, TRUE),
  ('UEM Product', 'UEM Product', FALSE, FALSE) ON CONFLICT DO NOTHING;
-- The worker that sends the asset mails AssetNotificationUtil composes (owner and loan mails).
INSERT INTO TaskEngine_Task (TASK_NAME, CLASS_NAME) VALUES ('AssetNotificationTemplate', 'com.adventnet.servicedesk.asset.task.AssetNotificationTemplate')
  ON CONFLICT DO NOTHING;
-- Assets in store are the stock that replenishment thresholds are checked against.
INSERT INTO AssetReplenishmentStates (RESOURCESTATEID) SELECT RESOURCESTATEID FROM ResourceState WHERE STATEDESC = 'In Store' ON CONFLICT DO NOTHING;
