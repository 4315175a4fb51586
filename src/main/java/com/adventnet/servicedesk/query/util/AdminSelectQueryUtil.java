/*
 * Builds a fresh query on each call that lists every role's id and name from AaaRole. The single
 * shared instance holds no state.
 */
package com.adventnet.servicedesk.query.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;

/**
 * Select queries of the admin pages.
 */
public class AdminSelectQueryUtil
{
	private static final AdminSelectQueryUtil INSTANCE = new AdminSelectQueryUtil();

	public static AdminSelectQueryUtil getInstance()
	{
		return INSTANCE;
	}

	/** Every role (AaaRole ROLE_ID and NAME), by name. */
	public SelectQuery getRoleSelectQuery()
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaRole"));
		query.addSelectColumn(Column.getColumn("AaaRole", "ROLE_ID"));
		query.addSelectColumn(Column.getColumn("AaaRole", "NAME"));
		// true sorts ascending, so roles come back in alphabetical name order.
		query.addSortColumn(new SortColumn(Column.getColumn("AaaRole", "NAME"), true));
		return query;
	}
}
