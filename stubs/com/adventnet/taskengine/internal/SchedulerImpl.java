/*
 * Stand-in for the maker's task engine (com.adventnet.taskengine.internal.SchedulerImpl): the
 * Scheduler that BeanUtil.lookup("Scheduler") returns. Task names, schedules (Periodic, Calendar),
 * scheduled instances (Task_Input) and every run (TaskEngine_Run) live in the database; a timer
 * started with the program runs the instances that are due on their thread pools.
 */
package com.adventnet.taskengine.internal;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.util.CalendarRowConfig;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.adventnet.taskengine.util.ScheduleUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs tasks from database rows on shared static state: start() marks runs left QUEUED or RUNNING
 * as FAILED, deletes old runs and starts a single timer thread that calls runDueTasks every
 * second. executeAsynchronously inserts a QUEUED run, then after the delay runQueued marks it
 * RUNNING and then SUCCEEDED or FAILED. runDueTasks gives enabled Task_Input rows a first time,
 * claims each due row by moving SCHEDULE_TIME to the next Periodic or Calendar time, and hands
 * runScheduled to that row's pool. Pools are created on first use and registered in POOLS, and
 * stop() calls stopTask on each task in RUNNING.
 */
public class SchedulerImpl implements Scheduler
{
	private static final Logger LOGGER = Logger.getLogger(SchedulerImpl.class.getName());
	private static final long POLL_MILLIS = 1000L;
	private static final String DEFAULT_POOL = "default";
	/** Runs are kept 30 days. */
	private static final long RUN_RETENTION_MILLIS = 30L * 24 * 3600 * 1000;
	/** Threads of each pool; every other pool name runs on the default pool. */
	private static final Map<String, Integer> POOL_SIZES = Map.of("Asset", 5, "AssetScan", 5, "AssetNotification", 3, DEFAULT_POOL, 4);

	private static final Map<String, ExecutorService> POOLS = new ConcurrentHashMap<>();
	private static final Set<Task> RUNNING = ConcurrentHashMap.newKeySet();
	private static ScheduledExecutorService timer;
	private static ClassLoader taskLoader;

	/** Starts running the scheduled tasks that are due; called once the database is ready. */
	public static synchronized void start()
	{
		if (taskLoader != null)
		{
			return;
		}
		taskLoader = Thread.currentThread().getContextClassLoader();
		long now = System.currentTimeMillis();
		try (Connection con = RelationalAPI.getInstance().getConnection();
			PreparedStatement ended = con.prepareStatement("UPDATE TaskEngine_Run SET STATUS = 'FAILED', END_TIME = ?, ERROR = 'The program stopped before the task ended' WHERE STATUS IN ('QUEUED', 'RUNNING')");
			PreparedStatement old = con.prepareStatement("DELETE FROM TaskEngine_Run WHERE QUEUED_TIME < ?"))
		{
			ended.setLong(1, now);
			ended.executeUpdate();
			old.setLong(1, now - RUN_RETENTION_MILLIS);
			old.executeUpdate();
		}
		catch (SQLException ex)
		{
			LOGGER.log(Level.SEVERE, "Runs of the previous start could not be closed", ex);
		}
		timer().scheduleWithFixedDelay(SchedulerImpl::runDueTasks, 0L, POLL_MILLIS, TimeUnit.MILLISECONDS);
		LOGGER.log(Level.INFO, "Task engine started");
	}

	/** Stops the timer and the pools, asking the running tasks to stop. */
	public static synchronized void stop()
	{
		for (Task task : RUNNING)
		{
			try
			{
				task.stopTask();
			}
			catch (Exception ex)
			{
				LOGGER.log(Level.WARNING, "Task " + task.getClass().getName() + " did not stop", ex);
			}
		}
		if (timer != null)
		{
			timer.shutdownNow();
			timer = null;
		}
		POOLS.values().forEach(ExecutorService::shutdownNow);
		POOLS.clear();
		taskLoader = null;
		LOGGER.log(Level.INFO, "Task engine stopped");
	}

