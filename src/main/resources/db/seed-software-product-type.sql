-- The asset type of software and its product type, which the purchase request's software check
-- (PurchaseRequestRepository.getSoftwareTypeIds) and the software's products look up by name.
INSERT INTO ResourceType (TYPE) SELECT 'Software' WHERE NOT EXISTS (SELECT 1 FROM ResourceType WHERE TYPE = 'Software');
INSERT INTO ComponentType (COMPONENTTYPENAME, INTERNALNAME, RESOURCETYPEID, HIERARCHY_LEVEL)
  SELECT 'Software', 'Software', (SELECT MIN(RESOURCETYPEID) FROM ResourceType WHERE TYPE = 'Software'), 1
  WHERE NOT EXISTS (SELECT 1 FROM ComponentType WHERE COMPONENTTYPENAME = 'Software');
-- The module of the Software product type (same id, a top module: level 1), in the category that the product types take.
INSERT INTO EntityCategories (NAME) VALUES ('software_product') ON CONFLICT DO NOTHING;
INSERT INTO EntityDefinition (ENTITY_ID, API_NAME, API_PLURAL_NAME, DISPLAY_NAME, DISPLAY_PLURAL_NAME, CATEGORY_ID, IS_DEFAULT)
  SELECT t.COMPONENTTYPEID, 'software_software', 'software_softwares', 'Software', 'Software', c.CATEGORY_ID, TRUE FROM ComponentType t, EntityCategories c
  WHERE t.COMPONENTTYPENAME = 'Software' AND c.NAME = 'software_product' ON CONFLICT DO NOTHING;
-- A product type shares its id with its module: the module counter goes on from above it.
SELECT setval(pg_get_serial_sequence('entitydefinition', 'entity_id'), GREATEST((SELECT MAX(ENTITY_ID) FROM EntityDefinition), (SELECT MAX(COMPONENTTYPEID) FROM ComponentType), 100));
