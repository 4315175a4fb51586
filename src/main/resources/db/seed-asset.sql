-- How a scan was started, and the kinds of scanned devices.
INSERT INTO DiscoveryTypeConstants (TYPEID, TYPENAME) VALUES
  (1, 'Scan now'), (2, 'Schedule scan'), (3, 'Network scan'), (4, 'Domain scan'), (5, 'Standalone audit'),
  (6, 'Agent scan'), (7, 'Distributed scan'), (8, 'Group scan'), (9, 'List view scan'), (10, 'Script scan'), (11, 'UEM Agent')
ON CONFLICT DO NOTHING;

INSERT INTO DeviceTypes (DEVICETYPE) VALUES ('Windows'), ('Linux'), ('Mac'), ('Solaris'), ('AIX'), ('HP-UX'), ('VMware'),
  ('Network'), ('Printer'), ('IP Phone')
ON CONFLICT DO NOTHING;

-- The inventory delete role, held by the administrator.
INSERT INTO AaaRole (ROLE_ID, NAME, SERVICE_ID) SELECT COALESCE(MAX(ROLE_ID), 0) + 1, 'DeleteInventoryWS', 1 FROM AaaRole ON CONFLICT DO NOTHING;
INSERT INTO SDAuthorizedRole (ACCOUNT_ID, ROLE_ID) SELECT 1, ROLE_ID FROM AaaRole WHERE NAME = 'DeleteInventoryWS' ON CONFLICT DO NOTHING;

-- Protocols of the credentials: remote control, and the scan credentials by collector.
INSERT INTO Protocols (PROTOCOLNAME) VALUES ('Remote Control'), ('Windows'), ('SSH'), ('Telnet'), ('SNMP'), ('SNMP v3'), ('VMware'), ('Cisco IP Phone')
ON CONFLICT DO NOTHING;
-- The directory-sync framework hands the synced objects to the product's implementation.
INSERT INTO ADSSyncConfiguration (PARAMETER, PARAMVALUE) VALUES ('IMPLEMENTATION_CLASS', 'com.calvodex.servicedesk.setup.util.SDPADSyncImpl')
ON CONFLICT DO NOTHING;
