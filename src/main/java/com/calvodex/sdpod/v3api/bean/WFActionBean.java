/*
 * Reads and writes a workflow action's type and sub-type, and sets its module as an {id}
 * reference.
 */
package com.calvodex.sdpod.v3api.bean;

/**
 * A workflow action record: its kind ("type"), sub kind ("sub_type") and module id.
 */
public class WFActionBean extends EntityBeanObject
{
	public String getActionType()
	{
		return optString("type", null);
	}

	public void setActionType(String actionType)
	{
		// A null value stores JSON null so the key stays present, and optString then reads it back
		// as null.
		put("type", actionType == null ? NULL : actionType);
	}

	public String getSubActionType()
	{
		return optString("sub_type", null);
	}

	public void setSubActionType(String subActionType)
	{
		put("sub_type", subActionType == null ? NULL : subActionType);
	}

	public void setModuleId(Long moduleId)
	{
		// A null id stores JSON null instead of an empty reference.
		put("module", moduleId == null ? NULL : new org.json.JSONObject().put("id", moduleId));
	}
}
