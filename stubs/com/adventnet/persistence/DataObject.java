/*
 * Stand-in for the maker's persistence API (com.adventnet.persistence.DataObject): Rows grouped by
 * table (or table alias), with in-memory lookups by Criteria and a record of the inserts, updates
 * and deletes to be written by Persistence.add/update. WritableDataObject is the implementation.
 */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SortColumn;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

public interface DataObject extends java.io.Serializable, Cloneable
{
	boolean containsTable(String tableName);

	boolean isEmpty();

	/** Rows of the table; -1 when the DataObject never held the table. */
	int size(String tableName);

	List<String> getTableNames();

	Iterator getRows(String tableName) throws DataAccessException;

	Iterator getRows(String tableName, Criteria criteria) throws DataAccessException;

	Iterator getRows(String tableName, Row condition) throws DataAccessException;

	/** Rows of the table that, joined to the other table of the join, match the criteria. */
	Iterator getRows(String tableName, Criteria criteria, Join join) throws DataAccessException;

	Stream<Row> getRowsAsStream(String tableName) throws DataAccessException;

	Row getRow(String tableName) throws DataAccessException;

	Row getRow(String tableName, Criteria criteria) throws DataAccessException;

	Row getRow(String tableName, Row condition) throws DataAccessException;

	Row getRow(String tableName, Criteria criteria, Join join) throws DataAccessException;

	Row getFirstRow(String tableName) throws DataAccessException;

	Row getLastRow(String tableName) throws DataAccessException;

	Row findRow(Row row) throws DataAccessException;

	Object getFirstValue(String tableName, String columnName) throws DataAccessException;

	Object getFirstValue(String tableName, int columnIndex) throws DataAccessException;

	Object getValue(String tableName, String columnName, Criteria criteria) throws DataAccessException;

	Object getValue(String tableName, String columnName, Row condition) throws DataAccessException;

	/** The values of one column over the rows of a table. */
	Iterator get(String tableName, String columnName) throws DataAccessException;

	/** Sets the column of every row of the table. */
	void set(String tableName, String columnName, Object value) throws DataAccessException;

	/** Sets the column of the table's rows that match the criteria. */
	void set(String tableName, String columnName, Object value, Criteria criteria) throws DataAccessException;

	void addRow(Row row) throws DataAccessException;

	void updateRow(Row row) throws DataAccessException;

	void updateBlindly(Row row) throws DataAccessException;

	void deleteRow(Row row) throws DataAccessException;

	void deleteRows(String tableName, Criteria criteria) throws DataAccessException;

	DataObject getDataObject(String tableName, Criteria criteria) throws DataAccessException;

	void merge(DataObject other) throws DataAccessException;

	/** The changes that turn this DataObject into the given one. */
	DataObject diff(DataObject newDataObject) throws DataAccessException;

	void sortRows(String tableName, SortColumn[] sortColumns) throws DataAccessException;

	Iterator getUpdatedRows(String tableName);

	/** The recorded changes (ActionInfo) in the order made. */
	List<ActionInfo> getOperations();

	Object clone();
}
