-- The base module of the custom modules (cm_base), which the custom-module records are listed under.
INSERT INTO EntityCategories (NAME) VALUES ('cm_base') ON CONFLICT DO NOTHING;
INSERT INTO EntityDefinition (API_NAME, API_PLURAL_NAME, DISPLAY_NAME, DISPLAY_PLURAL_NAME, CATEGORY_ID, IS_DEFAULT)
  SELECT 'cm_base', 'cm_base', 'Custom Module', 'Custom Modules', CATEGORY_ID, TRUE FROM EntityCategories
  WHERE NAME = 'cm_base' AND NOT EXISTS (SELECT 1 FROM EntityDefinition WHERE API_NAME = 'cm_base');
