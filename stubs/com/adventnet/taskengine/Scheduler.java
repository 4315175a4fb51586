/*
 * Stand-in for the maker's task engine (com.adventnet.taskengine.Scheduler): runs tasks at once on
 * a named thread pool, and keeps periodic and calendar schedules of tasks in the database, which it
 * runs by itself while the program runs. Obtained as BeanUtil.lookup("Scheduler").
 */
package com.adventnet.taskengine;

import com.adventnet.persistence.DataObject;

import java.sql.Timestamp;
import java.util.List;

public interface Scheduler
{
	/** Admin status of a scheduled task that runs. */
	int ENABLED = 3;
	/** Admin status of a suspended scheduled task. */
	int DISABLED = 4;

	/**
	 * Runs the Task class once, delayMillis from now, on the named thread pool ("Asset", "AssetScan",
	 * "AssetNotification"; any other name, or null, is the default pool). The task's context is
	 * {@code context} (a new one when null) with taskInputDO and userObject set where given. The
	 * stand-in has no transactions, so transactionTimeout is not used.
	 */
	void executeAsynchronously(String className, long delayMillis, DataObject taskInputDO, TaskContext context, int transactionTimeout, Object userObject, String threadPool) throws Exception;

	/** scheduleTask on the default thread pool. */
	DataObject scheduleTask(String scheduleName, String taskName, DataObject taskInput, int retryCount, int priority, int transactionTimeout) throws Exception;

	/**
	 * Puts the task (a TaskEngine_Task name) on the existing schedule: a Task_Input instance that is
	 * enabled and due at the schedule's next time, with the Default_Task_Input rows of taskInput.
	 * An instance that exists already is enabled and rescheduled. Returns the instance's task
	 * input (Task_Input, Schedule and Default_Task_Input rows). retryCount, priority and
	 * transactionTimeout are not used by the stand-in.
	 */
	DataObject scheduleTask(String scheduleName, String taskName, DataObject taskInput, int retryCount, int priority, int transactionTimeout, String threadPool) throws Exception;

	/** Status ENABLED (due again at the schedule's next time) or DISABLED. */
	void setScheduledTaskAdminStatus(Long scheduleId, Long taskId, int adminStatus) throws Exception;

	void setScheduledTaskAdminStatus(String scheduleName, String taskName, int adminStatus) throws Exception;

	int getScheduledTaskAdminStatus(String scheduleName, String taskName) throws Exception;

	/** With auditing on, every run of the instance is recorded in TaskEngine_Run, not only failures. */
	void setScheduledTaskAuditStatus(String scheduleName, String taskName, Boolean audit) throws Exception;

	/** The INSTANCE_IDs of the task on the schedule (empty when it is not scheduled there). */
	List<Long> getAllTaskInput(String scheduleName, String taskName) throws Exception;

	/**
	 * Adds a schedule that runs every timePeriod unitOfTime (Seconds, Minutes, Hours or Days) from
	 * startDate (null: one period from when a task is put on it). Returns its SCHEDULE_ID.
	 */
	Long addPeriodicSchedule(String scheduleName, Timestamp startDate, long timePeriod, String unitOfTime) throws Exception;

	/** Removes the schedule of that name with its tasks' instances; false when there is none. */
	boolean removeSchedule(String scheduleName) throws Exception;
}
