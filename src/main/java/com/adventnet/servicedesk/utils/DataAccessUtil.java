/*
 * Routes every read and write of DataObjects, and every bulk update or delete query, to the
 * persistence bean held in SDPersistenceBeanUtil.PERSISTENCE_WITH_NOTIFICATION, and adds no logic
 * of its own. Callers share the one instance from getInstance(). A DataObject read through get()
 * can be changed and passed back to update(). Rows built on constructDataObject() go to add().
 * Failures reach the caller as DataAccessException, unchanged.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.utils.SDPersistenceBeanUtil;

import java.util.List;

/**
 * The product's entry to the persistence bean: reads, writes of DataObjects and bulk
 * update and delete queries, run in the transaction of the calling thread when there is one.
 */
public class DataAccessUtil
{
	private static final DataAccessUtil INSTANCE = new DataAccessUtil();

	/**
	 * Protected rather than private, so subclasses can exist while ordinary callers take the
	 * shared INSTANCE.
	 */
	protected DataAccessUtil()
	{
	}

	public static DataAccessUtil getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Read on each call instead of cached in a field, so every method uses whatever bean the field
	 * holds at that moment.
	 */
	private static Persistence persistence()
	{
		return SDPersistenceBeanUtil.PERSISTENCE_WITH_NOTIFICATION;
	}

	public DataObject get(SelectQuery query) throws DataAccessException
	{
		return persistence().get(query);
	}

	/** All columns of the table's rows that match the criteria (every row for null). */
	public DataObject get(String tableName, Criteria criteria) throws DataAccessException
	{
		return persistence().get(tableName, criteria);
	}

	/** The table's rows whose values equal those set in the condition row. */
	public DataObject get(String tableName, Row condition) throws DataAccessException
	{
		return persistence().get(tableName, condition);
	}

	/** The rows of the tables, joined through their foreign keys, that match the criteria. */
	public DataObject get(List tableNames, Criteria criteria) throws DataAccessException
	{
		return persistence().get(tableNames, criteria);
	}

	/**
	 * An empty DataObject for new rows: pass it to add() once it is filled, or to
	 * fillGeneratedValues() first when the keys are needed before the insert.
	 */
	public DataObject constructDataObject() throws DataAccessException
	{
		return persistence().constructDataObject();
	}

	/** Inserts the new rows; the returned DataObject holds them with their generated keys. */
	public DataObject add(DataObject dataObject) throws DataAccessException
	{
		return persistence().add(dataObject);
	}

	/** Writes the inserts, updates and deletes recorded in the DataObject. */
	public DataObject update(DataObject dataObject) throws DataAccessException
	{
		return persistence().update(dataObject);
	}

	/** Returns the number of rows changed. */
	public int update(UpdateQuery query) throws DataAccessException
	{
		return persistence().update(query);
	}

	/** Deletes the rows of the criteria's table that match it; returns their number. */
	public int delete(Criteria criteria) throws DataAccessException
	{
		return persistence().delete(criteria);
	}

	public int delete(DeleteQuery query) throws DataAccessException
	{
		return persistence().delete(query);
	}

	/** Fills the keys of the new rows from their sequences before they are added. */
	public DataObject fillGeneratedValues(DataObject dataObject) throws DataAccessException
	{
		return persistence().fillGeneratedValues(dataObject);
	}
}
