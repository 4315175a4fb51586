-- Rows that a fresh install needs: the administrator and the guest, their roles, the default
-- helpdesk, organisation, site and department, the base currency and the settings read at start.
INSERT INTO PortalStatus (ID, NAME) VALUES (1, 'New'), (2, 'Pre-Production'), (3, 'Production'), (4, 'Retired'), (5, 'License expired') ON CONFLICT DO NOTHING;
INSERT INTO HelpDeskDetails (ID, NAME, TYPE, SHORT_NAME, STATUSID) VALUES (1, 'IT Helpdesk', 'IT', 'itdesk', 3) ON CONFLICT DO NOTHING;
INSERT INTO SDOrganization (ORG_ID, NAME) VALUES (1, 'Organization'), (2, 'Base Site') ON CONFLICT DO NOTHING;
INSERT INTO SiteDefinition (SITEID, ISDELETED) VALUES (2, FALSE) ON CONFLICT DO NOTHING;
INSERT INTO DepartmentDefinition (DEPTID, DEPTNAME, SITEID) VALUES (1, 'Administration', 2) ON CONFLICT DO NOTHING;
INSERT INTO TimeZoneDefinition (TIMEZONEID, TIMEZONECODE) VALUES (1, 'UTC') ON CONFLICT DO NOTHING;
UPDATE SiteDefinition SET TIMEZONEID = 1 WHERE SITEID = 2 AND TIMEZONEID IS NULL;

INSERT INTO AaaRole (ROLE_ID, NAME, SERVICE_ID) VALUES
  (1, 'SDAdmin', 1), (2, 'SDSiteAdmin', 1), (3, 'SDOrgAdmin', 1), (4, 'SDGuest', 1), (5, 'Restrict site access', 1),
  (6, 'Resources not in any site', 1), (7, 'ViewPurchaseOrder', 1), (8, 'CreatePurchaseOrder', 1), (9, 'ModifyPurchaseOrder', 1),
  (10, 'DeletePurchaseOrder', 1), (11, 'ModifyInventoryWS', 1), (12, 'ViewInventoryWS', 1), (13, 'HelpdeskConfig', 1)
  ON CONFLICT DO NOTHING;

INSERT INTO AaaUser (USER_ID, FIRST_NAME, CREATEDTIME) VALUES (1, 'administrator', 0), (2, 'guest', 0) ON CONFLICT DO NOTHING;
INSERT INTO SDUser (USERID, FIRSTNAME, STATUS) VALUES (1, 'administrator', 'ACTIVE'), (2, 'guest', 'ACTIVE') ON CONFLICT DO NOTHING;
INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME, DOMAINNAME) VALUES (1, 1, 'administrator', '-'), (2, 2, 'guest', '-') ON CONFLICT DO NOTHING;
INSERT INTO AaaAccount (ACCOUNT_ID, LOGIN_ID, SERVICE_ID) VALUES (1, 1, 1), (2, 2, 1) ON CONFLICT DO NOTHING;
-- Initial passwords: administrator / administrator and guest / guest (SHA-512 of salt + password).
INSERT INTO AaaPasswordProfile (PASSWDPROFILE_ID, NAME) VALUES (1, 'Profile 1') ON CONFLICT DO NOTHING;
INSERT INTO AaaPassword (PASSWORD_ID, PASSWORD, SALT, ALGORITHM, CREATEDTIME, PASSWDPROFILE_ID) VALUES
  (1, '7d1b7992f301594dc7491b9aca96bbb0dc99efbdee3b2387f40c5a08b7dcf689225e3ec49d6430c3f7473f1bcc3d48dae08340f56ca6daca84433ccbfc98f6b7', 'sd1', 'SHA-512', 0, 1),
  (2, '1d01769177100fad00a694449dfa640a3dfb446aa27bc2fc0312288bedabc6aef5df34fe55417a2d26ef844369453c1a6b7106bcde5b89164c520fc12a96309c', 'sd2', 'SHA-512', 0, 1) ON CONFLICT DO NOTHING;
