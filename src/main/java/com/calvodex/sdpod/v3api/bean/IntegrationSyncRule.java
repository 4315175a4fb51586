/*
 * Reads the parts of an integration sync rule. The field mappings stay a JSON array in the record
 * and are converted to beans only when asked for.
 */
package com.calvodex.sdpod.v3api.bean;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A sync rule of an integration: devices of an integration device type (the source module) synced
 * into a module, identified by the identifier rule and filtered by the condition.
 */
public class IntegrationSyncRule extends EntityBeanObject
{
	public Long getSourceModuleID()
	{
		return getIDForRefEntity(opt("source_module"));
	}

	public Long getDestinationModuleID()
	{
		return getIDForRefEntity(opt("destination_module"));
	}

	public JSONObject getDestinationModule()
	{
		return optJSONObject("destination_module");
	}

	public JSONArray getFieldMapping()
	{
		return optJSONArray("field_mapping");
	}

	public void setFieldMapping(JSONArray fieldMapping)
	{
		put("field_mapping", fieldMapping);
	}

	public Object getIdentifierRule()
	{
		return opt("identifier_rule");
	}

	public Object getCondition()
	{
		return opt("condition");
	}

	public Boolean canAddReferEntity()
	{
		// A missing or non-boolean value counts as false.
		return optBoolean("can_add_refer_entity", false);
	}

	public List<IntegrationFieldMapping> getFieldMappingList()
	{
		// Each call builds a new list through the shared helper, converting JSON elements through
		// the entity named integration_field_mapping. Beans converted from JSON are copies, so
		// edits to them do not reach the array unless it is written back with setFieldMapping.
		return SyncRule.getMappings(getFieldMapping(), "integration_field_mapping");
	}
}
