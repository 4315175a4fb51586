-- Outcome statuses and sources of asset operations.
INSERT INTO OperationStatus (NAME) VALUES ('COMPLETE'), ('ERROR') ON CONFLICT DO NOTHING;
INSERT INTO OperationSource (NAME) VALUES ('SCAN'), ('INTEGRATION'), ('CSV'), ('CLIENT'), ('MOBILE CLIENT'), ('API'), ('OTHERS') ON CONFLICT DO NOTHING;
