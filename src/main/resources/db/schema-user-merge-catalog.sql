-- Duplicate-user merge (UserMergeUtil): one row per merge request; MERGEDATA holds the pending,
-- merged and failed user pairs as JSON, STATUS is Started, Partial or Completed.
CREATE TABLE IF NOT EXISTS UserMergeDetails (MERGEID BIGSERIAL PRIMARY KEY, STATUS VARCHAR(20), INITIATOR BIGINT,
  INITIATION_TIME BIGINT, ERRORLOGID BIGINT, MERGEDATA TEXT);

-- The persistence framework's catalog (TableDetails, ColumnDetails, keys), read live from PostgreSQL's
-- own catalog of the current schema. Ids: a table's oid; a column's is oid * 10000 + its number.
-- PostgreSQL keeps names in lower case: CatalogTableName gives the CamelCase name of each table of
-- the schema files (filled at start by the catalog stand-in); other tables keep the lower-case name.
CREATE TABLE IF NOT EXISTS CatalogTableName (LOWER_NAME VARCHAR(250) PRIMARY KEY, TABLE_NAME VARCHAR(250) NOT NULL);
CREATE OR REPLACE VIEW TableDetails AS
  SELECT c.oid::BIGINT AS TABLE_ID, COALESCE(n.TABLE_NAME, c.relname::VARCHAR) AS TABLE_NAME
  FROM pg_class c LEFT JOIN CatalogTableName n ON n.LOWER_NAME = c.relname
  WHERE c.relkind IN ('r', 'p') AND c.relnamespace NOT IN ('pg_catalog'::REGNAMESPACE, 'information_schema'::REGNAMESPACE);
-- Dropped tables leave the catalog by themselves, so deleting their entry does nothing.
CREATE OR REPLACE RULE TableDetails_DELETE AS ON DELETE TO TableDetails DO INSTEAD NOTHING;
CREATE OR REPLACE VIEW ColumnDetails AS
  SELECT a.attrelid::BIGINT * 10000 + a.attnum AS COLUMN_ID, a.attrelid::BIGINT AS TABLE_ID, UPPER(a.attname) AS COLUMN_NAME
  FROM pg_attribute a JOIN pg_class c ON c.oid = a.attrelid
  WHERE a.attnum > 0 AND NOT a.attisdropped AND c.relkind IN ('r', 'p') AND c.relnamespace NOT IN ('pg_catalog'::REGNAMESPACE, 'information_schema'::REGNAMESPACE);
CREATE OR REPLACE VIEW FKDefinition AS
  SELECT k.oid::BIGINT AS FK_CONSTRAINT_ID FROM pg_constraint k WHERE k.contype = 'f' AND k.connamespace NOT IN ('pg_catalog'::REGNAMESPACE, 'information_schema'::REGNAMESPACE);
CREATE OR REPLACE VIEW FKColumnDefinition AS
  SELECT k.oid::BIGINT AS FK_CONSTRAINT_ID, k.conrelid::BIGINT * 10000 + u.LOCAL_NUM AS FK_LOCAL_COL_ID,
    k.confrelid::BIGINT * 10000 + u.REF_NUM AS FK_REF_COL_ID
  FROM pg_constraint k CROSS JOIN LATERAL UNNEST(k.conkey, k.confkey) AS u (LOCAL_NUM, REF_NUM)
  WHERE k.contype = 'f' AND k.connamespace NOT IN ('pg_catalog'::REGNAMESPACE, 'information_schema'::REGNAMESPACE);
CREATE OR REPLACE VIEW PKDefinition AS
  SELECT k.oid::BIGINT AS PK_ID, k.conrelid::BIGINT * 10000 + u.NUM AS PK_COLUMN_ID
  FROM pg_constraint k CROSS JOIN LATERAL UNNEST(k.conkey) AS u (NUM)
  WHERE k.contype = 'p' AND k.connamespace NOT IN ('pg_catalog'::REGNAMESPACE, 'information_schema'::REGNAMESPACE);
-- Unique constraints and unique indexes; expression parts of an index are left out.
CREATE OR REPLACE VIEW UniqueKeyDefinition AS
  SELECT i.indexrelid::BIGINT AS UNIQUE_CONS_ID, i.indrelid::BIGINT * 10000 + u.NUM AS COLUMN_ID
  FROM pg_index i JOIN pg_class c ON c.oid = i.indrelid CROSS JOIN LATERAL UNNEST(i.indkey::INT2[]) AS u (NUM)
  WHERE i.indisunique AND NOT i.indisprimary AND u.NUM > 0 AND c.relnamespace NOT IN ('pg_catalog'::REGNAMESPACE, 'information_schema'::REGNAMESPACE);

-- References to a user that a merge moves from the merged (child) user to the kept one.
DO $$ BEGIN
  IF NOT EXISTS (SELECT 1 FROM pg_constraint WHERE conname = 'loan_user_fk') THEN
    ALTER TABLE Loan ADD CONSTRAINT Loan_USER_fk FOREIGN KEY (USERID) REFERENCES AaaUser (USER_ID) ON DELETE SET NULL NOT VALID;
  END IF;
  IF NOT EXISTS (SELECT 1 FROM pg_constraint WHERE conname = 'usersitemapping_user_fk') THEN
    ALTER TABLE UserSiteMapping ADD CONSTRAINT UserSiteMapping_USER_fk FOREIGN KEY (USERID) REFERENCES AaaUser (USER_ID) ON DELETE CASCADE NOT VALID;
  END IF;
END $$;
-- Read when a merge hands back the assets of a kept user who is inactive in a helpdesk.
ALTER TABLE Resources ADD COLUMN IF NOT EXISTS RETAINUSERSITE BOOLEAN DEFAULT FALSE;
-- Tasks of a user, removed with the user (UserAdminUtil.deleteUserDetails), as when a merged user goes.
CREATE TABLE IF NOT EXISTS TaskTable (TASKID BIGSERIAL PRIMARY KEY, USERID BIGINT);
CREATE TABLE IF NOT EXISTS CABMembers (ID BIGSERIAL PRIMARY KEY, USERID BIGINT);
