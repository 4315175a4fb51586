/*
 * Reads and writes an asset sub-entity record and the history ids its change is written under. The
 * fetch methods return the alternative when their key is missing.
 */
package com.calvodex.sdpod.v3api.bean;

/**
 * A record of an asset's sub-entity (its software, service packs, hardware parts, ...): its name
 * and the asset history entries that the change is written under.
 */
public class AssetSubBean extends EntityBeanObject
{
	public Boolean hasName()
	{
		return has("name");
	}

	public String fetchName(String alt)
	{
		// A name present as JSON null also yields the alternative, through optString.
		return hasName() ? optString("name", alt) : alt;
	}

	public AssetHistoryGroupBean fetchHistoryGroup(AssetHistoryGroupBean alt)
	{
		Object group = opt("history_group");
		// Only a bean of the history group type counts; a plain JSON object here yields the
		// alternative.
		return group instanceof AssetHistoryGroupBean ? (AssetHistoryGroupBean) group : alt;
	}

	public void setHistoryGroup(AssetHistoryGroupBean historyGroup)
	{
		put("history_group", historyGroup);
	}

	public Long fetchHistoryID(Long alt)
	{
		return has("history_id") ? optLongObject("history_id", alt) : alt;
	}

	public void setHistoryID(Long historyID)
	{
		// A null id removes the key, so fetchHistoryID then returns its alternative.
		put("history_id", historyID);
	}

	public Long fetchSubHistoryID(Long alt)
	{
		return has("sub_history_id") ? optLongObject("sub_history_id", alt) : alt;
	}

	public void setSubHistoryID(Object subHistoryID)
	{
		put("sub_history_id", subHistoryID);
	}

	public Object fetchAssetHistoryDiffID(Object alt)
	{
		// The value is returned as stored; a key present with JSON null yields JSONObject.NULL,
		// not the alternative.
		return has("asset_history_diff_id") ? opt("asset_history_diff_id") : alt;
	}
}
