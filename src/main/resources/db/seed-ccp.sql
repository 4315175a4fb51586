-- Contracts, purchase and CMDB (issue 11): the rows a fresh install needs.
INSERT INTO ContractStatus (STATUSNAME, ISPENDING) VALUES ('Active', FALSE), ('Expired', FALSE), ('Yet to be Active', FALSE) ON CONFLICT DO NOTHING;
INSERT INTO ContractCategory (CATEGORYNAME) VALUES ('Maintenance'), ('Support'), ('Lease'), ('Warranty') ON CONFLICT DO NOTHING;
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('ASSET_NOTIFICATION', 'Contract_Notification', 'true') ON CONFLICT DO NOTHING;
INSERT INTO POStatus (STATUSNAME) VALUES ('Open'), ('Pending Approval'), ('Approved'), ('Rejected'), ('Ordered'), ('Partially Received'),
  ('Items Received'), ('Invoice Received'), ('Payment Done'), ('Closed'), ('Canceled') ON CONFLICT DO NOTHING;
INSERT INTO ApprovalStatus (STATUSID, STATUSNAME) VALUES (1, 'To be sent'), (2, 'Pending Approval'), (3, 'Approved'), (4, 'Denied'),
  (5, 'Pending Clarification') ON CONFLICT DO NOTHING;
INSERT INTO PurchaseCategory (CATEGORYNAME) VALUES ('Assets'), ('Services'), ('Others') ON CONFLICT DO NOTHING;
