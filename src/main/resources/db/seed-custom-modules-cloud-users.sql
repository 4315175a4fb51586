-- The scheduled scan of Office 365 accounts.
INSERT INTO TaskEngine_Task (TASK_NAME, CLASS_NAME) VALUES ('O365ScanTask', 'com.calvodex.servicedesk.setup.task.O365ScanTask') ON CONFLICT DO NOTHING;
