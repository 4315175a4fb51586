/*
 * Builds the criterion that selects asset types (ResourceType rows) by their ids.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;

import java.util.Collection;

/**
 * Asset types (ResourceType rows).
 */
public class AssetTypeDO
{
	private static final AssetTypeDO INSTANCE = new AssetTypeDO();

	public static AssetTypeDO getInstance()
	{
		return INSTANCE;
	}

	public Criteria getCriteria(Collection<Long> typeIds)
	{
		// The ids are matched with IN. An empty collection gives an IN over no values.
		return new Criteria(Column.getColumn("ResourceType", "RESOURCETYPEID"), typeIds.toArray(), QueryConstants.IN);
	}
}
