/*
 * Drives the program's task engine, as the server starts it, through its public scheduling calls.
 * It covers periodic and calendar schedules that fire by themselves, immediate runs by class name,
 * suspending a task, and recording failures. Two small Task classes report each run into the
 * shared RUNS list or throw. The tests then poll that list and the TaskEngine_Run table until the
 * expected state appears or a timeout fails them. runByName and the static SQL helpers are public,
 * so other tests can run a named task and wait for it to end. Each schedule is removed before and
 * after its test, so a failed run leaves nothing firing.
 */
package com.adventnet.taskengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.test.SDTestServer;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.taskengine.util.CalendarRowConfig;
import com.calvodex.sdpod.v3api.utils.SchedulerUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** The task engine as the program starts it: schedules that fire by themselves, runs by name, failures. */
public class TaskEngineTest
{
	/** What each run of RecordingTask got: its user object, or on a schedule its schedule's name. */
	static final List<Object> RUNS = new CopyOnWriteArrayList<>();

	/**
	 * Reports each run into RUNS: the schedule name when the engine supplies task input, else the
	 * user object of an immediate run.
	 */
	public static class RecordingTask implements Task
	{
		@Override
		public void executeTask(TaskContext context)
		{
			DataObject taskInput = context.getTaskInputDO();
			try
			{
				RUNS.add(taskInput != null ? taskInput.getFirstValue("Schedule", "SCHEDULE_NAME") : context.getUserObject());
			}
			catch (Exception ex)
			{
				// getFirstValue declares a checked exception, but executeTask cannot throw it, so
				// it is wrapped in an unchecked one.
				throw new IllegalStateException(ex);
			}
		}

		@Override
		public void stopTask()
		{
		}
	}

	public static class FailingTask implements Task
	{
		@Override
		public void executeTask(TaskContext context) throws TaskExecutionException
		{
			// Always fails, so the engine's handling of a failed run can be observed.
			throw new TaskExecutionException("broken on purpose", null);
		}

		@Override
		public void stopTask()
		{
		}
	}

	/**
	 * The engine instance the program created, obtained once the server has started.
	 */
	private static Scheduler scheduler;

	@BeforeClass
	public static void startProgram() throws Exception
	{
		SDTestServer.start();
		scheduler = ResourcesUtil.getInstance().getTaskEngine();
		// Maps the task names used by the schedules to the two test classes. ON CONFLICT keeps the
		// insert harmless on reruns.
		sql("INSERT INTO TaskEngine_Task (TASK_NAME, CLASS_NAME) VALUES ('TestRecordingTask', ?), ('TestFailingTask', ?) ON CONFLICT DO NOTHING",
			RecordingTask.class.getName(), FailingTask.class.getName());
	}

	@Test
	public void periodicScheduleFiresItsTaskWithoutHelp() throws Exception
	{
		// Removes any schedule left by an interrupted earlier run before recreating it under the
		// same name.
		scheduler.removeSchedule("TestEverySecond");
		scheduler.addPeriodicSchedule("TestEverySecond", null, 1, "Seconds");
		try
		{
			// The returned DataObject holds the Task_Input row the engine stored for this task.
			DataObject taskInput = scheduler.scheduleTask("TestEverySecond", "TestRecordingTask", null, 2, 100, -1, "Asset");
			assertEquals(Integer.valueOf(3), taskInput.getFirstValue("Task_Input", "ADMIN_STATUS"));
			// Two runs show the schedule repeats by itself rather than firing once.
			waitFor(() -> Collections.frequency(RUNS, "TestEverySecond") >= 2);
			assertNotNull(value("SELECT ti.EXECUTION_FINISH_TIME FROM Task_Input ti JOIN Schedule s ON s.SCHEDULE_ID = ti.SCHEDULE_ID WHERE s.SCHEDULE_NAME = ?", "TestEverySecond"));

			scheduler.setScheduledTaskAdminStatus("TestEverySecond", "TestRecordingTask", Scheduler.DISABLED);
			// Gives any run already under way time to finish before the baseline count is taken.
			Thread.sleep(1500);
			int runs = Collections.frequency(RUNS, "TestEverySecond");
			Thread.sleep(2500);
			// No new entries appeared in 2.5 seconds, more than two periods of the schedule.
			assertEquals("a suspended task does not run", runs, Collections.frequency(RUNS, "TestEverySecond"));
		}
		finally
		{
			scheduler.removeSchedule("TestEverySecond");
		}
	}

