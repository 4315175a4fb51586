/*
 * Stand-in for the maker's task engine (com.adventnet.taskengine.TaskExecutionException): a task's
 * failure; the engine records the run as failed.
 */
package com.adventnet.taskengine;

public class TaskExecutionException extends Exception
{
	public TaskExecutionException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
