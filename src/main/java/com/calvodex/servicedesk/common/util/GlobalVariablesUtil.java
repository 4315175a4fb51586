/*
 * Loads every global variable group together with its variables in one query, for callers that
 * walk the groups.
 */
package com.calvodex.servicedesk.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

/**
 * Global variables (key/value pairs usable in templates and webhooks), kept in groups.
 */
public class GlobalVariablesUtil
{
	/**
	 * Every variable group with its variables.
	 */
	public static DataObject getGVJoinDataObj() throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("GlobalVariableGroup"));
		// The left join keeps groups without variables. Such a group appears with only its
		// GlobalVariableGroup row.
		query.addJoin(new Join("GlobalVariableGroup", "GlobalVariable", new String[]{"GROUPID"}, new String[]{"GROUPID"}, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("GlobalVariableGroup", "*"));
		query.addSelectColumn(Column.getColumn("GlobalVariable", "*"));
		// No criteria are set, so the result holds every group and variable.
		return DataAccess.get(query);
	}
}
