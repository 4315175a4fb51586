/*
 * Maps an incoming API request to an asset operation source ID by testing where the request came
 * from in a fixed order. ID and name lookups are passed to the instance returned by
 * AssetOperationSourceEntityDBUtil.getInstance, and they yield null if that instance is null.
 * fromScan and fetchAssetOperationSourceBean both build on getId.
 */
package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.AssetOperationSourceBean;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AssetOperationSourceEntityUtil implements AssetOperationSourceEntity {

private static final Logger LOGGER = Logger.getLogger(AssetOperationSourceEntityUtil.class.getName());
	
	private static AssetOperationSourceEntityUtil util = null;

	/**
	 * Lazily creates the shared instance; a construction exception is logged and null is returned.
	 */
	public static AssetOperationSourceEntityUtil getInstance() {
		if (util == null) {
			try {
				if (util == null) {
					util = new AssetOperationSourceEntityUtil();
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Instance cannot be created", e);
			}
		}
		return util;
	}

	public AssetOperationSourceEntity getEntityUtil() {
		AssetOperationSourceEntity entityUtil = null;
		entityUtil = AssetOperationSourceEntityDBUtil.getInstance();
		return entityUtil;
	}

	@Override
	public Long getID(String name) {
		AssetOperationSourceEntity entityUtil = getEntityUtil();
		return entityUtil == null ? null : entityUtil.getID(name);
	}

	@Override
	public String getName(Long id) {
		AssetOperationSourceEntity entityUtil = getEntityUtil();
		return entityUtil == null ? null : entityUtil.getName(id);
	}
	
	/**
	 * Checks run in priority order: the FROM_SCAN transient key, then integration, then import,
	 * web client, mobile client and API call from the request policy. The first match wins, so an
	 * imported request made from a web client is recorded as CSV. A null request returns null.
	 */
	public Long getId(APIRequest apiRequest) {
		Long operationSourceID = null;
		
		if(apiRequest != null) {
			if(CommonAPIRequestUtil.hasTransientKeyInRequestHierarchy("FROM_SCAN", Boolean.TRUE, apiRequest)) {
				operationSourceID = getID("SCAN");
			} else if(AssetAPIRequestUtil.isRequestFromIntegration(apiRequest)){
				operationSourceID = getID("INTEGRATION");
			} else if(apiRequest.requestPolicy != null) {
				if(apiRequest.requestPolicy.isImport) {
					operationSourceID = getID("CSV");
				} else if (apiRequest.isFromWebClient()) {
					operationSourceID = getID("CLIENT");
				} else if(apiRequest.isFromMobileClient()) {
					operationSourceID = getID("MOBILE CLIENT");
				} else if (apiRequest.isExternalCall() || apiRequest.isInternalCall()) {
					operationSourceID = getID("API");
				}
			}
			
			// When nothing matched, or the lookup gave no valid ID, "OTHERS" is used.
			if(!CommonUtil.isValidLong(operationSourceID)) {// put others as default
				operationSourceID = getID("OTHERS");
			}
		}
		
		return operationSourceID;
	}
	
	/**
	 * Converts the ID back to its name and compares it with "SCAN"; a null request or an unknown
	 * ID gives false.
	 */
	public Boolean fromScan(APIRequest apiRequest) {
		return "SCAN".equals( getName(getId(apiRequest)) );
	}
	
	/**
	 * Returns null if the bean lookup throws.
	 */
	public AssetOperationSourceBean fetchAssetOperationSourceBean(APIRequest apiRequest) {
		Long productTypeSource = getId(apiRequest);
		try {
			return (AssetOperationSourceBean) EntityBeanUtil.getTempObject("asset_operation_source", productTypeSource);
		} catch (Exception e) {
			return null;
		}
	}
}
