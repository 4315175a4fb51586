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

	/** Tables are equal when they name the same table under the same alias (names are case-insensitive). */
	@Override
	public boolean equals(Object other)
	{
		return other instanceof Table && tableName.equalsIgnoreCase(((Table) other).tableName) && tableAlias.equalsIgnoreCase(((Table) other).tableAlias);
	}

	@Override
	public int hashCode()
	{
		return tableName.toLowerCase().hashCode() * 31 + tableAlias.toLowerCase().hashCode();
	}

	@Override
	public String toString()
	{
		return tableName.equalsIgnoreCase(tableAlias) ? tableName : tableName + " " + tableAlias;
	}
}
