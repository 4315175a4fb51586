/*
 * Wraps an event name and converts it to and from a {"name": ...} JSON object, so reading back the
 * output of toJSON with fromJSON gives the same name.
 */
package com.calvodex.sdpod.v3api.workflow.event;

import org.json.JSONObject;

/**
 * An event that a module's rules can be set to run on: "create", "edit", "delete" for the record's
 * own operations, or the name of an internal event.
 */
public class WorkFlowEvent
{
	private final String name;

	public WorkFlowEvent(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public JSONObject toJSON()
	{
		return new JSONObject().put("name", name);
	}

	public static WorkFlowEvent fromJSON(JSONObject json)
	{
		// getString throws when the JSON has no "name".
		return new WorkFlowEvent(json.getString("name"));
	}
}
