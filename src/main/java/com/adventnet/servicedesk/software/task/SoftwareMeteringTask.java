/*
 * Runs the metering calculation as a task-engine job by calling calculateSoftwareMetering on the
 * SoftwareMeteringCalculatorUtil singleton, with no enable check of its own. Any exception is
 * rethrown as TaskExecutionException, keeping its message and cause; stopTask does nothing.
 */
package com.adventnet.servicedesk.software.task;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.servicedesk.software.util.SoftwareMeteringCalculatorUtil;

/**
 * The scheduled software metering roll-up: the usage class of every metered installation from its
 * run count and run time of the last 90 days.
 */
public class SoftwareMeteringTask implements Task
{
	public void executeTask(TaskContext context) throws TaskExecutionException
	{
		try
		{
			SoftwareMeteringCalculatorUtil.getInstance().calculateSoftwareMetering();
		}
		catch (Exception e)
		{
			throw new TaskExecutionException(e.getMessage(), e);
		}
	}

	public void stopTask() throws TaskExecutionException
	{
	}
}
