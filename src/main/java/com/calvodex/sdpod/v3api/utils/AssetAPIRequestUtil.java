/*
 * Static helpers that read asset-specific values from the API request being processed: the
 * asset_filter_by object in the list info with its name, id and days, the module ID and asset ID,
 * the current or result bean as an AllAssetBean, and flags from the request_attributes transient
 * value. Most accessors are chains of overloads. The no-argument form fetches the request with
 * getAPIRequest, the APIRequest form takes its InputData, the InputData form takes its ListInfo,
 * and the ListInfo form takes its JSON object, so every path ends in one JSON-level method. Those
 * JSON-level methods return null when their input fails CommonUtil.isValidJSONObject.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.AllAssetBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicEntity;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetAPIRequestUtil extends CommonAPIRequestUtil {
	
	private static final Logger LOGGER = Logger.getLogger(AssetAPIRequestUtil.class.getName());
	/**
	 * Lazily created shared instance; every method except getFieldsObject is static, so the
	 * instance serves only getFieldsObject.
	 */
	private static AssetAPIRequestUtil util = null;

	/**
	 * Key of the transient value holding per-request attributes; the other constants below are
	 * keys and values read inside that object.
	 */
	public static final String REQUEST_ATTRIBUTES = "request_attributes";
	public static final String MANDATORY_SKIP_ATTRIBUTE = "mandatory";
	public static final String SKIP_VALIDATION_ATTRIBUTE = "skip_validation";
	public static final String FROM_ATTRIBUTE = "from";
	public static final String FROM_INTEGRATION = "INTEGRATION";
	
	/**
	 * Creates the instance on first call; if construction throws, the exception is logged and null
	 * is returned.
	 */
	public static AssetAPIRequestUtil getInstance() {
		try {
			if (util == null) {
				util = new AssetAPIRequestUtil();
			}
        }catch (Exception e){
            LOGGER.log(Level.SEVERE,"Instance cannot be created",e);
        }
		return util;
	}
	
	/**
	 * Looks up the requesting user via getUserID and asks ServiceDeskUtil whether that user has
	 * restricted access to the Assets module; exceptions from either call propagate.
	 */
	public static Boolean getRestrictedAccess(APIRequest apiRequest) throws Exception {
		Long userId = getUserID(apiRequest);
		return ServiceDeskUtil.getInstance().isRestrictedAccess("Assets", userId);
	}

	/**
	 * Returns null when the list info is invalid or has no asset_filter_by object, since
	 * optJSONObject yields null for a missing key.
	 */
	public static JSONObject getAssetFilterByFromListInfo(JSONObject listInfoObject) {
		JSONObject filterBy = null;
		if(CommonUtil.isValidJSONObject(listInfoObject)) {
			filterBy = listInfoObject.optJSONObject("asset_filter_by");
		}
		return filterBy;
	}

	public static JSONObject getAssetFilterBy(ListInfo listInfo) {
		JSONObject listInfoObject = getListInfoObject(listInfo);
		return getAssetFilterByFromListInfo(listInfoObject);
	}

	public static JSONObject getAssetFilterBy(InputData inputData) {
		ListInfo listInfo = getListInfo(inputData);
		return getAssetFilterBy(listInfo);
	}

	public static JSONObject getAssetFilterBy(APIRequest apiRequest) {
		InputData inputData = getInputData(apiRequest);
		return getAssetFilterBy(inputData);
	}

	public static JSONObject getAssetFilterBy() {
		return getAssetFilterBy(getAPIRequest());
	}

	/**
	 * optString gives an empty string for a missing key, so a valid filter without a name returns
	 * "" rather than null.
	 */
	public static String getAssetFilterByName(JSONObject filterByObject) {
		String filterByName = null;
		if (CommonUtil.isValidJSONObject(filterByObject)) {
			filterByName = filterByObject.optString("name");
		}
		return filterByName;
	}

	public static String getAssetFilterByNameFromListInfo(JSONObject listInfoObject) {
		String filterByName = null;
		if(CommonUtil.isValidJSONObject(listInfoObject)) {
			JSONObject filterByObject = listInfoObject.optJSONObject("asset_filter_by");
			filterByName = getAssetFilterByName(filterByObject);
		}
		return filterByName;
	}

	public static String getAssetFilterByName(ListInfo listInfo) {
		JSONObject listInfoObject = getListInfoObject(listInfo);
		return getAssetFilterByNameFromListInfo(listInfoObject);
	}

	public static String getAssetFilterByName(InputData inputData) {
		ListInfo listInfo = getListInfo(inputData);
		return getAssetFilterByName(listInfo);
	}

	public static String getAssetFilterByName(APIRequest apiRequest) {
		InputData inputData = getInputData(apiRequest);
		return getAssetFilterByName(inputData);
	}

	public static String getAssetFilterByName() {
		return getAssetFilterByName(getAPIRequest());
	}

	/**
	 * optLong gives 0 for a missing or non-numeric id, so a valid filter without an id returns 0,
	 * not null; null means the filter object itself was absent or invalid.
	 */
	public static Long getAssetFilterByID(JSONObject filterByObject) {
		Long filterByID = null;
		if (CommonUtil.isValidJSONObject(filterByObject)) {
			filterByID = filterByObject.optLong("id");
		}
		return filterByID;
	}

	public static Long getAssetFilterByIDFromListInfo(JSONObject listInfoObject) {
		Long filterByID = null;
		if(CommonUtil.isValidJSONObject(listInfoObject)) {
			JSONObject filterByObject = getAssetFilterByFromListInfo(listInfoObject);
			filterByID = getAssetFilterByID(filterByObject);
		}
		return filterByID;
	}

	public static Long getAssetFilterByID(ListInfo listInfo) {
		JSONObject listInfoObject = getListInfoObject(listInfo);
		return getAssetFilterByIDFromListInfo(listInfoObject);
	}

	public static Long getAssetFilterByID(InputData inputData) {
		ListInfo listInfo = getListInfo(inputData);
		return getAssetFilterByID(listInfo);
	}

	public static Long getAssetFilterByID(APIRequest apiRequest) {
		InputData inputData = getInputData(apiRequest);
		return getAssetFilterByID(inputData);
	}

	public static Long getAssetFilterByID() {
		return getAssetFilterByID(getAPIRequest());
	}

	/**
	 * Days comes back as a string, "" when the key is missing, so callers that need a number must
	 * parse it.
	 */
	public static String getAssetFilterByDays(JSONObject filterByObject) {
		String filterByID = null;
		if (CommonUtil.isValidJSONObject(filterByObject)) {
			filterByID = filterByObject.optString("days");
		}
		return filterByID;
	}

	public static String getAssetFilterByDaysFromListInfo(JSONObject listInfoObject) {
		String filterByID = null;
		if(CommonUtil.isValidJSONObject(listInfoObject)) {
			JSONObject filterByObject = getAssetFilterByFromListInfo(listInfoObject);
			filterByID = getAssetFilterByDays(filterByObject);
		}
		return filterByID;
	}

	public static String getAssetFilterByDays(ListInfo listInfo) {
		JSONObject listInfoObject = getListInfoObject(listInfo);
		return getAssetFilterByDaysFromListInfo(listInfoObject);
	}

	public static String getAssetFilterByDays(InputData inputData) {
		ListInfo listInfo = getListInfo(inputData);
		return getAssetFilterByDays(listInfo);
	}

	public static String getAssetFilterByDays(APIRequest apiRequest) {
		InputData inputData = getInputData(apiRequest);
		return getAssetFilterByDays(inputData);
	}

	public static String getAssetFilterByDays() {
		return getAssetFilterByDays(getAPIRequest());
	}
	
	/**
	 * An invalid entity gives FALSE without calling into the entity.
	 */
	public static Boolean isDynamicEntity(Entity entity) {
		if (CommonUtil.isValid(entity)) {
			return entity.isDynamicEntity();
		}
		return Boolean.FALSE;
	}
	
	/**
	 * Only a dynamic entity that descends from base_asset_template yields a sub-module ID. For
	 * example, a static entity, or a dynamic one outside that tree, gives null.
	 */
	public static Long getModuleID(Entity entity) {
		Long moduleID = null;
		Entity assetEntity = Entity.getByName("base_asset_template");
		if (isDynamicEntity(entity) && entity.isDescendantOf(assetEntity)) {
			moduleID = ((DynamicEntity)entity).getSubModuleId();
		}
		return moduleID;
	}
	
	/**
	 * Resolves the module ID through a fallback chain: current bean for modify_type, then the
	 * request entity, its parent, then its grandparent.
	 */
	public static Long getModuleID(APIRequest apiRequest) {
		Long moduleID = null;
		String convenienceOperationName = getConvenienceOperationName(apiRequest);
		// For the modify_type operation the current AllAssetBean's own module ID is tried before
		// any entity.
		if("modify_type".equals(convenienceOperationName)) {
			EntityBeanObject currentBeanObject = getCurrentBeanObject(apiRequest);
			if(currentBeanObject instanceof AllAssetBean) {
				AllAssetBean allAssetBean = (AllAssetBean)currentBeanObject;
				moduleID = allAssetBean.fetchModuleID(null);
			}
		}
		// Each later lookup runs only if the previous result fails CommonUtil.isValidLong, so the
		// current entity wins over the parent, and the parent over the grandparent.
		if (!CommonUtil.isValidLong(moduleID)) {
			Entity entity = getEntity(apiRequest);
			moduleID = getModuleID(entity);
		}
		if (!CommonUtil.isValidLong(moduleID)) {
			Entity entity = getParentEntity(apiRequest);
			moduleID = getModuleID(entity);
		}
		if (!CommonUtil.isValidLong(moduleID)) {
			Entity entity = getGrandParentEntity(apiRequest);
			moduleID = getModuleID(entity);
		}
		return moduleID;
	}
	
	public static Long getModuleID() {
		APIRequest apiRequest = getAPIRequest();
		return getModuleID(apiRequest);
	}
	
	/**
	 * With navigation info present the asset ID is the navigation parent ID; otherwise it is the
	 * current entity ID from the request's input data.
	 */
	public static Long getAssetID(APIRequest apiRequest) {
		Long assetID = null;
		NavigationInfo navigationInfo = getNavigationInfo(apiRequest);
		if (navigationInfo != null) {
			assetID = navigationInfo.getParentId();
		} else {
			assetID = apiRequest.inputData.getCurrentEntityID();
		}
		return assetID;
	}
	
	public static Long getAssetID() {
		APIRequest apiRequest = getAPIRequest();
		return getAssetID(apiRequest);
	}
	
	/**
	 * The module ID can be null here when the entity is not an asset-derived dynamic entity; it is
	 * passed unchanged both to AssetModuleEntityUtil.getInstance and to its isAsset.
	 */
	public static Boolean isAsset(Entity entity) {
		Long moduleID = getModuleID(entity);
		AssetModuleEntityUtil entityUtil = AssetModuleEntityUtil.getInstance(moduleID);
		return entityUtil.isAsset(moduleID);
	}
	
	public static Boolean isAsset(APIRequest apiRequest) {
		Entity entity = getEntity(apiRequest);
		return isAsset(entity);
	}
	
	public static Boolean isAsset() {
		APIRequest apiRequest = getAPIRequest();
		return isAsset(apiRequest);
	}
	
	/**
	 * Returns null for invalid meta info or when it has no fields object.
	 */
	public JSONObject getFieldsObject(JSONObject metaInfoObject) {
		return CommonUtil.isValidJSONObject(metaInfoObject)?metaInfoObject.optJSONObject("fields"):null;
	}
	
	/**
	 * Narrows the generic result data; any other type, or no data, gives null.
	 */
	public static AllAssetBean getResultData(EntityOrRelationshipResponse response) {
		Object resultData = CommonAPIRequestUtil.getResultData(response);
		if(resultData instanceof AllAssetBean) {
			return (AllAssetBean)resultData;
		}
		return null;
	}
	
	public static AllAssetBean getResultData(APIResult apiResult) {
		EntityOrRelationshipResponse response = getResponse(apiResult);
		return getResultData(response);
	}
	
	/**
	 * Null when the input data is null, its bean fails CommonUtil.isValid, or the bean is not an
	 * AllAssetBean.
	 */
	public static AllAssetBean getCurrentBeanObject(InputData inputData) {
		AllAssetBean allAssetBean = null;
		if(inputData != null && CommonUtil.isValid(inputData.getCurrentBeanObject())) {
			if(inputData.getCurrentBeanObject() instanceof AllAssetBean) {
				allAssetBean = (AllAssetBean)inputData.getCurrentBeanObject();
			}
		}
		return allAssetBean;
	}
	
	public static AllAssetBean getCurrentBeanObject(APIRequest apiRequest) {
        InputData inputData = getInputData(apiRequest);
        return getCurrentBeanObject(inputData);
    }

    public static AllAssetBean getCurrentBeanObject() {
        APIRequest apiRequest = APIContext.getAPIRequest();
        return getCurrentBeanObject(apiRequest);
    }

	/**
	 * The request is only checked for validity; the attributes are read from the transient value
	 * under REQUEST_ATTRIBUTES, and anything that is not a valid JSONObject yields null.
	 */
	public static JSONObject getRequestAttributeObject(APIRequest apiRequest) {
		JSONObject requestAttribute = null;
		if (CommonUtil.isValid(apiRequest)) {
			Object requestAttributeObject = getTransientValue(REQUEST_ATTRIBUTES);
			if (CommonUtil.isValidJSONObject(requestAttributeObject)) {
				requestAttribute = (JSONObject) requestAttributeObject;
			}
		}
		return requestAttribute;
	}
	
	public static JSONArray getSkipAttributes(APIRequest apiRequest) {
		JSONArray skipAttributes = null;
		JSONObject requestAttributeObject = getRequestAttributeObject(apiRequest);
		if (CommonUtil.isValid(requestAttributeObject)) {
			skipAttributes = requestAttributeObject.optJSONArray(SKIP_VALIDATION_ATTRIBUTE);
		}
		return skipAttributes;
	}
	
	/**
	 * Returns null, not an empty list, when the skip_validation array is absent or rejected by
	 * CommonUtil.isValidJSONArray.
	 */
	public static List getSkipAttributesList(APIRequest apiRequest) {
		List skipAttributesList = null;
		JSONArray skipAttributesArray = getSkipAttributes(apiRequest);
		if (CommonUtil.isValidJSONArray(skipAttributesArray)) {
			skipAttributesList = skipAttributesArray.toList();
		}
		return skipAttributesList;
	}
	
	/**
	 * Example: request attributes {"skip_validation":["mandatory"]} give TRUE; a missing array or
	 * ["other"] gives FALSE.
	 */
	public static Boolean skipLayoutMandatoryCheck(APIRequest apiRequest) {
		List skipAttributesList = getSkipAttributesList(apiRequest);
		if (CommonUtil.isValidList(skipAttributesList) && skipAttributesList.contains(MANDATORY_SKIP_ATTRIBUTE)) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}
	
	public static String getFromAttribute(APIRequest apiRequest) {
		String fromAttribute = null;
		JSONObject requestAttributeObject = getRequestAttributeObject(apiRequest);
		if (CommonUtil.isValid(requestAttributeObject)) {
			fromAttribute = requestAttributeObject.optString(FROM_ATTRIBUTE);
		}
		return fromAttribute;
	}
	
	/**
	 * The match is exact and case-sensitive: from "INTEGRATION" gives TRUE, "integration" or a
	 * missing key gives FALSE.
	 */
	public static Boolean isRequestFromIntegration(APIRequest apiRequest) {
		String fromAttribute = getFromAttribute(apiRequest);
		if (CommonUtil.isValidString(fromAttribute) && FROM_INTEGRATION.equals(fromAttribute)) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}
	
}
