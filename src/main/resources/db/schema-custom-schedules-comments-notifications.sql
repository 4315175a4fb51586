-- Ids of the tracking rows of sync-rule run-through jobs (DataSyncUtil.queueRunThroughJob).
CREATE SEQUENCE IF NOT EXISTS SyncRunThroughJobDetails_SEQ START WITH 1000;
-- Custom schedules (CustomSchedule): what a schedule runs (a script file with its arguments) and
-- the result of its last run; the task-engine schedule of each.
CREATE TABLE IF NOT EXISTS Custom_Schedule (CUSTOM_SCHEDULE_ID BIGSERIAL PRIMARY KEY, NAME VARCHAR(250) NOT NULL, EXECUTION_TYPE VARCHAR(50) NOT NULL,
  FILE_NAME VARCHAR(250), ARGUMENTS TEXT, RESULT TEXT);
CREATE TABLE IF NOT EXISTS Custom_Schedule_Mapping (CUSTOM_SCHEDULE_ID BIGINT NOT NULL REFERENCES Custom_Schedule (CUSTOM_SCHEDULE_ID) ON DELETE CASCADE,
  SCHEDULE_ID BIGINT NOT NULL, PRIMARY KEY (CUSTOM_SCHEDULE_ID, SCHEDULE_ID));
-- The tables of a report module (ReportAPI, ModuleListener): its base table and joined tables,
-- and the columns each offers to reports.
CREATE TABLE IF NOT EXISTS Report_SubModules (SUBMODULE_ID BIGSERIAL PRIMARY KEY, MODULE_ID BIGINT NOT NULL REFERENCES Report_Modules ON DELETE CASCADE,
  SUBMODULE_NAME VARCHAR(250), TABLE_NAME VARCHAR(250), TABLE_ALIAS VARCHAR(250), CRITERIA TEXT, JOIN_TYPE VARCHAR(20));
CREATE TABLE IF NOT EXISTS Report_ColumnDetails (COLUMN_ID BIGSERIAL PRIMARY KEY, SUBMODULE_ID BIGINT NOT NULL REFERENCES Report_SubModules ON DELETE CASCADE,
  COLUMN_NAME VARCHAR(250), DISPLAY_NAME VARCHAR(250), DISPLAY_STATUS BOOLEAN, MAP2SUBMODULE BIGINT, DATA_TYPE VARCHAR(100), ORDER_ID BIGINT);
-- How many additional fields a configuration's table holds, and may hold (AdditionalFieldAgent,
-- ModuleRelationshipListener); the relationship that an alias of a relationship's end belongs to.
ALTER TABLE EntityCategoryConfig ADD COLUMN IF NOT EXISTS TOTAL_FIELDS INTEGER, ADD COLUMN IF NOT EXISTS MAX_FIELDS INTEGER;
ALTER TABLE ColumnAliases ADD COLUMN IF NOT EXISTS REFERENCE_ENTITY_ID BIGINT;
-- Bell notifications (TechnicianSpaceUtil, UserBellNotificationTransformer): the kinds with their
-- message ({0} the sender), and the sender and time of each notification.
CREATE TABLE IF NOT EXISTS NotificationAttributes (NOTIFY_TYPE VARCHAR(100) PRIMARY KEY, MESSAGE VARCHAR(500), ISCOMMONNOTIFICATION BOOLEAN DEFAULT FALSE);
ALTER TABLE DynamicNotifications ADD COLUMN IF NOT EXISTS OWNERID BIGINT, ADD COLUMN IF NOT EXISTS CREATEDTIME BIGINT;
-- Connections of custom widgets to outside services (the connections stand-in): link name and the
-- headers that authorise its calls (JSON).
CREATE TABLE IF NOT EXISTS DRE_Connection (CONNECTION_ID BIGSERIAL PRIMARY KEY, LINK_NAME VARCHAR(250) NOT NULL UNIQUE, AUTH_HEADERS TEXT);
-- What the listeners of module relationships, sub-entities, additional fields and their options
-- keep: a relationship's category, table and end names; whether a sub-entity may be removed; an
-- additional field's encryption, label and delete rule; an option's default flag.
ALTER TABLE ModuleRelationship ADD COLUMN IF NOT EXISTS CATEGORY_ID BIGINT, ADD COLUMN IF NOT EXISTS TABLE_NAME VARCHAR(250),
  ADD COLUMN IF NOT EXISTS SOURCE_API_NAME VARCHAR(250), ADD COLUMN IF NOT EXISTS DESTINATION_API_NAME VARCHAR(250), ADD COLUMN IF NOT EXISTS DESTINATION_API_PLURAL_NAME VARCHAR(250);
ALTER TABLE SubEntityMapping ADD COLUMN IF NOT EXISTS IS_REMOVABLE BOOLEAN DEFAULT TRUE;
ALTER TABLE ColumnAliases ADD COLUMN IF NOT EXISTS IS_ENCRYPTED BOOLEAN DEFAULT FALSE, ADD COLUMN IF NOT EXISTS ADMIN_LABEL VARCHAR(250), ADD COLUMN IF NOT EXISTS FK_CONSTRAINT VARCHAR(20);
ALTER TABLE UDF_PickListValues ADD COLUMN IF NOT EXISTS IS_DEFAULT BOOLEAN DEFAULT FALSE;
-- Comments on records (CommentListener): the record (module and id), the comment replied to, owner and time.
CREATE TABLE IF NOT EXISTS Comments (COMMENTID BIGSERIAL PRIMARY KEY, CONTENT TEXT NOT NULL, PARENTID BIGINT REFERENCES Comments ON DELETE CASCADE,
  CREATED_BY BIGINT, CREATED_TIME BIGINT, IS_RESOLVED BOOLEAN DEFAULT FALSE, MODULE VARCHAR(250), MODULE_ID BIGINT);
-- Inline images of custom-module records (ModuleListener deletes them with their module).
CREATE TABLE IF NOT EXISTS CustomModuleInstanceImages (INSTANCE_ID BIGINT NOT NULL, MEDIAID BIGINT NOT NULL, PRIMARY KEY (INSTANCE_ID, MEDIAID));
