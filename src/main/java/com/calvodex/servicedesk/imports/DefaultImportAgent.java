package com.calvodex.servicedesk.imports;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import org.json.JSONObject;

/**
 * The import of one module's records from a file: which fields an entity offers to map. Module
 * agents (assets, CIs) narrow the fields and add their own rules.
 */
public class DefaultImportAgent
{
	/** The module this agent imports into. */
	protected String module;

	public DefaultImportAgent(String module)
	{
		this.module = module;
	}

	/**
	 * The fields of the entity a file column can map to, by API name: display name, type,
	 * whether mandatory, and the entity a reference field points to. Internal and read-only fields
	 * are left out; an unknown entity has none.
	 */
	public JSONObject getFields(String entityName, String parentEntity, Long parentEntityId)
	{
		JSONObject fields = new JSONObject();
		Entity entity = entityName == null ? null : Entity.getByName(entityName);
		if (entity == null)
		{
			return fields;
		}
		for (Field field : entity.getFields())
		{
			if (field.isInternal() || field.isReadOnly())
			{
				continue;
			}
			JSONObject description = new JSONObject();
			description.put("display_name", field.getDisplayValue() != null ? field.getDisplayValue() : field.getName());
			description.put("type", field.getType());
			description.put("mandatory", field.isMandatory());
			if (field.getRefEntityName() != null)
			{
				description.put("ref_entity", field.getRefEntityName());
			}
			fields.put(field.getName(), description);
		}
		return fields;
	}
}
