/*
 * Reads and writes the columns of AssetHistory rows by name, one accessor per column, through a
 * single shared instance. getRow makes a fresh row. The setters fill it, including the GROUP_ID
 * that ties the entry to its AssetHistoryGroup and the ids the diff rows point back to. Nothing is
 * written to the database here.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.persistence.Row;

/**
 * The history entries of an asset (AssetHistory rows): one per operation on the asset or on
 * its sub entities, in a history group, with the diffs (AssetHistoryDiff) below it.
 */
public class AssetHistoryDO
{
	private static final AssetHistoryDO INSTANCE = new AssetHistoryDO();

	public static AssetHistoryDO getInstance()
	{
		return INSTANCE;
	}

	/** Rows made by this instance are parsed or filled in memory and added to no data object. */
	public AssetHistoryDO getParserInstance()
	{
		// Returns the same shared instance as getInstance.
		return INSTANCE;
	}

	public Row getRow()
	{
		// The new row belongs to no data object until the caller adds it.
		return new Row("AssetHistory");
	}

	public Long getHistoryID(Row row)
	{
		// HISTORYID is read back so that diff rows can be given the entry's id.
		return row.getLong("HISTORYID");
	}

	public Long getGroupID(Row row)
	{
		return row.getLong("GROUP_ID");
	}

	public void setHistoryID(Object value, Row row)
	{
		row.set("HISTORYID", value);
	}

	public void setGroupID(Object value, Row row)
	{
		// GROUP_ID links the entry to its AssetHistoryGroup row.
		row.set("GROUP_ID", value);
	}

	public void setResourceID(Object value, Row row)
	{
		row.set("RESOURCEID", value);
	}

	public void setEntityID(Object value, Row row)
	{
		row.set("ENTITY_ID", value);
	}

	public void setOperation(String value, Row row)
	{
		row.set("OPERATION", value);
	}

	public void setOperationOwner(Object value, Row row)
	{
		row.set("OPERATIONOWNERID", value);
	}

	public void setOperationTime(Object value, Row row)
	{
		row.set("OPERATIONTIME", value);
	}

	public void setDescription(String value, Row row)
	{
		row.set("DESCRIPTION", value);
	}
}
