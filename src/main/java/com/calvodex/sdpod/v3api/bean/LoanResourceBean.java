/*
 * Read accessors for one loaned asset. The nested asset, loan and returner come back as the stored
 * JSON objects, and the loan period comes back as epoch milliseconds.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

/**
 * One asset of a loan: the asset, its loan, the loan's start and end, and whether (and by whom)
 * it was returned.
 */
public class LoanResourceBean extends EntityBeanObject
{
	public JSONObject getAsset()
	{
		return optJSONObject("asset");
	}

	/** The asset's name as the request gave it, or null. */
	public String getAssetName()
	{
		JSONObject asset = getAsset();
		// The has and isNull checks keep a missing or JSON-null name from reaching getString,
		// which would otherwise throw.
		return asset != null && asset.has("name") && !asset.isNull("name") ? asset.getString("name") : null;
	}

	public JSONObject getLoan()
	{
		return optJSONObject("asset_loan");
	}

	public JSONObject getReturnedBy()
	{
		return optJSONObject("returned_by");
	}

	public String getComments()
	{
		return optString("comments", null);
	}

	public boolean getIsReturned()
	{
		// A record without the flag counts as not returned.
		return optBoolean("is_returned", false);
	}

	public Long getLoanStartDateValue()
	{
		return getDateTimeValue("start_time");
	}

	public Long getLoanEndDateValue()
	{
		return getDateTimeValue("end_time");
	}
}
