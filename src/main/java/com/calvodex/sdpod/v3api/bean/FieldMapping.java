/*
 * Reads the two ends of a mapping, each of which may be stored as a {name} object or as plain
 * text.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

/**
 * One field mapping of a data-sync rule: the (dotted) source field copied to the destination field.
 */
public class FieldMapping extends EntityBeanObject
{
	public String getSourceField()
	{
		return getName(opt("source_field"));
	}

	public String getDestinationField()
	{
		return getName(opt("destination_field"));
	}

	/**
	 * A field named as {"name": ...} (as a sync rule gives it) or by its name.
	 */
	private static String getName(Object field)
	{
		if (field instanceof JSONObject)
		{
			return ((JSONObject) field).optString("name", null);
		}
		// A missing or JSON-null value gives null, and any other value, a number included, is used
		// as its text.
		return field == null || field == JSONObject.NULL ? null : field.toString();
	}
}
