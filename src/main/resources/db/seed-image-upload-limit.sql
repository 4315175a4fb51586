-- The most pixels (width times height) of an uploaded image that InlineImageUtil.isValidImage takes.
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('ImageUpload', 'Pixel_Size_Limit', '25000000') ON CONFLICT DO NOTHING;
