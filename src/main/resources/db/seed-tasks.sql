-- Every task of the program by name, and the default schedules with the tasks on them.
-- Task_Input rows get their first SCHEDULE_TIME from the engine when it starts; ADMIN_STATUS 3 runs,
-- 4 is suspended until an admin page enables it.
INSERT INTO TaskEngine_Task (TASK_NAME, CLASS_NAME) VALUES
  ('ScheduleWorkstation', 'com.adventnet.servicedesk.asset.task.ScheduleWorkstation'),
  ('ScanWorkstation', 'com.adventnet.servicedesk.asset.task.ScanWorkstation'),
  ('DiscoverNode', 'com.adventnet.servicedesk.asset.task.DiscoverNode'),
  ('ScannedXMLDataTask', 'com.adventnet.servicedesk.asset.task.ScannedXMLDataTask'),
  ('ExportImportTask', 'com.adventnet.servicedesk.asset.task.ExportImportTask'),
  ('UpdateRemoteData', 'com.adventnet.servicedesk.asset.task.UpdateRemoteData'),
  ('CleanupAuditRecords', 'com.adventnet.servicedesk.asset.task.CleanupAuditRecords'),
  ('AssetLeaseExpiryNotificationTask', 'com.adventnet.servicedesk.asset.task.AssetLeaseExpiryNotificationTask'),
  ('AutoAssignTemplate', 'com.adventnet.servicedesk.asset.task.AutoAssignTask'),
  ('ContractNotificationTask', 'com.adventnet.servicedesk.contract.task.ContractNotificationTask'),
  ('ADSyncronizationTask', 'com.adventnet.servicedesk.setup.task.ADSyncronizationTask'),
  ('ScheduledBackupTemplate', 'com.adventnet.servicedesk.setup.task.ScheduledBackupTask'),
  ('AssetCMMigrationTask', 'com.calvodex.servicedesk.asset.task.AssetCMMigrationTask'),
  ('AssetReplenishmentNotificationTask', 'com.calvodex.servicedesk.asset.task.AssetReplenishmentNotificationTask'),
  ('DepartmentCMMigrationTask', 'com.calvodex.servicedesk.asset.task.DepartmentCMMigrationTask'),
  ('ErrorlogCleanupScheduleTask', 'com.calvodex.servicedesk.asset.task.ErrorlogCleanupScheduleTask'),
  ('MigrateAuditHistoryTask', 'com.calvodex.servicedesk.asset.task.MigrateAuditHistoryTask'),
  ('SDPJobCleanUpTask', 'com.calvodex.servicedesk.asset.task.SDPJobCleanUpTask'),
  ('SiteIpMapTask', 'com.calvodex.servicedesk.asset.task.SiteIpMapTask'),
  ('SupportGroupCMMigrationTask', 'com.calvodex.servicedesk.asset.task.SupportGroupCMMigrationTask'),
  ('CustomScheduleTemplate', 'com.calvodex.servicedesk.service.CustomSchedule'),
  ('FileCleanupScheduleTask', 'com.calvodex.servicedesk.setup.task.FileCleanupScheduleTask'),
  ('PasswordResetNotificationTemplate', 'com.calvodex.servicedesk.setup.task.PasswordResetNotificationTask'),
  ('UserMergeTemplate', 'com.calvodex.servicedesk.usermerge.UserMergeTask')
ON CONFLICT DO NOTHING;

INSERT INTO Schedule (SCHEDULE_NAME) VALUES
  ('WorkstationSchedule'), ('WorkStationCalendarSchedule'), ('ScannedXMLDataSchedule'), ('SDPJobCleanUpSchedule'),
  ('ContractNotificationSchedule'), ('AssetLeaseExpiryNotificationSchedule'), ('AssetReplenishmentNotificationSchedule'),
  ('AuditCleanupSchedule'), ('ErrorlogCleanupSchedule'), ('FileCleanupSchedule'), ('SiteIpMapSchedule'),
  ('LDAPFullUserSyncSchedule'), ('ComplianceCalculation'), ('AutoAssignSchedule'), ('PasswordProtectedAttachmentSchedule')
ON CONFLICT DO NOTHING;

INSERT INTO Periodic (SCHEDULE_ID, START_DATE, TIME_PERIOD, UNIT_OF_TIME)
SELECT s.SCHEDULE_ID, TIMESTAMP '2020-01-01 01:00:00', p.TIME_PERIOD, p.UNIT_OF_TIME
FROM (VALUES ('WorkstationSchedule', 24, 'Hours'), ('ScannedXMLDataSchedule', 5, 'Minutes'), ('SDPJobCleanUpSchedule', 1, 'Hours'),
  ('ComplianceCalculation', 1, 'Hours'), ('AutoAssignSchedule', 24, 'Hours'), ('PasswordProtectedAttachmentSchedule', 24, 'Hours'))
  AS p (SCHEDULE_NAME, TIME_PERIOD, UNIT_OF_TIME)
JOIN Schedule s ON s.SCHEDULE_NAME = p.SCHEDULE_NAME
ON CONFLICT DO NOTHING;

