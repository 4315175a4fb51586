-- Depreciation methods, and the booking settings (booking off until an administrator turns it on).
INSERT INTO DepreciationType (NAME) VALUES ('Straight Line'), ('Declining Balance'), ('Sum of the Years Digits'), ('Double Declining Balance') ON CONFLICT DO NOTHING;
INSERT INTO AssetBookingSettings (SETTINGID, IS_BOOKING_ENABLED, BOOKING_ALLOWED_DAYS, PRE_BOOKING_MIN_DAYS, PRE_BOOKING_MAX_DAYS, BOOKING_INTERVAL_TIME) VALUES (1, FALSE, 7, 0, 30, 30) ON CONFLICT DO NOTHING;
-- The categories of the product types (asset_module) and consumable types (consumable_module).
INSERT INTO EntityCategories (NAME) VALUES ('asset'), ('consumable') ON CONFLICT DO NOTHING;
-- The shipped asset modules that the asset code and views look up by name: asset_asset above the
-- module templates (IS_DEFAULT), asset_workstation (desktops, laptops) below asset_computer, smartphones
-- and tablets below asset_mobile_device. Parents first; a module already there is kept.
INSERT INTO EntityDefinition (API_NAME, API_PLURAL_NAME, DISPLAY_NAME, DISPLAY_PLURAL_NAME, CATEGORY_ID, IS_DEFAULT)
  SELECT 'asset_asset', 'asset_assets', 'Asset', 'Assets', CATEGORY_ID, TRUE FROM EntityCategories
  WHERE NAME = 'asset' AND NOT EXISTS (SELECT 1 FROM EntityDefinition WHERE API_NAME = 'asset_asset');
INSERT INTO EntityDefinition (API_NAME, API_PLURAL_NAME, DISPLAY_NAME, DISPLAY_PLURAL_NAME, CATEGORY_ID, PARENT_ID, IS_DEFAULT)
  SELECT v.N, v.P, v.D, v.DP, p.CATEGORY_ID, p.ENTITY_ID, v.T FROM (VALUES
  ('asset_access_point', 'asset_access_points', 'Access Point', 'Access Points', 'asset_asset', TRUE),
  ('asset_computer', 'asset_computers', 'Computer', 'Computers', 'asset_asset', TRUE),
  ('asset_firewall', 'asset_firewalls', 'Firewall', 'Firewalls', 'asset_asset', TRUE),
  ('asset_ip_phone', 'asset_ip_phones', 'IP Phone', 'IP Phones', 'asset_asset', TRUE),
  ('asset_cisco_ip_phone', 'asset_cisco_ip_phones', 'Cisco IP Phone', 'Cisco IP Phones', 'asset_asset', TRUE),
  ('asset_ips', 'asset_ips', 'IPS', 'IPS', 'asset_asset', TRUE),
  ('asset_mobile_device', 'asset_mobile_devices', 'Mobile Device', 'Mobile Devices', 'asset_asset', TRUE),
  ('asset_ntp', 'asset_ntps', 'NTP', 'NTPs', 'asset_asset', TRUE),
  ('asset_printer', 'asset_printers', 'Printer', 'Printers', 'asset_asset', TRUE),
  ('asset_rack', 'asset_racks', 'Rack', 'Racks', 'asset_asset', TRUE),
  ('asset_room_sensor', 'asset_room_sensors', 'Room Sensor', 'Room Sensors', 'asset_asset', TRUE),
  ('asset_router', 'asset_routers', 'Router', 'Routers', 'asset_asset', TRUE),
  ('asset_storage_device', 'asset_storage_devices', 'Storage Device', 'Storage Devices', 'asset_asset', TRUE),
  ('asset_switch', 'asset_switches', 'Switch', 'Switches', 'asset_asset', TRUE),
  ('asset_ups', 'asset_upss', 'UPS', 'UPSs', 'asset_asset', TRUE),
  ('asset_video_encoder', 'asset_video_encoders', 'Video Encoder', 'Video Encoders', 'asset_asset', TRUE)) AS v (N, P, D, DP, PARENT, T)
  JOIN EntityDefinition p ON p.ENTITY_ID = (SELECT MIN(ENTITY_ID) FROM EntityDefinition WHERE API_NAME = v.PARENT)
  WHERE NOT EXISTS (SELECT 1 FROM EntityDefinition e WHERE e.API_NAME = v.N);
