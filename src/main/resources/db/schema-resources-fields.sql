-- The additional fields of assets (the asset entity's udf_fields holder, ColumnAliases with
-- TABLENAME Resources_Fields): one row per asset.
CREATE TABLE IF NOT EXISTS Resources_Fields (RESOURCEID BIGINT PRIMARY KEY REFERENCES Resources ON DELETE CASCADE);
