/*
 * Runs one scheduled pass of a data sync rule. It reads the rule id, initiating user, start index
 * and job id from the job's JSON input, hands them to DataSyncUtil.handleRunThroughFilter and logs
 * the time taken. Errors are logged frame by frame instead of rethrown, and the
 * SyncRunThroughJobDetails row for the job id is deleted whether the pass succeeds or fails.
 */
package com.calvodex.sdpod.v3api.jobs;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.jobscheduler.JobInfoObject;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.sdpod.v3api.utils.DataSyncUtil;
import com.calvodex.servicedesk.jobexecutors.AEJobExecutorImpl;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DataSyncOneTimeJob extends AEJobExecutorImpl {
	
	Logger logger = Logger.getLogger("SyncRule");
	
	public DataSyncOneTimeJob(JobInfoObject jobInfoObject) {
		super(jobInfoObject);
	}

	public void execute() throws Exception {
		Long jobID = null;
		try {
			JobInput jobInput = jobInfoObject.getJobInput();
			jobInfoObject.getJobInputObjectStore();
			JSONObject jobInputJSONObject = jobInput.toJSONObject();
			Long ruleID = jobInputJSONObject.getLong("rule_id");
			Long userID = jobInputJSONObject.getLong("initated_user");
			logger.log(Level.INFO, "Started processing job: "+ jobInfoObject.getJobId() + "; Sync Rule ID : "+ruleID);
			int startIndex = jobInputJSONObject.getInt("start_index");
			// This job id comes from the input, not from the scheduler; if reading the input fails
			// before this line, it stays null for the cleanup below.
			jobID = jobInputJSONObject.getLong("job_id");
			Long currentTime = System.currentTimeMillis();
			DataSyncUtil.getInstance().handleRunThroughFilter(userID, ruleID, startIndex, jobID);
			logger.log(Level.INFO, "Time taken to complete job in ms for onetime jobs"+(System.currentTimeMillis()-currentTime));
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error while run through filter: " + e.getMessage());
			StackTraceElement[] traceElements = e.getStackTrace();
			// Each stack frame goes to its own INFO line under the SyncRule logger.
			Arrays.stream(traceElements).forEach(traceElement -> logger.log(Level.INFO, " at " + traceElement.toString()));
		} finally {
			ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("SyncRunThroughJobDetails", "JOBID"), jobID, QueryConstants.EQUAL));
		}
	}

}
