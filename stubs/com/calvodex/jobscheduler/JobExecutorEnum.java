/*
 * Stand-in for the maker's job scheduler (com.calvodex.jobscheduler.JobExecutorEnum): the modules
 * whose one-time jobs the product queues, each with the time its executor may take.
 */
package com.calvodex.jobscheduler;

public enum JobExecutorEnum
{
	APPROVAL_NOTIFICATION_JOB(120000L),
	COMMENT_NOTIFICATION_JOB(120000L),
	DATA_SYNC_ONE_TIME_JOB(600000L);

	final long timeOutInMilliSeconds;

	JobExecutorEnum(long timeOutInMilliSeconds)
	{
		this.timeOutInMilliSeconds = timeOutInMilliSeconds;
	}
}
