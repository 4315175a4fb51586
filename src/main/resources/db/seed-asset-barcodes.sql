-- Settings and lookup rows of the asset pages and tasks.
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('SOFTWARE', 'SCHEDULE_COMPLIANCE_CALCULATION', 'true'),
  ('barcodes', 'countLimit', '1000'),
  ('SITE_IP_MAP', 'NEED_FULL_SCAN', 'true'), ('SITE_IP_MAP', 'LAST_SCAN_TIME', '-'), ('SITE_IP_MAP', 'INCLUDE_DISTRIBUTED_SCAN_ASSETS', 'true')
  ON CONFLICT DO NOTHING;
INSERT INTO BarcodeTypes (BARCODETYPE) VALUES ('code128') ON CONFLICT DO NOTHING;
INSERT INTO BarcodeGenerationTypes (TYPE) VALUES ('Manual'), ('Sequential'), ('Mapping Field') ON CONFLICT DO NOTHING;
INSERT INTO BarcodeMappingFields (MAPPINGFIELD, DISPLAYNAME) VALUES ('SERIALNO', 'Serial number'), ('ASSETTAG', 'Asset tag'),
  ('SERVICETAG', 'Service tag') ON CONFLICT DO NOTHING;
