/*
 * Runs SQL directly on a connection taken from RelationalAPI. One path runs a plain statement and
 * returns its changed-row count. The other runs a SelectQuery and passes its DataSet to a
 * transformer the caller supplies. Each call opens its own connection and releases it before
 * returning, so rows must be fully read inside the transformer.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.utils.DBUtilities;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs SQL outside the persistence layer: plain SQL statements (bulk updates that the query API
 * cannot express) and select queries whose rows are read through a {@link DataSet}.
 */
public class SDQueryExecutor
{
	private static final Logger LOGGER = Logger.getLogger(SDQueryExecutor.class.getName());

	/** Turns the rows of an executed query into the caller's result. */
	public interface SDDataSetTransformer<T>
	{
		T transform(DataSet ds) throws SQLException;
	}

	/**
	 * Runs one SQL statement (UPDATE, DELETE, INSERT or DDL) and returns the number of rows changed.
	 */
	public static int execUpdate(String sql) throws SQLException
	{
		// try-with-resources closes the statement and then the connection even when executeUpdate
		// throws, and the SQLException still reaches the caller.
		try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement stmt = conn.createStatement())
		{
			int count = stmt.executeUpdate(sql);
			LOGGER.log(Level.FINE, "{0} rows changed by {1}", new Object[]{count, sql});
			return count;
		}
	}

	/**
	 * Runs the query and hands its rows to the transformer; the rows are closed afterwards.
	 */
	public static <T> T execQuery(SelectQuery query, SDDataSetTransformer<T> transformer) throws Exception
	{
		Connection conn = null;
		DataSet ds = null;
		try
		{
			conn = RelationalAPI.getInstance().getConnection();
			ds = RelationalAPI.getInstance().executeQuery(query, conn);
			// The DataSet is usable only during this call, because the finally block closes it; a
			// transformer must copy what it needs instead of returning the DataSet or a lazy view
			// of it.
			return transformer.transform(ds);
		}
		finally
		{
			// The rows are closed before the connection they were read from.
			DBUtilities.closeQuietly(ds);
			DBUtilities.closeQuietly(conn);
		}
	}
}
