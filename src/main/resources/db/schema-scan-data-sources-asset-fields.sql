-- Where an asset's last successful scan came from: the data source (delta or full data, through a middleware such as
-- an agent). The schedule scan leaves out assets whose last data came through an agent.
CREATE TABLE IF NOT EXISTS Middleware (MIDDLEWARE_ID BIGSERIAL PRIMARY KEY, DISPLAY_NAME VARCHAR(250));
CREATE TABLE IF NOT EXISTS DataSourceInfo (INFO_ID BIGSERIAL PRIMARY KEY, MIDDLEWARE_ID BIGINT, IS_DELTA BOOLEAN);
ALTER TABLE AssetActivityField ADD COLUMN IF NOT EXISTS LAST_SCAN_SUCCESS_DATASOURCE_INFO_ID BIGINT;
-- The additional (user-defined) fields of assets, one row per asset; the distributed-scan export reads them with
-- each asset. Modules add their field columns at run time.
CREATE TABLE IF NOT EXISTS AssetAdditionalFields (RESOURCEID BIGINT PRIMARY KEY);