	@Override
	public void executeAsynchronously(String className, long delayMillis, DataObject taskInputDO, TaskContext context, int transactionTimeout, Object userObject, String threadPool) throws Exception
	{
		TaskContext taskContext = context != null ? context : new TaskContext();
		if (taskInputDO != null)
		{
			taskContext.setTaskInputDO(taskInputDO);
		}
		if (userObject != null)
		{
			taskContext.setUserObject(userObject);
		}
		String pool = poolName(threadPool);
		long runId;
		// Recorded outside the caller's transaction, as the run happens whatever becomes of it.
		try (Connection con = RelationalAPI.getInstance().getPooledConnection();
			PreparedStatement ps = con.prepareStatement("INSERT INTO TaskEngine_Run (CLASS_NAME, THREAD_POOL, STATUS, QUEUED_TIME) VALUES (?, ?, 'QUEUED', ?) RETURNING RUN_ID"))
		{
			ps.setString(1, className);
			ps.setString(2, pool);
			ps.setLong(3, System.currentTimeMillis());
			try (ResultSet rs = ps.executeQuery())
			{
				rs.next();
				runId = rs.getLong(1);
			}
		}
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		timer().schedule(() -> pool(pool).execute(() -> runQueued(runId, className, loader, taskContext)), Math.max(0L, delayMillis), TimeUnit.MILLISECONDS);
	}

	@Override
	public DataObject scheduleTask(String scheduleName, String taskName, DataObject taskInput, int retryCount, int priority, int transactionTimeout) throws Exception
	{
		return scheduleTask(scheduleName, taskName, taskInput, retryCount, priority, transactionTimeout, null);
	}

	@Override
	public DataObject scheduleTask(String scheduleName, String taskName, DataObject taskInput, int retryCount, int priority, int transactionTimeout, String threadPool) throws Exception
	{
		Long scheduleId = requireSchedule(scheduleName);
		Long taskId = requireTask(taskName);
		long instanceId;
		try (Connection con = RelationalAPI.getInstance().getConnection())
		{
			try (PreparedStatement ps = con.prepareStatement("INSERT INTO Task_Input (SCHEDULE_ID, TASK_ID, SCHEDULE_TIME, ADMIN_STATUS, THREAD_POOL) VALUES (?, ?, ?, 3, ?)"
				+ " ON CONFLICT (SCHEDULE_ID, TASK_ID) DO UPDATE SET SCHEDULE_TIME = EXCLUDED.SCHEDULE_TIME, ADMIN_STATUS = 3, THREAD_POOL = EXCLUDED.THREAD_POOL RETURNING INSTANCE_ID"))
			{
				ps.setLong(1, scheduleId);
				ps.setLong(2, taskId);
				ps.setTimestamp(3, nextRunTime(con, scheduleId, System.currentTimeMillis()));
				ps.setString(4, threadPool);
				try (ResultSet rs = ps.executeQuery())
				{
					rs.next();
					instanceId = rs.getLong(1);
				}
			}
			if (taskInput != null && taskInput.containsTable("Default_Task_Input"))
			{
				try (PreparedStatement ps = con.prepareStatement("INSERT INTO Default_Task_Input (INSTANCE_ID, VARIABLE_NAME, VARIABLE_VALUE) VALUES (?, ?, ?)"
					+ " ON CONFLICT (INSTANCE_ID, VARIABLE_NAME) DO UPDATE SET VARIABLE_VALUE = EXCLUDED.VARIABLE_VALUE"))
				{
					for (Iterator<?> it = taskInput.getRows("Default_Task_Input"); it.hasNext();)
					{
						Row row = (Row) it.next();
						ps.setLong(1, instanceId);
						ps.setString(2, (String) row.get("VARIABLE_NAME"));
						ps.setString(3, (String) row.get("VARIABLE_VALUE"));
						ps.executeUpdate();
					}
				}
			}
		}
		return loadTaskInput(instanceId);
	}

	@Override
	public void setScheduledTaskAdminStatus(Long scheduleId, Long taskId, int adminStatus) throws Exception
	{
		try (Connection con = RelationalAPI.getInstance().getConnection();
			PreparedStatement ps = con.prepareStatement("UPDATE Task_Input SET ADMIN_STATUS = ?, SCHEDULE_TIME = CASE WHEN ? THEN ? ELSE SCHEDULE_TIME END WHERE SCHEDULE_ID = ? AND TASK_ID = ?"))
		{
			boolean enable = adminStatus == ENABLED;
			ps.setInt(1, adminStatus);
			ps.setBoolean(2, enable);
			ps.setTimestamp(3, enable ? nextRunTime(con, scheduleId, System.currentTimeMillis()) : null);
			ps.setLong(4, scheduleId);
			ps.setLong(5, taskId);
			ps.executeUpdate();
		}
	}

