-- Roles offered by the role entity: the service desk's own roles, and the permission category of a role (roles in none are assignable).
CREATE TABLE IF NOT EXISTS SDRoles (ROLE_ID BIGINT PRIMARY KEY);
CREATE TABLE IF NOT EXISTS AaaRoleToCategory (ROLE_ID BIGINT PRIMARY KEY, CATEGORY_ID BIGINT);
-- The user who returned a loaned asset (loaned_asset.returned_by).
ALTER TABLE LoanResources ADD COLUMN IF NOT EXISTS RETURNEDBY BIGINT;
-- The last change of an asset's installations (software, service packs, mobile apps): its source, by whom, when.
ALTER TABLE AssetActivityField ADD COLUMN IF NOT EXISTS LAST_MODIFIED_SOURCE BIGINT, ADD COLUMN IF NOT EXISTS MODIFIEDBY BIGINT,
  ADD COLUMN IF NOT EXISTS MODIFIEDTIME BIGINT;
