/*
 * Stand-in for the maker's persistence API (com.adventnet.persistence.ReadOnlyPersistence): the
 * reading half of the persistence bean.
 */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import java.util.List;

public interface ReadOnlyPersistence
{
	DataObject get(SelectQuery query) throws DataAccessException;

	/** All columns of the table's rows that match the criteria (all rows for null). */
	DataObject get(String tableName, Criteria criteria) throws DataAccessException;

	/** The rows of the tables, joined through their foreign keys, that match the criteria. */
	DataObject get(List tableNames, Criteria criteria) throws DataAccessException;

	/** All columns of the table's rows that have the values set in the condition row. */
	DataObject get(String tableName, Row condition) throws DataAccessException;

	/** The table and the tables that refer to it, joined through their foreign keys. */
	DataObject getForPersonality(String personalityName, Criteria criteria) throws DataAccessException;

	DataObject getForPersonality(String personalityName, Row condition) throws DataAccessException;

	DataObject constructDataObject() throws DataAccessException;
}
