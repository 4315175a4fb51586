-- Types of the services vendors offer (ServiceInfo.SERVICETYPEID), listed in the new-service pop-up.
CREATE TABLE IF NOT EXISTS ServiceType (SERVICETYPEID BIGSERIAL PRIMARY KEY, SERVICETYPENAME VARCHAR(250) UNIQUE NOT NULL);
-- The product types an asset belongs to: its own type and every parent of it (Workstation, Computer, IT asset, ...).
CREATE TABLE IF NOT EXISTS ResourceToProductType (RESOURCEID BIGINT NOT NULL REFERENCES Resources (RESOURCEID) ON DELETE CASCADE, ENTITY_ID BIGINT NOT NULL, PRIMARY KEY (RESOURCEID, ENTITY_ID));