	@Test
	public void taskRunsAtOnceByItsName() throws Exception
	{
		// Runs are told apart by RUN_ID, so the last id before starting marks where this test's
		// runs begin.
		String lastRun = lastRunId();
		HashMap<String, Object> userObject = new HashMap<>();
		userObject.put("WORKSTATIONNAME", "at-once");
		// The class name is looked up from the task name registered in startProgram.
		scheduler.executeAsynchronously(ResourcesUtil.getInstance().getTaskClassName("TestRecordingTask"), 10L, null, null, -1, userObject, "AssetNotification");
		waitFor(() -> RUNS.contains(userObject));
		// The engine also records the run's outcome in TaskEngine_Run, and that entry is checked
		// as well.
		waitFor(() -> "SUCCEEDED".equals(runStatusAfter(lastRun, RecordingTask.class)));
	}

	@Test
	public void failingTaskIsRecordedAndTheOthersGoOn() throws Exception
	{
		scheduler.removeSchedule("TestFailing");
		scheduler.addPeriodicSchedule("TestFailing", null, 1, "Seconds");
		try
		{
			// The failing and recording tasks share one schedule, so the recording task's runs
			// show that a failure does not stop the others.
			scheduler.scheduleTask("TestFailing", "TestFailingTask", null, 2, 100, -1);
			scheduler.scheduleTask("TestFailing", "TestRecordingTask", null, 2, 100, -1);
			// The LIMIT 2 inner query caps the count at 2, so the check still holds once more than
			// two failed runs exist.
			waitFor(() -> Collections.frequency(RUNS, "TestFailing") >= 2
				&& "2".equals(value("SELECT COUNT(*) FROM (SELECT 1 FROM TaskEngine_Run WHERE CLASS_NAME = ? AND STATUS = 'FAILED' LIMIT 2) r", FailingTask.class.getName())));
			// The newest failed run stores the exception message in its ERROR column.
			assertTrue(value("SELECT ERROR FROM TaskEngine_Run WHERE CLASS_NAME = ? ORDER BY RUN_ID DESC LIMIT 1", FailingTask.class.getName()).contains("broken on purpose"));
		}
		finally
		{
			scheduler.removeSchedule("TestFailing");
		}
		String lastRun = lastRunId();
		// An immediate run that fails is recorded as FAILED too, not only scheduled ones.
		scheduler.executeAsynchronously(FailingTask.class.getName(), 0L, null, null, -1, null, null);
		waitFor(() -> "FAILED".equals(runStatusAfter(lastRun, FailingTask.class)));
	}

	@Test
	public void calendarScheduleIsDueOnItsNextDay() throws Exception
	{
		scheduler.removeSchedule("TestMonthEnd");
		scheduler.removeSchedule("TestOnceBefore");
		try
		{
			// Last day of the month at 23:00, as SchedulerUtil writes a monthly schedule on day -1.
			CalendarRowConfig monthEnd = new CalendarRowConfig();
			monthEnd.setScheduleType("MONTHLY");
			monthEnd.setStartDateForMonthlySchedule(Calendar.getInstance().get(Calendar.MONTH), Calendar.getInstance().get(Calendar.YEAR));
			monthEnd.setExecutionTime(23, 0, 0);
			monthEnd.setDates(new int[] { 1 });
			// Reversing the dates makes day 1 count from the end of the month, which gives the
			// last day.
			monthEnd.useDatesInReverseOrder();
			DataObject taskInput = scheduler.scheduleTask(addCalendarSchedule("TestMonthEnd", monthEnd), "TestRecordingTask", null, 2, 100, -1);
			// The expected next run is 23:00 on this month's last day, or next month's last day if
			// that time has already passed.
			LocalDateTime next = LocalDate.now().withDayOfMonth(LocalDate.now().lengthOfMonth()).atTime(23, 0);
			if (!next.isAfter(LocalDateTime.now()))
			{
				LocalDate nextMonth = LocalDate.now().plusMonths(1);
				next = nextMonth.withDayOfMonth(nextMonth.lengthOfMonth()).atTime(23, 0);
			}
			// The scheduling call stores the computed next run time in the Task_Input row.
			assertEquals(Timestamp.valueOf(next), taskInput.getFirstValue("Task_Input", "SCHEDULE_TIME"));
			// The API's list of coming runs reads the same Calendar row back.
			JSONObject coming = SchedulerUtil.getInstance().getFutureScheduleList((Long) taskInput.getFirstValue("Task_Input", "SCHEDULE_ID"), 2);
			// One day after the first run lands in the following month, and that month's last day
			// at 23:00 is the second run. For example, a first run on the 30th of a 30-day month
			// gives the 1st, then the last day of the month after it.
			LocalDate after = next.toLocalDate().plusDays(1);
			// The list is keyed by position as text ("1", "2"), so the keys are strings.
			assertEquals(Timestamp.valueOf(next).getTime(), ((Date) coming.get("1")).getTime());
			assertEquals(Timestamp.valueOf(after.withDayOfMonth(after.lengthOfMonth()).atTime(23, 0)).getTime(), ((Date) coming.get("2")).getTime());

			CalendarRowConfig onceBefore = new CalendarRowConfig();
			onceBefore.setScheduleType("NONE");
			onceBefore.setStartDate(1, Calendar.JANUARY, 2020);
			taskInput = scheduler.scheduleTask(addCalendarSchedule("TestOnceBefore", onceBefore), "TestRecordingTask", null, 2, 100, -1);
			// A one-time schedule starting in the past gets no next time, so SCHEDULE_TIME stays
			// null.
			assertNull("a one-time schedule that has passed runs no more", taskInput.getFirstValue("Task_Input", "SCHEDULE_TIME"));
		}
		finally
		{
			scheduler.removeSchedule("TestMonthEnd");
			scheduler.removeSchedule("TestOnceBefore");
		}
	}

