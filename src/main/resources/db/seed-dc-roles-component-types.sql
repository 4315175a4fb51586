-- The endpoint-management console's roles (DCIframePageAction): its administrator and its guest; the administrator holds the first.
INSERT INTO AaaRole (ROLE_ID, NAME, SERVICE_ID) SELECT (SELECT COALESCE(MAX(ROLE_ID), 0) FROM AaaRole) + n, role, 1
  FROM (VALUES (1, 'DCAdmin'), (2, 'DCGuest')) AS r (n, role) WHERE NOT EXISTS (SELECT 1 FROM AaaRole a WHERE a.NAME = r.role) ON CONFLICT DO NOTHING;
INSERT INTO SDAuthorizedRole (ACCOUNT_ID, ROLE_ID) SELECT 1, ROLE_ID FROM AaaRole WHERE NAME = 'DCAdmin' ON CONFLICT DO NOTHING;
-- The asset type of components (a computer's parts, ClientUtilServlet getContainedComponents).
INSERT INTO ResourceType (TYPE) SELECT 'Component' WHERE NOT EXISTS (SELECT 1 FROM ResourceType WHERE TYPE = 'Component');
-- The level of each shipped product type in its hierarchy (1 for the top module): one more than the modules above it.
WITH RECURSIVE up (ID, PARENT, LEVEL) AS (SELECT ENTITY_ID, PARENT_ID, 1 FROM EntityDefinition
  UNION ALL SELECT up.ID, e.PARENT_ID, up.LEVEL + 1 FROM up JOIN EntityDefinition e ON e.ENTITY_ID = up.PARENT WHERE up.LEVEL < 20)
UPDATE ComponentType c SET HIERARCHY_LEVEL = (SELECT MAX(LEVEL) FROM up WHERE up.ID = c.COMPONENTTYPEID)
  WHERE c.HIERARCHY_LEVEL IS NULL AND EXISTS (SELECT 1 FROM EntityDefinition e WHERE e.ENTITY_ID = c.COMPONENTTYPEID);
