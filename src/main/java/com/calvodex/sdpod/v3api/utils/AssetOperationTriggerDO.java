/*
 * Loads every OperationTrigger row into one data object in a single read.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * What started an asset operation (OperationTrigger: automatic scan, ...).
 */
public class AssetOperationTriggerDO
{
	private static final AssetOperationTriggerDO INSTANCE = new AssetOperationTriggerDO();

	public static AssetOperationTriggerDO getInstance()
	{
		return INSTANCE;
	}

	public DataObject getDataObjectWithAllRecords() throws Exception
	{
		// The null criteria means no filter; the cast selects the Criteria overload of get.
		return DataAccessUtil.getInstance().get("OperationTrigger", (Criteria) null);
	}
}
