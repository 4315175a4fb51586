/*
 * Adds two readers over the inherited conf JSON for rule-based workflow types.
 */
package com.calvodex.sdpod.v3api.workflow.config;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The settings of a rule-based workflow type of a module: the class that describes its meta
 * details (the fields, events and actions its rules may use).
 */
public class RuleConfig extends WorkFlowConfig
{
	public RuleConfig(String module, WorkFlowType workFlowType, JSONObject conf)
	{
		super(module, workFlowType, conf);
	}

	public Class getWorkFlowMetaDetailsClass()
	{
		return getClassOf("meta_details_class", "com.calvodex.sdpod.v3api.workflow.util.WorkFlowMetaDetails");
	}

	/** The kinds of action that the type's rules may take ("supported_actions"; all when unset). */
	public List<ActionType> getSupportedActions()
	{
		JSONArray names = conf.optJSONArray("supported_actions");
		List<ActionType> actions = new ArrayList<>();
		for (int i = 0; names != null && i < names.length(); i++)
		{
			// Each name goes through ActionType.getValueForString in array order, and duplicates
			// are kept.
			actions.add(ActionType.getValueForString(names.getString(i)));
		}
		// An absent key allows every ActionType, but an empty array allows none: [] gives an empty
		// list, while no key gives all the values.
		return names == null ? List.of(ActionType.values()) : actions;
	}
}
