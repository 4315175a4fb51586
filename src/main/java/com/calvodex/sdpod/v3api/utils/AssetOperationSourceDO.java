/*
 * Loads every OperationSource row into one data object.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Where asset operations come from (OperationSource: scan, integration, CSV, client, ...).
 */
public class AssetOperationSourceDO
{
	private static final AssetOperationSourceDO INSTANCE = new AssetOperationSourceDO();

	public static AssetOperationSourceDO getInstance()
	{
		return INSTANCE;
	}

	public DataObject getDataObjectWithAllRecords() throws Exception
	{
		// A null criteria puts no filter on the read; the cast selects the Criteria overload of
		// get.
		return DataAccessUtil.getInstance().get("OperationSource", (Criteria) null);
	}
}
