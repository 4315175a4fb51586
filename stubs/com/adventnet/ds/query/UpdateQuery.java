/*
 * Stand-in for the maker's query API (com.adventnet.ds.query.UpdateQuery): UPDATE of one table's
 * columns (values, or Columns / functions over columns) for the rows that match a criteria,
 * optionally through joins.
 */
package com.adventnet.ds.query;

import java.util.List;
import java.util.Map;

public interface UpdateQuery extends java.io.Serializable
{
	String getTableName();

	void setUpdateColumn(String columnName, Object value);

	/** Column name to new value, in the order set. */
	Map getUpdateColumnsList();

	void setCriteria(Criteria criteria);

	Criteria getCriteria();

	void addJoin(Join join);

	List getJoins();
}
