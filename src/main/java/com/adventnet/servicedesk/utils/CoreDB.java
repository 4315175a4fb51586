/*
 * Each call takes its own connection from RelationalAPI, binds the parameters in order with
 * setObject, runs one statement and closes everything through try-with-resources. rows is the base
 * read, and column, value, longValue and insert narrow its result. SQL failures are rethrown
 * unchecked, with the statement text appended to the message.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Small JDBC helper of the shared core classes: parameterised queries over the program's database.
 */
public final class CoreDB
{
	private CoreDB()
	{
	}

	/** Rows of the query, each as an array of column values. */
	public static List<Object[]> rows(String sql, Object... params)
	{
		List<Object[]> result = new ArrayList<>();
		try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = prepare(con, sql, params); ResultSet rs = ps.executeQuery())
		{
			ResultSetMetaData md = rs.getMetaData();
			int count = md.getColumnCount();
			while (rs.next())
			{
				Object[] row = new Object[count];
				for (int i = 0; i < count; i++)
				{
					row[i] = rs.getObject(i + 1);
				}
				result.add(row);
			}
		}
		catch (SQLException ex)
		{
			// The SQL text is added to the message, but the parameter values are not.
			throw new IllegalStateException(ex.getMessage() + " [" + sql + "]", ex);
		}
		return result;
	}

	/** First column of every row. */
	public static <T> List<T> column(String sql, Object... params)
	{
		List<T> result = new ArrayList<>();
		for (Object[] row : rows(sql, params))
		{
			@SuppressWarnings("unchecked")
			T value = (T) row[0];
			result.add(value);
		}
		return result;
	}

	/** First column of the first row, or null. */
	public static <T> T value(String sql, Object... params)
	{
		List<T> values = column(sql, params);
		// Null both when there is no row and when the first row's value is SQL NULL.
		return values.isEmpty() ? null : values.get(0);
	}

	public static Long longValue(String sql, Object... params)
	{
		Object value = value(sql, params);
		// Any numeric column type is narrowed to long, so a BigDecimal count of 3 becomes 3L; a
		// non-numeric value throws ClassCastException.
		return value == null ? null : ((Number) value).longValue();
	}

	/** Runs an INSERT/UPDATE/DELETE; returns the number of rows changed. */
	public static int update(String sql, Object... params)
	{
		try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = prepare(con, sql, params))
		{
			return ps.executeUpdate();
		}
		catch (SQLException ex)
		{
			throw new IllegalStateException(ex.getMessage() + " [" + sql + "]", ex);
		}
	}

	/** Runs an INSERT ... RETURNING id and gives the id. */
	public static Long insert(String sql, Object... params)
	{
		// Works only when the statement returns rows, as with RETURNING; the id is taken from the
		// first column of the first row.
		return longValue(sql, params);
	}

	/** "?, ?, ?" for an IN list of n values. */
	public static String marks(int n)
	{
		// n = 0 gives NULL so that IN (NULL) stays valid SQL and matches nothing; n = 3 gives "?,
		// ?, ?".
		return n == 0 ? "NULL" : String.join(", ", java.util.Collections.nCopies(n, "?"));
	}

	private static PreparedStatement prepare(Connection con, String sql, Object[] params) throws SQLException
	{
		PreparedStatement ps = con.prepareStatement(sql);
		for (int i = 0; i < params.length; i++)
		{
			ps.setObject(i + 1, params[i]);
		}
		return ps;
	}
}
