-- Lookup rows MigrateAuditHistoryTask reads: the automatic scan trigger and the delta and full data sources.
INSERT INTO OperationTrigger (NAME, DISPLAY_NAME) SELECT 'automatic_scan', 'Automatic Scan' WHERE NOT EXISTS (SELECT 1 FROM OperationTrigger WHERE NAME = 'automatic_scan');
INSERT INTO DataSourceInfo (IS_DELTA) SELECT d FROM (VALUES (TRUE), (FALSE)) v (d) WHERE NOT EXISTS (SELECT 1 FROM DataSourceInfo WHERE IS_DELTA = v.d);
