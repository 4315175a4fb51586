/*
 * Gives the meta info of workflow rules the object stored under the given key of the request's
 * input JSON, with the same lookup for the criteria and for every action type.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

import org.json.JSONObject;

/**
 * Handler of workflow rule records. For their meta info it gives the part of the request's input
 * that describes the criteria or one kind of action.
 */
public class WFRuleHandler extends DefaultEntityHandler
{
	public WFRuleHandler(Entity entity)
	{
		super(entity);
	}

	/** The request input under the key ("criteria", an action's API name), or null. */
	public JSONObject getInputDataForEntityMeta(APIRequest apiRequest, Field field, String key, WorkFlowConfig.ActionType type)
	{
		// A request without input, or a key that holds no JSON object, yields null.
		JSONObject input = apiRequest.inputData != null ? apiRequest.inputData.getInputJSON() : null;
		return input != null ? input.optJSONObject(key) : null;
	}
}
