-- Types of the services vendors offer (ServiceInfo.SERVICETYPEID), listed in the new-service pop-up.
CREATE TABLE IF NOT EXISTS ServiceType (SERVICETYPEID BIGSERIAL PRIMARY KEY, SERVICETYPENAME VARCHAR(250) UNIQUE NOT NULL);
-- The product types an asset belongs to: its own type and every parent of it (Workstation, Computer, IT asset, ...).
CREATE TABLE IF NOT EXISTS ResourceToProductType (RESOURCEID BIGINT NOT NULL REFERENCES Resources (RESOURCEID) ON DELETE CASCADE, ENTITY_ID BIGINT NOT NULL, PRIMARY KEY (RESOURCEID, ENTITY_ID));
-- Hypervisor hosts among the scanned machines and their kind (HyperV, VMware, ...).
CREATE TABLE IF NOT EXISTS VMServerTypes (TYPEID BIGSERIAL PRIMARY KEY, SERVERTYPE VARCHAR(100) UNIQUE NOT NULL);
CREATE TABLE IF NOT EXISTS VMHosts (WORKSTATIONID BIGINT PRIMARY KEY, SERVERTYPEID BIGINT);
-- Outcome codes of asset operations (a scan's error code), and what triggered an operation, by display name.
CREATE TABLE IF NOT EXISTS OperationCode (OPERATION_CODE_ID BIGSERIAL PRIMARY KEY, CODE_ID BIGINT UNIQUE NOT NULL);
ALTER TABLE OperationTrigger ADD COLUMN IF NOT EXISTS DISPLAY_NAME VARCHAR(250);
