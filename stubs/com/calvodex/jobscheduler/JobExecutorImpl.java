/*
 * Stand-in for the maker's job scheduler (com.calvodex.jobscheduler.JobExecutorImpl): base of the
 * executor of a module's one-time jobs. On one thread the scheduler calls preExecute, then execute,
 * and always deleteJobOnComplete; a failure goes to onJobExecutionFailure, and a run longer than
 * the time limit to onJobExecutionTimeOut.
 */
package com.calvodex.jobscheduler;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class JobExecutorImpl
{
	private static final Logger LOGGER = Logger.getLogger(JobExecutorImpl.class.getName());

	protected JobInfoObject jobInfoObject;
	private long timeOutInMilliSeconds = JobSchedulerUtil.getSDPExecutorThreadTimeoutInSeconds() * 1000L;

	public JobExecutorImpl(JobInfoObject jobInfoObject)
	{
		this.jobInfoObject = jobInfoObject;
	}

	public abstract void execute() throws Exception;

	/** Runs before execute; a job marked skipped here is not executed. */
	public void preExecute() throws Exception
	{
		LOGGER.log(Level.FINE, "Starting job {0}", jobInfoObject.getJobId());
	}

	public void onJobExecutionTimeOut(TimeoutException toe) throws Exception
	{
		LOGGER.log(Level.SEVERE, "Job " + jobInfoObject.getJobId() + " ran longer than " + timeOutInMilliSeconds + " ms", toe);
	}

	public void onJobExecutionFailure(Exception e) throws Exception
	{
		LOGGER.log(Level.SEVERE, "Job " + jobInfoObject.getJobId() + " failed", e);
	}

	public void setTimeOutInMilliSeconds(long timeOutInMilliSeconds)
	{
		this.timeOutInMilliSeconds = timeOutInMilliSeconds;
	}

	/** Removes the job from the queue once it has run or failed. */
	protected void deleteJobOnComplete() throws Exception
	{
		try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement("DELETE FROM JobQueue WHERE JOB_ID = ?"))
		{
			ps.setLong(1, jobInfoObject.getJobId());
			ps.executeUpdate();
		}
	}

	/** Runs the job on one of the threads, waiting no longer than the time limit. */
	final void run(ExecutorService threads)
	{
		Future<?> job = threads.submit(this::runSteps);
		try
		{
			job.get(timeOutInMilliSeconds, TimeUnit.MILLISECONDS);
		}
		catch (TimeoutException toe)
		{
			job.cancel(true);
			try
			{
				onJobExecutionTimeOut(toe);
			}
			catch (Exception ex)
			{
				LOGGER.log(Level.SEVERE, "Time-out of job " + jobInfoObject.getJobId() + " could not be handled", ex);
			}
		}
		catch (InterruptedException | ExecutionException ex)
		{
			LOGGER.log(Level.SEVERE, "Job " + jobInfoObject.getJobId() + " was stopped", ex);
		}
	}

	/** The steps run on one thread, so what preExecute puts on the thread holds for execute. */
	private void runSteps()
	{
		try
		{
			try
			{
				preExecute();
				if (!jobInfoObject.isSkipThisJob())
				{
					execute();
				}
			}
			catch (Exception e)
			{
				onJobExecutionFailure(e);
			}
			finally
			{
				deleteJobOnComplete();
			}
		}
		catch (Exception ex)
		{
			LOGGER.log(Level.SEVERE, "Failure of job " + jobInfoObject.getJobId() + " could not be handled", ex);
		}
	}
}
