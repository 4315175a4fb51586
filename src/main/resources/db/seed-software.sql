-- Names and ids the software code relies on. Ids are fixed where the code writes them as numbers:
-- resource states 4 and 5 (Expired, Disposed; CalculateCompliance), compliance tracking 4 (CAL;
-- SoftwareUtil.getLicensesByType), installation type 3 (Unlimited; CommonListPreProcessor).
-- In Use keeps its owner (an asset given an owner is moved to In Use: AssetValidator, AssetImportAgent).
INSERT INTO ResourceState (RESOURCESTATEID, STATEDESC, DISPLAYSTATE, MAINTAINOWNERSHIP) VALUES (1, 'In Use', 'In Use', TRUE), (2, 'In Store', 'In Store', FALSE),
  (3, 'In Repair', 'In Repair', FALSE), (4, 'Expired', 'Expired', FALSE), (5, 'Disposed', 'Disposed', FALSE) ON CONFLICT DO NOTHING;
INSERT INTO SoftwareComplianceTracking (TRACKBYID, TRACKBY) VALUES (1, 'Workstation'), (2, 'User'), (4, 'CAL') ON CONFLICT DO NOTHING;
INSERT INTO SoftwareInstallationTypes (INSTALLATIONTYPEID, NAME) VALUES (1, 'Single'), (2, 'Multiple'), (3, 'Unlimited'), (4, 'OEM') ON CONFLICT DO NOTHING;
-- The licence types that the code names, of no manufacturer (offered for every manufacturer that
-- supports the default types): "Individual", preselected on a new licence (SoftwareLicenseAction),
-- tracked by workstation, one installation; "Client Access License" (what "CAL" stands for in the
-- licence import, SoftwareUtil.getCALSummaryDetails), tracked as CAL, its count from the CAL count
-- and no installation type ("NA"), with the options its allocation branches name. "Others" is the
-- option that the import gives a new licence.
INSERT INTO SoftwareLicenseTypes (LICENSETYPE, DISPLAYNAME, TRACKBYID, INSTALLATIONTYPEID)
SELECT t.NAME, t.NAME, t.TRACKBYID, t.INSTALLATIONTYPEID FROM (VALUES ('Individual', 1, 1), ('Client Access License', 4, NULL))
  AS t (NAME, TRACKBYID, INSTALLATIONTYPEID)
WHERE NOT EXISTS (SELECT 1 FROM SoftwareLicenseTypes s WHERE s.LICENSETYPE = t.NAME AND s.SWMANUFACTURERID IS NULL);
INSERT INTO SoftwareLicenseOptions (LICENSETYPEID, OPTIONNAME)
SELECT s.LICENSETYPEID, o.OPTIONNAME FROM (VALUES ('Individual', 'Others'), ('Client Access License', 'Per Seat - Device'),
  ('Client Access License', 'Per Seat - User'), ('Client Access License', 'Per Server'), ('Client Access License', 'Per Processor'),
  ('Client Access License', 'Per Mailbox')) AS o (LICENSETYPE, OPTIONNAME)
JOIN SoftwareLicenseTypes s ON s.LICENSETYPE = o.LICENSETYPE AND s.SWMANUFACTURERID IS NULL
WHERE NOT EXISTS (SELECT 1 FROM SoftwareLicenseOptions p WHERE p.LICENSETYPEID = s.LICENSETYPEID AND p.OPTIONNAME = o.OPTIONNAME);
INSERT INTO ResourceCostFactor (RESOURCECOSTFACTORID, COSTFACTORDESC) VALUES (1, 'Purchase Cost') ON CONFLICT DO NOTHING;
INSERT INTO SoftwareType (SOFTWARETYPEID, SOFTWARETYPE, ENABLESOFTWARECOMPLIANCE) VALUES (1, 'Managed', TRUE), (2, 'Prohibited', FALSE),
  (3, 'Freeware', FALSE), (4, 'Shareware', FALSE), (5, 'Excluded', FALSE) ON CONFLICT DO NOTHING;
