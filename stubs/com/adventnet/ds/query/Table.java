/*
 * Stand-in for the maker's query API (com.adventnet.ds.query.Table): a table name and its alias.
 */
package com.adventnet.ds.query;

import java.io.Serializable;

public class Table implements Serializable
{
	private final String tableName;
	private final String tableAlias;

	public Table(String tableName)
	{
		this(tableName, tableName);
	}

	public Table(String tableName, String tableAlias)
	{
		this.tableName = tableName;
		this.tableAlias = tableAlias == null ? tableName : tableAlias;
	}

	public static Table getTable(String tableName)
	{
		return new Table(tableName);
	}

	public static Table getTable(String tableName, String tableAlias)
	{
		return new Table(tableName, tableAlias);
	}

	public String getTableName()
	{
		return tableName;
	}

	public String getTableAlias()
	{
		return tableAlias;
	}

	@Override
	public String toString()
	{
		return tableName.equalsIgnoreCase(tableAlias) ? tableName : tableName + " " + tableAlias;
	}
}
