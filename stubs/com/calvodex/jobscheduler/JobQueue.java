/*
 * Stand-in for the maker's job scheduler (com.calvodex.jobscheduler.JobQueue): queues one-time jobs
 * in the JobQueue table and hands them to the running job scheduler.
 */
package com.calvodex.jobscheduler;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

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
		JobScheduler.submit(executor, new JobInfoObject(Long.valueOf(jobId), module, jobInput, objectStore));
	}
}
