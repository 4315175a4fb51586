INSERT INTO ServiceType (SERVICETYPENAME) VALUES ('Installation'), ('Maintenance'), ('Support'), ('Warranty') ON CONFLICT DO NOTHING;
