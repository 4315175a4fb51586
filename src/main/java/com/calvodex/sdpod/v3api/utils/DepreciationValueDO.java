/*
 * Deletes the stored depreciation values of a set of assets in one statement, through a shared
 * singleton.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;

import java.util.Collection;

/**
 * The monthly depreciation values worked out for assets (ResourceDepreciationValue).
 */
public class DepreciationValueDO
{
	private static final DepreciationValueDO INSTANCE = new DepreciationValueDO();

	public static DepreciationValueDO getInstance()
	{
		return INSTANCE;
	}

	/** Drops the values of the assets. */
	public void deleteRows(Collection<Long> resourceIds) throws Exception
	{
		// One IN criteria on RESOURCEID removes every row of every listed asset at once.
		// resourceIds must not be null, because toArray is called on it.
		DataAccess.delete(new Criteria(Column.getColumn("ResourceDepreciationValue", "RESOURCEID"), resourceIds.toArray(), QueryConstants.IN));
	}
}
