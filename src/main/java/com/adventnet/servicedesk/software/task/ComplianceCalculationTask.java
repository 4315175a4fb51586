/*
 * Runs the compliance calculation as a task-engine job: each run asks the
 * ComplianceCalculationUtil singleton whether the scheduled calculation is enabled and only then
 * calls calculate. Any exception is rethrown as TaskExecutionException, keeping its message and
 * cause.
 */
package com.adventnet.servicedesk.software.task;

import com.adventnet.servicedesk.software.util.ComplianceCalculationUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

/**
 * The scheduled licence compliance calculation (schedule "ComplianceCalculation", whose period the
 * asset settings page sets). Runs unless the setting SCHEDULE_COMPLIANCE_CALCULATION is false.
 */
public class ComplianceCalculationTask implements Task
{
	public void executeTask(TaskContext context) throws TaskExecutionException
	{
		try
		{
			if (ComplianceCalculationUtil.getInstance().isScheduleComplianceCalculationEnabled())
			{
				ComplianceCalculationUtil.getInstance().calculate();
			}
		}
		catch (Exception e)
		{
			throw new TaskExecutionException(e.getMessage(), e);
		}
	}

	/**
	 * Empty: nothing is signalled or released when the engine stops the task.
	 */
	public void stopTask() throws TaskExecutionException
	{
	}
}
