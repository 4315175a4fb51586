/*
 * Reads a sub-entity mapping record: its name, the referred sub-entity as an id or a name, its
 * relational mapping text, and whether it may be removed.
 */
package com.calvodex.sdpod.v3api.bean;

/**
 * A sub-entity of a module (SubEntityMapping): the entity whose records hang under the module's
 * records, kept in a mapping table named in its relational mapping ("TABLE.COLUMN").
 */
public class SubEntityBean extends EntityBeanObject
{
	public String getName()
	{
		return optString("name", null);
	}

	public Long getSubEntityID()
	{
		return getIDForRefEntity(opt("sub_entity"));
	}

	/** The sub-entity's API name when it is given by name, not id. */
	public String getSubEntityName()
	{
		Object subEntity = opt("sub_entity");
		return subEntity instanceof org.json.JSONObject ? ((org.json.JSONObject) subEntity).optString("name", null) : null;
	}

	public String getRelationalMapping()
	{
		// A missing or JSON-null mapping gives null before getString is reached.
		return isNull("relational_mapping") ? null : getString("relational_mapping");
	}

	/** Whether the sub-entity may be removed from its module (not when the product defines it). */
	public boolean isRemovable()
	{
		// A record without the flag counts as removable.
		return optBoolean("is_removable", true);
	}
}
