/*
 * Reads the GlobalPersonalize table, which holds the portal's look settings, and returns all its
 * rows as one DataObject.
 */
package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

/**
 * The look of the portal: the global personalization entries (theme, browser title, layouts, ...).
 */
public class CSSUtil
{
	private static final CSSUtil INSTANCE = new CSSUtil();

	public static CSSUtil getInstance()
	{
		return INSTANCE;
	}

	/**
	 * All global personalization entries. They are read afresh at each call, so that a change
	 * made through the API is seen at once.
	 */
	public DataObject getGlobalPersonalizeCache() throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("GlobalPersonalize"));
		// Selecting the * column fetches every column of every row, with no filter.
		query.addSelectColumn(Column.getColumn("GlobalPersonalize", "*"));
		return DataAccess.get(query);
	}
}
