/*
 * Stand-in for the maker's query API (com.adventnet.ds.query.DeleteQuery): DELETE of the rows of
 * one table that match a criteria, optionally through joins.
 */
package com.adventnet.ds.query;

import java.util.List;

public interface DeleteQuery extends java.io.Serializable
{
	String getTableName();

	void setCriteria(Criteria criteria);

	Criteria getCriteria();

	void addJoin(Join join);

	List getJoins();
}
