/*
 * Stateless admin-page helpers, reached through one shared instance. They delete backup rows
 * together with their files, trim backups to a configured count and read scheduled-task rows and
 * whether a task is enabled. They also read a cleanup flag from global configuration, filter a
 * wizard's module list by role and name the list view of a module's page. Each method goes
 * straight to the database or configuration and keeps nothing between calls.
 */
package com.adventnet.servicedesk.admin.util;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.CoreDB;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.File;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * Administration helpers: backups, scheduled tasks, the set-up wizard's modules and the
 * list views of the admin pages.
 */
public class AdminUtil
{
	private static final AdminUtil INSTANCE = new AdminUtil();

	public static AdminUtil getInstance()
	{
		return INSTANCE;
	}

	/** Deletes the backups (BackupSchedule rows and their files); false when one is unknown. */
	public boolean deleteBackup(String backupIds)
	{
		boolean all = true;
		// Ids arrive comma-separated and are trimmed. A token that is not a number throws
		// NumberFormatException, which ends the loop with the earlier ids already deleted.
		for (String backupId : backupIds.split(","))
		{
			String file = CoreDB.value("SELECT BACKUPFILEPATH FROM BackupSchedule WHERE BACKUPID = ?", Long.valueOf(backupId.trim()));
			// An unknown id only turns the result false, and the remaining ids are still
			// processed, so "3,99" with no backup 99 deletes 3 and returns false.
			if (file == null)
			{
				all = false;
				continue;
			}
			new File(file).delete();
			CoreDB.update("DELETE FROM BackupSchedule WHERE BACKUPID = ?", Long.valueOf(backupId.trim()));
		}
		return all;
	}

	/** Removes backups older than the kept count (GlobalConfig BACKUP/BACKUPS_TO_KEEP, default 5). */
	public void deleteBackupData()
	{
		int keep = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("BACKUPS_TO_KEEP", "BACKUP", "5"));
		// With keep 5 and eight backups, the query skips the five newest by CREATEDDATE and
		// returns the three oldest, whose files and rows are then removed.
		for (Object[] row : CoreDB.rows("SELECT BACKUPID, BACKUPFILEPATH FROM BackupSchedule ORDER BY CREATEDDATE DESC OFFSET ?", keep))
		{
			new File(String.valueOf(row[1])).delete();
			CoreDB.update("DELETE FROM BackupSchedule WHERE BACKUPID = ?", row[0]);
		}
	}

	/** The scheduled instances of a task name: Task_Input rows with their schedule and task. */
	public DataObject getExistingTask(String taskName) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("Task_Input"));
		query.addJoin(new Join("Task_Input", "TaskEngine_Task", new String[] {"TASK_ID"}, new String[] {"TASK_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("Task_Input", "Schedule", new String[] {"SCHEDULE_ID"}, new String[] {"SCHEDULE_ID"}, Join.INNER_JOIN));
		// All columns of the three joined tables are selected, so the returned DataObject holds
		// the input row, its task and its schedule together.
		query.addSelectColumn(Column.getColumn("Task_Input", "*"));
		query.addSelectColumn(Column.getColumn("TaskEngine_Task", "*"));
		query.addSelectColumn(Column.getColumn("Schedule", "*"));
		query.setCriteria(new Criteria(Column.getColumn("TaskEngine_Task", "TASK_NAME"), taskName, QueryConstants.EQUAL));
		return ResourcesUtil.getInstance().get(query);
	}

	/** Whether an instance of the task is scheduled and enabled (admin status 3). */
	public boolean isScheduleEnabled(String taskName)
	{
		Long count = CoreDB.longValue("SELECT COUNT(*) FROM Task_Input i JOIN TaskEngine_Task t ON t.TASK_ID = i.TASK_ID WHERE t.TASK_NAME = ? AND i.ADMIN_STATUS = 3", taskName);
		// A null count is treated as no enabled instance.
		return count != null && count > 0;
	}

	public boolean isAuditCleanupEnabled()
	{
		// Only the text true, in any case, enables it; a missing setting falls back to false.
		return "true".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue("AUDIT_CLEANUP", "CLEANUP", "false"));
	}

	/**
	 * Modules of a set-up wizard; for a site admin only those named as permitted to him (null: all).
	 * The wizard of the admin home has no name: its modules are kept under ''.
	 */
	public Vector<String> getModules(String wizardName, java.util.List<?> siteAdminPermitted)
	{
		// Rows come ordered by MODULEINDEX, and retainAll keeps that order, so filtering never
		// reorders the wizard.
		Vector<String> modules = new Vector<>(CoreDB.<String>column("SELECT MODULENAME FROM SetupWizardModules WHERE WIZARDNAME = ? ORDER BY MODULEINDEX", wizardName == null ? "" : wizardName));
		// A user holding the SDAdmin role keeps every module even when a permitted list is given.
		if (siteAdminPermitted != null && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))
		{
			modules.retainAll(siteAdminPermitted);
		}
		return modules;
	}

	/** Names the list view that the admin page of the module shows. */
	public void setCVToRequest(String module, HttpServletRequest request)
	{
		// For example, module Backup gives the view name BackupListView.
		request.setAttribute("viewName", module + "ListView");
		request.setAttribute("module", module);
	}
}
