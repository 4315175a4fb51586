/*
 * Part of the stand-ins for the maker's helpdesk and sign-in context (com.calvodex.mdh,
 * com.adventnet.authentication): the few JDBC helpers they share, over RelationalAPI's connection.
 * Values are always bound as parameters; a database failure is thrown as an IllegalStateException.
 */
package com.calvodex.mdh;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.Row;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MDHDB
{
	private MDHDB()
	{
	}

	/** Each result row as column label (upper case) to value. */
	public static List<Map<String, Object>> query(String sql, Object... params)
	{
		try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = prepare(con, sql, params); ResultSet rs = ps.executeQuery())
		{
			ResultSetMetaData md = rs.getMetaData();
			List<Map<String, Object>> rows = new ArrayList<>();
			while (rs.next())
			{
				Map<String, Object> row = new LinkedHashMap<>();
				for (int i = 1; i <= md.getColumnCount(); i++)
				{
					row.put(md.getColumnLabel(i).toUpperCase(), rs.getObject(i));
				}
				rows.add(row);
			}
			return rows;
		}
		catch (SQLException e)
		{
			throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
		}
	}

	/** The first column of every result row. */
	public static <T> List<T> column(String sql, Object... params)
	{
		List<T> values = new ArrayList<>();
		for (Map<String, Object> row : query(sql, params))
		{
			@SuppressWarnings("unchecked")
			T value = (T) row.values().iterator().next();
			values.add(value);
		}
		return values;
	}

	/** The first column of the first row, or null. */
	public static <T> T value(String sql, Object... params)
	{
		List<T> values = column(sql, params);
		return values.isEmpty() ? null : values.get(0);
	}

	public static int update(String sql, Object... params)
	{
		try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = prepare(con, sql, params))
		{
			return ps.executeUpdate();
		}
		catch (SQLException e)
		{
			throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
		}
	}

	/** The query's rows as stored rows of the table, kept under tableAlias. */
	public static List<Row> rows(String tableName, String tableAlias, String sql, Object... params)
	{
		List<Row> rows = new ArrayList<>();
		for (Map<String, Object> values : query(sql, params))
		{
			rows.add(Row.fromDatabase(tableName, tableAlias, values));
		}
		return rows;
	}

	private static PreparedStatement prepare(Connection con, String sql, Object... params) throws SQLException
	{
		PreparedStatement ps = con.prepareStatement(sql);
		for (int i = 0; i < params.length; i++)
		{
			ps.setObject(i + 1, params[i]);
		}
		return ps;
	}
}
