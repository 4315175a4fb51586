-- The middlewares of agent data that the schedule scan leaves to their agent (ScheduleWorkstation); the agent's
-- full and delta data sources (seed-history-migration.sql) come through the endpoint agent's.
INSERT INTO Middleware (DISPLAY_NAME) SELECT v.n FROM (VALUES ('UEM Agent'), ('MDM Agent')) v (n) WHERE NOT EXISTS (SELECT 1 FROM Middleware WHERE DISPLAY_NAME = v.n);
UPDATE DataSourceInfo SET MIDDLEWARE_ID = (SELECT MIN(MIDDLEWARE_ID) FROM Middleware WHERE DISPLAY_NAME = 'UEM Agent') WHERE MIDDLEWARE_ID IS NULL AND NAME IS NULL AND PROTOCOL_ID IS NULL;
