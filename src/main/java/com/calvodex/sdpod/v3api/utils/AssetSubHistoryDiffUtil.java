/*
 * Turns one field change on a sub entity of an asset into an AssetSubHistoryDiff row tied to its
 * history entry. The row is added to the data object being built. The history id is read from the
 * given history row through AssetSubHistoryDO, and the columns are set through
 * AssetSubHistoryDiffDO.fill.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.AssetField;
import com.calvodex.sdpod.v3api.entity.Field;

/**
 * Builds the diff rows of the sub history entries of assets (see AssetHistoryDiffUtil for the
 * asset's own diffs).
 */
public class AssetSubHistoryDiffUtil
{
	private static final AssetSubHistoryDiffUtil INSTANCE = new AssetSubHistoryDiffUtil();

	public static AssetSubHistoryDiffUtil getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Adds to the data object the AssetSubHistoryDiff row of the field's change under the sub history
	 * row and returns it; null (nothing added) for another diff table or a field without a name.
	 */
	public Row getHistoryDiff(Row historyRow, APIRequest apiRequest, DataObject newDO, Field field, String tableName, Object oldValue, Object newValue) throws DataAccessException
	{
		// A null field is refused too. The table name check lets callers offer any diff table, and
		// only this one is handled.
		if (field == null || !"AssetSubHistoryDiff".equals(tableName) || !CommonUtil.isValidString(field.getName()))
		{
			return null;
		}
		Row diffRow = new Row("AssetSubHistoryDiff");
		// The field's display key is stored as the display name. Both values are turned into
		// strings before storing.
		AssetSubHistoryDiffDO.getInstance().fill(diffRow, AssetSubHistoryDO.getInstance().getHistoryID(historyRow), field.getName(), field.getTableName(), field.getColumnName(),
			field.getDisplayKey(), AssetField.isDisplayKey(field), CommonUtil.getString(oldValue), CommonUtil.getString(newValue));
		// The row is added before it is returned, so the caller gets the same instance that newDO
		// holds.
		newDO.addRow(diffRow);
		return diffRow;
	}
}
