/*
 * Reads a data-sync rule's module references and field mappings. getMappings is shared with
 * integration sync rules and turns a mapping array into FieldMapping beans through the named
 * entity's bean class.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A data-sync rule: records of the source module (or of its sub-module) copied into the destination
 * module through its field mappings.
 */
public class SyncRule extends EntityBeanObject
{
	public Long getSourceModuleID()
	{
		return getIDForRefEntity(opt("source_module"));
	}

	public Long getDestinationModuleID()
	{
		return getIDForRefEntity(opt("destination_module"));
	}

	public Long getSubModuleId()
	{
		return getIDForRefEntity(opt("sub_module"));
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

	/**
	 * The field mappings as beans of the entity "field_mapping" (or of the given entity).
	 */
	public List<FieldMapping> getFieldMappingList()
	{
		return getMappings(getFieldMapping(), "field_mapping");
	}

	/**
	 * The mappings of a rule as beans of the mapping entity (the JSON objects among them converted).
	 */
	static <T extends FieldMapping> List<T> getMappings(JSONArray mappings, String mappingEntity)
	{
		List<T> list = new ArrayList<>();
		if (mappings != null)
		{
			for (int i = 0; i < mappings.length(); i++)
			{
				Object mapping = mappings.opt(i);
				// Elements already held as FieldMapping beans are kept as they are, so changes to
				// them show in the rule.
				if (mapping instanceof FieldMapping)
				{
					list.add((T) mapping);
				}
				else if (mapping instanceof JSONObject)
				{
					// Converted beans are copies, and the array still holds the plain JSON, so
					// edits are lost unless the list is written back with setFieldMapping. An
					// element is dropped when its bean is not a FieldMapping, and null or text
					// elements are skipped.
					EntityBeanObject bean = getNewBeanObject(Entity.getByName(mappingEntity), (JSONObject) mapping);
					if (bean instanceof FieldMapping)
					{
						list.add((T) bean);
					}
				}
			}
		}
		return list;
	}
}
