-- The status of an additional field (AdditionalFieldUtil.getFieldStatusId: draft 1, published 2, suspended 3, retired 4, deleted 5).
ALTER TABLE ColumnAliases ADD COLUMN IF NOT EXISTS STATUS INTEGER;
