-- Login modules of the sign-in chain; the product's own login runs first on a fresh install.
INSERT INTO AaaPamModule (NAME) VALUES ('SDRelationalLoginModule'), ('RememberMeLoginModule'), ('LDAPLoginModule'),
  ('ADAuthenticationLoginModule') ON CONFLICT DO NOTHING;
INSERT INTO SDPamConf (PAMMODULE_ID, EXECORDER) SELECT PAMMODULE_ID, 1 FROM AaaPamModule WHERE NAME = 'SDRelationalLoginModule' ON CONFLICT DO NOTHING;
-- Scheduled backups on PostgreSQL: every DAILYPGBACKUP days.
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('BACKUPSCHEDULE', 'DAILYPGBACKUP', '1') ON CONFLICT DO NOTHING;
-- A locked account opens again after 30 minutes.
UPDATE AaaPasswordProfile SET UPDATE_INTERVAL = 30 WHERE PASSWDPROFILE_ID = 2 AND UPDATE_INTERVAL IS NULL;
-- Passwords never expire and need no change at the first login until the password policy says otherwise.
UPDATE AaaPasswordProfile SET EXP_AFTER = -1 WHERE EXP_AFTER IS NULL;
UPDATE AaaPasswordProfile SET CHPASSWD_ONFL = FALSE WHERE CHPASSWD_ONFL IS NULL;
-- The password-reset mails ($User: the login name): the link of a forgotten password ($Link), and the notice that it was reset.
INSERT INTO NotificationContent (NOTIFICATIONTYPE, SUBJECT, CONTENT) SELECT v.t, v.s, v.c FROM (VALUES
  ('PasswordResetLink', 'Reset your password', 'Dear $User,<br>to choose a new password, open this link: <a href="$Link">$Link</a><br>If you did not ask for it, ignore this mail.'),
  ('PasswordResetSuccess', 'Your password was reset', 'Dear $User,<br>your password has been reset.')) AS v (t, s, c)
  WHERE NOT EXISTS (SELECT 1 FROM NotificationContent n WHERE n.NOTIFICATIONTYPE = v.t);
-- Default mapping of LDAP attributes to user fields (LDAP_ID NULL: for every directory without its own mapping).
INSERT INTO SDLdapFieldMap (SDFIELDNAME, LDAPFIELDNAME) SELECT v.F, v.L FROM (VALUES ('firstName', 'givenName'), ('lastName', 'sn'),
  ('email', 'mail'), ('phone', 'telephoneNumber'), ('mobile', 'mobile'), ('jobTitle', 'title'), ('department', 'department')) AS v (F, L)
  WHERE NOT EXISTS (SELECT 1 FROM SDLdapFieldMap m WHERE m.LDAP_ID IS NULL AND m.SDFIELDNAME = v.F);
INSERT INTO SDOrgDetail (ORGDETAILID, DISPLAYLOGOINPO) VALUES (1, FALSE) ON CONFLICT DO NOTHING;
-- The set-up wizard of the admin home (no wizard name): its steps in order, the site-level pages.
INSERT INTO SetupWizardModules (WIZARDNAME, MODULENAME, MODULEINDEX) VALUES ('', 'site', 1), ('', 'ophours', 2), ('', 'holidays', 3),
  ('', 'department', 4), ('', 'rule', 5), ('', 'requester', 6), ('', 'technician', 7), ('', 'queues', 8) ON CONFLICT DO NOTHING;
-- Scan settings of /AESettings.do (updated in place there), and the AD import state of /ActiveDirectory.do ('' or a time of 0 = none yet).
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('discovery', 'Scan_Linux_SW', 'true'), ('discovery', 'DISABLE_PING', 'false'),
  ('discovery', 'SYSNAME_OVER_DNSNAME', '0'), ('discovery', 'ADD_UNKNOWN_WORKSTATION', 'true'), ('discovery', 'xml_import', 'false'),
  ('AutoAssign', 'AUTO_ASSIGN_TO_STATE', 'false'), ('AutoAssign', 'NUMBER_OF_DAYS', '30'), ('AutoAssign', 'IS_DELETE_ENABLED', 'false'),
  ('ActiveDirectory', 'LAST_IMPORTED_BY', ''), ('ActiveDirectory', 'LAST_IMPORTED_AT', '0'), ('ActiveDirectory', 'SYNC_DELETED_USER', 'false'),
  ('ActiveDirectory', 'DELETE_USER_TYPE', '') ON CONFLICT DO NOTHING;
INSERT INTO SDADFieldMap (SDFIELDNAME, ADFIELDNAME) SELECT v.F, v.L FROM (VALUES ('firstName', 'givenName'), ('lastName', 'sn'),
  ('email', 'mail'), ('phone', 'telephoneNumber'), ('mobile', 'mobile'), ('jobTitle', 'title'), ('department', 'department')) AS v (F, L)
  WHERE NOT EXISTS (SELECT 1 FROM SDADFieldMap m WHERE m.DOMAIN_ID IS NULL AND m.SDFIELDNAME = v.F);
