/*
 * Removes the replenishment levels of a product type when that type is deleted.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;

/**
 * Replenishment levels (AssetReplenishments) of product types.
 */
public class AssetReplenishmentUtil
{
	private static final AssetReplenishmentUtil INSTANCE = new AssetReplenishmentUtil();

	public static AssetReplenishmentUtil getInstance()
	{
		return INSTANCE;
	}

	/**
	 * A shipped product type is only hidden when deleted: its replenishment levels go.
	 */
	public void handleProdTypeDeletionOfHiddenTypesForReplenishments(Long productTypeId) throws Exception
	{
		// The criteria is on PRODUCTTYPEID alone, so every level row of the type is removed by one
		// call.
		DataAccess.delete(new Criteria(Column.getColumn("AssetReplenishments", "PRODUCTTYPEID"), productTypeId, QueryConstants.EQUAL));
	}
}
