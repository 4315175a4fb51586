/*
 * Writes the last-modified time of an asset into its AssetActivityField row, creating the row when
 * the asset has none.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.servicedesk.utils.CoreDB;
import com.calvodex.sdpod.v3api.APIRequest;

/**
 * Keeps each asset's activity row (AssetActivityField) up to date with what is done to the asset.
 */
public class AssetActivityUtil
{
	private static final AssetActivityUtil INSTANCE = new AssetActivityUtil();

	public static AssetActivityUtil getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Marks the asset of the request modified now: the asset the request works under (a child
	 * operation such as an attachment), else the request's own asset.
	 */
	public void updateForModify(APIRequest apiRequest)
	{
		// The parent id takes precedence, so a change to a child record marks the asset that owns
		// it.
		Long assetId = CommonAPIRequestUtil.getParentID(apiRequest);
		if (assetId == null && apiRequest != null)
		{
			assetId = apiRequest.entityId;
		}
		if (assetId != null)
		{
			// The upsert needs a unique key on RESOURCEID. On conflict only LAST_MODIFIED_TIME
			// changes, and the row's scan columns keep their values.
			CoreDB.update("INSERT INTO AssetActivityField (RESOURCEID, LAST_MODIFIED_TIME) VALUES (?, ?) ON CONFLICT (RESOURCEID) DO UPDATE SET LAST_MODIFIED_TIME = EXCLUDED.LAST_MODIFIED_TIME", assetId, System.currentTimeMillis());
		}
	}
}
