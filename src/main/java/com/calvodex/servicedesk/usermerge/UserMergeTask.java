/*
 * Runs at most one pending user merge per execution. It takes the latest merge record and stops
 * when there is none or it is already Completed; otherwise it merges under the initiator's user
 * id, set in MDHThreadLocal. The success and failure CSV writers are opened before mergeUsers
 * runs, the outcome is then written to the system log, and only after both steps is the record
 * marked Completed.
 */
package com.calvodex.servicedesk.usermerge;

import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.CSVWriteUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The UserMergeTemplate task: runs the latest merge request that is not Completed, as its
 * initiator, writing the merged and failed pairs to the success and failure CSV files (continued
 * when the merge is Partial, i.e. resumed), then records the outcome in the system log and marks
 * the merge Completed.
 */
public class UserMergeTask implements Task
{
	private static final Logger LOGGER = Logger.getLogger(UserMergeTask.class.getName());

	@Override
	public void executeTask(TaskContext context) throws TaskExecutionException
	{
		UserMergeUtil util = UserMergeUtil.getInstance();
		Row merge = util.getLastRowUserMergeDetails();
		if (merge == null || UserMergeUtil.USERMERGESTATUS_COMPLETED.equals(merge.get("STATUS")))
		{
			LOGGER.log(Level.INFO, "No pending user merge");
			return;
		}
		Long mergeId = (Long) merge.get("MERGEID");
		boolean resumed = UserMergeUtil.USERMERGESTATUS_PARTIAL.equals(merge.get("STATUS"));
		MDHThreadLocal.setUserId((Long) merge.get("INITIATOR"));
		try
		{
			CSVWriteUtil success = util.getCSVUtilObject(mergeId, UserMergeUtil.MERGE_SUCCESS, resumed);
			CSVWriteUtil failure = util.getCSVUtilObject(mergeId, UserMergeUtil.MERGE_FAILURE, resumed);
			HashMap result = util.mergeUsers(mergeId, new JSONObject((String) merge.get("MERGEDATA")), success, failure);
			// The merge record is read again after mergeUsers, so populateSystemLog gets its
			// current state rather than the row read at the start.
			Long errorLogId = util.populateSystemLog(result, util.getLastRowUserMergeDetails());
			util.updateUserMergeDetails(mergeId, UserMergeUtil.USERMERGESTATUS_COMPLETED, errorLogId);
		}
		catch (Exception e)
		{
			// Any failure skips the Completed update in this method, and the cause is kept inside
			// the TaskExecutionException.
			throw new TaskExecutionException("User merge " + mergeId + " failed", e);
		}
		finally
		{
			// Cleared on every path so the thread does not keep the initiator's id after the task.
			MDHThreadLocal.setUserId(null);
		}
	}

	@Override
	public void stopTask()
	{
	}
}