-- Daily at TIME_OF_DAY seconds after midnight; the workstation scan weekly on Sunday (1).
INSERT INTO Calendar (SCHEDULE_ID, REPEAT_FREQUENCY, TIME_OF_DAY, DAYS_OF_WEEK)
SELECT s.SCHEDULE_ID, c.REPEAT_FREQUENCY, c.TIME_OF_DAY, c.DAYS_OF_WEEK
FROM (VALUES ('WorkStationCalendarSchedule', 'WEEKLY', 7200, '1'), ('ContractNotificationSchedule', 'DAILY', 1800, NULL),
  ('AssetLeaseExpiryNotificationSchedule', 'DAILY', 2700, NULL), ('AssetReplenishmentNotificationSchedule', 'DAILY', 3600, NULL),
  ('AuditCleanupSchedule', 'DAILY', 10800, NULL), ('ErrorlogCleanupSchedule', 'DAILY', 12600, NULL),
  ('FileCleanupSchedule', 'DAILY', 14400, NULL), ('SiteIpMapSchedule', 'DAILY', 18000, NULL), ('LDAPFullUserSyncSchedule', 'DAILY', 9000, NULL))
  AS c (SCHEDULE_NAME, REPEAT_FREQUENCY, TIME_OF_DAY, DAYS_OF_WEEK)
JOIN Schedule s ON s.SCHEDULE_NAME = c.SCHEDULE_NAME
ON CONFLICT DO NOTHING;

INSERT INTO Task_Input (SCHEDULE_ID, TASK_ID, ADMIN_STATUS, THREAD_POOL)
SELECT s.SCHEDULE_ID, t.TASK_ID, i.ADMIN_STATUS, i.THREAD_POOL
FROM (VALUES ('WorkstationSchedule', 'ScheduleWorkstation', 3, 'Asset'), ('WorkStationCalendarSchedule', 'ScheduleWorkstation', 4, 'Asset'),
  ('ScannedXMLDataSchedule', 'ScannedXMLDataTask', 3, 'Asset'), ('SDPJobCleanUpSchedule', 'SDPJobCleanUpTask', 3, 'AssetScan'),
  ('ContractNotificationSchedule', 'ContractNotificationTask', 3, NULL),
  ('AssetLeaseExpiryNotificationSchedule', 'AssetLeaseExpiryNotificationTask', 3, 'AssetNotification'),
  ('AssetReplenishmentNotificationSchedule', 'AssetReplenishmentNotificationTask', 3, 'AssetNotification'),
  ('AuditCleanupSchedule', 'CleanupAuditRecords', 3, 'Asset'), ('ErrorlogCleanupSchedule', 'ErrorlogCleanupScheduleTask', 3, NULL),
  ('FileCleanupSchedule', 'FileCleanupScheduleTask', 3, NULL), ('SiteIpMapSchedule', 'SiteIpMapTask', 3, 'Asset'),
  ('LDAPFullUserSyncSchedule', 'ADSyncronizationTask', 3, NULL))
  AS i (SCHEDULE_NAME, TASK_NAME, ADMIN_STATUS, THREAD_POOL)
JOIN Schedule s ON s.SCHEDULE_NAME = i.SCHEDULE_NAME
JOIN TaskEngine_Task t ON t.TASK_NAME = i.TASK_NAME
ON CONFLICT DO NOTHING;

-- Error-log clean-up: entries other than errors are kept 30 days, errors 90 days, deleted 1000 at a time.
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES
  ('CLEANUP_TASK', 'CLEANUP_ERROR_LOG_LIMIT', '30'), ('ERRORLOG_CLEANUP_TASK', 'ERROR_RETAIN_DAYS', '90'),
  ('ERRORLOG_CLEANUP_TASK', 'BATCH_SIZE', '1000')
ON CONFLICT DO NOTHING;

-- Distributed scan: every 30 minutes ExportImportTask hands on to UpdateRemoteData, which on a remote server
-- pushes its scans when the admin enabled the push (ExportImport.do reschedules it), and on the central
-- server imports the scans received.
INSERT INTO Schedule (SCHEDULE_NAME) VALUES ('RemoteDataProcessorSchedule') ON CONFLICT DO NOTHING;
INSERT INTO Periodic (SCHEDULE_ID, START_DATE, TIME_PERIOD, UNIT_OF_TIME)
SELECT SCHEDULE_ID, TIMESTAMP '2020-01-01 01:00:00', 30, 'Minutes' FROM Schedule WHERE SCHEDULE_NAME = 'RemoteDataProcessorSchedule'
ON CONFLICT DO NOTHING;
INSERT INTO Task_Input (SCHEDULE_ID, TASK_ID, ADMIN_STATUS, THREAD_POOL)
SELECT s.SCHEDULE_ID, t.TASK_ID, 3, 'Asset' FROM Schedule s JOIN TaskEngine_Task t ON t.TASK_NAME = 'ExportImportTask'
WHERE s.SCHEDULE_NAME = 'RemoteDataProcessorSchedule'
ON CONFLICT DO NOTHING;
