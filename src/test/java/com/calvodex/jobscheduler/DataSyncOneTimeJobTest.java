/*
 * Runs the one-time data sync job for two rule ids and checks that each run finishes and leaves no
 * SyncRunThroughJobDetails row for its job id. The first rule id has no DataSync row. The second
 * is an enabled rule that the test inserts itself and removes in finally. runJob seeds the
 * tracking row before each run and reads it back after execute() returns.
 */
package com.calvodex.jobscheduler;

import static org.junit.Assert.assertNull;

import com.adventnet.servicedesk.test.SDTestServer;
import com.adventnet.servicedesk.utils.CoreDB;
import com.calvodex.sdpod.v3api.jobs.DataSyncOneTimeJob;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The one-time job that runs a sync rule over the existing records: whether the rule is gone or
 * its run fails, the job ends quietly and removes its tracking row.
 */
public class DataSyncOneTimeJobTest
{
	private static void runJob(long jobId, long ruleId) throws Exception
	{
		// ON CONFLICT DO NOTHING lets a rerun with the same fixed job id start without a
		// duplicate-key error. Seeding the row first means a missing row afterwards shows the job
		// deleted it.
		CoreDB.update("INSERT INTO SyncRunThroughJobDetails (JOBID) VALUES (?) ON CONFLICT DO NOTHING", jobId);
		JSONObject input = new JSONObject().put("rule_id", ruleId).put("initated_user", 1L).put("start_index", 1).put("job_id", jobId);
		// built here without its module: the executor takes the default time-out
		new DataSyncOneTimeJob(new JobInfoObject(jobId, null, new JobInput(input), new JobInputObjectStore())).execute();
		// longValue is expected to give null when no row matches, so null means the job removed
		// its own row.
		assertNull(CoreDB.longValue("SELECT JOBID FROM SyncRunThroughJobDetails WHERE JOBID = ?", jobId));
	}

	@Test
	public void aJobEndsAndRemovesItsTrackingRowWhenItsRuleIsGoneOrItsRunFails() throws Exception
	{
		SDTestServer.start();
		// 987654321 has no DataSync row, which covers the missing-rule case.
		runJob(9001L, 987654321L);
		// an enabled rule whose source module does not exist: the run throws inside the job
		Long ruleId = CoreDB.insert("INSERT INTO DataSync (NAME, SOURCE_ENTITY_ID, DESTINATION_ENTITY_ID, IS_ENABLED) VALUES ('WfSync', 987654, 987655, TRUE) RETURNING DATASYNC_ID");
		try
		{
			runJob(9002L, ruleId);
		}
		finally
		{
			// Done in finally so a failed assertion still does not leave the rule behind for the
			// next run.
			CoreDB.update("DELETE FROM DataSync WHERE DATASYNC_ID = ?", ruleId);
		}
	}
}
