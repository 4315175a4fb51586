-- Tables of the persistence stand-in (stubs/com/adventnet/ds, persistence): stored SelectQuery
-- objects of com.adventnet.ds.query.util.QueryUtil (dynamic groups, rule queries).
CREATE TABLE IF NOT EXISTS SelectQuery (QUERYID BIGSERIAL PRIMARY KEY, QUERY BYTEA NOT NULL);
