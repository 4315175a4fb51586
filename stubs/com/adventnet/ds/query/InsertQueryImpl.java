/*
 * Stand-in for the maker's query API (com.adventnet.ds.query.InsertQueryImpl):
 * INSERT INTO table (columns) SELECT ...
 */
package com.adventnet.ds.query;

public class InsertQueryImpl implements java.io.Serializable
{
	private final String tableName;
	private final String[] columns;
	private final SelectQuery selectQuery;

	public InsertQueryImpl(String tableName, String[] columns, SelectQuery selectQuery)
	{
		this.tableName = tableName;
		this.columns = columns.clone();
		this.selectQuery = selectQuery;
	}

	public String getTableName()
	{
		return tableName;
	}

	public String[] getColumns()
	{
		return columns.clone();
	}

	public SelectQuery getSelectQuery()
	{
		return selectQuery;
	}
}
