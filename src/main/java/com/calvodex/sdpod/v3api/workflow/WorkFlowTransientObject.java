/*
 * Holds per-request workflow state as public fields that callers read and write directly. The
 * Optional fields start empty, and workFlowOperationInfoChain starts as an empty list that
 * WorkFlowOperationInfo's constructor appends to when it is passed this list.
 */
package com.calvodex.sdpod.v3api.workflow;

import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowHistory;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * What a request carries for the workflows it sets off (its transient value
 * "WORKFLOW_TRANSIENT_OBJECT"): the internal event that the change stands for, the record and the
 * operation info of the run in progress, the chain of operations that led to it, and flags of
 * the run.
 */
public class WorkFlowTransientObject
{
	public Optional<EntityInternalEvent> entityInternalEvent = Optional.empty();
	public Optional<Boolean> fetchValueForWorkFlow = Optional.empty();
	public Optional<Boolean> isEntityBeanFilled = Optional.empty();
	public Optional<Boolean> validationForFieldUpdateAction = Optional.empty();
	public Optional<WorkFlowConfig> entityConfig = Optional.empty();
	public Optional<WorkFlowHistory> workFlowHistory = Optional.empty();
	public EntityDOHolder entityDOHolder;
	public WorkFlowOperationInfo currentWorkFlowOperationInfo;
	public final List<WorkFlowOperationInfo> workFlowOperationInfoChain = new ArrayList<>();
	/**
	 * Null means that nothing is tracked.
	 */
	private List<String> trackedUserGivenFields;

	/** Records the fields that the user gave in the request, for the next action to read once. */
	public void trackUserGivenFields(List<String> fields)
	{
		trackedUserGivenFields = fields;
	}

	/**
	 * Hands the tracked fields out once and clears them, so a second call returns empty until
	 * trackUserGivenFields is called again; tracking null also gives empty.
	 */
	public Optional<List<String>> getAndResetTrackedUserGivenFields()
	{
		Optional<List<String>> fields = Optional.ofNullable(trackedUserGivenFields);
		trackedUserGivenFields = null;
		return fields;
	}
}
