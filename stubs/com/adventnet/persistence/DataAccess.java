/*
 * Stand-in for the maker's persistence API (com.adventnet.persistence.DataAccess): static access to
 * the persistence bean and the transaction manager.
 */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.InsertQueryImpl;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.internal.PersistenceImpl;
import com.adventnet.persistence.internal.TransactionManagerImpl;
import java.util.List;
import javax.transaction.TransactionManager;

/**
 * Every call goes to the single PersistenceImpl instance, except two: constructDataObject builds
 * an empty WritableDataObject directly, and getTransactionManager returns TransactionManagerImpl's
 * instance.
 */
public final class DataAccess
{
	private DataAccess()
	{
	}

	private static Persistence p()
	{
		return PersistenceImpl.getInstance();
	}

	public static DataObject get(SelectQuery query) throws DataAccessException
	{
		return p().get(query);
	}

	public static DataObject get(String tableName, Criteria criteria) throws DataAccessException
	{
		return p().get(tableName, criteria);
	}

	public static DataObject get(List tableNames, Criteria criteria) throws DataAccessException
	{
		return p().get(tableNames, criteria);
	}

	public static DataObject add(DataObject dataObject) throws DataAccessException
	{
		return p().add(dataObject);
	}

	public static int add(InsertQueryImpl query) throws DataAccessException
	{
		return p().add(query);
	}

	public static DataObject update(DataObject dataObject) throws DataAccessException
	{
		return p().update(dataObject);
	}

	public static int update(UpdateQuery query) throws DataAccessException
	{
		return p().update(query);
	}

	public static int delete(Criteria criteria) throws DataAccessException
	{
		return p().delete(criteria);
	}

	public static int delete(Row row) throws DataAccessException
	{
		return p().delete(row);
	}

	public static int delete(DeleteQuery query) throws DataAccessException
	{
		return p().delete(query);
	}

	public static DataObject constructDataObject()
	{
		return new WritableDataObject();
	}

	public static DataObject fillGeneratedValues(DataObject dataObject) throws DataAccessException
	{
		return p().fillGeneratedValues(dataObject);
	}

	public static TransactionManager getTransactionManager()
	{
		return TransactionManagerImpl.getInstance();
	}
}
