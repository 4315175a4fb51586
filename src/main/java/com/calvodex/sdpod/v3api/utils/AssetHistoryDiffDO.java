/*
 * Fills the columns of AssetHistoryDiff rows through one shared instance; each row is one changed
 * field of a history entry. The row carries both the entry's HISTORYID and its GROUP_ID. Values go
 * either to the plain PREV_VALUE/CURRENT_VALUE pair or to the encrypted pair. Rows are passed in
 * by the caller and are only changed in memory.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.persistence.Row;

/**
 * The field changes of an asset history entry (AssetHistoryDiff rows, DIFFID): the field, its
 * table and column, its label and its previous and current values (encrypted fields apart).
 */
public class AssetHistoryDiffDO
{
	private static final AssetHistoryDiffDO INSTANCE = new AssetHistoryDiffDO();

	public static AssetHistoryDiffDO getInstance()
	{
		return INSTANCE;
	}

	public Long getHistoryDiffID(Row row)
	{
		// DIFFID is the only column this class reads back.
		return row.getLong("DIFFID");
	}

	public void setHistoryId(Object value, Row row)
	{
		// The history and group ids should come from the same AssetHistory row, so that the diff
		// lists under the right entry.
		row.set("HISTORYID", value);
	}

	public void setGroupId(Object value, Row row)
	{
		row.set("GROUP_ID", value);
	}

	public void setColumnName(String value, Row row)
	{
		row.set("COLUMNNAME", value);
	}

	public void setTableName(String value, Row row)
	{
		row.set("TABLE_NAME", value);
	}

	/**
	 * TABLE_NAME and TABLE_COLUMN_NAME name the stored column, while COLUMNNAME holds the field
	 * name.
	 */
	public void setTableColumnName(String value, Row row)
	{
		row.set("TABLE_COLUMN_NAME", value);
	}

	public void setDisplayName(String value, Row row)
	{
		row.set("DISPLAY_NAME", value);
	}

	public void setFieldDisplayName(String value, Row row)
	{
		row.set("FIELD_DISPLAY_NAME", value);
	}

	public void setIsDisplayKey(Boolean value, Row row)
	{
		row.set("IS_DISPLAY_KEY", value);
	}

	public void setOperation(String value, Row row)
	{
		row.set("OPERATION", value);
	}

	public void setPreviousValue(String value, Row row)
	{
		// The plain values take Strings. The encrypted setters below take any Object and write
		// separate columns.
		row.set("PREV_VALUE", value);
	}

	public void setCurrentValue(String value, Row row)
	{
		row.set("CURRENT_VALUE", value);
	}

	public void setPreviousEncryptedValue(Object value, Row row)
	{
		row.set("PREV_ENCRYPTED_VALUE", value);
	}

	public void setCurrentEncryptedValue(Object value, Row row)
	{
		row.set("CURRENT_ENCRYPTED_VALUE", value);
	}
}
