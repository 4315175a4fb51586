/*
 * Typed accessors over a module relationship record, with the side-specific key names held in one
 * enum so getters and setters agree on them. Module references are read as the stored objects or
 * as their ids. Display names, filters and criteria each have a setter that stores JSON null for
 * null, so the key stays present. The association type is returned as its own bean, and the fields
 * list is never null.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A relationship between two modules (an association module): its source and destination
 * modules, how each side is labelled, filtered and restricted, the fields of the relationship,
 * its relationship type and the table that holds its records.
 */
public class ModuleRelationship extends EntityBeanObject
{
	/**
	 * The fields of a module relationship, by API name.
	 */
	public enum ModuleRelationshipField
	{
		/**
		 * Each constant carries the JSON key it stands for. Changing a constant's string changes
		 * which key every accessor here reads and writes.
		 */
		SOURCE_MODULE("source_module"), DESTINATION_MODULE("destination_module"),
		SOURCE_DISPLAY_NAME("source_display_name"), DESTINATION_DISPLAY_NAME("destination_display_name"),
		SOURCE_FILTER("source_filter"), DESTINATION_FILTER("destination_filter"),
		SOURCE_CRITERIA("source_criteria"), DESTINATION_CRITERIA("destination_criteria"),
		FIELDS("fields");

		private final String name;

		ModuleRelationshipField(String name)
		{
			this.name = name;
		}

		public String getName()
		{
			return name;
		}
	}

	public JSONObject getSourceModule()
	{
		return optJSONObject(ModuleRelationshipField.SOURCE_MODULE.getName());
	}

	public JSONObject getDestinationModule()
	{
		return optJSONObject(ModuleRelationshipField.DESTINATION_MODULE.getName());
	}

	public Long getSourceModuleID()
	{
		// Null when the module key is absent, is not an object, or has no id; a text id is parsed
		// as a number.
		return getIDForRefEntity(opt(ModuleRelationshipField.SOURCE_MODULE.getName()));
	}

	public Long getDestinationModuleID()
	{
		return getIDForRefEntity(opt(ModuleRelationshipField.DESTINATION_MODULE.getName()));
	}

	public String getSourceDisplayName()
	{
		return optString(ModuleRelationshipField.SOURCE_DISPLAY_NAME.getName(), null);
	}

	public void setSourceDisplayName(String name)
	{
		// Storing JSON null instead of removing the key keeps an explicit clear in the record.
		// has() stays true while the getter returns null.
		put(ModuleRelationshipField.SOURCE_DISPLAY_NAME.getName(), name == null ? JSONObject.NULL : name);
	}

	public String getDestinationDisplayName()
	{
		return optString(ModuleRelationshipField.DESTINATION_DISPLAY_NAME.getName(), null);
	}

	public void setDestinationDisplayName(String name)
	{
		put(ModuleRelationshipField.DESTINATION_DISPLAY_NAME.getName(), name == null ? JSONObject.NULL : name);
	}

	public String getSourceFilter()
	{
		return optString(ModuleRelationshipField.SOURCE_FILTER.getName(), null);
	}

	public void setSourceFilter(String filter)
	{
		put(ModuleRelationshipField.SOURCE_FILTER.getName(), filter == null ? JSONObject.NULL : filter);
	}

	public String getDestinationFilter()
	{
		return optString(ModuleRelationshipField.DESTINATION_FILTER.getName(), null);
	}

	public void setDestinationFilter(String filter)
	{
		put(ModuleRelationshipField.DESTINATION_FILTER.getName(), filter == null ? JSONObject.NULL : filter);
	}

	public JSONArray getSourceCriteria()
	{
		return optJSONArray(ModuleRelationshipField.SOURCE_CRITERIA.getName());
	}

	public void setSourceCriteria(JSONArray criteria)
	{
		put(ModuleRelationshipField.SOURCE_CRITERIA.getName(), criteria == null ? JSONObject.NULL : criteria);
	}

	public JSONArray getDestinationCriteria()
	{
		return optJSONArray(ModuleRelationshipField.DESTINATION_CRITERIA.getName());
	}

	public void setDestinationCriteria(JSONArray criteria)
	{
		put(ModuleRelationshipField.DESTINATION_CRITERIA.getName(), criteria == null ? JSONObject.NULL : criteria);
	}

	/**
	 * The fields of the relationship's records (an empty list when it has none).
	 */
	public JSONArray getFields()
	{
		JSONArray fields = optJSONArray(ModuleRelationshipField.FIELDS.getName());
		// Callers can iterate the result without a null check. The empty array is new on each
		// call, so adding to it does not change the record.
		return fields != null ? fields : new JSONArray();
	}

	public AssociationTypeBean getAssociationType()
	{
		Object type = opt("association_type");
		// A bean already stored is returned as is, so changes to it show in the record. A plain
		// object is copied into a new bean on every call, so changes to that copy are not kept.
		if (type instanceof AssociationTypeBean)
		{
			return (AssociationTypeBean) type;
		}
		if (type instanceof JSONObject)
		{
			AssociationTypeBean bean = new AssociationTypeBean();
			bean.merge((JSONObject) type);
			return bean;
		}
		return null;
	}

	public Long getCategoryId()
	{
		return getIDForRefEntity(opt("category"));
	}

	public String getTableName()
	{
		return optString("table_name", null);
	}

	public String getSourceApiName()
	{
		return optString("source_api_name", null);
	}

	public String getSourceApiPluralName()
	{
		return optString("source_api_plural_name", null);
	}

	public String getDestinationApiName()
	{
		return optString("destination_api_name", null);
	}

	public String getDestinationApiPluralName()
	{
		return optString("destination_api_plural_name", null);
	}
}
