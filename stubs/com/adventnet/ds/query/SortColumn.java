/*
 * Stand-in for the maker's query API (com.adventnet.ds.query.SortColumn): a column of ORDER BY.
 */
package com.adventnet.ds.query;

import java.io.Serializable;

public class SortColumn implements Serializable
{
	private final Column column;
	private final boolean ascending;
	private final boolean caseSensitive;
	private final boolean nullsFirst;

	public SortColumn(Column column, boolean ascending)
	{
		this(column, ascending, true, !ascending);
	}

	/** Case-insensitive text order when caseSensitive is false; nulls before or after the values. */
	public SortColumn(Column column, boolean ascending, boolean caseSensitive, boolean nullsFirst)
	{
		this.column = column;
		this.ascending = ascending;
		this.caseSensitive = caseSensitive;
		this.nullsFirst = nullsFirst;
	}

	public SortColumn(String tableAlias, String columnName, boolean ascending)
	{
		this(Column.getColumn(tableAlias, columnName), ascending);
	}

	public Column getColumn()
	{
		return column;
	}

	public boolean isAscending()
	{
		return ascending;
	}

	public boolean isCaseSensitive()
	{
		return caseSensitive;
	}

	public boolean isNullsFirst()
	{
		return nullsFirst;
	}

	public String getTableAlias()
	{
		return column.getTableAlias();
	}

	public String getColumnName()
	{
		return column.getColumnName();
	}
}
