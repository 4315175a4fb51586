/*
 * Stand-in for the maker's task engine (com.adventnet.taskengine.util.PersistenceUtil): looks up the
 * ids of tasks and schedules by name.
 */
package com.adventnet.taskengine.util;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public final class PersistenceUtil
{
	private PersistenceUtil()
	{
	}

	/** TASK_ID of the TaskEngine_Task row of that name, or null. */
	public static Long getIDByNameForTask(String taskName) throws SQLException
	{
		return findId("SELECT TASK_ID FROM TaskEngine_Task WHERE TASK_NAME = ?", taskName);
	}

	/** SCHEDULE_ID of the Schedule row of that name, or null. */
	public static Long getIDByNameForSchedule(String scheduleName) throws SQLException
	{
		return findId("SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME = ?", scheduleName);
	}

	private static Long findId(String sql, String name) throws SQLException
	{
		try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql))
		{
			ps.setString(1, name);
			try (ResultSet rs = ps.executeQuery())
			{
				return rs.next() ? Long.valueOf(rs.getLong(1)) : null;
			}
		}
	}
}
