/*
 * Stand-in for the maker's directory-sync framework helper (com.calvodex.ads.fw.util.CommonUtil):
 * the persistence the framework writes through, and small JDBC helpers of the other stand-ins of
 * com.calvodex.ads.fw over the program's database.
 */
package com.calvodex.ads.fw.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.Persistence;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommonUtil
{
	/** The persistence bean; the flags (without notification, all portals) are accepted as the callers pass them. */
	public static Persistence getPersistence(boolean... flags) throws Exception
	{
		return (Persistence) BeanUtil.lookup("Persistence");
	}

	/** Rows of the query as column-name (upper case) maps. */
	public static List<Map<String, Object>> query(String sql, Object... params) throws SQLException
	{
		try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql))
		{
			for (int i = 0; i < params.length; i++)
			{
				ps.setObject(i + 1, params[i]);
			}
			List<Map<String, Object>> rows = new ArrayList<>();
			try (ResultSet rs = ps.executeQuery())
			{
				ResultSetMetaData md = rs.getMetaData();
				while (rs.next())
				{
					Map<String, Object> row = new HashMap<>();
					for (int c = 1; c <= md.getColumnCount(); c++)
					{
						row.put(md.getColumnLabel(c).toUpperCase(), rs.getObject(c));
					}
					rows.add(row);
				}
			}
			return rows;
		}
	}

	public static int update(String sql, Object... params) throws SQLException
	{
		try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql))
		{
			for (int i = 0; i < params.length; i++)
			{
				ps.setObject(i + 1, params[i]);
			}
			return ps.executeUpdate();
		}
	}
}
