/*
 * Gives the meta info of workflow timers the object stored under the given key of the request's
 * input JSON.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import org.json.JSONObject;

/**
 * Handler of workflow timer records. For their meta info it gives the part of the request's input
 * that describes the timer's criteria.
 */
public class TimerHandler extends DefaultEntityHandler
{
	public TimerHandler(Entity entity)
	{
		super(entity);
	}

	/** The request input under the key ("criteria"), or null. */
	public JSONObject getInputDataForEntityMeta(APIRequest apiRequest, Field field, String key)
	{
		// A request without input, or a key whose value is not a JSON object, yields null.
		JSONObject input = apiRequest.inputData != null ? apiRequest.inputData.getInputJSON() : null;
		return input != null ? input.optJSONObject(key) : null;
	}
}
