/*
 * Declares what a handler of workflow-instance records supplies: the base entity, an optional
 * workflow module (null unless overridden), the API path of a record for each operation, and the
 * extended modules that a workflow config allows.
 */
package com.calvodex.sdpod.v3api.workflow;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

import java.util.List;

/**
 * A handler of records that are instances of a base workflow module (a custom module's records
 * run the workflows of its base entity): it names the base entity and the API paths of a record.
 */
public interface WorkFlowInstanceHandler
{
	/**
	 * Selects which of a record's API paths getAPIURLPath returns.
	 */
	enum ENTITY_OPERATION_TYPE
	{
		GET, UPDATE, DELETE, METAINFO
	}

	String getBaseEntityName();

	/** The workflow module whose rules the records run; null runs the entity's own. */
	default String getWorkFlowModuleName()
	{
		return null;
	}

	String getAPIURLPath(ENTITY_OPERATION_TYPE operationType, EntityBeanObject bean);

	List<String> getAllowedExtendedModulesList(WorkFlowConfig workFlowConfig) throws Exception;
}
