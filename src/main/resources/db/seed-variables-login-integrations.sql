-- Login configuration of a fresh install: single sign-on through OAuth providers is off.
INSERT INTO LoginConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('OAUTH_SSO', 'ENABLED', 'false') ON CONFLICT DO NOTHING;
