/*
 * Stand-in for the maker's job scheduler (com.calvodex.jobscheduler.JobInfoObject): a queued
 * one-time job as its executor sees it.
 */
package com.calvodex.jobscheduler;

public class JobInfoObject
{
	private final Long jobId;
	private final JobExecutorEnum module;
	private final JobInput jobInput;
	private final JobInputObjectStore jobInputObjectStore;
	private volatile boolean skipThisJob;

	JobInfoObject(Long jobId, JobExecutorEnum module, JobInput jobInput, JobInputObjectStore jobInputObjectStore)
	{
		this.jobId = jobId;
		this.module = module;
		this.jobInput = jobInput;
		this.jobInputObjectStore = jobInputObjectStore;
	}

	public Long getJobId()
	{
		return jobId;
	}

	/** Name of the JobExecutorEnum constant. */
	public String getModuleName()
	{
		return module.name();
	}

	public JobInput getJobInput()
	{
		return jobInput;
	}

	public JobInputObjectStore getJobInputObjectStore()
	{
		return jobInputObjectStore;
	}

	/** A skipped job is not executed, only removed from the queue. */
	public void setSkipThisJob(Boolean skipThisJob)
	{
		this.skipThisJob = Boolean.TRUE.equals(skipThisJob);
	}

	boolean isSkipThisJob()
	{
		return skipThisJob;
	}

	@Override
	public String toString()
	{
		return "JobInfoObject[jobId=" + jobId + ", module=" + module + ", input=" + jobInput.toJSONObject() + "]";
	}
}
