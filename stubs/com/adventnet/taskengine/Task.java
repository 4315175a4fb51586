/*
 * Stand-in for the maker's task engine (com.adventnet.taskengine.Task): the work that the engine
 * runs by name, on a schedule or at once.
 */
package com.adventnet.taskengine;

public interface Task
{
	void executeTask(TaskContext context) throws TaskExecutionException;

	/** Called by the engine when it stops while the task is still running. */
	void stopTask() throws TaskExecutionException;
}
