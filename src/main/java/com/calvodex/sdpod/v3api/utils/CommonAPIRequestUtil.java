/*
 * Reads values off an API request through chains of null checks, so a missing request, input,
 * navigation info or result yields null, false or, for the user id, the signed-in user, instead of
 * an exception. The no-argument overloads start from the request APIContext returns, while the
 * others take any request, so callers can pass a sub request. Parent and grandparent lookups go
 * through the request's NavigationInfo. The request-hierarchy check climbs through SubApiRequest
 * parents until it reaches a top-level request.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import org.json.JSONObject;

/**
 * Null-safe reads of an API request (the current one when none is given): its input, list info,
 * entity and parents, operation, user and transient values, and of a result's data.
 */
public class CommonAPIRequestUtil
{
	public static APIRequest getAPIRequest()
	{
		return APIContext.getAPIRequest();
	}

	public static InputData getInputData(APIRequest apiRequest)
	{
		return apiRequest != null ? apiRequest.inputData : null;
	}

	public static ListInfo getListInfo(InputData inputData)
	{
		return inputData != null ? inputData.getListInfo() : null;
	}

	public static ListInfo getListInfo()
	{
		// Chains the null-safe getters, so a missing current request or missing input data yields
		// null rather than failing.
		return getListInfo(getInputData(getAPIRequest()));
	}

	public static JSONObject getListInfoObject(ListInfo listInfo)
	{
		return listInfo != null ? listInfo.getListInfo() : null;
	}

	public static EntityBeanObject getCurrentBeanObject(APIRequest apiRequest)
	{
		InputData inputData = getInputData(apiRequest);
		return inputData != null ? inputData.getCurrentBeanObject() : null;
	}

	public static Entity getEntity(APIRequest apiRequest)
	{
		return apiRequest != null ? apiRequest.entity : null;
	}

	public static NavigationInfo getNavigationInfo(APIRequest apiRequest)
	{
		return apiRequest != null ? apiRequest.navigationInfo : null;
	}

	public static Entity getParentEntity(APIRequest apiRequest)
	{
		NavigationInfo parent = getNavigationInfo(apiRequest);
		return parent != null ? parent.getParentEntity() : null;
	}

	public static String getParentEntityName(APIRequest apiRequest)
	{
		Entity parent = getParentEntity(apiRequest);
		return parent != null ? parent.getName() : null;
	}

	public static Entity getGrandParentEntity(APIRequest apiRequest)
	{
		NavigationInfo parent = getNavigationInfo(apiRequest);
		// The grandparent comes from the parent navigation's own grandparent info, so a request
		// without nested navigation gets null at either step.
		NavigationInfo grandParent = parent != null ? parent.getGrandParentInfo() : null;
		return grandParent != null ? grandParent.getParentEntity() : null;
	}

	public static String getConvenienceOperationName(APIRequest apiRequest)
	{
		return apiRequest != null ? apiRequest.convenienceOperationName : null;
	}

	public static boolean isDeleteOperation(APIRequest apiRequest)
	{
		// Calls equals on the constant, so a null operation gives false; the add and update checks
		// below compare by identity instead.
		return apiRequest != null && EntityOperation.DELETE.equals(apiRequest.operation);
	}

	public static EntityOrRelationshipResponse getResponse(APIResult apiResult)
	{
		return apiResult != null ? apiResult.er : null;
	}

	public static Object getResultData(EntityOrRelationshipResponse response)
	{
		return response != null ? response.getData() : null;
	}

	/** A transient value of the current request, or null. */
	public static Object getTransientValue(String key)
	{
		APIRequest apiRequest = getAPIRequest();
		return apiRequest != null ? apiRequest.getTransientValue(key) : null;
	}

	/** The request's user, else the signed-in user. */
	public static Long getUserID(APIRequest apiRequest)
	{
		// A request whose userId is null falls back to the ServiceDeskUtil user, so a null request
		// and a request without a user get the same fallback.
		return apiRequest != null && apiRequest.userId != null ? apiRequest.userId : ServiceDeskUtil.getInstance().getUserId();
	}

	public static Long getUserID()
	{
		return getUserID(getAPIRequest());
	}

	public static Entity getParentEntity(NavigationInfo navigationInfo)
	{
		return navigationInfo != null ? navigationInfo.getParentEntity() : null;
	}

	public static Long getParentID(APIRequest apiRequest)
	{
		NavigationInfo parent = getNavigationInfo(apiRequest);
		return parent != null ? parent.getParentId() : null;
	}

	/** The parent's field that refers to this request's entity. */
	public static Field getParentField(APIRequest apiRequest)
	{
		NavigationInfo parent = getNavigationInfo(apiRequest);
		return parent != null ? parent.getRefField() : null;
	}

	public static EntityBeanObject getParentBean(APIRequest apiRequest)
	{
		NavigationInfo parent = getNavigationInfo(apiRequest);
		return parent != null ? parent.getParentBean() : null;
	}

	/** The request a sub request was made from, or null for a top-level one. */
	public static APIRequest getParentAPIRequest(APIRequest apiRequest)
	{
		// Any request that is not a SubApiRequest, null included, yields null, which ends the
		// hierarchy walk below.
		return apiRequest instanceof APIRequest.SubApiRequest ? ((APIRequest.SubApiRequest) apiRequest).getParentRequest() : null;
	}

	/** Whether the request or any request it was made from holds the transient value under the key. */
	public static boolean hasTransientKeyInRequestHierarchy(String key, Object value, APIRequest apiRequest)
	{
		// Starts at the given request and climbs parent by parent; e.g. a sub request whose parent
		// holds the value returns true on the second pass. A null request returns false at once,
		// but a null value throws NullPointerException as soon as a request is present, since
		// equals is called on it.
		for (APIRequest request = apiRequest; request != null; request = getParentAPIRequest(request))
		{
			if (value.equals(request.getTransientValue(key)))
			{
				return true;
			}
		}
		return false;
	}

	/** The request's context parameter ("import", "sync_rule", ...), or null. */
	public static String getContextParam(InputData inputData)
	{
		return inputData != null ? inputData.getContextParam() : null;
	}

	public static String getContextParam(APIRequest apiRequest)
	{
		return getContextParam(getInputData(apiRequest));
	}

	public static boolean isAddOperation(APIRequest apiRequest)
	{
		// A null request gives false here and in the update check.
		return apiRequest != null && apiRequest.operation == EntityOperation.ADD;
	}

	public static boolean isUpdateOperation(APIRequest apiRequest)
	{
		return apiRequest != null && apiRequest.operation == EntityOperation.UPDATE;
	}
}
