/*
 * Carries one version 2 API call between the request reader, the module executor and the reply
 * writer. Input is set once through setAPIInputData, which also derives the list_info object and
 * the entity array that getEntityInputMap indexes. Executors then append outputs and status
 * objects, and the reply side reads them back. All state sits in plain mutable fields of a single
 * form.
 */
package com.calvodex.servicedesk.sdpapi.v2.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An API (v2) call as read from its request: the operation's qualifier (e.g. reject of an
 * approval), the entity id of the path and the bulk ids, the input data with its entity objects
 * and list_info, and what the call answers: its output objects and operation statuses (status
 * code with the message form of MessageUtil).
 */
public class SDPAPIForm
{
	private String sophisticatedOperation;
	private Long entityID;
	/**
	 * Final and handed out by getEntityIDs itself, so callers fill the list in place; the form
	 * never clears it.
	 */
	private final List<Long> entityIDs = new ArrayList<>();
	private JSONObject apiInputData = new JSONObject();
	private JSONArray entityInputArray = new JSONArray();
	private JSONObject listInfoJson;
	private final JSONArray output = new JSONArray();
	private final List<JSONObject> operationStatus = new ArrayList<>();

	public String getSophisticatedOperation()
	{
		return sophisticatedOperation;
	}

	public void setSophisticatedOperation(String sophisticatedOperation)
	{
		this.sophisticatedOperation = sophisticatedOperation;
	}

	public Long getEntityID()
	{
		return entityID;
	}

	public void setEntityID(Long entityID)
	{
		this.entityID = entityID;
	}

	/** The ids of a bulk call; callers add the path id to this list. */
	public List getEntityIDs()
	{
		return entityIDs;
	}

	public JSONObject getAPIInputData()
	{
		return apiInputData;
	}

	/** The input data; its entity objects are those under the first key other than list_info (an object is one entity). */
	public void setAPIInputData(JSONObject apiInputData)
	{
		this.apiInputData = apiInputData;
		// optJSONObject gives null when list_info is absent or is not an object, so
		// getListInfoJson can return null.
		this.listInfoJson = apiInputData.optJSONObject("list_info");
		this.entityInputArray = new JSONArray();
		// Only the first qualifying key in the object's iteration order is taken, and string or
		// number values are passed over, so input with no object or array gives an empty entity
		// array.
		for (String key : apiInputData.keySet())
		{
			Object value = apiInputData.get(key);
			if (!"list_info".equals(key) && (value instanceof JSONObject || value instanceof JSONArray))
			{
				// Example: {"request": {...}} becomes a one-element array, while {"requests":
				// [{...},{...}]} is used as it stands, with two entities.
				entityInputArray = value instanceof JSONArray ? (JSONArray) value : new JSONArray().put(value);
				break;
			}
		}
	}

	public JSONArray getEntityInputArray()
	{
		return entityInputArray;
	}

	public JSONObject getListInfoJson()
	{
		return listInfoJson;
	}

	public void setListInfoJson(JSONObject listInfoJson)
	{
		this.listInfoJson = listInfoJson;
	}

	/**
	 * Outputs are appended in call order, and the form never removes one.
	 */
	public void addOutput(JSONObject result)
	{
		output.put(result);
	}

	public JSONArray getOutput()
	{
		return output;
	}

	/** Records a status of the operation (status code and the message form). */
	public void addOperationStatus(String statusCode, Object message)
	{
		// Each call appends, so a bulk call can record one status per id in order; the message is
		// stored as given, whether string or object.
		operationStatus.add(new JSONObject().put("status_code", statusCode).put("message", message));
	}

	public List<JSONObject> getOperationalStatus()
	{
		return operationStatus;
	}

	private String operationName;
	private String entity;
	/**
	 * Defaults to true; noValidation is the only way to turn it off, and nothing turns it back on.
	 */
	private boolean validation = true;

	/** The operation asked for: GET, GET_ALL, add, update, delete. */
	public String getOperationName()
	{
		return operationName;
	}

	public void setOperationName(String operationName)
	{
		this.operationName = operationName;
	}

	/** The module of the call (e.g. purchaseorders); a read of a sub-entity names it as the sophisticated operation. */
	public String getEntity()
	{
		return entity;
	}

	public void setEntity(String entity)
	{
		this.entity = entity;
	}

	/** The fields of the input's entity object at the index (none beyond the last). */
	public Map<String, Object> getEntityInputMap(int index)
	{
		// An index past the end gives an empty map instead of throwing, so a caller can read index
		// 0 of a call that has no entity input.
		return index < entityInputArray.length() ? entityInputArray.getJSONObject(index).toMap() : new HashMap<>();
	}

	/** The answer needs no validation of its fields against the module's. */
	public void noValidation()
	{
		validation = false;
	}

	public boolean isValidationNeeded()
	{
		return validation;
	}
}
