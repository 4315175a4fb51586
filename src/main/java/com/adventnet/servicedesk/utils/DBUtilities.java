/*
 * A thin layer over DataAccessUtil and RelationalAPI. Reads go through getRows, which returns a
 * data object for the table, and the value helpers then take one column from its rows. Writes
 * delete or update by criteria through DataAccessUtil. The single instance keeps no state, and any
 * connection it hands out is the caller's to close, for example with closeQuietly.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Small database helpers: single values and value lists of one table, whole rows, deletes and
 * single-column updates by criteria, and JDBC connections for hand-written SQL.
 */
public class DBUtilities
{
	private static final Logger LOGGER = Logger.getLogger(DBUtilities.class.getName());

	private static final DBUtilities INSTANCE = new DBUtilities();

	public static DBUtilities getInstance()
	{
		return INSTANCE;
	}

	/**
	 * A connection for hand-written SQL; the purpose only names it in the log. The caller closes it.
	 */
	public Connection getConnection(String purpose) throws SQLException
	{
		// Logged at FINE, so the purpose appears only when that level is enabled for this logger.
		LOGGER.log(Level.FINE, "Connection taken for {0}", purpose);
		return RelationalAPI.getInstance().getConnection();
	}

	/** Closes a connection, statement, result set or data set, ignoring null and close failures. */
	public static void closeQuietly(AutoCloseable resource)
	{
		if (resource != null)
		{
			try
			{
				resource.close();
			}
			catch (Exception ex)
			{
				// A close failure is only logged at FINE and never reaches the caller.
				LOGGER.log(Level.FINE, "Close failed", ex);
			}
		}
	}

	/** The column's value in the first row of the table matching the criteria, or null. */
	public Object getResultObject(String tableName, Criteria criteria, String columnName) throws Exception
	{
		DataObject dobj = getRows(tableName, criteria);
		// A result with no matching rows lacks the table, so null comes back both for no row and
		// for a null value.
		return dobj.containsTable(tableName) ? dobj.getFirstValue(tableName, columnName) : null;
	}

	/** The column's values in every row of the table matching the criteria (null for all rows). */
	public Vector getResultVector(String tableName, Criteria criteria, String columnName) throws Exception
	{
		// Values keep the row order of the data object; the vector is empty when nothing matches.
		Vector values = new Vector();
		DataObject dobj = getRows(tableName, criteria);
		if (dobj.containsTable(tableName))
		{
			for (Iterator it = dobj.getRows(tableName); it.hasNext();)
			{
				values.add(((Row) it.next()).get(columnName));
			}
		}
		return values;
	}

	/**
	 * The names (nameColumn) of the rows whose idColumn is one of the ids, in the order of the ids;
	 * ids without a row are skipped.
	 */
	public Vector getResultVector(String tableName, Criteria criteria, String idColumn, String nameColumn, Vector ids) throws Exception
	{
		Vector names = new Vector();
		// Returns early so that no IN criteria is built from an empty id list.
		if (ids == null || ids.isEmpty())
		{
			return names;
		}
		Criteria idCriteria = new Criteria(Column.getColumn(tableName, idColumn), ids.toArray(), QueryConstants.IN);
		// A given criteria narrows the rows further; a null criteria means the ids alone decide.
		DataObject dobj = getRows(tableName, criteria == null ? idCriteria : criteria.and(idCriteria));
		if (dobj.containsTable(tableName))
		{
			// Walks the ids rather than the rows, so the output follows the caller's order: ids 7,
			// 3 give the name of 7, then the name of 3, and a repeated id yields its name twice.
			for (Object id : ids)
			{
				Row row = dobj.getRow(tableName, new Criteria(Column.getColumn(tableName, idColumn), id, QueryConstants.EQUAL));
				if (row != null)
				{
					names.add(row.get(nameColumn));
				}
			}
		}
		return names;
	}

	/** Every row of the table matching the criteria (null for all rows). */
	public DataObject getRows(String tableName, Criteria criteria) throws Exception
	{
		return DataAccessUtil.getInstance().get(tableName, criteria);
	}

	/** Deletes the rows of the criteria's table that match it. */
	public void deleteRecord(Criteria criteria) throws Exception
	{
		// The table is taken from the criteria's columns, so the criteria must not be null here.
		DataAccessUtil.getInstance().delete(criteria);
	}

	/** Sets one column to the value in every row of the table matching the criteria. */
	public int updateColumnStatus(String tableName, String columnName, Object value, Criteria criteria) throws Exception
	{
		UpdateQuery query = new UpdateQueryImpl(tableName);
		query.setUpdateColumn(columnName, value);
		// A null criteria is passed through unchanged to the update.
		query.setCriteria(criteria);
		return DataAccessUtil.getInstance().update(query);
	}
}