INSERT INTO AaaAccPassword (ACCOUNT_ID, PASSWORD_ID) VALUES (1, 1), (2, 2) ON CONFLICT DO NOTHING;
INSERT INTO SDAuthorizedRole (ACCOUNT_ID, ROLE_ID) SELECT 1, ROLE_ID FROM AaaRole WHERE ROLE_ID IN (1, 3, 7, 8, 9, 10, 11, 12, 13) ON CONFLICT DO NOTHING;
INSERT INTO SDAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (2, 4) ON CONFLICT DO NOTHING;
INSERT INTO UserDepartment (USERID, DEPTID) VALUES (1, 1), (2, 1) ON CONFLICT DO NOTHING;
INSERT INTO AaaContactInfo (CONTACTINFO_ID, EMAILID) VALUES (1, 'administrator@localhost') ON CONFLICT DO NOTHING;
INSERT INTO AaaUserContactInfo (USER_ID, CONTACTINFO_ID) VALUES (1, 1) ON CONFLICT DO NOTHING;
INSERT INTO PortalUsers (ID, USERID, HELPDESKID, STATUS) VALUES (1, 1, 1, 'ACTIVE'), (2, 2, 1, 'ACTIVE') ON CONFLICT DO NOTHING;
INSERT INTO PortalTechnicians (ID) VALUES (1) ON CONFLICT DO NOTHING;
INSERT INTO HelpDeskOwners (HELPDESKID, USERID) VALUES (1, 1) ON CONFLICT DO NOTHING;

INSERT INTO CurrencyDetails (CURRENCYID, CURRENCYNAME, CURRENCYCODE, CURRENCYSYMBOL, EXCHANGERATE, ISBASECURRENCY)
  VALUES (1, 'US Dollar', 'USD', '$', 1, TRUE) ON CONFLICT DO NOTHING;

INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE, DESCRIPTION) VALUES
  ('DATE_TIME', 'DATE_FORMAT', 'dd/MM/yyyy', 'Date pattern of users without their own'),
  ('SERVER', 'PRODUCT_NAME', 'IT Service Desk', 'Product name shown in mails and pages'),
  ('REBRAND', 'IS_REBRANDED', 'true', 'The product name above is the installation''s own, not the maker''s'),
  ('SERVER', 'SCHEME', 'http', 'Scheme of the web server''s links'),
  ('SERVER', 'WEB_URL', 'localhost:8080', 'Host and port of the web server''s links'),
  ('MAIL', 'SMTP_SERVER', 'localhost', 'Outgoing mail server'),
  ('MAIL', 'SMTP_PORT', '25', 'Port of the outgoing mail server'),
  ('MAIL', 'SENDER_ADDRESS', 'servicedesk@localhost', 'Sender of notifications'),
  ('SECURITY', 'IS_ADMINISTRATOR_ACCOUNT_PASSWORD_CHANGED', 'false', NULL),
  ('SECURITY', 'IS_GUEST_ACCOUNT_PASSWORD_CHANGED', 'false', NULL)
  ON CONFLICT DO NOTHING;
SELECT setval(pg_get_serial_sequence('aaauser', 'user_id'), GREATEST((SELECT MAX(USER_ID) FROM AaaUser), 100));
SELECT setval(pg_get_serial_sequence('aaalogin', 'login_id'), GREATEST((SELECT MAX(LOGIN_ID) FROM AaaLogin), 100));
SELECT setval(pg_get_serial_sequence('aaaaccount', 'account_id'), GREATEST((SELECT MAX(ACCOUNT_ID) FROM AaaAccount), 100));
SELECT setval(pg_get_serial_sequence('aaapassword', 'password_id'), GREATEST((SELECT MAX(PASSWORD_ID) FROM AaaPassword), 100));
SELECT setval(pg_get_serial_sequence('aaarole', 'role_id'), GREATEST((SELECT MAX(ROLE_ID) FROM AaaRole), 100));
SELECT setval(pg_get_serial_sequence('sdorganization', 'org_id'), GREATEST((SELECT MAX(ORG_ID) FROM SDOrganization), 100));
SELECT setval(pg_get_serial_sequence('departmentdefinition', 'deptid'), GREATEST((SELECT MAX(DEPTID) FROM DepartmentDefinition), 100));
SELECT setval(pg_get_serial_sequence('portalstatus', 'id'), GREATEST((SELECT MAX(ID) FROM PortalStatus), 100));
SELECT setval(pg_get_serial_sequence('helpdeskdetails', 'id'), GREATEST((SELECT MAX(ID) FROM HelpDeskDetails), 100));
SELECT setval(pg_get_serial_sequence('portalusers', 'id'), GREATEST((SELECT MAX(ID) FROM PortalUsers), 100));
SELECT setval(pg_get_serial_sequence('aaacontactinfo', 'contactinfo_id'), GREATEST((SELECT MAX(CONTACTINFO_ID) FROM AaaContactInfo), 100));
SELECT setval(pg_get_serial_sequence('currencydetails', 'currencyid'), GREATEST((SELECT MAX(CURRENCYID) FROM CurrencyDetails), 100));
SELECT setval(pg_get_serial_sequence('timezonedefinition', 'timezoneid'), GREATEST((SELECT MAX(TIMEZONEID) FROM TimeZoneDefinition), 100));
