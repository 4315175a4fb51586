/*
 * Stand-in for the maker's repository framework (com.calvodex.framework.repository.Repository): the
 * base of the product's repositories. Reads and writes go to the persistence stand-in; a repository
 * can run its writes in one transaction of the calling thread. When the thread already has a
 * transaction, beginTransaction joins it: commit is then left to its owner and rollback marks it
 * for rollback.
 */
package com.calvodex.framework.repository;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import javax.transaction.Status;
import javax.transaction.TransactionManager;

public class Repository
{
	private boolean ownsTransaction;

	public DataObject getDataObject(SelectQuery query) throws DataAccessException
	{
		return DataAccess.get(query);
	}

	/** All columns of the table's rows that match the criteria. */
	public DataObject getDataObject(String tableName, Criteria criteria) throws DataAccessException
	{
		return DataAccess.get(tableName, criteria);
	}

	public DataObject createNewEmptyDataObject()
	{
		return DataAccess.constructDataObject();
	}

	/** Fills the generated keys of the DataObject's new rows (and the rows that refer to them) before they are added. */
	public DataObject preGenerateDO(DataObject dataObject) throws DataAccessException
	{
		return DataAccess.fillGeneratedValues(dataObject);
	}

	public DataObject add(DataObject dataObject) throws DataAccessException
	{
		return DataAccess.add(dataObject);
	}

	public DataObject update(DataObject dataObject) throws DataAccessException
	{
		return DataAccess.update(dataObject);
	}

	public int update(UpdateQuery query) throws DataAccessException
	{
		return DataAccess.update(query);
	}

	/** Adds the rows without the add listeners' notifications (the stand-in has no listeners). */
	public DataObject addWithoutNotify(DataObject dataObject) throws DataAccessException
	{
		return DataAccess.add(dataObject);
	}

	/** Deletes the matching rows without the delete listeners' notifications. */
	public int deleteWithoutNotify(Criteria criteria) throws DataAccessException
	{
		return DataAccess.delete(criteria);
	}

	/** Deletes the rows of the criteria's table that match it. */
	public int delete(Criteria criteria) throws DataAccessException
	{
		return DataAccess.delete(criteria);
	}

	public void beginTransaction() throws Exception
	{
		TransactionManager tm = DataAccess.getTransactionManager();
		ownsTransaction = tm.getStatus() == Status.STATUS_NO_TRANSACTION;
		if (ownsTransaction)
		{
			tm.begin();
		}
	}

	public void commitTransaction() throws Exception
	{
		if (ownsTransaction)
		{
			ownsTransaction = false;
			DataAccess.getTransactionManager().commit();
		}
	}

	/** Undoes the writes since beginTransaction; does nothing when no transaction is active. */
	public void rollbackTransaction() throws Exception
	{
		TransactionManager tm = DataAccess.getTransactionManager();
		if (tm.getStatus() == Status.STATUS_NO_TRANSACTION)
		{
			ownsTransaction = false;
		}
		else if (ownsTransaction)
		{
			ownsTransaction = false;
			tm.rollback();
		}
		else
		{
			tm.setRollbackOnly();
		}
	}
}
