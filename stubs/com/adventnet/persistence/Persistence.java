/*
 * Stand-in for the maker's persistence API (com.adventnet.persistence.Persistence): the persistence
 * bean (BeanUtil.lookup("Persistence")). Writes the changes recorded in a DataObject, with the keys
 * generated for new rows carried to the rows that refer to them, and runs update/delete/insert
 * queries.
 */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.InsertQueryImpl;
import com.adventnet.ds.query.UpdateQuery;

public interface Persistence extends ReadOnlyPersistence
{
	DataObject add(DataObject dataObject) throws DataAccessException;

	DataObject update(DataObject dataObject) throws DataAccessException;

	int update(UpdateQuery query) throws DataAccessException;

	int add(InsertQueryImpl query) throws DataAccessException;

	/** Deletes the rows of the criteria's table that match it. */
	int delete(Criteria criteria) throws DataAccessException;

	int delete(Row row) throws DataAccessException;

	int delete(DeleteQuery query) throws DataAccessException;

	/** Fills the generated keys of the new rows from their sequences, before they are added. */
	DataObject fillGeneratedValues(DataObject dataObject) throws DataAccessException;
}
