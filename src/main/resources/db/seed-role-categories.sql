INSERT INTO SDRoles (ROLE_ID) SELECT ROLE_ID FROM AaaRole WHERE NAME IN ('SDAdmin', 'SDSiteAdmin', 'SDOrgAdmin', 'SDGuest') ON CONFLICT DO NOTHING;
-- Attachment settings (AttachmentSettingsHandler): no extension filter until one is set.
INSERT INTO AttachmentConfig (PARAMETER, PARAMVALUE) VALUES ('BlackList_Or_WhiteList', ''), ('FileExtensions', ''), ('Strict_Or_Lenient', 'Lenient') ON CONFLICT DO NOTHING;