	@Override
	public void setScheduledTaskAdminStatus(String scheduleName, String taskName, int adminStatus) throws Exception
	{
		setScheduledTaskAdminStatus(requireSchedule(scheduleName), requireTask(taskName), adminStatus);
	}

	@Override
	public int getScheduledTaskAdminStatus(String scheduleName, String taskName) throws Exception
	{
		try (Connection con = RelationalAPI.getInstance().getConnection();
			PreparedStatement ps = instanceQuery(con, "SELECT ti.ADMIN_STATUS", scheduleName, taskName);
			ResultSet rs = ps.executeQuery())
		{
			if (!rs.next())
			{
				throw new IllegalArgumentException("Task " + taskName + " is not on schedule " + scheduleName);
			}
			return rs.getInt(1);
		}
	}

	@Override
	public void setScheduledTaskAuditStatus(String scheduleName, String taskName, Boolean audit) throws Exception
	{
		try (Connection con = RelationalAPI.getInstance().getConnection();
			PreparedStatement ps = con.prepareStatement("UPDATE Task_Input SET AUDIT_FLAG = ? WHERE SCHEDULE_ID = ? AND TASK_ID = ?"))
		{
			ps.setBoolean(1, Boolean.TRUE.equals(audit));
			ps.setLong(2, requireSchedule(scheduleName));
			ps.setLong(3, requireTask(taskName));
			ps.executeUpdate();
		}
	}

	@Override
	public List<Long> getAllTaskInput(String scheduleName, String taskName) throws Exception
	{
		List<Long> ids = new ArrayList<>();
		try (Connection con = RelationalAPI.getInstance().getConnection();
			PreparedStatement ps = instanceQuery(con, "SELECT ti.INSTANCE_ID", scheduleName, taskName);
			ResultSet rs = ps.executeQuery())
		{
			while (rs.next())
			{
				ids.add(Long.valueOf(rs.getLong(1)));
			}
		}
		return ids;
	}

	@Override
	public Long addPeriodicSchedule(String scheduleName, Timestamp startDate, long timePeriod, String unitOfTime) throws Exception
	{
		unitMillis(unitOfTime);
		try (Connection con = RelationalAPI.getInstance().getConnection())
		{
			long scheduleId;
			try (PreparedStatement ps = con.prepareStatement("INSERT INTO Schedule (SCHEDULE_NAME) VALUES (?) RETURNING SCHEDULE_ID"))
			{
				ps.setString(1, scheduleName);
				try (ResultSet rs = ps.executeQuery())
				{
					rs.next();
					scheduleId = rs.getLong(1);
				}
			}
			try (PreparedStatement ps = con.prepareStatement("INSERT INTO Periodic (SCHEDULE_ID, START_DATE, TIME_PERIOD, UNIT_OF_TIME) VALUES (?, ?, ?, ?)"))
			{
				ps.setLong(1, scheduleId);
				ps.setTimestamp(2, startDate);
				ps.setLong(3, timePeriod);
				ps.setString(4, unitOfTime);
				ps.executeUpdate();
			}
			return Long.valueOf(scheduleId);
		}
	}

	@Override
	public boolean removeSchedule(String scheduleName) throws Exception
	{
		try (Connection con = RelationalAPI.getInstance().getConnection();
			PreparedStatement ps = con.prepareStatement("DELETE FROM Schedule WHERE SCHEDULE_NAME = ?"))
		{
			ps.setString(1, scheduleName);
			return ps.executeUpdate() > 0;
		}
	}

