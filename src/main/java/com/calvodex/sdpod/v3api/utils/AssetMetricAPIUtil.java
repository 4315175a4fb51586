/*
 * Builds per-module asset counts for the current user and rolls them up into several summary maps,
 * and separately fetches a plain total asset count. getListObjectForAssetCountBasedOnModule
 * supplies grouped list criteria, and getAssetCountObject sends them to the "asset_asset" list API
 * and hands each returned row to the inherited populate into a caller-chosen container.
 * getAssetCountMapBasedOnModuleForUser walks the rows, adding each row's count to category, type,
 * module and nested maps. Module counts are also added to every ancestor module found through
 * AssetModuleEntityUtil. The nested module map is built only after that rollup has finished.
 * getTotalCount uses the "_total_count" convenience operation instead of listing rows.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.AllAssetBean;
import com.calvodex.sdpod.v3api.bean.AssetModuleBean;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetMetricAPIUtil extends CommonAPIUtil {

	protected static final Logger LOGGER = Logger.getLogger(AssetMetricAPIUtil.class.getName());
	
	/**
	 * Lazily created shared instance; getInstance creates it on first call and returns the same
	 * object afterwards.
	 */
	private static AssetMetricAPIUtil util = null;
	
	/**
	 * Returns the singleton class of AssetMetricAPIUtil.  
	 */
	public static AssetMetricAPIUtil getInstance() {
		
		if(util == null) {
			util = new AssetMetricAPIUtil();
		}
	    return util;
	} 
	
	
	/**
	 * Grouping by hierarchy level and module makes the list API return one row per level and
	 * module pair, each carrying its count (read later as "id:count"). The row count of 1500 from
	 * index 1 caps how many groups come back in one call.
	 */
	public JSONObject getListObjectForAssetCountBasedOnModule() {
		
		JSONObject listInfoObject = new JSONObject();
		listInfoObject.put("get_total_count", "true");
		
		JSONArray groupByArray = new JSONArray();
		groupByArray.put("module.hierarchy_level");
		groupByArray.put("module");
		listInfoObject.put("group_by", groupByArray);
		
		listInfoObject.put("row_count", 1500);
		listInfoObject.put("start_index", 1);
		listInfoObject.put("sort_order", "desc");
		
		return listInfoObject;	
	}
	
	
	/**
	 * Fills resultObj in place and returns it; if resultObj fails the validity check, no API call
	 * is made. Rows are passed to populate only when the first response_status entry has
	 * status_code 2000. Any exception is logged, and the container is returned as filled so far,
	 * possibly empty.
	 */
	public Object getAssetCountObject(Long userID, JSONObject listInfoObject, Object resultObj) {
		
		if(CommonUtil.isValid(resultObj)) {
			try {
				
				APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("asset_asset", new JSONObject().put("list_info", listInfoObject), null, null, null, userID, java.lang.Boolean.FALSE, java.lang.Boolean.FALSE, null, null, null, java.lang.Boolean.FALSE, java.lang.Boolean.TRUE);
				
				if(CommonUtil.isValid(apiRequest) && CommonUtil.isValid(apiRequest.result)) {
					
					JSONObject resultJSON = apiRequest.result.getResultJSON(EntityOperation.GET);
					
					if(CommonUtil.isValidJSONObject(resultJSON)) {
						
						JSONArray responseStatusArray = resultJSON.optJSONArray("response_status");
						if(CommonUtil.isValidJSONArray(responseStatusArray) && CommonUtil.isValidJSONObject(responseStatusArray.optJSONObject(0)) && 2000 == responseStatusArray.optJSONObject(0).optInt("status_code")) {
							
							JSONArray tempResultArray = resultJSON.optJSONArray("asset_assets");
							
							if(CommonUtil.isValidJSONArray(tempResultArray)) {
								for (Object object : tempResultArray) {
									populate(object, resultObj);
								}
							}
						}
					}
				} 
			} catch (Exception exception) {
				LOGGER.log(Level.SEVERE, "Exception while getting Asset Count.", exception);
			}
		}
		return resultObj;	
			
	}
	
	
	/**
	 * Creates the container from resultClass through the inherited initialize, then fills it
	 * through the overload above.
	 */
	public Object getAssetCountObject(Long userID, JSONObject listInfoObject, Class resultClass) {
		
		Object resultObj = initialize(resultClass, null);
		resultObj = getAssetCountObject(userID, listInfoObject, resultObj);
			
		return resultObj;
	}
	

	
	/**
	 * Runs the module-grouped count query for the logged-in user and returns the rows as beans.
	 * Returns null if an exception escapes the inner call.
	 */
	public List<AllAssetBean> getAssetCountListBasedOnModuleForUser(){
		
		List<AllAssetBean> resultList = null;
		try {
			
			Long userID = ServiceDeskUtil.getInstance().getUserId();
			JSONObject listInfoObject = getListObjectForAssetCountBasedOnModule();
			resultList = (List<AllAssetBean>) getAssetCountObject(userID, listInfoObject, ArrayList.class);
						
		} catch (Exception exception) {
			LOGGER.log(Level.SEVERE, "Exception while getting Asset Count based on Module.", exception);
		}
		
		return resultList;
	}
	
	
	
	/**
	 * Same query as the list variant, but the rows are collected into a JSONArray; null on
	 * exception.
	 */
	public JSONArray getAssetCountArrayBasedOnModuleForUser(){
		
		JSONArray resultArray = null;
		try {
			
			Long userID = ServiceDeskUtil.getInstance().getUserId();
			JSONObject listInfoObject = getListObjectForAssetCountBasedOnModule();
			resultArray = (JSONArray) getAssetCountObject(userID, listInfoObject, JSONArray.class);
			
			return resultArray;
			
		} catch (Exception exception) {
			LOGGER.log(Level.SEVERE, "Exception while getting Asset Count based on Module.", exception);
		}
		
		return resultArray;
	}
	
	
	public void populateAssetCountMap(Integer count, Integer assetCount) {
		
		assetCount += count;
	}
	
	
	/**
	 * Adds count to the running total for the module's asset category. Example: rows with counts 3
	 * and 5 in the same category leave 8 under its ID. A null category ID is stored under
	 * HashMap's null key.
	 */
	public void populateAssetCategoryCountMap(Integer count, AssetModuleBean tempAssetModuleBeanObject, HashMap<Long,Integer> assetCategoryCountMap) {
		
		if(CommonUtil.isValidEntityBeanObject(tempAssetModuleBeanObject)) {
			
			Long assetCategoryID = tempAssetModuleBeanObject.fetchAssetCategoryID(null);
			Integer tempCount = assetCategoryCountMap.getOrDefault(assetCategoryID, 0);
			tempCount += count;
			assetCategoryCountMap.put(assetCategoryID, tempCount);
		}
	}	
	
	
	/**
	 * Same accumulation as the category map, keyed by asset type ID.
	 */
	public void populateAssetTypeCountMap(Integer count, AssetModuleBean tempAssetModuleBeanObject, HashMap<Long,Integer> assetTypeCountMap) throws Exception {
		
		if(CommonUtil.isValidEntityBeanObject(tempAssetModuleBeanObject)) {
			
			Long assetTypeID = tempAssetModuleBeanObject.fetchAssetTypeID(null);
			Integer tempCount = assetTypeCountMap.getOrDefault(assetTypeID, 0);
			tempCount += count;
			assetTypeCountMap.put(assetTypeID, tempCount);
		}
	}
	
	
	/**
	 * Adds count to the module and then, by recursion, to each ancestor, so a parent's total
	 * includes all its descendants. Example: module 30 under 20 under 10 with count 4 adds 4 to
	 * each of 30, 20 and 10. Recursion stops when no valid parent ID is found or the parent bean
	 * is invalid.
	 */
	public void populateModuleCountMap(Integer count, AssetModuleBean tempAssetModuleBeanObject, LinkedHashMap<Long,Integer> moduleCountMap) throws Exception{
		
		if(CommonUtil.isValidEntityBeanObject(tempAssetModuleBeanObject)) {
				
			Long assetModuleID = tempAssetModuleBeanObject.getId();
			Integer tempCount = moduleCountMap.getOrDefault(assetModuleID, 0);
			tempCount += count;
			// Insertion order of the LinkedHashMap is first-seen order, so a module is entered
			// before the ancestors reached from it.
			moduleCountMap.put(assetModuleID, tempCount);
		
			AssetModuleEntityUtil assetModuleEntityUtil = AssetModuleEntityUtil.getInstance(assetModuleID);
			Long tempParentID = assetModuleEntityUtil.getParentID(assetModuleID);
				
			if(CommonUtil.isValidLong(tempParentID)) {
				assetModuleEntityUtil = AssetModuleEntityUtil.getInstance(tempParentID);
				AssetModuleBean tempParentModuleBeanObject = assetModuleEntityUtil.getBeanObject(tempParentID);
				populateModuleCountMap(count, tempParentModuleBeanObject, moduleCountMap);
			}
		}
	}
	
	
	/**
	 * Two-level map, category ID to type ID to count.
	 */
	public void populateAssetPropertiesCountMap(Integer count, AssetModuleBean tempAssetModuleBeanObject, HashMap<Long,HashMap<Long,Integer>> assetCategoryCountMap) throws Exception {
		
		if(CommonUtil.isValidEntityBeanObject(tempAssetModuleBeanObject)) {
				
			Long assetCategoryID = tempAssetModuleBeanObject.fetchAssetCategoryID(null);
			Long assetTypeID = tempAssetModuleBeanObject.fetchAssetTypeID(null);
			
			// getOrDefault returns a fresh inner map that is not yet stored, so the put on the
			// category map below is needed to keep it.
			HashMap<Long,Integer> assetTypeCountMap = assetCategoryCountMap.getOrDefault(assetCategoryID, new HashMap<Long,Integer>());
			Integer tempCount = assetTypeCountMap.getOrDefault(assetTypeID, 0);
			tempCount += count;
			assetTypeCountMap.put(assetTypeID, tempCount);
			
			assetCategoryCountMap.put(assetCategoryID, assetTypeCountMap);
		}
	}
	
	
	/**
	 * Files the count under category, type, hierarchy level and module, then repeats for each
	 * ancestor module with the ancestor's own category, type and level.
	 */
	public void populateModulePropertiesCountMap(Integer count, AssetModuleBean tempAssetModuleBeanObject, HashMap<Long,HashMap<Long,HashMap<Integer,LinkedHashMap<Long,Integer>>>> assetCategoryCountMap) throws Exception {
		
		if(CommonUtil.isValidEntityBeanObject(tempAssetModuleBeanObject)) {
				
			Long assetModuleID = tempAssetModuleBeanObject.getId();
			Long assetCategoryID = tempAssetModuleBeanObject.fetchAssetCategoryID(null);
			Long assetTypeID = tempAssetModuleBeanObject.fetchAssetTypeID(null);
			Integer moduleHierarchyLevel = tempAssetModuleBeanObject.fetchHierarchyLevel(0);
			
			HashMap<Long,HashMap<Integer,LinkedHashMap<Long,Integer>>> assetTypeCountMap = assetCategoryCountMap.getOrDefault(assetCategoryID, new HashMap<Long,HashMap<Integer,LinkedHashMap<Long,Integer>>>());
			HashMap<Integer,LinkedHashMap<Long,Integer>> hierarchyCountMap = assetTypeCountMap.getOrDefault(assetTypeID, new HashMap<Integer,LinkedHashMap<Long,Integer>>());
			LinkedHashMap<Long,Integer> moduleCountMap = hierarchyCountMap.getOrDefault(moduleHierarchyLevel, new LinkedHashMap<Long,Integer>());
			
			Integer tempCount = moduleCountMap.getOrDefault(assetModuleID, 0);
			tempCount += count;
			moduleCountMap.put(assetModuleID, tempCount);
			
			// Each new inner map from getOrDefault must be written back at every level, or the
			// count would be lost.
			hierarchyCountMap.put(moduleHierarchyLevel, moduleCountMap);
			assetTypeCountMap.put(assetTypeID, hierarchyCountMap);
			assetCategoryCountMap.put(assetCategoryID, assetTypeCountMap);
			
			AssetModuleEntityUtil assetModuleEntityUtil = AssetModuleEntityUtil.getInstance(assetModuleID);
			Long tempParentID = assetModuleEntityUtil.getParentID(assetModuleID);
				
			if(CommonUtil.isValidLong(tempParentID)) {
				assetModuleEntityUtil = AssetModuleEntityUtil.getInstance(tempParentID);
				AssetModuleBean tempParentModuleBeanObject = assetModuleEntityUtil.getBeanObject(tempParentID);
				populateModulePropertiesCountMap(count, tempParentModuleBeanObject, assetCategoryCountMap);
			}
		}
	}


	/**
	 * Reshapes the already rolled-up module counts into category, type, hierarchy level and
	 * module, so no parent walk is needed here. Category, type and level are looked up by module
	 * ID rather than read from a bean. Counts are added to whatever the target map already holds.
	 */
	public void populateModulePropertiesCountMap(LinkedHashMap<Long,Integer> assetModuleCountMap, HashMap<Long,HashMap<Long,HashMap<Integer,LinkedHashMap<Long,Integer>>>> assetCategoryCountMap) throws Exception{

		Set<Long> assetModuleIDs = assetModuleCountMap.keySet();
		for (Long assetModuleID : assetModuleIDs) {

			Long assetCategoryID = AssetModuleEntityUtil.getInstance(assetModuleID).getAssetCategoryID(assetModuleID);
			Long assetTypeID = AssetModuleEntityUtil.getInstance(assetModuleID).getAssetTypeID(assetModuleID);
			Integer moduleHierarchyLevel = AssetModuleEntityUtil.getInstance(assetModuleID).getHierarchyLevel(assetModuleID);
			Integer count = assetModuleCountMap.getOrDefault(assetModuleID, 0);

			HashMap<Long,HashMap<Integer,LinkedHashMap<Long,Integer>>> assetTypeCountMap = assetCategoryCountMap.getOrDefault(assetCategoryID, new HashMap<Long,HashMap<Integer,LinkedHashMap<Long,Integer>>>());
			HashMap<Integer,LinkedHashMap<Long,Integer>> hierarchyCountMap = assetTypeCountMap.getOrDefault(assetTypeID, new HashMap<Integer,LinkedHashMap<Long,Integer>>());
			LinkedHashMap<Long,Integer> moduleCountMap = hierarchyCountMap.getOrDefault(moduleHierarchyLevel, new LinkedHashMap<Long,Integer>());

			Integer tempCount = moduleCountMap.getOrDefault(assetModuleID, 0);
			tempCount += count;
			moduleCountMap.put(assetModuleID, tempCount);

			hierarchyCountMap.put(moduleHierarchyLevel, moduleCountMap);
			assetTypeCountMap.put(assetTypeID, hierarchyCountMap);
			assetCategoryCountMap.put(assetCategoryID, assetTypeCountMap);
		}
	}


	/**
	 * Returns null when the row list fails the validity check; otherwise a map with the six keys
	 * put below. "asset_count" sums only the row counts, while "module_wise_count" and
	 * "module_property_wise_count" include ancestor totals.
	 */
	public Map getAssetCountMapBasedOnModuleForUser() throws Exception {
		
		Map countMap = null;
		Integer assetCount = 0;
		HashMap<Long,Integer> assetCategoryCountMap = new HashMap<Long,Integer>();
		HashMap<Long,Integer> assetTypeCountMap = new HashMap<Long,Integer>();
		LinkedHashMap<Long,Integer> moduleCountMap = new LinkedHashMap<Long,Integer>();
		HashMap<Long,HashMap<Long,Integer>> assetPropertiesCountMap = new HashMap<Long,HashMap<Long,Integer>>();
		HashMap<Long,HashMap<Long,HashMap<Integer,LinkedHashMap<Long,Integer>>>> modulePropertiesCountMap = new HashMap<Long,HashMap<Long,HashMap<Integer,LinkedHashMap<Long,Integer>>>>();
				
		List<AllAssetBean> countList = getAssetCountListBasedOnModuleForUser();
		if(CommonUtil.isValidJSONArray(countList)) {
				
			for (AllAssetBean assetBeanObject : countList) {
				
				Integer count = assetBeanObject.optInt("id:count");
				
				// the total is kept here since an Integer argument cannot be updated by the callee
				assetCount += count;
				
				AssetModuleBean assetModuleBeanObject = assetBeanObject.fetchModule(null);
				// The four populate calls share one row's count and module bean, and each updates
				// its own map.
				populateAssetCategoryCountMap(count, assetModuleBeanObject, assetCategoryCountMap);
				populateAssetTypeCountMap(count, assetModuleBeanObject, assetTypeCountMap);
				populateModuleCountMap(count, assetModuleBeanObject, moduleCountMap);
				populateAssetPropertiesCountMap(count, assetModuleBeanObject, assetPropertiesCountMap);
				
			}
			
			// Must run after the loop, because it reads the fully rolled-up moduleCountMap.
			populateModulePropertiesCountMap(moduleCountMap,modulePropertiesCountMap);
			
			countMap = new HashMap();
			countMap.put("asset_count", assetCount);
			countMap.put("asset_category_wise_count", assetCategoryCountMap);
			countMap.put("asset_type_wise_count", assetTypeCountMap);
			countMap.put("module_wise_count", moduleCountMap);
			countMap.put("asset_property_wise_count", assetPropertiesCountMap);
			countMap.put("module_property_wise_count", modulePropertiesCountMap);
		}
		
		return countMap;
	}
	
	
	/**
	 * Returns the total asset count based on given input
	 * 
	 * @param listInfoObject In this JSONObject, 'get_total_count' is put as 'true'
	 * @return Returns total count Long if it is getting properly fetchable, else it will return null
	 * @throws Exception
	 */
	public Long getTotalCount(JSONObject listInfoObject) throws Exception {
		
		Long totalCount = null;
		try {
			
			if(CommonUtil.isValid(listInfoObject)) {
				listInfoObject.put("get_total_count", java.lang.Boolean.TRUE);
			} else {
				listInfoObject = new JSONObject();
				listInfoObject.put("get_total_count", java.lang.Boolean.TRUE);
			}
			
			JSONObject inputData = new JSONObject();
			listInfoObject.put("fields_required", new JSONArray().put("id"));
			inputData.put("list_info", listInfoObject);
			
			APIRequest apiRequest = SDPAPIUtil.invokeConvenienceOperation("asset_asset", null, null, EntityOperation.GET, inputData, ServiceDeskUtil.getInstance().getUserId(), "_total_count", null, java.lang.Boolean.FALSE, java.lang.Boolean.FALSE, java.lang.Boolean.FALSE, java.lang.Boolean.TRUE, null, java.lang.Boolean.FALSE);
			
			if(CommonUtil.isValid(apiRequest) && CommonUtil.isValid(apiRequest.result)) {
				
				JSONObject resultJSON = apiRequest.result.getResultJSON(EntityOperation.GET);
				
				if(CommonUtil.isValidJSONObject(resultJSON)) {
					
					JSONObject totalCountObj = resultJSON.optJSONObject("_total_count");
					
					if(CommonUtil.isValidJSONObject(totalCountObj)) {
						// The count is keyed by the entity's plural name inside the "_total_count"
						// object; a missing key gives null.
						totalCount = totalCountObj.optLongObject(apiRequest.entity.getPluralName(), null);
					}
				}
			} 
		} catch (Exception exception) {
			LOGGER.log(Level.SEVERE, "Exception while getting total count.", exception);
		}
		
		return totalCount;
	}
}
