-- The XML API's settings row with its defaults.
INSERT INTO APISettings (APISETTINGSID) VALUES (1) ON CONFLICT DO NOTHING;
-- The CMDB post-migration is neither set up nor done on a fresh install.
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('CMDB', 'CMDB_POST_MIGRATION_CONFIGURED', 'false'),
  ('CMDB', 'CMDB_POST_MIGRATION_SCHEDULE_COMPLETED', 'false') ON CONFLICT DO NOTHING;
-- The monitoring tools that send devices to IntegrationRuleServlet; not set up on a fresh install.
INSERT INTO IntegrationService (NAME) VALUES ('Applications Manager'), ('OpManager') ON CONFLICT DO NOTHING;
-- The report types that modules are offered in.
INSERT INTO ReportType (TYPE_NAME) VALUES ('Tabular Reports'), ('Matrix Reports') ON CONFLICT DO NOTHING;
