/*
 * Stand-in for the maker's persistence API (com.adventnet.persistence.DeleteUtil): deletes by
 * criteria or by a DeleteQuery.
 */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.persistence.internal.PersistenceImpl;

/**
 * Both forms reach PersistenceImpl's delete; the criteria form first wraps its criteria in a
 * DeleteQueryImpl.
 */
public final class DeleteUtil
{
	private DeleteUtil()
	{
	}

	public static int executeDelete(String tableName, Criteria criteria) throws DataAccessException
	{
		DeleteQuery query = new DeleteQueryImpl(tableName);
		query.setCriteria(criteria);
		return executeDelete(query);
	}

	public static int executeDelete(DeleteQuery query) throws DataAccessException
	{
		return PersistenceImpl.getInstance().delete(query);
	}
}
