/*
 * Collects one JSON entry per workflow run and per action result in an instance list, then writes
 * them all to the log in one pass at the end of the request. The handle methods only append, so
 * one instance must serve the whole request and persistAccumulatedHistoryEntries must be called
 * last. Subclasses share the entries list and can read or replace it.
 */
package com.calvodex.sdpod.v3api.workflow.util;

import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowOperationInfo;
import com.calvodex.sdpod.v3api.workflow.action.ActionDetail;
import com.calvodex.sdpod.v3api.workflow.action.ActionResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The history of the workflows run in a request: an entry for each workflow run and each action
 * that failed or succeeded, gathered during the request and written out at its end (to the log;
 * a module names its own subclass to keep them elsewhere).
 */
public class WorkFlowHistory
{
	private static final Logger LOGGER = Logger.getLogger(WorkFlowHistory.class.getName());
	/**
	 * Holds entries in call order; the list is emptied only when the entries are persisted.
	 */
	protected final List<JSONObject> entries = new ArrayList<>();

	public void handleHistoryForWorkFlow(WorkFlowExecutionIO workFlowExecutionIO, WorkFlowOperationInfo operationInfo)
	{
		// String.valueOf turns a null workflow type into the text "null" instead of dropping the
		// key.
		entries.add(new JSONObject().put("entity", workFlowExecutionIO.currentEntityName).put("entity_id", workFlowExecutionIO.entityID)
			.put("workflow_type", String.valueOf(workFlowExecutionIO.workFlowType)).put("operation", operationInfo.toJSON()));
	}

	public void handleHistoryForAction(Long entityID, ActionDetail actionDetail, boolean isAPIRequestSet, ActionResult result, Optional<WorkFlowExecutionIO> workFlowExecutionIO, Optional<WorkFlowOperationInfo.OperationDetail> operationDetail)
	{
		// The action is named by its detail object's simple class name. A null entity id or
		// message leaves its key out, because org.json's put drops null values.
		entries.add(new JSONObject().put("entity_id", entityID).put("action", actionDetail.getClass().getSimpleName())
			.put("failed", result.isActionFailed).put("message", result.actionResultMessage));
	}

	public void persistAccumulatedHistoryEntries(WorkFlowExecutionIO workFlowExecutionIO)
	{
		// When persistHistory is false, the entries are neither logged nor cleared, so they remain
		// for a later call.
		if (workFlowExecutionIO.persistHistory)
		{
			for (JSONObject entry : entries)
			{
				LOGGER.log(Level.INFO, "Workflow history: {0}", entry);
			}
			// Cleared after logging so that a second call does not log the same entries again.
			entries.clear();
		}
	}
}
