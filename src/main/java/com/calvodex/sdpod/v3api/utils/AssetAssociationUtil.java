/*
 * Builds the criterion that keeps only assets without a parent asset.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;

/**
 * Rules of asset-to-asset associations.
 */
public class AssetAssociationUtil
{
	private static final AssetAssociationUtil INSTANCE = new AssetAssociationUtil();

	public static AssetAssociationUtil getInstance()
	{
		return INSTANCE;
	}

	/** The assets that are no other asset's child (no row on AssetAssociationDO's child join). */
	public Criteria getExcludeChildCriteria()
	{
		// The criterion is meaningful only with AssetAssociationDO's child join on the query; a
		// null child column means the join found no association row.
		return new Criteria(Column.getColumn("ResourceAssociation", "ASSTTORESOURCEID"), null, QueryConstants.EQUAL);
	}
}
