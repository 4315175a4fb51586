/*
 * Returns the OperationCode row of an error code as a data object, inserting the row first when
 * the code has not been stored before.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.CoreDB;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Outcome codes of asset operations (OperationCode), one row per error code that a scan reported.
 */
public class AssetOperationCodeDO
{
	private static final AssetOperationCodeDO INSTANCE = new AssetOperationCodeDO();

	public static AssetOperationCodeDO getInstance()
	{
		return INSTANCE;
	}

	/** The OperationCode row of the error code; a code not seen before gets its row first. */
	public DataObject getDataObject(long codeId) throws Exception
	{
		// ON CONFLICT DO NOTHING turns the insert into a no-op when the code is already stored,
		// which needs a unique constraint covering CODE_ID. So a repeated code does not fail, and
		// the read below finds the row.
		CoreDB.update("INSERT INTO OperationCode (CODE_ID) VALUES (?) ON CONFLICT DO NOTHING", codeId);
		return DataAccessUtil.getInstance().get("OperationCode", new Criteria(Column.getColumn("OperationCode", "CODE_ID"), codeId, QueryConstants.EQUAL));
	}
}
