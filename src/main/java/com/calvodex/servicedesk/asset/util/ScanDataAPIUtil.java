package com.calvodex.servicedesk.asset.util;

import com.adventnet.servicedesk.utils.CoreDB;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.utils.AssetDOUtil;
import com.calvodex.sdpod.v3api.utils.AssetModuleEntityUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Scan data of assets as the REST API serves it.
 */
public class ScanDataAPIUtil
{
	private static final ScanDataAPIUtil INSTANCE = new ScanDataAPIUtil();

	public static ScanDataAPIUtil getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Adds to the scan_info response of a computer the link that scans it again (the scan page of
	 * WSInvokeScan for the asset); other assets get none.
	 */
	public void getScanInfoLinks(APIRequest apiRequest, JSONArray links)
	{
		Long assetId = apiRequest.entityId;
		if (assetId != null && AssetModuleEntityUtil.getInstance().isComputerHierarchy(AssetDOUtil.getInstance().getEntityID(assetId)))
		{
			links.put(new JSONObject().put("name", "scan_now").put("href", "/WSInvokeScan.do?wsId=" + assetId).put("method", "get"));
		}
	}

	/** The asset's links with the scan links added (see getScanInfoLinks). */
	public JSONArray processLinks(APIRequest apiRequest, JSONArray links)
	{
		getScanInfoLinks(apiRequest, links);
		return links;
	}

	/**
	 * A host whose virtualization platform was cleared hosts no scanned virtual machines any more:
	 * its VMInfo rows go.
	 */
	public void handleVMPlatformUpdate(Long resourceId)
	{
		CoreDB.update("DELETE FROM VMInfo WHERE HOSTID = ?", resourceId);
	}
}
