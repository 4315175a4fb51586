-- Sign-in settings that a fresh install needs: the service of the accounts, the account and
-- password profiles and the normal password rule.
INSERT INTO AaaService (SERVICE_ID, NAME) VALUES (1, 'System') ON CONFLICT DO NOTHING;
INSERT INTO AaaAccAdminProfile (ACCOUNTPROFILE_ID, NAME, ALLOWED_BADLOGIN) VALUES (1, 'Profile 1', 5), (2, 'Profile 2', 5) ON CONFLICT DO NOTHING;
INSERT INTO AaaPasswordProfile (PASSWDPROFILE_ID, NAME, NUMOF_OLDPASSWD) VALUES (2, 'Profile 2', 3) ON CONFLICT DO NOTHING;
UPDATE AaaPasswordProfile SET NUMOF_OLDPASSWD = -1 WHERE NUMOF_OLDPASSWD IS NULL;
INSERT INTO AaaPasswordRule (PASSWDRULE_ID, NAME, MIN_LENGTH, MAX_LENGTH, REQ_MIXEDCASE, NUMOF_SPLCHAR, LOGINNAME_INDEPNDT)
  VALUES (1, 'Normal', 2, 0, FALSE, -1, FALSE) ON CONFLICT DO NOTHING;
UPDATE AaaPassword SET PASSWDRULE_ID = 1 WHERE PASSWDRULE_ID IS NULL;
SELECT setval(pg_get_serial_sequence('aaaservice', 'service_id'), GREATEST((SELECT MAX(SERVICE_ID) FROM AaaService), 100));
SELECT setval(pg_get_serial_sequence('aaaaccadminprofile', 'accountprofile_id'), GREATEST((SELECT MAX(ACCOUNTPROFILE_ID) FROM AaaAccAdminProfile), 100));
SELECT setval(pg_get_serial_sequence('aaapasswordprofile', 'passwdprofile_id'), GREATEST((SELECT MAX(PASSWDPROFILE_ID) FROM AaaPasswordProfile), 100));
SELECT setval(pg_get_serial_sequence('aaapasswordrule', 'passwdrule_id'), GREATEST((SELECT MAX(PASSWDRULE_ID) FROM AaaPasswordRule), 100));
