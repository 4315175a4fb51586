-- A fresh install locks an account after the bad sign-ins its profile allows.
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE, DESCRIPTION) VALUES
  ('SECURITY_SETTINGS', 'IS_BAD_LOGIN_CONFIGURED', 'true', 'Bad sign-ins lock the account')
  ON CONFLICT DO NOTHING;
