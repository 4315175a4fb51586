/*
 * Builds the criterion that limits asset types to the Asset and Component kinds.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;

/**
 * Criteria on the asset types (ResourceType rows).
 */
public class AssetTypeDOUtil
{
	private static final AssetTypeDOUtil INSTANCE = new AssetTypeDOUtil();

	public static AssetTypeDOUtil getInstance()
	{
		return INSTANCE;
	}

	/** The types of the asset category: assets and components. */
	public Criteria getCriteriaForAssetCategory()
	{
		// The match is on the TYPE name, not on ids, so no id lookup is needed.
		return new Criteria(Column.getColumn("ResourceType", "TYPE"), new String[] { "Asset", "Component" }, QueryConstants.IN);
	}
}
