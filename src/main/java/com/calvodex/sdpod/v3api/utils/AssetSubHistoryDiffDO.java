/*
 * Writes the columns of one sub history diff row, and lists the columns the history view selects
 * from that table. The caller supplies the row; fill only sets its values.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.persistence.Row;

import java.util.List;

/**
 * The field changes of a sub history entry (AssetSubHistoryDiff rows, DIFFID, under HISTORYID).
 */
public class AssetSubHistoryDiffDO
{
	private static final AssetSubHistoryDiffDO INSTANCE = new AssetSubHistoryDiffDO();

	public static AssetSubHistoryDiffDO getInstance()
	{
		return INSTANCE;
	}

	/** Fills the diff row of a field's change under the sub history entry. */
	public void fill(Row row, Object historyId, String fieldName, String tableName, String columnName, String displayName, Boolean isDisplayKey, String previousValue, String currentValue)
	{
		// HISTORYID links the diff to its sub history entry.
		row.set("HISTORYID", historyId);
		// The field's name goes into COLUMNNAME, while its table and column go into TABLE_NAME and
		// TABLE_COLUMN_NAME.
		row.set("COLUMNNAME", fieldName);
		row.set("TABLE_NAME", tableName);
		row.set("TABLE_COLUMN_NAME", columnName);
		row.set("DISPLAY_NAME", displayName);
		row.set("IS_DISPLAY_KEY", isDisplayKey);
		// Both values are stored as the strings the caller passes in.
		row.set("PREV_VALUE", previousValue);
		row.set("CURRENT_VALUE", currentValue);
	}

	/** The columns the asset history view reads of the sub history diffs. */
	public List<Column> getSubHistoryDiffViewColumns()
	{
		// List.of gives an unmodifiable list. The view reads only the ids, the field name and the
		// two values.
		return List.of(Column.getColumn("AssetSubHistoryDiff", "DIFFID"), Column.getColumn("AssetSubHistoryDiff", "HISTORYID"), Column.getColumn("AssetSubHistoryDiff", "COLUMNNAME"),
			Column.getColumn("AssetSubHistoryDiff", "PREV_VALUE"), Column.getColumn("AssetSubHistoryDiff", "CURRENT_VALUE"));
	}
}
