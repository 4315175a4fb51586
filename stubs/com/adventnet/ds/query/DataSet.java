/*
 * Stand-in for the maker's query API (com.adventnet.ds.query.DataSet): the rows of an executed
 * SelectQuery, read by column alias (or name) or 1-based position.
 */
package com.adventnet.ds.query;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DataSet implements AutoCloseable
{
	private final ResultSet resultSet;
	private final Statement statement;

	public DataSet(ResultSet resultSet, Statement statement)
	{
		this.resultSet = resultSet;
		this.statement = statement;
	}

	public boolean next() throws SQLException
	{
		return resultSet.next();
	}

	public Object getValue(String columnAlias) throws SQLException
	{
		return resultSet.getObject(columnAlias);
	}

	public Object getValue(int index) throws SQLException
	{
		return resultSet.getObject(index);
	}

	public Long getLong(String columnAlias) throws SQLException
	{
		return toLong(getValue(columnAlias));
	}

	public Long getLong(int index) throws SQLException
	{
		return toLong(getValue(index));
	}

	private static Long toLong(Object v)
	{
		if (v == null)
		{
			return null;
		}
		return v instanceof Number ? Long.valueOf(((Number) v).longValue()) : Long.valueOf(v.toString().trim());
	}

	public String getString(String columnAlias) throws SQLException
	{
		Object v = getValue(columnAlias);
		return v == null ? null : v.toString();
	}

	public String getString(int index) throws SQLException
	{
		Object v = getValue(index);
		return v == null ? null : v.toString();
	}

	public int getColumnCount() throws SQLException
	{
		return resultSet.getMetaData().getColumnCount();
	}

	/** Label of the 1-based column. */
	public String getColumnName(int index) throws SQLException
	{
		return resultSet.getMetaData().getColumnLabel(index);
	}

	public ResultSetAdapter getResultSetAdapter()
	{
		return new ResultSetAdapter(resultSet);
	}

	public void close() throws SQLException
	{
		try
		{
			resultSet.close();
		}
		finally
		{
			statement.close();
		}
	}
}
