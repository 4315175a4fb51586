/*
 * Runs a scheduled database backup and records how it went. executeTask tags the logging
 * ThreadContext and picks a support address and a short product name for the error mail. It loads
 * the BACKUPSCHEDULE settings through getBackupConfiguration, and on PostgreSQL it first moves the
 * dump task through schedulePgDumpTask and checks for corruption. After the backup it stores a
 * BackupSchedule row and updates ServerStatus. A failure in those steps is mailed to the NOTIFYTO
 * address when settings were loaded. A system log entry then records completion or failure, and
 * the ThreadContext key is removed at the end.
 */
package com.adventnet.servicedesk.setup.task;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.servicedesk.tools.BackUp;
import com.calvodex.servicedesk.tools.BackupUtil;
import com.calvodex.servicedesk.utils.RebrandUtil;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.logging.log4j.ThreadContext;

public class ScheduledBackupTask implements Task {
	Logger logger = Logger.getLogger(ScheduledBackupTask.class.getName());

	public void executeTask(TaskContext context) {
		// The key is added only when absent, so a value already set on this thread is kept; the
		// finally block removes the key whoever set it.
		if (null == ThreadContext.get("Task")) {
			this.logger.log(Level.INFO, "Going to add the ScheduleBackup key in ThreadContext");
			ThreadContext.put("Task", "ScheduleBackup");
			this.logger.log(Level.INFO, "ScheduleBackup key added in ThreadContext");
		}
		this.logger.log(Level.INFO, "Executing ADSyncronizationTask in Thread : {0}", Thread.currentThread().getName());
		HashMap hash = null;
		boolean isBackUpCompleted = false;
		try {
			boolean backup_status = false;

			String productName = ServiceDeskUtil.getInstance().getProductName();
			// This is the default support address; the chain below replaces it only when the
			// product name matches one of the listed names exactly.
			String mailId = "helpdesk-support@vendor.example";
			try {
				if (productName.equals("AdventNet CalvoDex AssetExplorer")) {
					mailId = "asset-support@vendor.example";
				} else if (productName.equals("AdventNet CalvoDex FacilitiesDesk Plus")) {
					mailId = "facilities-support@vendor.example";
				} else if (productName.equals("AdventNet CalvoDex SupportCenter Plus")) {
					mailId = "customer-support@vendor.example";
				} else if (productName.equals("AdventNet CalvoDex ServiceDesk Plus - MSP")) {
					mailId = "msp-support@vendor.example";
				}
				
				// A rebranded installation keeps the full product name in the error mail.
				if (!RebrandUtil.getInstance().isRebrand()
						&& productName.split("AdventNet CalvoDex ").length > 1) {
					// Keeps the text after the prefix, so "AdventNet CalvoDex AssetExplorer"
					// becomes "AssetExplorer". A name without the prefix is kept unshortened.
					productName = productName.split("AdventNet CalvoDex ")[1];
				}
				this.logger.log(Level.FINE, " productName = " + productName);

				// This is null when the settings read fails or finds no rows. The backup then
				// keeps its current configuration, and the catch below cannot mail anyone because
				// it takes NOTIFYTO from this map.
				hash = getBackupConfiguration();
				if (hash != null) {
					BackUp.getInstance().setBackupConfiguration(hash);
				}

				this.logger.log(Level.INFO, "Inside executeTask and transcation status is {0}",
						new Object[] { Integer.valueOf(
								ResourcesUtil.getInstance().getUserTransaction().getStatus()) });

				ServiceDeskUtil.getInstance().populateSystemLog("Backup", "Schedule",
						"Schedule backup started", "INFO", Integer.valueOf(2), Integer.valueOf(4));
				// The dump task is moved before the corruption check runs, and a corrupted
				// database raises an exception that goes down the failure path below.
				if ("postgres".equalsIgnoreCase(ConnectionUtil.getActiveDBServer())) {
					schedulePgDumpTask();
					if (BackUp.getInstance().checkIsDbCorrupted()) {
						throw new Exception("Backup failed as DB is corrupted");
					}
				}
				BackUp.getInstance().scheduledBackup(context);

				String backupFilePath = BackupUtil.getInstance().getBackupFilePath();
				// A null path means no backup file was produced; BackupUtil's error message is
				// used in preference to the generic text.
				if (backupFilePath == null) {
					if (BackupUtil.errorMsg != null) {
						throw new Exception(BackupUtil.errorMsg);
					}
					throw new Exception("Invalid backup location");
				}
				String backupFilePassword = BackUp.getInstance().getPassword();
				backup_status = true;

				// From here on the run counts as completed for the final system log entry, even if
				// storing the history row below throws.
				isBackUpCompleted = true;
				DataObject dobj1 = ResourcesUtil.getInstance().constructDataObject();
				Row backupRow = new Row("BackupSchedule");

				backupRow.set("BACKUPFILEPATH", backupFilePath);
				backupRow.set("CREATEDDATE", Long.valueOf(new Date().getTime()));
				if (backup_status) {
					// A false dbhealthstatus records the backup with the status "OK [DB
					// CORRUPTED]" instead of "OK".
					if (!BackUp.dbhealthstatus) {
						backupRow.set("STATUS", "OK [DB CORRUPTED]");
					} else {
						backupRow.set("STATUS", "OK");
					}
				} else {
					backupRow.set("STATUS", "FAILED");
				}
				backupRow.set("VERSION", SDDataManager.getInstance().getBuildNumber());
				backupRow.set("PASSWORD", backupFilePassword);

				dobj1.addRow(backupRow);
				ResourcesUtil.getInstance().add(dobj1);

				Row serverStatusRow = null;
				// A failure while updating ServerStatus is only logged and does not count as a
				// backup failure.
				try {
					DataObject serverStatusDO = DataAccessUtil.getInstance().get("ServerStatus", (Criteria) null);
					if (!serverStatusDO.isEmpty()) {
						serverStatusRow = serverStatusDO.getRow("ServerStatus");
						// STATUS is set to 2 on the row that getRow returns.
						serverStatusRow.set("STATUS", Integer.valueOf(2));
						serverStatusDO.updateRow(serverStatusRow);
						ResourcesUtil.getInstance().update(serverStatusDO);
					}
				} catch (Exception e) {
					this.logger.log(Level.INFO,
							"Exception occurred while updating the ServerStatus rows from DB");
				}
			} catch (Exception e) {
				this.logger.log(Level.SEVERE, "Error while invoking backup", e);

				// The full stack trace is written into a byte buffer, and the buffer's text is
				// placed in the HTML mail body.
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				PrintStream print = new PrintStream(bytes);
				e.printStackTrace(print);

				// Without loaded settings there is no recipient, so neither the system log entry
				// nor the mail is written and only the SEVERE log records the failure.
				if (hash != null) {
					String mail_id = (String) hash.get("NOTIFYTO");

					NotificationFactory nf = NotificationFactory.getInstance();
					String message = "<html><title>Error while invoking backup</title><style type=\"text/css\"> table { border-width : 1px; border-spacing:2px;border-style:outset;border-color:red;border-collapse=collapse;background-color:#FAF0E6; padding:2px; } </style><body> <table width=\"100%\" border=\"1px\"><tr width=\"100%\"><td width=\"20%\">Message</td><td>Dear Admin,<br><ol>Unable to take the backup of "
							+ productName
							+ ", So please contact your database Administrator [OR] <br>product support for further assistance to fix the below error and forward this E-Mail and support file(s) to <font color=\"#0000FF\">"
							+ mailId
							+ "</font></ol></td></tr> <tr width=\"100%\"><td>Error Message</td><td><ol>"
							+ bytes + "</ol></td></tr></table></body></html>";

					ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Backup Schedule",
							"Error while Backup Scheduling.", e.toString(), Integer.valueOf(1),
							Integer.valueOf(4));

					nf.sendMailNotification(mail_id, "Critical : Error while invoking backup", message, null,
							"text/html");
				}
			}
			// This flag alone decides which of the two final system log entries is written.
			if (isBackUpCompleted) {
				ServiceDeskUtil.getInstance().populateSystemLog("Backup", "Schedule",
						"Schedule backup Completed successfully", "INFO", Integer.valueOf(2),
						Integer.valueOf(2));
			} else {
				ServiceDeskUtil.getInstance().populateSystemLog("Backup", "Schedule",
						"Schedule backup Failed or Stuck Partially", "INFO", Integer.valueOf(2),
						Integer.valueOf(1));
			}
		} catch (Exception e) {
			try {
				ServiceDeskUtil.getInstance().populateSystemLog("Backup", "Schedule",
						"Error while updating backupconfiguration" + e, "ERROR", Integer.valueOf(1),
						Integer.valueOf(1));
			} catch (Exception e1) {
				this.logger.log(Level.SEVERE, "Exception while populating Error message in SystemLog",
						e1);
			}
			this.logger.log(Level.SEVERE, "Error while updating backupconfiguration", e);
		} finally {
			if (ThreadContext.get("Task") != null) {
				this.logger.log(Level.INFO, "Going to remove the ScheduleBackup key from ThreadContext");
				ThreadContext.remove("Task");
				this.logger.log(Level.INFO, "ScheduleBackup key removed from ThreadContext");
			}
		}
	}

	/**
	 * Collects every GlobalConfig row in the BACKUPSCHEDULE category as PARAMETER-to-PARAMVALUE
	 * entries in row order, and a repeated PARAMETER keeps its last value. It returns null when
	 * there are no rows or the read fails, after logging the error to the system log.
	 */
	private HashMap getBackupConfiguration() {
		DataObject glDO;
		HashMap hash = null;
		try {
			Criteria criteria = new Criteria(
					Column.getColumn("GlobalConfig", "CATEGORY"), "BACKUPSCHEDULE", QueryConstants.EQUAL);

			glDO = DataAccessUtil.getInstance().get("GlobalConfig",
					criteria);

			if ((!glDO.isEmpty()) && (glDO.containsTable("GlobalConfig"))) {
				hash = new LinkedHashMap();
				Iterator it = glDO.getRows("GlobalConfig");
				Row row;
				while (it.hasNext()) {
					row = (Row) it.next();
					hash.put(row.get("PARAMETER"), row.get("PARAMVALUE"));
				}
			}
		} catch (Exception e) {
			try {
				ServiceDeskUtil.getInstance().populateSystemLog("Backup", "Schedule",
						"Error while getting backup configuration" + e, "ERROR", Integer.valueOf(1),
						Integer.valueOf(4));
			} catch (Exception e1) {
				this.logger.log(Level.SEVERE,
						"Exception while populating error message in SystemLog", e1);
			}
			this.logger.log(Level.SEVERE, "Error while getting backup configuration", e);
		}
		return hash;
	}

	public void stopTask() {
	}

	/**
	 * When the DailyPGBackupTemplate task has ADMIN_STATUS 3, its next run is set to now plus the
	 * configured hours, with "12" passed as the default to the lookup. For example, 12 hours gives
	 * 12 × 3600000 = 43,200,000 ms from now. A non-numeric setting or any other error is logged at
	 * INFO and never stops the backup.
	 */
	public void schedulePgDumpTask() {
		try {
			DataObject schTaskDO = AdminUtil.getInstance().getExistingTask("DailyPGBackupTemplate");
			if ((!schTaskDO.isEmpty()) && (schTaskDO.containsTable("Task_Input"))) {

				Long hrs = Long.valueOf(GlobalConfigUtil.getInstance()
						.getGlobalConfigValue("DB_CORRUPTION_TASK_INTERVAL", "PGSQL_DUMP_TASK", "12"));

				Row taskRow = schTaskDO.getRow("Task_Input");
				if (((Integer) taskRow.get("ADMIN_STATUS")).intValue() == 3) {
					taskRow.set("SCHEDULE_TIME",
							new Timestamp(System.currentTimeMillis() + hrs.longValue() * 3600000L));
					schTaskDO.updateRow(taskRow);
					ResourcesUtil.getInstance().update(schTaskDO);
				}
			}
		} catch (Exception ex) {
			this.logger.log(Level.INFO, " Exception occurred while configuring pg dump task", ex);
		}
	}
}
