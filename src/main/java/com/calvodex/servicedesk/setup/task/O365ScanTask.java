/*
 * Runs as a scheduled task: it reads the schedule id from the task input and asks O365Util to sync
 * the account tied to that schedule.
 */
package com.calvodex.servicedesk.setup.task;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.servicedesk.setup.util.O365Util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The scheduled scan of an Office 365 account (the schedule O365_Tenant_<tenant id> of the
 * account).
 */
public class O365ScanTask implements Task
{
	private static final Logger LOGGER = Logger.getLogger(O365ScanTask.class.getName());

	@Override
	public void executeTask(TaskContext context) throws TaskExecutionException
	{
		try
		{
			// The cast expects SCHEDULE_ID to hold a Long; a schedule with no linked account makes
			// scanAccountOfSchedule do nothing.
			O365Util.getInstance().scanAccountOfSchedule((Long) context.getTaskInputDO().getFirstValue("Task_Input", "SCHEDULE_ID"));
		}
		catch (Exception e)
		{
			// Failures are logged and not rethrown, so this task never reports a failure to the
			// scheduler.
			LOGGER.log(Level.SEVERE, "Office 365 scan failed", e);
		}
	}

	@Override
	public void stopTask() throws TaskExecutionException
	{
	}
}
