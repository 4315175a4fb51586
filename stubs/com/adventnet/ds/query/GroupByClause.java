/*
 * Stand-in for the maker's query API (com.adventnet.ds.query.GroupByClause): GROUP BY columns and
 * an optional HAVING criteria.
 */
package com.adventnet.ds.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GroupByClause implements Serializable
{
	private final List<Column> groupByColumns;
	private final Criteria havingCriteria;

	public GroupByClause(List groupByColumns)
	{
		this(groupByColumns, null);
	}

	@SuppressWarnings("unchecked")
	public GroupByClause(List groupByColumns, Criteria havingCriteria)
	{
		this.groupByColumns = new ArrayList<Column>((List<Column>) groupByColumns);
		this.havingCriteria = havingCriteria;
	}

	public List<Column> getGroupByColumns()
	{
		return groupByColumns;
	}

	public Criteria getCriteriaForHavingClause()
	{
		return havingCriteria;
	}
}
