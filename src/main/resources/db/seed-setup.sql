-- Login modules of the sign-in chain; the product's own login runs first on a fresh install.
INSERT INTO AaaPamModule (NAME) VALUES ('SDRelationalLoginModule'), ('RememberMeLoginModule'), ('LDAPLoginModule'),
  ('ADAuthenticationLoginModule') ON CONFLICT DO NOTHING;
INSERT INTO SDPamConf (PAMMODULE_ID, EXECORDER) SELECT PAMMODULE_ID, 1 FROM AaaPamModule WHERE NAME = 'SDRelationalLoginModule' ON CONFLICT DO NOTHING;
-- Scheduled backups on PostgreSQL: every DAILYPGBACKUP days.
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('BACKUPSCHEDULE', 'DAILYPGBACKUP', '1') ON CONFLICT DO NOTHING;
-- A locked account opens again after 30 minutes.
UPDATE AaaPasswordProfile SET UPDATE_INTERVAL = 30 WHERE PASSWDPROFILE_ID = 2 AND UPDATE_INTERVAL IS NULL;
