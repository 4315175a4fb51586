/*
 * Bundles everything one workflow run needs: the module, the bound records, the request and phase
 * that triggered it, and the run's configuration. WorkFlowExecutor reads its events, bindings and
 * workflow type, and records action outcomes through its optional operation info and history.
 * Those three optional parts start empty and must be set before executing, or the executor does
 * nothing or skips the history.
 */
package com.calvodex.sdpod.v3api.workflow;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.event.WorkFlowEvent;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowHistory;

import java.util.List;
import java.util.Optional;

/**
 * One run of a module's workflows on a record: the module, the record (bindings), the operation
 * that set it off, when it runs, and the events whose rules are to run. The API calls that its
 * actions make carry it (transient value "WORKFLOW_EXECUTION_IO").
 */
public class WorkFlowExecutionIO
{
	/**
	 * baseEntityName and currentEntityName both start as the module. baseEntityName is what the
	 * executor queries rules by.
	 */
	public String baseEntityName;
	public String currentEntityName;
	public Long entityID;
	public EntityOperation entityOperation;
	public Long loginUserID;
	public boolean persistHistory;
	public WorkFlowConfig.WorkFlowType workFlowType;
	public final WorkFlowConfig.WorkFlowInvocationType invocationType;
	public final EntityDOHolder bindings;
	public final WorkFlowConfig entityWorkFlowConfig;
	private final APIRequest apiRequest;
	/**
	 * These start empty rather than null, so readers can use orElse and isPresent without null
	 * checks.
	 */
	private Optional<List<WorkFlowEvent>> currentWorkFlowEvents = Optional.empty();
	private Optional<WorkFlowOperationInfo> workFlowOperationInfo = Optional.empty();
	private Optional<WorkFlowHistory> workFlowHistory = Optional.empty();

	/** A run set off by an API request (null: one that a job replays). */
	public WorkFlowExecutionIO(APIRequest apiRequest, String module, WorkFlowConfig.WorkFlowInvocationType invocationType, EntityDOHolder bindings, WorkFlowConfig.WorkFlowType workFlowType, WorkFlowConfig entityWorkFlowConfig)
	{
		this.apiRequest = apiRequest;
		this.currentEntityName = module;
		this.baseEntityName = module;
		this.invocationType = invocationType;
		this.bindings = bindings;
		this.workFlowType = workFlowType;
		this.entityWorkFlowConfig = entityWorkFlowConfig;
		// The id is taken only when the after record is an EntityBeanObject. A plain JSONObject,
		// or no bindings, leaves entityID null for the history.
		Object newBean = bindings != null ? bindings.getNewEntityObject() : null;
		this.entityID = newBean instanceof com.calvodex.sdpod.v3api.bean.EntityBeanObject ? ((com.calvodex.sdpod.v3api.bean.EntityBeanObject) newBean).getId() : null;
		// With no request, as in a job replay, the operation stays null.
		this.entityOperation = apiRequest != null ? apiRequest.operation : null;
	}

	public WorkFlowExecutionIO(String module, WorkFlowConfig.WorkFlowInvocationType invocationType, EntityDOHolder bindings, WorkFlowConfig entityWorkFlowConfig)
	{
		// Takes the request from APIContext and the workflow type from the config. A null config
		// throws here, because getWorkFlowType is called on it.
		this(com.calvodex.sdpod.v3api.APIContext.getAPIRequest(), module, invocationType, bindings, entityWorkFlowConfig.getWorkFlowType(), entityWorkFlowConfig);
	}

	/** The entity event of the request that set the run off, when it has one. */
	public Optional<EntityEvent> getEvent()
	{
		// Only an EntityEvent stored under "ENTITY_EVENT" is returned. A missing value, or one of
		// any other type, gives an empty Optional.
		Object event = apiRequest != null ? apiRequest.getTransientValue("ENTITY_EVENT") : null;
		return event instanceof EntityEvent ? Optional.of((EntityEvent) event) : Optional.empty();
	}

	public Optional<List<WorkFlowEvent>> getCurrentWorkFlowEvents()
	{
		return currentWorkFlowEvents;
	}

	public void setCurrentWorkFlowEvents(Optional<List<WorkFlowEvent>> currentWorkFlowEvents)
	{
		this.currentWorkFlowEvents = currentWorkFlowEvents;
	}

	public Optional<WorkFlowOperationInfo> getWorkFlowOperationInfo()
	{
		return workFlowOperationInfo;
	}

	public void setWorkFlowOperationInfo(WorkFlowOperationInfo workFlowOperationInfo)
	{
		// A null argument clears the value back to empty instead of storing null.
		this.workFlowOperationInfo = Optional.ofNullable(workFlowOperationInfo);
	}

	public Optional<WorkFlowHistory> getWorkFlowHistory()
	{
		return workFlowHistory;
	}

	public void setWorkFlowHistory(WorkFlowHistory workFlowHistory)
	{
		this.workFlowHistory = Optional.ofNullable(workFlowHistory);
	}

	public void setWorkFlowHistory(Optional<WorkFlowHistory> workFlowHistory)
	{
		this.workFlowHistory = workFlowHistory;
	}
}
