/*
 * Stand-in for the maker's query API (com.adventnet.ds.query.UpdateQueryImpl).
 */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UpdateQueryImpl implements UpdateQuery
{
	private final String tableName;
	private final Map<String, Object> updateColumns = new LinkedHashMap<String, Object>();
	private final List<Join> joins = new ArrayList<Join>();
	private Criteria criteria;

	public UpdateQueryImpl(String tableName)
	{
		this.tableName = tableName;
	}

	public String getTableName()
	{
		return tableName;
	}

	public void setUpdateColumn(String columnName, Object value)
	{
		updateColumns.put(columnName, value);
	}

	public Map getUpdateColumnsList()
	{
		return updateColumns;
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
