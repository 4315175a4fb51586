/*
 * Carries what an external action needs from the workflow that queues it to the job that runs it:
 * three record JSONs and a property map fixed at construction, plus public fields that the caller
 * fills. toJSON writes these under short keys and getExecutorDataFromJSON reads the same keys
 * back, so the two methods must change together. Null fields are left out of the JSON, because
 * org.json's put drops null values, and they come back as null.
 */
package com.calvodex.servicedesk.actionplugin.executor;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * What an external workflow action (script, java class, custom function, webhook) is given: the
 * record before and after the change, the diff, the user and operation, and extra properties.
 * Its JSON form is the input of the job that runs the action later ("EXECUTOR_DATA").
 */
public class ExternalActionExecutorData
{
	/**
	 * Never null, because the constructor puts an empty map in place of null.
	 */
	private final HashMap additionalProps;
	private final JSONObject dataJSON;
	private final JSONObject diffJSON;
	private final JSONObject oldJSON;
	/**
	 * Read back with optBoolean, so an absent key gives false.
	 */
	public boolean useScriptTimeout;
	public Long externalActionID;
	public String actionName;
	public String scriptName;
	public String executorClass;
	public Long customFunctionID;
	public Long webhookID;
	public String externalActionType;
	public String externalActionEntityName;
	public String entityOperationType;
	public String module;
	public String loginName;
	public String loginID;
	public String loggedInUserName;
	public String loggedInUserType;
	public String completeJSONFilePath;
	public JSONObject returnOperationToActionDispatcherClassJSON;

	public ExternalActionExecutorData(HashMap additionalProps, JSONObject dataJSON, JSONObject diffJSON, JSONObject oldJSON, Object unused)
	{
		this.additionalProps = additionalProps != null ? additionalProps : new HashMap();
		this.dataJSON = dataJSON;
		this.diffJSON = diffJSON;
		this.oldJSON = oldJSON;
	}

	public HashMap getAdditionalProps()
	{
		return additionalProps;
	}

	public JSONObject getDataJSON()
	{
		return dataJSON;
	}

	public JSONObject getDiffJSON()
	{
		return diffJSON;
	}

	public JSONObject getOldJSON()
	{
		return oldJSON;
	}

	public JSONObject toJSON()
	{
		// Each key here must match the key that getExecutorDataFromJSON reads. The property map is
		// turned into a JSON object so that it survives as nested JSON.
		JSONObject json = new JSONObject().put("additional_props", new JSONObject(additionalProps)).put("data", dataJSON).put("diff", diffJSON).put("old", oldJSON)
			.put("use_script_timeout", useScriptTimeout).put("action_id", externalActionID).put("action_name", actionName).put("script_name", scriptName)
			.put("executor_class", executorClass).put("custom_function_id", customFunctionID).put("webhook_id", webhookID).put("action_type", externalActionType)
			.put("action_entity", externalActionEntityName).put("operation", entityOperationType).put("module", module).put("login_name", loginName)
			.put("login_id", loginID).put("user_name", loggedInUserName).put("user_type", loggedInUserType).put("json_file", completeJSONFilePath)
			.put("return_operation", returnOperationToActionDispatcherClassJSON);
		return json;
	}

	public static ExternalActionExecutorData getExecutorDataFromJSON(JSONObject json)
	{
		JSONObject props = json.optJSONObject("additional_props");
		// The JSON's property object becomes a HashMap again through toMap, so nested objects come
		// back as maps and lists rather than JSON types.
		ExternalActionExecutorData data = new ExternalActionExecutorData(props != null ? new HashMap(props.toMap()) : new HashMap(), json.optJSONObject("data"), json.optJSONObject("diff"), json.optJSONObject("old"), null);
		data.useScriptTimeout = json.optBoolean("use_script_timeout");
		// The id keys are checked with has so that an absent id stays null instead of becoming 0.
		// For example, a JSON with only "webhook_id":42 gives webhookID 42 and null for both other
		// ids.
		data.externalActionID = json.has("action_id") ? json.getLong("action_id") : null;
		// The null default turns absent text keys into null, matching the null fields that toJSON
		// left out.
		data.actionName = json.optString("action_name", null);
		data.scriptName = json.optString("script_name", null);
		data.executorClass = json.optString("executor_class", null);
		data.customFunctionID = json.has("custom_function_id") ? json.getLong("custom_function_id") : null;
		data.webhookID = json.has("webhook_id") ? json.getLong("webhook_id") : null;
		data.externalActionType = json.optString("action_type", null);
		data.externalActionEntityName = json.optString("action_entity", null);
		data.entityOperationType = json.optString("operation", null);
		data.module = json.optString("module", null);
		data.loginName = json.optString("login_name", null);
		data.loginID = json.optString("login_id", null);
		data.loggedInUserName = json.optString("user_name", null);
		data.loggedInUserType = json.optString("user_type", null);
		data.completeJSONFilePath = json.optString("json_file", null);
		data.returnOperationToActionDispatcherClassJSON = json.optJSONObject("return_operation");
		return data;
	}
}
