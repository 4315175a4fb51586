/*
 * Reads a loan record. getLoanedAssets never returns null, while the other getters return null
 * when their key is missing.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An asset loan: the assets loaned, the user they are loaned to, its site and the date it was
 * extended to.
 */
public class AssetLoanBean extends EntityBeanObject
{
	public JSONArray getLoanedAssets()
	{
		JSONArray assets = optJSONArray("loaned_assets");
		// The empty array is not stored, so adding to it leaves the bean unchanged.
		return assets != null ? assets : new JSONArray();
	}

	public JSONObject getLoanedToUser()
	{
		return optJSONObject("loaned_to");
	}

	public JSONObject getExtendedTo()
	{
		return optJSONObject("extended_to");
	}

	public Long getSiteID()
	{
		return getIDForRefEntity(opt("site"));
	}
}
