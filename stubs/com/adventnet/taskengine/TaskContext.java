/*
 * Stand-in for the maker's task engine (com.adventnet.taskengine.TaskContext): what a task gets
 * when it runs: the caller's user object and, on a schedule, its task input (Task_Input, Schedule
 * and Default_Task_Input rows).
 */
package com.adventnet.taskengine;

import com.adventnet.persistence.DataObject;

public class TaskContext
{
	private Object userObject;
	private DataObject taskInputDO;

	public Object getUserObject()
	{
		return userObject;
	}

	public void setUserObject(Object userObject)
	{
		this.userObject = userObject;
	}

	public DataObject getTaskInputDO()
	{
		return taskInputDO;
	}

	public void setTaskInputDO(DataObject taskInputDO)
	{
		this.taskInputDO = taskInputDO;
	}
}
