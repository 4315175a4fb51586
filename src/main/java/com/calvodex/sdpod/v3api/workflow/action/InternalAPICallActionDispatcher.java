/*
 * Turns an InternalAPICallDetail into one call through the API pipeline and stores the outcome on
 * the detail. invokeInternalAPICall prepares the transient values, invoke picks the list, bulk,
 * convenience or plain call, and every exception is caught and recorded with addAPIResult, so
 * callers read success or failure from the returned result instead of catching a throw.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import com.adventnet.iam.security.IAMSecurityException;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Carries out an internal API call that a workflow action (or other code) has described: the
 * request goes through the same pipeline as an API request, in this thread, and its outcome is
 * kept on the description.
 */
public class InternalAPICallActionDispatcher
{
	private static final Logger LOGGER = Logger.getLogger(InternalAPICallActionDispatcher.class.getName());

	private InternalAPICallActionDispatcher()
	{
	}

	public static InternalAPICallDetail.InternalAPICallResult invokeInternalAPICall(InternalAPICallDetail detail)
	{
		// Same as the two-argument form, with no workflow IO attached.
		return invokeInternalAPICall(detail, Optional.empty());
	}

	public static InternalAPICallDetail.InternalAPICallResult invokeInternalAPICall(InternalAPICallDetail detail, Optional<WorkFlowExecutionIO> workFlowExecutionIO)
	{
		try
		{
			// When the detail has its own transient map, that map is used and changed in place, so
			// the WORKFLOW_EXECUTION_IO entry added below stays in it after the call.
			Map transientValues = detail.getTransientObj() != null ? detail.getTransientObj() : new HashMap();
			// A null Optional is accepted as well as an empty one.
			if (workFlowExecutionIO != null && workFlowExecutionIO.isPresent())
			{
				transientValues.put("WORKFLOW_EXECUTION_IO", workFlowExecutionIO.get());
			}
			detail.addAPIResult(invoke(detail, transientValues));
		}
		catch (IAMSecurityException e)
		{
			// Security failures are recorded like any other failure but are not logged.
			detail.addAPIResult(e, e.getMessage());
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Internal API call on " + detail.getEntity() + " failed", e);
			detail.addAPIResult(e, e.getMessage());
		}
		return detail.getAPIResult();
	}

	private static APIRequest invoke(InternalAPICallDetail detail, Map transientValues)
	{
		String entity = detail.getEntity().getName();
		EntityOperation operation = detail.getEntityOperation();
		// The list call wins over bulk, bulk over convenience, and convenience over the plain
		// call; for example, a bulk detail that also names a convenience operation goes to the
		// bulk call, which still receives that name.
		if (detail.isGetListOperation())
		{
			// The list info is copied through its string form, so adding the search and field keys
			// leaves the detail's own object unchanged.
			JSONObject listInfo = detail.getListInfo() != null ? new JSONObject(detail.getListInfo().toString()) : new JSONObject();
			if (detail.getSearchRule() != null)
			{
				listInfo.put("search_criteria", detail.getSearchRule());
			}
			if (detail.getFieldsReq() != null)
			{
				listInfo.put("fields_required", detail.getFieldsReq());
			}
			return SDPAPIUtil.invokeListAPICall(entity, new JSONObject().put("list_info", listInfo), detail.getNavInfo(), detail.getAPIURL(), detail.getConvenienceOperation(), detail.getUserId(), detail.isSkipAuthorization(), detail.isSkipBasicValidation(), transientValues, null, null, detail.getFromClient(), detail.getIsImport());
		}
		if (detail.isBulkOperation())
		{
			Object input = detail.getInputJSONObject();
			// An array passes through, a single object is wrapped in a one-element array, and null
			// stays null.
			JSONArray records = input instanceof JSONArray ? (JSONArray) input : input == null ? null : new JSONArray().put(input);
			return SDPAPIUtil.invokeBulkOperation(entity, detail.getEntityIDs(), operation, records, detail.getNavInfo(), detail.getAPIURL(), detail.getConvenienceOperation(), detail.isSkipAuthorization(), detail.isSkipBasicValidation(), null, null, null, detail.getTrackKeys(), detail.getFromClient(), transientValues, detail.getIsImport(), true);
		}
		if (detail.getConvenienceOperation() != null)
		{
			// A single entity id takes priority over the id list: entityID 5 with ids [7, 8] sends
			// only [5].
			Long[] ids = detail.getEntityID() != null ? new Long[]{detail.getEntityID()} : detail.getEntityIDs();
			return SDPAPIUtil.invokeConvenienceOperation(entity, ids, detail.getAPIURL(), operation, (JSONObject) detail.getInputJSONObject(), detail.getUserId(), detail.isSkipAuthorization(), detail.isSkipBasicValidation(), detail.getConvenienceOperation(), detail.getConvenienceOperationParam(), detail.getTrackKeys(), detail.getFromClient(), transientValues, detail.getIsImport());
		}
		return SDPAPIUtil.invokeAPICall(entity, detail.getEntityID(), operation, (JSONObject) detail.getInputJSONObject(), detail.getNavInfo(), detail.getAPIURL(), detail.getConvenienceOperation(), detail.isSkipAuthorization(), detail.isSkipBasicValidation(), detail.getFromClient(), detail.getUserId(), detail.getTrackKeys(), transientValues, true, detail.getIsImport());
	}
}
