/*
 * Reads the module name from a template record that stores the module either as text or as a
 * reference object.
 */
package com.calvodex.sdpod.v3api.bean;

/**
 * A notification template record: the module whose workflows use it (the "module" text, or the
 * name of a module reference).
 */
public class NotificationTemplateBean extends EntityBeanObject
{
	public String getModuleName()
	{
		Object module = opt("module");
		if (module instanceof org.json.JSONObject)
		{
			return ((org.json.JSONObject) module).optString("name", null);
		}
		// A missing or JSON-null module gives null; any other non-object value is used as its
		// text.
		return module == null || module == NULL ? null : module.toString();
	}
}
