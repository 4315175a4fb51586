-- Contracts, purchase and CMDB (issue 11): the rows a fresh install needs.
INSERT INTO ContractStatus (STATUSNAME, ISPENDING) VALUES ('Active', FALSE), ('Expired', FALSE), ('Yet to be Active', FALSE) ON CONFLICT DO NOTHING;
INSERT INTO ContractCategory (CATEGORYNAME) VALUES ('Maintenance'), ('Support'), ('Lease'), ('Warranty') ON CONFLICT DO NOTHING;
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('ASSET_NOTIFICATION', 'Contract_Notification', 'true') ON CONFLICT DO NOTHING;
