/*
 * Stand-in for the maker's query API (the result-set adapter of com.adventnet.ds.query.DataSet):
 * gives the JDBC ResultSet behind a DataSet.
 */
package com.adventnet.ds.query;

import java.sql.ResultSet;

public class ResultSetAdapter
{
	private final ResultSet resultSet;

	public ResultSetAdapter(ResultSet resultSet)
	{
		this.resultSet = resultSet;
	}

	public ResultSet getResultSet()
	{
		return resultSet;
	}
}
