-- Scan types of mobile-device scans.
INSERT INTO DiscoveryTypeConstants (TYPEID, TYPENAME) SELECT COALESCE(MAX(TYPEID), 0) + 1, 'Automatic Scan' FROM DiscoveryTypeConstants ON CONFLICT DO NOTHING;
INSERT INTO DiscoveryTypeConstants (TYPEID, TYPENAME) SELECT COALESCE(MAX(TYPEID), 0) + 1, 'Distributed asset Scan' FROM DiscoveryTypeConstants ON CONFLICT DO NOTHING;

-- Distributed scan: the builds of remote servers whose scans this server imports (one build, or "low-high").
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('DISTRIBUTEDASSETSCANINFO', 'BUILD_NUMBER', '1000') ON CONFLICT DO NOTHING;

INSERT INTO MobileOSType (OS) VALUES ('iOS'), ('android'), ('Windows') ON CONFLICT DO NOTHING;

-- Largest scan document (bytes) that computers may post to the discovery servlet.
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('discovery', 'xml_import_size', '1000000') ON CONFLICT DO NOTHING;

-- Manufacturers of network devices that the SNMP scan names: Cisco (IP phones) and HP (printer memory, enterprise 11).
INSERT INTO NetworkDevicesVendor (VENDOR) SELECT v.VENDOR FROM (VALUES ('Cisco'), ('HP')) AS v (VENDOR)
  WHERE NOT EXISTS (SELECT 1 FROM NetworkDevicesVendor n WHERE n.VENDOR = v.VENDOR);
-- The global SNMP inventory type: the OID set of any device type and maker without one of its own.
INSERT INTO SnmpInventoryType (INVENTORYTYPE) SELECT 'Global' WHERE NOT EXISTS (SELECT 1 FROM SnmpInventoryType WHERE COMPONENTTYPEID IS NULL AND VENDORID IS NULL);
INSERT INTO SnmpInventoryTypeHierarchy (SNMPINVENTORYTYPEID, PARENTSNMPINVENTORYTYPEID)
SELECT SNMPINVENTORYTYPEID, SNMPINVENTORYTYPEID FROM SnmpInventoryType WHERE COMPONENTTYPEID IS NULL AND VENDORID IS NULL ON CONFLICT DO NOTHING;
