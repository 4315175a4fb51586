/*
 * Stand-in for the maker's job scheduler (com.calvodex.jobscheduler.JobSchedulerUtil): the time
 * limits of job executors.
 */
package com.calvodex.jobscheduler;

public final class JobSchedulerUtil
{
	private static final long EXECUTOR_THREAD_TIMEOUT_SECONDS = 600L;

	private JobSchedulerUtil()
	{
	}

	/** The longest any executor may run, in seconds. */
	public static long getSDPExecutorThreadTimeoutInSeconds()
	{
		return EXECUTOR_THREAD_TIMEOUT_SECONDS;
	}

	public static long getJobModuleExecutorTimeOutInMilliSeconds(JobExecutorEnum module)
	{
		return module.timeOutInMilliSeconds;
	}
}