	/** One turn of the timer: gives instances without a time their first one and runs those due. */
	private static void runDueTasks()
	{
		long now = System.currentTimeMillis();
		try (Connection con = RelationalAPI.getInstance().getConnection())
		{
			List<Object[]> fresh = new ArrayList<>();
			try (PreparedStatement ps = con.prepareStatement("SELECT INSTANCE_ID, SCHEDULE_ID FROM Task_Input WHERE ADMIN_STATUS = 3 AND SCHEDULE_TIME IS NULL AND EXECUTION_START_TIME IS NULL");
				ResultSet rs = ps.executeQuery())
			{
				while (rs.next())
				{
					fresh.add(new Object[] { rs.getLong(1), rs.getLong(2) });
				}
			}
			for (Object[] instance : fresh)
			{
				Timestamp next = nextRunTimeOrSuspend(con, (Long) instance[0], (Long) instance[1], now);
				try (PreparedStatement ps = con.prepareStatement("UPDATE Task_Input SET SCHEDULE_TIME = ? WHERE INSTANCE_ID = ? AND SCHEDULE_TIME IS NULL"))
				{
					ps.setTimestamp(1, next);
					ps.setLong(2, (Long) instance[0]);
					ps.executeUpdate();
				}
			}
			List<Object[]> due = new ArrayList<>();
			try (PreparedStatement ps = con.prepareStatement("SELECT ti.INSTANCE_ID, ti.SCHEDULE_ID, ti.SCHEDULE_TIME, ti.THREAD_POOL, ti.AUDIT_FLAG, t.CLASS_NAME FROM Task_Input ti"
				+ " JOIN TaskEngine_Task t ON t.TASK_ID = ti.TASK_ID WHERE ti.ADMIN_STATUS = 3 AND ti.SCHEDULE_TIME <= ? ORDER BY ti.SCHEDULE_TIME"))
			{
				ps.setTimestamp(1, new Timestamp(now));
				try (ResultSet rs = ps.executeQuery())
				{
					while (rs.next())
					{
						due.add(new Object[] { rs.getLong(1), rs.getLong(2), rs.getTimestamp(3), rs.getString(4), rs.getBoolean(5), rs.getString(6) });
					}
				}
			}
			for (Object[] instance : due)
			{
				long instanceId = (Long) instance[0];
				// Claimed by moving it to its next time; another engine on the same database that
				// read the same time finds nothing left to update.
				Timestamp next = nextRunTimeOrSuspend(con, instanceId, (Long) instance[1], now);
				try (PreparedStatement ps = con.prepareStatement("UPDATE Task_Input SET SCHEDULE_TIME = ?, EXECUTION_START_TIME = ? WHERE INSTANCE_ID = ? AND SCHEDULE_TIME = ?"))
				{
					ps.setTimestamp(1, next);
					ps.setTimestamp(2, new Timestamp(now));
					ps.setLong(3, instanceId);
					ps.setTimestamp(4, (Timestamp) instance[2]);
					if (ps.executeUpdate() == 0)
					{
						continue;
					}
				}
				String className = (String) instance[5];
				boolean audit = (Boolean) instance[4];
				pool(poolName((String) instance[3])).execute(() -> runScheduled(instanceId, className, audit));
			}
		}
		catch (Throwable ex)
		{
			LOGGER.log(Level.SEVERE, "Task engine could not read the scheduled tasks", ex);
		}
	}

	private static void runScheduled(long instanceId, String className, boolean audit)
	{
		long start = System.currentTimeMillis();
		String error = null;
		try
		{
			TaskContext context = new TaskContext();
			context.setTaskInputDO(loadTaskInput(instanceId));
			error = execute(className, taskLoader, context);
		}
		catch (Exception ex)
		{
			error = ex.toString();
			LOGGER.log(Level.SEVERE, "Task input of instance " + instanceId + " could not be read", ex);
		}
		try (Connection con = RelationalAPI.getInstance().getPooledConnection())
		{
			try (PreparedStatement ps = con.prepareStatement("UPDATE Task_Input SET EXECUTION_FINISH_TIME = ? WHERE INSTANCE_ID = ?"))
			{
				ps.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
				ps.setLong(2, instanceId);
				ps.executeUpdate();
			}
			if (audit || error != null)
			{
				try (PreparedStatement ps = con.prepareStatement("INSERT INTO TaskEngine_Run (CLASS_NAME, INSTANCE_ID, STATUS, QUEUED_TIME, START_TIME, END_TIME, ERROR) VALUES (?, ?, ?, ?, ?, ?, ?)"))
				{
					ps.setString(1, className);
					ps.setLong(2, instanceId);
					ps.setString(3, error == null ? "SUCCEEDED" : "FAILED");
					ps.setLong(4, start);
					ps.setLong(5, start);
					ps.setLong(6, System.currentTimeMillis());
					ps.setString(7, error);
					ps.executeUpdate();
				}
			}
		}
		catch (SQLException ex)
		{
			LOGGER.log(Level.SEVERE, "Run of instance " + instanceId + " could not be recorded", ex);
		}
	}

