/*
 * Stand-in for the maker's job scheduler (com.calvodex.jobscheduler.JobQueue): queues one-time jobs
 * in the JobQueue table and hands them to the running job scheduler, once the caller's transaction
 * (if any) commits.
 */
package com.calvodex.jobscheduler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.internal.TransactionManagerImpl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.Transaction;

public final class JobQueue
{
	private JobQueue()
	{
	}

	public static void addOneTimeJobToQueue(JobInput jobInput, JobInputObjectStore objectStore, JobExecutorEnum module) throws Exception
	{
		Class<? extends JobExecutorImpl> executor = JobScheduler.executorFor(module);
		long jobId;
		try (Connection con = RelationalAPI.getInstance().getConnection();
			PreparedStatement ps = con.prepareStatement("INSERT INTO JobQueue (MODULE_NAME, JOB_INPUT, CREATED_TIME) VALUES (?, ?, ?) RETURNING JOB_ID"))
		{
			ps.setString(1, module.name());
			ps.setString(2, jobInput.toJSONObject().toString());
			ps.setLong(3, System.currentTimeMillis());
			try (ResultSet rs = ps.executeQuery())
			{
				rs.next();
				jobId = rs.getLong(1);
			}
		}
		JobInfoObject job = new JobInfoObject(Long.valueOf(jobId), module, jobInput, objectStore);
		Transaction tx = TransactionManagerImpl.getInstance().getTransaction();
		if (tx == null || tx.getStatus() != Status.STATUS_ACTIVE)
		{
			JobScheduler.submit(executor, job);
			return;
		}
		// queued in a transaction: the job runs once it commits, and leaves the queue on a rollback
		tx.registerSynchronization(new Synchronization()
		{
			@Override
			public void beforeCompletion()
			{
			}

			@Override
			public void afterCompletion(int status)
			{
				if (status == Status.STATUS_COMMITTED)
				{
					JobScheduler.submit(executor, job);
					return;
				}
				try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement("DELETE FROM JobQueue WHERE JOB_ID = ?"))
				{
					ps.setLong(1, jobId);
					ps.executeUpdate();
				}
				catch (Exception ex)
				{
					throw new IllegalStateException("Job " + jobId + " could not leave the queue", ex);
				}
			}
		});
	}
}
