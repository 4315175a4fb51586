/*
 * Replaces the executor of APPROVAL_NOTIFICATION_JOB with BrokenJob, whose execute always throws.
 * The test queues one one-time job of that kind and polls the database until the failure appears
 * in ErrorLog and the queue row is gone. The finally block stops this scheduler and starts the
 * program's own, so later tests find it running.
 */
package com.calvodex.servicedesk.jobexecutors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.server.SDStartupListener;
import com.adventnet.servicedesk.test.SDTestServer;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInfoObject;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.jobscheduler.JobScheduler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

/** A queued one-time job run by the job scheduler through the program's executor base class. */
public class AEJobExecutorImplTest
{
	/**
	 * Runs through AEJobExecutorImpl, so the failure is handled by the base class and not by the
	 * test.
	 */
	public static class BrokenJob extends AEJobExecutorImpl
	{
		public BrokenJob(JobInfoObject jobInfoObject)
		{
			super(jobInfoObject);
		}

		@Override
		public void execute()
		{
			throw new IllegalStateException("job broken on purpose");
		}
	}

	@Test
	public void failedJobIsWrittenToTheSystemLogAndLeavesTheQueue() throws Exception
	{
		SDTestServer.start();
		// Rows from an earlier run are removed first, so the later count of exactly one refers to
		// this run; RETURNING makes the DELETE yield rows that count can step through.
		count("DELETE FROM ErrorLog WHERE MODULE = 'JOB_SCHEDULER' AND TYPE = 'BrokenJob' RETURNING 1");
		JobScheduler.start(Map.of(JobExecutorEnum.APPROVAL_NOTIFICATION_JOB, BrokenJob.class));
		try
		{
			// The job input names an entity only so that a valid job can be queued; the broken
			// executor never reads it.
			JobQueue.addOneTimeJobToQueue(new JobInput(new JSONObject().put("ENTITY_NAME", "BackUp_Approving")), new JobInputObjectStore(), JobExecutorEnum.APPROVAL_NOTIFICATION_JOB);
			String logged = "SELECT 1 FROM ErrorLog WHERE MODULE = 'JOB_SCHEDULER' AND TYPE = 'BrokenJob' AND COMMENTS LIKE '%job broken on purpose%'";
			String queued = "SELECT 1 FROM JobQueue WHERE MODULE_NAME = 'APPROVAL_NOTIFICATION_JOB'";
			// Polls at most 100 times, 100 ms apart (about ten seconds), until the log row exists
			// and the queue row is gone; the asserts below then report whichever condition did not
			// happen.
			for (int i = 0; i < 100 && (count(logged) == 0 || count(queued) > 0); i++)
			{
				Thread.sleep(100);
			}
			assertEquals(1, count(logged));
			assertEquals(0, count(queued));
		}
		finally
		{
			// back to the program's own executors, running, for the tests after this one
			JobScheduler.stop();
			SDStartupListener.startJobScheduler();
		}
		assertTrue(JobScheduler.isJobSchedulerRunning());
	}

	private static int count(String sql) throws Exception
	{
		// Counts rows by stepping through the result set, so it works for any query that returns
		// rows, including the DELETE above.
		try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql); ResultSet rs = ps.executeQuery())
		{
			int rows = 0;
			while (rs.next())
			{
				rows++;
			}
			return rows;
		}
	}
}
