/*
 * Executes a SelectQuery on a connection from RelationalAPI and reads the raw DataSet.
 * executeAndGetCountFromDB returns one number from the first row, and executeAndGetValueFromDB
 * returns every row as an array. Both close the DataSet and then the connection in a finally
 * block, so a failing query still releases them.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.servicedesk.utils.DBUtilities;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs select queries whose result is a number (a count, a maximum) or plain value rows, without
 * building a DataObject.
 */
public class DButilities
{
	private static final DButilities INSTANCE = new DButilities();

	public static DButilities getInstance()
	{
		return INSTANCE;
	}

	/**
	 * The number in the given 1-based column of the first result row; 0 when there is no row or
	 * the value is null (a MAX over no rows).
	 */
	public long executeAndGetCountFromDB(SelectQuery query, int columnIndex) throws Exception
	{
		Connection conn = null;
		DataSet ds = null;
		try
		{
			conn = RelationalAPI.getInstance().getConnection();
			ds = RelationalAPI.getInstance().executeQuery(query, conn);
			if (ds.next())
			{
				Object value = ds.getValue(columnIndex);
				// Accepts any Number type, such as Integer, Long or BigDecimal; a value that is
				// not a Number throws ClassCastException.
				return value == null ? 0L : ((Number) value).longValue();
			}
			return 0L;
		}
		finally
		{
			DBUtilities.closeQuietly(ds);
			DBUtilities.closeQuietly(conn);
		}
	}

	/**
	 * Every result row as an array of its select-column values, in select order. With encode set,
	 * text values are HTML-encoded for output.
	 */
	public List<Object[]> executeAndGetValueFromDB(SelectQuery query, boolean encode) throws Exception
	{
		List<Object[]> rows = new ArrayList<Object[]>();
		Connection conn = null;
		DataSet ds = null;
		try
		{
			conn = RelationalAPI.getInstance().getConnection();
			ds = RelationalAPI.getInstance().executeQuery(query, conn);
			// Read once up front; each row array has this length, and DataSet column i+1 goes to
			// array index i.
			int columns = ds.getColumnCount();
			while (ds.next())
			{
				Object[] row = new Object[columns];
				for (int i = 0; i < columns; i++)
				{
					Object value = ds.getValue(i + 1);
					// Only String values are encoded; numbers, dates and nulls pass through
					// unchanged.
					row[i] = encode && value instanceof String ? IAMEncoder.encodeHTML((String) value) : value;
				}
				rows.add(row);
			}
			return rows;
		}
		finally
		{
			DBUtilities.closeQuietly(ds);
			DBUtilities.closeQuietly(conn);
		}
	}
}