	/**
	 * Stores a Schedule row together with its Calendar row from the config, and returns the name
	 * so the call can be nested.
	 */
	private static String addCalendarSchedule(String name, CalendarRowConfig config) throws Exception
	{
		Row schedule = new Row("Schedule");
		schedule.set("SCHEDULE_NAME", name);
		Row calendar = config.toCalendarRow();
		// The Calendar row takes the Schedule row's id before anything is stored. The test relies
		// on adding both rows in one DataObject so they end up sharing the new id.
		calendar.set("SCHEDULE_ID", schedule.get("SCHEDULE_ID"));
		DataObject dataObject = new WritableDataObject();
		dataObject.addRow(schedule);
		dataObject.addRow(calendar);
		DataAccess.add(dataObject);
		return name;
	}

	/** Runs the named task at once through the engine, as the program does, and waits until it has ended. */
	public static void runByName(String taskName, Object userObject) throws Exception
	{
		// Task names are turned into class names the same way the program does it, since the
		// engine runs by class name.
		String className = ResourcesUtil.getInstance().getTaskClassName(taskName);
		String lastRun = lastRunId();
		scheduler.executeAsynchronously(className, 0L, null, null, -1, userObject, null);
		// Polls every 100 ms for up to 60 seconds, stopping as soon as the run is SUCCEEDED or
		// FAILED.
		for (int i = 0; i < 600 && !isEnded(runStatusAfter(lastRun, className)); i++)
		{
			Thread.sleep(100);
		}
		// A run that failed or never ended makes the caller's test fail here.
		assertEquals("SUCCEEDED", runStatusAfter(lastRun, className));
	}

	private static boolean isEnded(String status)
	{
		// Any other status, including null before the run is recorded, counts as still running.
		return "SUCCEEDED".equals(status) || "FAILED".equals(status);
	}

	private static String lastRunId()
	{
		// COALESCE gives "0" for an empty table, so Long.valueOf in runStatusAfter never sees
		// null.
		return value("SELECT COALESCE(MAX(RUN_ID), 0) FROM TaskEngine_Run");
	}

	/** Status of the task's first run recorded after the given run. */
	private static String runStatusAfter(String runId, Class<?> task)
	{
		return runStatusAfter(runId, task.getName());
	}

	private static String runStatusAfter(String runId, String className)
	{
		// The first run of this class after the marker is taken, so earlier runs of the same class
		// are ignored. The result is null until one is recorded.
		return value("SELECT STATUS FROM TaskEngine_Run WHERE CLASS_NAME = ? AND RUN_ID > ? ORDER BY RUN_ID LIMIT 1", className, Long.valueOf(runId));
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		// Polls every 100 ms for up to 10 seconds, then asserts one final time so a timeout fails
		// the test.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
		{
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * Returns the first column of the first row as text, or null if there are no rows. Checked
	 * exceptions are wrapped so the method can be called inside BooleanSupplier lambdas.
	 */
	public static String value(String query, Object... params)
	{
		try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(query))
		{
			for (int i = 0; i < params.length; i++)
			{
				ps.setObject(i + 1, params[i]);
			}
			try (ResultSet rs = ps.executeQuery())
			{
				return rs.next() ? rs.getString(1) : null;
			}
		}
		catch (Exception ex)
		{
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * Runs one parameterized update, binding params to the '?' markers in order.
	 */
	public static void sql(String statement, Object... params) throws Exception
	{
		try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(statement))
		{
			for (int i = 0; i < params.length; i++)
			{
				ps.setObject(i + 1, params[i]);
			}
			ps.executeUpdate();
		}
	}
}
