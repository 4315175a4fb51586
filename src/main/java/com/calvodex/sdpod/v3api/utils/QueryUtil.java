/*
 * Short forms that wrap the query library's Criteria and Join constructors for one column, so
 * handlers do not repeat Column.getColumn.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;

/**
 * Short forms for the criteria and joins the API handlers build.
 */
public class QueryUtil
{
	private QueryUtil()
	{
	}

	/**
	 * table.column = value.
	 */
	public static Criteria getCriteria(String table, String column, Object value)
	{
		return getCriteria(table, column, value, QueryConstants.EQUAL);
	}

	/**
	 * comparator is one of the QueryConstants values, such as IN, NOT_EQUAL or LIKE, and the value
	 * must suit it.
	 */
	public static Criteria getCriteria(String table, String column, Object value, int comparator)
	{
		return new Criteria(Column.getColumn(table, column), value, comparator);
	}

	/**
	 * baseTable.baseColumn = referencedTable.referencedColumn, joined with the given join type.
	 */
	public static Join getJoin(String baseTable, String referencedTable, String baseColumn, String referencedColumn, int joinType)
	{
		// Joins on one column pair only. A multi-column join needs the Join constructor directly.
		return new Join(baseTable, referencedTable, new String[]{baseColumn}, new String[]{referencedColumn}, joinType);
	}
}
