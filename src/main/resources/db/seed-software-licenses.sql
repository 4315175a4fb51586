-- Status and type names that the licence and compliance code looks up by name.
INSERT INTO AgreementStatus (STATUSNAME, DISPLAYNAME) VALUES ('Active', 'Active'), ('Expired', 'Expired') ON CONFLICT (STATUSNAME) DO NOTHING;
INSERT INTO LicenseStatus (STATUSNAME) VALUES ('Active'), ('Expired'), ('Disposed') ON CONFLICT (STATUSNAME) DO NOTHING;
INSERT INTO SWComplianceType (COMPLIANCETYPE) VALUES ('Compliant'), ('Under Licensed'), ('Over Licensed') ON CONFLICT (COMPLIANCETYPE) DO NOTHING;
INSERT INTO SWUsageTypes (TYPENAME) VALUES ('Frequently'), ('Occasionally'), ('Rarely'), ('Not Known') ON CONFLICT (TYPENAME) DO NOTHING;