	private static void runQueued(long runId, String className, ClassLoader loader, TaskContext context)
	{
		updateRun(runId, "RUNNING", "START_TIME", null);
		String error = execute(className, loader, context);
		updateRun(runId, error == null ? "SUCCEEDED" : "FAILED", "END_TIME", error);
	}

	/** Runs the task; returns null when it succeeded, else what went wrong. */
	private static String execute(String className, ClassLoader loader, TaskContext context)
	{
		Task task = null;
		try
		{
			task = (Task) Class.forName(className, true, loader != null ? loader : SchedulerImpl.class.getClassLoader()).getDeclaredConstructor().newInstance();
			RUNNING.add(task);
			task.executeTask(context);
			return null;
		}
		catch (Throwable ex)
		{
			LOGGER.log(Level.SEVERE, "Task " + className + " failed", ex);
			String error = ex.toString();
			return error.length() > 4000 ? error.substring(0, 4000) : error;
		}
		finally
		{
			if (task != null)
			{
				RUNNING.remove(task);
			}
		}
	}

	private static void updateRun(long runId, String status, String timeColumn, String error)
	{
		try (Connection con = RelationalAPI.getInstance().getPooledConnection();
			PreparedStatement ps = con.prepareStatement("UPDATE TaskEngine_Run SET STATUS = ?, " + timeColumn + " = ?, ERROR = ? WHERE RUN_ID = ?"))
		{
			ps.setString(1, status);
			ps.setLong(2, System.currentTimeMillis());
			ps.setString(3, error);
			ps.setLong(4, runId);
			ps.executeUpdate();
		}
		catch (SQLException ex)
		{
			LOGGER.log(Level.SEVERE, "Run " + runId + " could not be recorded as " + status, ex);
		}
	}

	/** nextRunTime; an instance whose schedule cannot be read is suspended (null: it does not run). */
	private static Timestamp nextRunTimeOrSuspend(Connection con, long instanceId, long scheduleId, long after) throws SQLException
	{
		try
		{
			return nextRunTime(con, scheduleId, after);
		}
		catch (Exception ex)
		{
			LOGGER.log(Level.SEVERE, "Schedule " + scheduleId + " is invalid; its task instance " + instanceId + " is suspended", ex);
			try (PreparedStatement ps = con.prepareStatement("UPDATE Task_Input SET ADMIN_STATUS = 4 WHERE INSTANCE_ID = ?"))
			{
				ps.setLong(1, instanceId);
				ps.executeUpdate();
			}
			return null;
		}
	}

	/** The schedule's first time after the given one; null when it runs no more. */
	private static Timestamp nextRunTime(Connection con, long scheduleId, long after) throws Exception
	{
		try (PreparedStatement ps = con.prepareStatement("SELECT START_DATE, END_DATE, TIME_PERIOD, UNIT_OF_TIME FROM Periodic WHERE SCHEDULE_ID = ?"))
		{
			ps.setLong(1, scheduleId);
			try (ResultSet rs = ps.executeQuery())
			{
				if (rs.next())
				{
					Timestamp startDate = rs.getTimestamp(1);
					Timestamp endDate = rs.getTimestamp(2);
					long period = Math.max(1L, rs.getLong(3) * unitMillis(rs.getString(4)));
					long base = startDate != null ? startDate.getTime() : after;
					long next = base > after ? base : base + ((after - base) / period + 1) * period;
					return endDate != null && next > endDate.getTime() ? null : new Timestamp(next);
				}
			}
		}
		try (PreparedStatement ps = con.prepareStatement("SELECT REPEAT_FREQUENCY, SKIP_FREQUENCY, FIRST_DAY_OF_WEEK, TIME_OF_DAY, START_DATE, DAYS_OF_WEEK, WEEKS_OF_MONTH,"
			+ " DATES_OF_MONTH, MONTHS_OF_YEAR, USE_DATE_IN_REVERSE, TIME_ZONE FROM Calendar WHERE SCHEDULE_ID = ?"))
		{
			ps.setLong(1, scheduleId);
			try (ResultSet rs = ps.executeQuery())
			{
				if (rs.next())
				{
					CalendarRowConfig config = new CalendarRowConfig(Row.fromDatabase("Calendar", "Calendar", values(rs)));
					Calendar from = Calendar.getInstance();
					from.setTimeInMillis(after);
					Calendar next = ScheduleUtil.findNextCalendarScheduleInternal(from, null, config.getExecutionTime(), config);
					return next == null ? null : new Timestamp(next.getTimeInMillis());
				}
			}
		}
		return null;
	}

