/*
 * Stand-in for the maker's query API (com.adventnet.ds.query.Column): a table column, an aggregate
 * over one (COUNT, MAX, MIN, SUM, DISTINCT) or a SQL function over columns and values.
 */
package com.adventnet.ds.query;

import java.io.Serializable;

public class Column implements Serializable, Cloneable
{
	private String tableAlias;
	private String columnName;
	private String columnAlias;
	private int type;
	/** SQL function name when this column is a function/aggregate, else null. */
	private String function;
	private Object[] functionArgs;

	public Column(String tableAlias, String columnName)
	{
		this(tableAlias, columnName, null);
	}

	public Column(String tableAlias, String columnName, String columnAlias)
	{
		this.tableAlias = tableAlias;
		this.columnName = columnName;
		this.columnAlias = columnAlias;
	}

	public static Column getColumn(String tableAlias, String columnName)
	{
		return new Column(tableAlias, columnName);
	}

	public static Column getColumn(String tableAlias, String columnName, String columnAlias)
	{
		return new Column(tableAlias, columnName, columnAlias);
	}

	/** A call of the SQL function name over the args (Columns or values). */
	public static Column createFunction(String name, Object[] args)
	{
		Column col = new Column(null, name);
		col.function = name;
		col.functionArgs = args.clone();
		return col;
	}

	private Column wrap(String fn)
	{
		Column col = new Column(tableAlias, columnName, null);
		col.function = fn;
		col.functionArgs = new Object[] { this };
		return col;
	}

	public Column count()
	{
		return wrap("COUNT");
	}

	public Column maximum()
	{
		return wrap("MAX");
	}

	public Column minimum()
	{
		return wrap("MIN");
	}

	public Column summation()
	{
		return wrap("SUM");
	}

	public Column distinct()
	{
		return wrap("DISTINCT");
	}

	public String getFunction()
	{
		return function;
	}

	public Object[] getFunctionArgs()
	{
		return functionArgs;
	}

	public String getTableAlias()
	{
		return tableAlias;
	}

	public void setTableAlias(String tableAlias)
	{
		this.tableAlias = tableAlias;
	}

	public String getColumnName()
	{
		return columnName;
	}

	public void setColumnName(String columnName)
	{
		this.columnName = columnName;
	}

	public String getColumnAlias()
	{
		return columnAlias;
	}

	public void setColumnAlias(String columnAlias)
	{
		this.columnAlias = columnAlias;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	@Override
	public Column clone()
	{
		try
		{
			return (Column) super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** Two columns are equal when they name the same table alias, column and function (names case-insensitive). */
	@Override
	public boolean equals(Object other)
	{
		if (!(other instanceof Column))
		{
			return false;
		}
		Column col = (Column) other;
		return java.util.Objects.equals(lower(tableAlias), lower(col.tableAlias)) && java.util.Objects.equals(lower(columnName), lower(col.columnName))
				&& java.util.Objects.equals(function, col.function);
	}

	@Override
	public int hashCode()
	{
		return java.util.Objects.hash(lower(tableAlias), lower(columnName), function);
	}

	private static String lower(String name)
	{
		return name == null ? null : name.toLowerCase(java.util.Locale.ROOT);
	}

	@Override
	public String toString()
	{
		return com.adventnet.db.api.SQLBuilder.inline().column(this);
	}
}