SELECT setval(pg_get_serial_sequence('resourcestate', 'resourcestateid'), GREATEST((SELECT MAX(RESOURCESTATEID) FROM ResourceState), 100));
SELECT setval(pg_get_serial_sequence('softwarecompliancetracking', 'trackbyid'), GREATEST((SELECT MAX(TRACKBYID) FROM SoftwareComplianceTracking), 100));
SELECT setval(pg_get_serial_sequence('softwareinstallationtypes', 'installationtypeid'), GREATEST((SELECT MAX(INSTALLATIONTYPEID) FROM SoftwareInstallationTypes), 100));
SELECT setval(pg_get_serial_sequence('resourcecostfactor', 'resourcecostfactorid'), GREATEST((SELECT MAX(RESOURCECOSTFACTORID) FROM ResourceCostFactor), 100));
SELECT setval(pg_get_serial_sequence('softwaretype', 'softwaretypeid'), GREATEST((SELECT MAX(SOFTWARETYPEID) FROM SoftwareType), 100));
-- The scheduled compliance calculation on the "ComplianceCalculation" schedule (seed-tasks.sql), and
-- the software metering roll-up daily at 04:30.
INSERT INTO TaskEngine_Task (TASK_NAME, CLASS_NAME) VALUES ('ComplianceCalculationTask', 'com.adventnet.servicedesk.software.task.ComplianceCalculationTask'),
  ('SoftwareMeteringTask', 'com.adventnet.servicedesk.software.task.SoftwareMeteringTask') ON CONFLICT DO NOTHING;
INSERT INTO Schedule (SCHEDULE_NAME) VALUES ('SoftwareMeteringSchedule') ON CONFLICT DO NOTHING;
INSERT INTO Calendar (SCHEDULE_ID, REPEAT_FREQUENCY, TIME_OF_DAY) SELECT SCHEDULE_ID, 'DAILY', 16200 FROM Schedule WHERE SCHEDULE_NAME = 'SoftwareMeteringSchedule' ON CONFLICT DO NOTHING;
INSERT INTO Task_Input (SCHEDULE_ID, TASK_ID, ADMIN_STATUS, THREAD_POOL)
SELECT s.SCHEDULE_ID, t.TASK_ID, 3, 'Asset' FROM (VALUES ('ComplianceCalculation', 'ComplianceCalculationTask'), ('SoftwareMeteringSchedule', 'SoftwareMeteringTask'))
  AS i (SCHEDULE_NAME, TASK_NAME) JOIN Schedule s ON s.SCHEDULE_NAME = i.SCHEDULE_NAME JOIN TaskEngine_Task t ON t.TASK_NAME = i.TASK_NAME
ON CONFLICT DO NOTHING;
-- The metering configuration used for software without one of its own.
INSERT INTO SWMeteringConfiguration (CONFIGNAME, ISDEFAULT, MINRUNCOUNT, MAXRUNCOUNT, MINRUNTIME, MAXRUNTIME, OPERATOR)
  VALUES ('Default', TRUE, 5, 30, 3600, 36000, 'OR') ON CONFLICT DO NOTHING;

-- The manufacturer and category that software of no known manufacturer or category falls back to;
-- the category is id 0, the software add page's "Select a category".
INSERT INTO SoftwareManufacturer (NAME) SELECT 'Others' WHERE NOT EXISTS (SELECT 1 FROM SoftwareManufacturer WHERE NAME = 'Others');
INSERT INTO SoftwareCategory (SOFTWARECATEGORYID, SOFTWARECATEGORY) SELECT 0, 'Others' WHERE NOT EXISTS (SELECT 1 FROM SoftwareCategory WHERE SOFTWARECATEGORY = 'Others');
-- Licence statuses are shown by their names.
UPDATE LicenseStatus SET DISPLAYNAME = STATUSNAME WHERE DISPLAYNAME IS NULL;
