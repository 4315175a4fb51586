/*
 * Returns the timer's module and extended module as the stored JSON objects, or null when a key is
 * missing or does not hold an object.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

/**
 * A workflow timer record: its module and the extended module it is limited to (references with
 * "id").
 */
public class TimerBean extends EntityBeanObject
{
	public JSONObject getModule()
	{
		return optJSONObject("module");
	}

	public JSONObject getExtendedModule()
	{
		return optJSONObject("extended_module");
	}
}
