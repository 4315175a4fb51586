-- Core tables. Conventions: tables unquoted (CamelCase as the code writes them, folded by PostgreSQL),
-- UPPER_SNAKE columns, dates as epoch-millisecond BIGINT, flags BOOLEAN, ids BIGINT from sequences.
CREATE TABLE IF NOT EXISTS GlobalConfig (
  GLOBALCONFIGID BIGSERIAL PRIMARY KEY,
  CATEGORY VARCHAR(250) NOT NULL,
  PARAMETER VARCHAR(250) NOT NULL,
  PARAMVALUE VARCHAR(2000),
  DESCRIPTION VARCHAR(500),
  UNIQUE (CATEGORY, PARAMETER)
);
