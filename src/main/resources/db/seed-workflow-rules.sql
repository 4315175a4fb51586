-- The events that workflow rules run on for a record's own operations.
INSERT INTO WFEvent (NAME) VALUES ('create'), ('edit'), ('delete') ON CONFLICT DO NOTHING;
