/*
 * Stand-in for the maker's query API (com.adventnet.ds.query.DerivedColumn): a sub-select used as
 * the value of an IN / NOT IN criteria or as a selected column.
 */
package com.adventnet.ds.query;

public class DerivedColumn extends Column
{
	private final SelectQuery subQuery;

	public DerivedColumn(String columnName, SelectQuery subQuery)
	{
		super(null, columnName, columnName);
		this.subQuery = subQuery;
	}

	public SelectQuery getSubQuery()
	{
		return subQuery;
	}
}
