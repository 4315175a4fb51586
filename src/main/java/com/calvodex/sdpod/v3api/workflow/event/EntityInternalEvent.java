/*
 * Holds a named internal event with its display name and detail JSON, built either from the
 * event's JSON or directly from its parts. WorkFlowEventFactory turns the name into the workflow
 * event that rules match.
 */
package com.calvodex.sdpod.v3api.workflow.event;

import org.json.JSONObject;

/**
 * An event that the program raises on a record besides its add, update or delete (an approval
 * given, a timer run out ...), named so that workflows can be set to run on it. A custom event is
 * a subclass with a (JSONObject) constructor, named in the event's class_name.
 */
public class EntityInternalEvent
{
	private final String name;
	private final String displayName;
	private final JSONObject details;

	public EntityInternalEvent(JSONObject event)
	{
		// A missing "name" gives an empty string, a missing "display_name" falls back to the name,
		// and a missing "details" stays null.
		this(event.optString("name"), event.optString("display_name", event.optString("name")), event.optJSONObject("details"));
	}

	protected EntityInternalEvent(String name, String displayName, JSONObject details)
	{
		this.name = name;
		this.displayName = displayName;
		this.details = details;
	}

	public static EntityInternalEvent getEntityInternalEventObject(String name, String displayName, JSONObject details)
	{
		// Always builds the base class, never a custom subclass.
		return new EntityInternalEvent(name, displayName, details);
	}

	public String getName()
	{
		return name;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public JSONObject getDetails()
	{
		return details;
	}
}
