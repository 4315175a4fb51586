-- Contracts, purchase and CMDB: the rows a fresh install needs.
INSERT INTO ContractStatus (STATUSNAME, ISPENDING) VALUES ('Active', FALSE), ('Expired', FALSE), ('Yet to be Active', FALSE) ON CONFLICT DO NOTHING;
INSERT INTO ContractCategory (CATEGORYNAME) VALUES ('Maintenance'), ('Support'), ('Lease'), ('Warranty') ON CONFLICT DO NOTHING;
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('ASSET_NOTIFICATION', 'Contract_Notification', 'true') ON CONFLICT DO NOTHING;
INSERT INTO POStatus (STATUSNAME) VALUES ('Open'), ('Pending Approval'), ('Approved'), ('Rejected'), ('Ordered'), ('Partially Received'),
  ('Items Received'), ('Invoice Received'), ('Payment Done'), ('Closed'), ('Canceled') ON CONFLICT DO NOTHING;
INSERT INTO ApprovalStatus (STATUSID, STATUSNAME) VALUES (1, 'To be sent'), (2, 'Pending Approval'), (3, 'Approved'), (4, 'Denied'),
  (5, 'Pending Clarification') ON CONFLICT DO NOTHING;
INSERT INTO PurchaseCategory (CATEGORYNAME) VALUES ('Assets'), ('Services'), ('Others') ON CONFLICT DO NOTHING;
-- Purchase requests: the administrator views, creates, changes and deletes them and changes the requests they serve.
INSERT INTO AaaRole (ROLE_ID, NAME, SERVICE_ID) SELECT (SELECT COALESCE(MAX(ROLE_ID), 0) FROM AaaRole) + n, role, 1
  FROM (VALUES (1, 'ViewPR'), (2, 'CreatePR'), (3, 'ModifyPR'), (4, 'DeletePR'), (5, 'ModifyRequests')) AS r (n, role) ON CONFLICT DO NOTHING;
INSERT INTO SDAuthorizedRole (ACCOUNT_ID, ROLE_ID) SELECT 1, ROLE_ID FROM AaaRole WHERE NAME IN ('ViewPR', 'CreatePR', 'ModifyPR', 'DeletePR', 'ModifyRequests') ON CONFLICT DO NOTHING;
-- The mail templates of contracts, purchase requests and purchase orders ($NAME: the values the sender gives).
INSERT INTO NotificationContent (NOTIFICATIONTYPE, SUBJECT, CONTENT) SELECT v.t, v.s, v.c FROM (VALUES
  ('Contract_Notification', 'Contract $MaintenanceContract.CONTRACTNAME is ending', 'The contract $MaintenanceContract.CONTRACTNAME with $VendorDefinition.NAME ($ContractStatus.STATUSNAME) is near or past its end.'),
  ('PROpenNotification', 'Purchase request $REQUESTID is open', 'The purchase request $REQUESTID, $SUBJECT, is open.'),
  ('PRApprovalNotification', 'Purchase request $REQUESTID awaits your approval', 'The purchase request $REQUESTID, $SUBJECT, awaits your approval ($STATUS).'),
  ('POApprovedNotification', 'Purchase order $POID ($PONAME) is approved', 'The purchase order $POID, $PONAME, is approved: $Link'),
  ('PORejectedNotification', 'Purchase order $POID ($PONAME) is rejected', 'The purchase order $POID, $PONAME, is rejected: $Link')) AS v (t, s, c)
  WHERE NOT EXISTS (SELECT 1 FROM NotificationContent n WHERE n.NOTIFICATIONTYPE = v.t);
