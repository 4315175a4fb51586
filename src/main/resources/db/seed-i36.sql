-- The asset type of software and its product type, which the purchase request's software check
-- (PurchaseRequestRepository.getSoftwareTypeIds) and the software's products look up by name.
INSERT INTO ResourceType (TYPE) SELECT 'Software' WHERE NOT EXISTS (SELECT 1 FROM ResourceType WHERE TYPE = 'Software');
INSERT INTO ComponentType (COMPONENTTYPENAME, INTERNALNAME, RESOURCETYPEID)
  SELECT 'Software', 'Software', (SELECT MIN(RESOURCETYPEID) FROM ResourceType WHERE TYPE = 'Software')
  WHERE NOT EXISTS (SELECT 1 FROM ComponentType WHERE COMPONENTTYPENAME = 'Software');
-- A product type shares its id with its module: the module counter goes on from above it.
SELECT setval(pg_get_serial_sequence('entitydefinition', 'entity_id'), GREATEST((SELECT MAX(ENTITY_ID) FROM EntityDefinition), (SELECT MAX(COMPONENTTYPEID) FROM ComponentType), 100));
