/*
 * Creates periodic schedules in the task engine's Scheduler bean and attaches a task to each. The
 * two static handlers read their settings from a Hashtable, and addSchedule reads them from
 * Properties. All three funnel into schedule, which replaces any schedule of the same name, so
 * calling them again reschedules instead of adding a duplicate.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.taskengine.Scheduler;

import java.sql.Timestamp;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sets up the periodic schedules that admin pages configure: the distributed-scan push, the
 * scheduled backup and the integration syncs. A schedule of the same name is replaced, and the
 * schedule's task is put on it, enabled from the next run.
 */
public class CalendarScheduler
{
	private static final Logger logger = Logger.getLogger(CalendarScheduler.class.getName());

	/**
	 * Runs ExportImportTask on the "Asset" pool. hash: schedule_name, schedule_interval (hours, as
	 * Long) and START_DATE (Timestamp of the first run).
	 */
	public static void handleDistributedScanScheduling(Hashtable hash) throws Exception
	{
		// The casts require schedule_interval to be a Long and START_DATE a Timestamp; another
		// type throws ClassCastException, and a missing interval throws NullPointerException, both
		// passed on to the caller.
		schedule((String) hash.get("schedule_name"), "ExportImportTask", (Timestamp) hash.get("START_DATE"), ((Long) hash.get("schedule_interval")).longValue(), "Hours", "Asset");
	}

	/** Runs the scheduled backup on the "AssetNotification" pool; hash as for the distributed scan. */
	public static void HandleBackupScheduling(Hashtable hash) throws Exception
	{
		schedule((String) hash.get("schedule_name"), "ScheduledBackupTemplate", (Timestamp) hash.get("START_DATE"), ((Long) hash.get("schedule_interval")).longValue(), "Hours", "AssetNotification");
	}

	/**
	 * prop: scheduleName, workflowName (the task), scheduleType ("Hourly"), startDate (epoch
	 * milliseconds), timePeriod (hours) and threadPool. Returns the task input of the scheduled
	 * task (its Task_Input row); empty when the schedule could not be set up.
	 */
	public DataObject addSchedule(Properties prop)
	{
		try
		{
			// Any type other than "Hourly" is refused, since the period is always passed on in
			// hours.
			if (!"Hourly".equals(prop.getProperty("scheduleType")))
			{
				throw new IllegalArgumentException("Unknown schedule type " + prop.getProperty("scheduleType"));
			}
			// A missing or non-numeric startDate or timePeriod makes Long.parseLong throw
			// NumberFormatException, which lands in the catch below and yields the empty result.
			return schedule(prop.getProperty("scheduleName"), prop.getProperty("workflowName"), new Timestamp(Long.parseLong(prop.getProperty("startDate"))),
				Long.parseLong(prop.getProperty("timePeriod")), "Hours", prop.getProperty("threadPool"));
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "Schedule " + prop.getProperty("scheduleName") + " could not be added", e);
			return new WritableDataObject();
		}
	}

	private static DataObject schedule(String scheduleName, String taskName, Timestamp startDate, long timePeriod, String unitOfTime, String threadPool) throws Exception
	{
		Scheduler scheduler = (Scheduler) BeanUtil.lookup("Scheduler");
		// Removing first lets a rerun with new settings replace the old schedule rather than clash
		// with it.
		scheduler.removeSchedule(scheduleName);
		scheduler.addPeriodicSchedule(scheduleName, startDate, timePeriod, unitOfTime);
		try
		{
			DataObject taskInput = scheduler.scheduleTask(scheduleName, taskName, null, 2, 100, -1, threadPool);
			logger.log(Level.INFO, "{0} runs {1} every {2} {3} from {4}", new Object[] { scheduleName, taskName, timePeriod, unitOfTime, startDate });
			return taskInput;
		}
		catch (Exception e)
		{
			// Dropping the schedule again when the task cannot be attached leaves no schedule
			// without a task; the exception is then rethrown to the caller.
			scheduler.removeSchedule(scheduleName);
			throw e;
		}
	}
}