	private static long unitMillis(String unitOfTime)
	{
		switch (unitOfTime.toLowerCase())
		{
			case "seconds":
				return 1000L;
			case "minutes":
				return 60000L;
			case "hours":
				return 3600000L;
			case "days":
				return 86400000L;
			default:
				throw new IllegalArgumentException("Unknown unit of time " + unitOfTime);
		}
	}

	private static Long requireSchedule(String scheduleName) throws SQLException
	{
		Long scheduleId = PersistenceUtil.getIDByNameForSchedule(scheduleName);
		if (scheduleId == null)
		{
			throw new IllegalArgumentException("No schedule named " + scheduleName);
		}
		return scheduleId;
	}

	private static Long requireTask(String taskName) throws SQLException
	{
		Long taskId = PersistenceUtil.getIDByNameForTask(taskName);
		if (taskId == null)
		{
			throw new IllegalArgumentException("No task named " + taskName);
		}
		return taskId;
	}

	private static PreparedStatement instanceQuery(Connection con, String select, String scheduleName, String taskName) throws SQLException
	{
		PreparedStatement ps = con.prepareStatement(select + " FROM Task_Input ti JOIN Schedule s ON s.SCHEDULE_ID = ti.SCHEDULE_ID JOIN TaskEngine_Task t ON t.TASK_ID = ti.TASK_ID"
			+ " WHERE s.SCHEDULE_NAME = ? AND t.TASK_NAME = ?");
		ps.setString(1, scheduleName);
		ps.setString(2, taskName);
		return ps;
	}

	/** The instance's Task_Input row with its Schedule and Default_Task_Input rows. */
	private static DataObject loadTaskInput(long instanceId) throws SQLException
	{
		WritableDataObject taskInput = new WritableDataObject();
		try (Connection con = RelationalAPI.getInstance().getConnection())
		{
			addRows(taskInput, con, "Task_Input", "SELECT * FROM Task_Input WHERE INSTANCE_ID = ?", instanceId);
			addRows(taskInput, con, "Schedule", "SELECT s.* FROM Schedule s JOIN Task_Input ti ON ti.SCHEDULE_ID = s.SCHEDULE_ID WHERE ti.INSTANCE_ID = ?", instanceId);
			addRows(taskInput, con, "Default_Task_Input", "SELECT * FROM Default_Task_Input WHERE INSTANCE_ID = ?", instanceId);
		}
		return taskInput;
	}

	private static void addRows(WritableDataObject dataObject, Connection con, String table, String sql, long id) throws SQLException
	{
		try (PreparedStatement ps = con.prepareStatement(sql))
		{
			ps.setLong(1, id);
			try (ResultSet rs = ps.executeQuery())
			{
				while (rs.next())
				{
					dataObject.addStoredRow(Row.fromDatabase(table, table, values(rs)));
				}
			}
		}
	}

	private static Map<String, Object> values(ResultSet rs) throws SQLException
	{
		Map<String, Object> values = new LinkedHashMap<>();
		for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
		{
			values.put(rs.getMetaData().getColumnName(i), rs.getObject(i));
		}
		return values;
	}

	private static String poolName(String threadPool)
	{
		return threadPool != null && POOL_SIZES.containsKey(threadPool) ? threadPool : DEFAULT_POOL;
	}

	private static ExecutorService pool(String name)
	{
		return POOLS.computeIfAbsent(name, n -> Executors.newFixedThreadPool(POOL_SIZES.get(n), threads("TaskEngine-" + n)));
	}

	private static synchronized ScheduledExecutorService timer()
	{
		if (timer == null)
		{
			timer = Executors.newSingleThreadScheduledExecutor(threads("TaskEngine-Timer"));
		}
		return timer;
	}

	private static ThreadFactory threads(String prefix)
	{
		AtomicInteger count = new AtomicInteger();
		return runnable -> {
			Thread thread = new Thread(runnable, prefix + "-" + count.incrementAndGet());
			thread.setDaemon(true);
			return thread;
		};
	}
}
