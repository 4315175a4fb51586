/*
 * Stand-in for the maker's query API (com.adventnet.ds.query.DeleteQueryImpl).
 */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class DeleteQueryImpl implements DeleteQuery
{
	private final String tableName;
	private final List<Join> joins = new ArrayList<Join>();
	private Criteria criteria;

	public DeleteQueryImpl(String tableName)
	{
		this.tableName = tableName;
	}

	public DeleteQueryImpl(Table table)
	{
		this(table.getTableName());
	}

	public String getTableName()
	{
		return tableName;
	}

	public void setCriteria(Criteria criteria)
	{
		this.criteria = criteria;
	}

	public Criteria getCriteria()
	{
		return criteria;
	}

	public void addJoin(Join join)
	{
		joins.add(join);
	}

	public List getJoins()
	{
		return joins;
	}
}
