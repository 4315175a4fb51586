INSERT INTO ServiceType (SERVICETYPENAME) VALUES ('Installation'), ('Maintenance'), ('Support'), ('Warranty') ON CONFLICT DO NOTHING;
INSERT INTO VMServerTypes (SERVERTYPE) VALUES ('HyperV'), ('VMware') ON CONFLICT DO NOTHING;
