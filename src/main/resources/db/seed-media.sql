-- The clean-up's settings: temporary files kept a day (minutes), at most 500 rows a run.
INSERT INTO AttachmentConfig (PARAMETER, PARAMVALUE) VALUES ('RETAINING_TIME_FOR_TEMPORARY_FILES', '1440'), ('File_Cleanup_Batch_Count', '500') ON CONFLICT DO NOTHING;
-- Viewing CIs and their relationship maps; the administrator has it.
INSERT INTO AaaRole (ROLE_ID, NAME, SERVICE_ID) SELECT COALESCE(MAX(ROLE_ID), 0) + 1, 'ViewCI', 1 FROM AaaRole ON CONFLICT DO NOTHING;
INSERT INTO SDAuthorizedRole (ACCOUNT_ID, ROLE_ID) SELECT 1, ROLE_ID FROM AaaRole WHERE NAME = 'ViewCI' ON CONFLICT DO NOTHING;