INSERT INTO EntityDefinition (API_NAME, API_PLURAL_NAME, DISPLAY_NAME, DISPLAY_PLURAL_NAME, CATEGORY_ID, PARENT_ID, IS_DEFAULT)
  SELECT v.N, v.P, v.D, v.DP, p.CATEGORY_ID, p.ENTITY_ID, v.T FROM (VALUES
  ('asset_workstation', 'asset_workstations', 'Workstation', 'Workstations', 'asset_computer', FALSE),
  ('asset_smartphone', 'asset_smartphones', 'Smartphone', 'Smartphones', 'asset_mobile_device', FALSE),
  ('asset_tablet', 'asset_tablets', 'Tablet', 'Tablets', 'asset_mobile_device', FALSE)) AS v (N, P, D, DP, PARENT, T)
  JOIN EntityDefinition p ON p.ENTITY_ID = (SELECT MIN(ENTITY_ID) FROM EntityDefinition WHERE API_NAME = v.PARENT)
  WHERE NOT EXISTS (SELECT 1 FROM EntityDefinition e WHERE e.API_NAME = v.N);
INSERT INTO EntityDefinition (API_NAME, API_PLURAL_NAME, DISPLAY_NAME, DISPLAY_PLURAL_NAME, CATEGORY_ID, PARENT_ID, IS_DEFAULT)
  SELECT v.N, v.P, v.D, v.DP, p.CATEGORY_ID, p.ENTITY_ID, v.T FROM (VALUES
  ('asset_desktop', 'asset_desktops', 'Desktop', 'Desktops', 'asset_workstation', FALSE),
  ('asset_laptop', 'asset_laptops', 'Laptop', 'Laptops', 'asset_workstation', FALSE)) AS v (N, P, D, DP, PARENT, T)
  JOIN EntityDefinition p ON p.ENTITY_ID = (SELECT MIN(ENTITY_ID) FROM EntityDefinition WHERE API_NAME = v.PARENT)
  WHERE NOT EXISTS (SELECT 1 FROM EntityDefinition e WHERE e.API_NAME = v.N);
-- The shipped product types that the asset code looks up by internal name (the SNMP scan: Switch,
-- Printer, Router, ...), each with the id of its module, asset type Asset and category IT; a type
-- allows children where its module has some.
INSERT INTO ResourceType (TYPE) SELECT 'Asset' WHERE NOT EXISTS (SELECT 1 FROM ResourceType WHERE TYPE = 'Asset');
INSERT INTO ResourceCategory (CATEGORY) SELECT 'IT' WHERE NOT EXISTS (SELECT 1 FROM ResourceCategory WHERE CATEGORY = 'IT');
INSERT INTO ComponentType (COMPONENTTYPEID, COMPONENTTYPENAME, INTERNALNAME, RESOURCETYPEID, RESOURCECATEGORYID, IS_CHILD_ALLOWED)
  SELECT e.ENTITY_ID, e.DISPLAY_NAME, v.I, (SELECT MIN(RESOURCETYPEID) FROM ResourceType WHERE TYPE = 'Asset'),
  (SELECT MIN(RESOURCECATEGORYID) FROM ResourceCategory WHERE CATEGORY = 'IT'), EXISTS (SELECT 1 FROM EntityDefinition c WHERE c.PARENT_ID = e.ENTITY_ID)
  FROM (VALUES ('asset_access_point', 'Access Point'), ('asset_computer', 'Computer'), ('asset_firewall', 'Firewall'),
  ('asset_ip_phone', 'IP Phone'), ('asset_cisco_ip_phone', 'Cisco IP Phone'), ('asset_ips', 'IPS'), ('asset_mobile_device', 'Mobile Device'),
  ('asset_ntp', 'NTP'), ('asset_printer', 'Printer'), ('asset_rack', 'Rack'), ('asset_room_sensor', 'Room Sensor'), ('asset_router', 'Router'),
  ('asset_storage_device', 'Storage Device'), ('asset_switch', 'Switch'), ('asset_ups', 'UPS'), ('asset_video_encoder', 'Video Encoder'),
  ('asset_workstation', 'Workstation'), ('asset_smartphone', 'Smart Phone'), ('asset_tablet', 'Tablet')) AS v (N, I)
  JOIN EntityDefinition e ON e.ENTITY_ID = (SELECT MIN(ENTITY_ID) FROM EntityDefinition WHERE API_NAME = v.N)
  WHERE NOT EXISTS (SELECT 1 FROM ComponentType c WHERE c.COMPONENTTYPEID = e.ENTITY_ID OR LOWER(c.INTERNALNAME) = LOWER(v.I));
-- A product type shares its id with its module, so both counters go on from above the shipped modules.
SELECT setval(pg_get_serial_sequence('entitydefinition', 'entity_id'), GREATEST((SELECT MAX(ENTITY_ID) FROM EntityDefinition), (SELECT MAX(COMPONENTTYPEID) FROM ComponentType), 100));
SELECT setval(pg_get_serial_sequence('componenttype', 'componenttypeid'), GREATEST((SELECT MAX(ENTITY_ID) FROM EntityDefinition), (SELECT MAX(COMPONENTTYPEID) FROM ComponentType), 100));
