/*
 * Reads the HISTORYID of sub history entries, either from a loaded data object or from a single
 * row. It can also build an in-memory row that carries a known id.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * The history entries of the sub entities of assets (AssetSubHistory rows, HISTORYID), each
 * mapped to the asset history diff it belongs to (AssetSubHistoryMapping).
 */
public class AssetSubHistoryDO
{
	private static final AssetSubHistoryDO INSTANCE = new AssetSubHistoryDO();

	public static AssetSubHistoryDO getInstance()
	{
		return INSTANCE;
	}

	/** The id of the sub history row in the data object, or null when it holds none. */
	public Object getHistoryID(DataObject dataObject) throws DataAccessException
	{
		// Checking for the table first returns null instead of reading a table the data object
		// does not hold. With several rows, only the first one's id is read.
		return dataObject.containsTable("AssetSubHistory") ? dataObject.getFirstValue("AssetSubHistory", "HISTORYID") : null;
	}

	public Object getHistoryID(Row row)
	{
		return row.get("HISTORYID");
	}

	/** A row standing for the stored sub history entry of the id, to read its id from. */
	public Row getTempRow(Long historyId)
	{
		// This method builds the row in memory only and adds it to no data object.
		Row row = new Row("AssetSubHistory");
		row.set("HISTORYID", historyId);
		return row;
	}
}
