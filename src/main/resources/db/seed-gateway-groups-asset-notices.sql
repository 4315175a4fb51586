-- The remote-control methods: the browser gateway and the endpoint-management server's viewer.
INSERT INTO RdsMethods (NAME, DISPLAYNAME, ISJREPLUGINREQUIRED, ISENABLED) VALUES ('Web Remote', 'Web Remote', FALSE, TRUE),
  ('UEM Product', 'UEM Product', FALSE, FALSE) ON CONFLICT DO NOTHING;
-- The web remote gateway: server name ('-' is this host), port, session recording, browser RDP and its
-- port; and the days after which its session history is cleaned up.
INSERT INTO GatewayConf (PARAMETER, PARAMVALUE) VALUES ('serverName', '-'), ('serverPort', '8083'), ('sessionRecording', '1'),
  ('webRDP', 'true'), ('rdpDefaultPort', '3389') ON CONFLICT DO NOTHING;
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('WEBREMOTE', 'CLEANUP', '30') ON CONFLICT DO NOTHING;
-- The worker that sends the asset mails AssetNotificationUtil composes (owner and loan mails).
INSERT INTO TaskEngine_Task (TASK_NAME, CLASS_NAME) VALUES ('AssetNotificationTemplate', 'com.adventnet.servicedesk.asset.task.AssetNotificationTemplate')
  ON CONFLICT DO NOTHING;
-- Assets in store are the stock that replenishment thresholds are checked against.
INSERT INTO AssetReplenishmentStates (RESOURCESTATEID) SELECT RESOURCESTATEID FROM ResourceState WHERE STATEDESC = 'In Store' ON CONFLICT DO NOTHING;
