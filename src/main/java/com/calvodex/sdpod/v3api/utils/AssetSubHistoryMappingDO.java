/*
 * Sets the three columns of an AssetSubHistoryMapping row and lists the columns the history view
 * reads. Each setter takes the value first and the row second, and only writes that value into the
 * given row.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.persistence.Row;

import java.util.List;

/**
 * Which sub history entries (AssetSubHistory) an asset history diff (AssetHistoryDiff) covers,
 * with the key value (SEC_PK_VALUE) that names the sub entity record in the diff.
 */
public class AssetSubHistoryMappingDO
{
	private static final AssetSubHistoryMappingDO INSTANCE = new AssetSubHistoryMappingDO();

	public static AssetSubHistoryMappingDO getInstance()
	{
		return INSTANCE;
	}

	public void setAssetHistoryDiffID(Object diffId, Row row)
	{
		row.set("ASSETHISTORYDIFFID", diffId);
	}

	public void setAssetSubHistoryID(Object subHistoryId, Row row)
	{
		row.set("ASSETSUBHISTORYID", subHistoryId);
	}

	/**
	 * SEC_PK_VALUE holds the key of the sub entity record, so the diff can name which record
	 * changed.
	 */
	public void setSecPKValue(Object value, Row row)
	{
		row.set("SEC_PK_VALUE", value);
	}

	/** The columns the asset history view reads of the mappings. */
	public List<Column> getSubHistoryDiffViewColumns()
	{
		// List.of gives an unmodifiable list of the two ids and the key value.
		return List.of(Column.getColumn("AssetSubHistoryMapping", "ASSETHISTORYDIFFID"), Column.getColumn("AssetSubHistoryMapping", "ASSETSUBHISTORYID"), Column.getColumn("AssetSubHistoryMapping", "SEC_PK_VALUE"));
	}
}
