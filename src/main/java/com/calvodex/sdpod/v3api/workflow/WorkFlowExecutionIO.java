package com.calvodex.sdpod.v3api.workflow;

import com.calvodex.sdpod.v3api.EntityOperation;

/**
 * One run of a module's workflows on a record: the module, the record and the operation that set
 * it off. The API calls that its actions make carry it (transient value "WORKFLOW_EXECUTION_IO").
 */
public class WorkFlowExecutionIO
{
	public final String baseEntityName;
	public final Long entityID;
	public final EntityOperation entityOperation;

	public WorkFlowExecutionIO(String baseEntityName, Long entityID, EntityOperation entityOperation)
	{
		this.baseEntityName = baseEntityName;
		this.entityID = entityID;
		this.entityOperation = entityOperation;
	}
}
