/*
 * Reads a CI type record and maintains its list of configurations. The parent comes back as a
 * CIType, either as held or copied from a JSON object, or as an id through getIDForRefEntity.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A CI type (a module of the cmdb category): its name, parent type and module configurations.
 */
public class CIType extends EntityBeanObject
{
	public String getName()
	{
		return optString("name", null);
	}

	public String getDisplayName()
	{
		return optString("display_name", null);
	}

	/**
	 * The parent CI type as given (by id or by name), or null.
	 */
	public CIType getParent()
	{
		// A held CIType is returned as is; a JSON object is copied into a new CIType, so edits to
		// the copy don't reach the record; any other value gives null.
		Object parent = opt("parent");
		if (parent instanceof CIType)
		{
			return (CIType) parent;
		}
		if (parent instanceof JSONObject)
		{
			CIType type = new CIType();
			type.merge((JSONObject) parent);
			return type;
		}
		return null;
	}

	public Long getParentId()
	{
		return getIDForRefEntity(opt("parent"));
	}

	/**
	 * Sets the configuration (name and value) among the type's configurations, in place of one of
	 * the same name.
	 */
	public void setConfigurations(EntityBeanObject configuration)
	{
		// The array is rebuilt: entries with another name, and entries that are not objects, keep
		// their order, and the given one goes last. For example, a, b, c with a new b gives a, c,
		// b.
		JSONArray configurations = new JSONArray();
		JSONArray current = optJSONArray("configurations");
		if (current != null)
		{
			for (int i = 0; i < current.length(); i++)
			{
				JSONObject existing = current.optJSONObject(i);
				if (existing == null || !configuration.optString("name").equals(existing.optString("name")))
				{
					configurations.put(current.get(i));
				}
			}
		}
		configurations.put(configuration);
		// The rebuilt array replaces the stored one.
		put("configurations", configurations);
	}
}
