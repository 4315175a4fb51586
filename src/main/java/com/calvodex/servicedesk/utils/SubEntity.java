/*
 * Wraps the sub-entity's JSON object as given; the getter returns the same reference, not a copy,
 * so edits by any holder are shared.
 */
package com.calvodex.servicedesk.utils;

import org.json.JSONObject;

/**
 * A sub-entity of a custom module (attachments, notes, ...): the sub-entity's module as
 * {id, name}.
 */
public class SubEntity
{
	private final JSONObject subEntityObj;

	public SubEntity(JSONObject subEntityObj)
	{
		this.subEntityObj = subEntityObj;
	}

	public JSONObject getSubEntityObj()
	{
		return subEntityObj;
	}
}
