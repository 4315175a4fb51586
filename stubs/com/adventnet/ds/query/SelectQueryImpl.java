/*
 * Stand-in for the maker's query API (com.adventnet.ds.query.SelectQueryImpl): the SelectQuery
 * built on a base table. RelationalAPI renders it to SQL.
 */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery
{
	private Table baseTable;
	private ArrayList<Column> selectColumns = new ArrayList<Column>();
	private ArrayList<Join> joins = new ArrayList<Join>();
	private Criteria criteria;
	private Range range;
	private ArrayList<SortColumn> sortColumns = new ArrayList<SortColumn>();
	private GroupByClause groupByClause;
	private boolean distinct;

	public SelectQueryImpl(Table baseTable)
	{
		this.baseTable = baseTable;
	}

	public Table getBaseTable()
	{
		return baseTable;
	}

	public void addSelectColumn(Column column)
	{
		selectColumns.add(column);
	}

	public void addSelectColumn(Column column, int index)
	{
		selectColumns.add(index, column);
	}

	public void addSelectColumns(List columns)
	{
		selectColumns.addAll(columns);
	}

	public void removeSelectColumn(Column column)
	{
		if (!selectColumns.remove(column))
		{
			for (int i = 0; i < selectColumns.size(); i++)
			{
				Column c = selectColumns.get(i);
				if (same(c.getTableAlias(), column.getTableAlias()) && same(c.getColumnName(), column.getColumnName()) && same(c.getFunction(), column.getFunction()))
				{
					selectColumns.remove(i);
					return;
				}
			}
		}
	}

	private static boolean same(String a, String b)
	{
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	public List<Column> getSelectColumns()
	{
		return new ArrayList<Column>(selectColumns);
	}

	public void addJoin(Join join)
	{
		joins.add(join);
	}

	public ArrayList<Join> getJoins()
	{
		return joins;
	}

	/** The base table and the referenced table of every join (before it, a join's base table under an alias no table before it carries). */
	public List<Table> getTableList()
	{
		List<Table> tables = new ArrayList<Table>();
		tables.add(baseTable);
		for (Join join : joins)
		{
			if (getTableName(tables, join.getBaseTableAlias()) == null)
			{
				tables.add(join.getBaseTable());
			}
			tables.add(join.getReferencedTable());
		}
		return tables;
	}

	private static String getTableName(List<Table> tables, String tableAlias)
	{
		for (Table table : tables)
		{
			if (table.getTableAlias().equalsIgnoreCase(tableAlias))
			{
				return table.getTableName();
			}
		}
		return null;
	}

	public String getTableNameForTableAlias(String tableAlias)
	{
		return getTableName(getTableList(), tableAlias);
	}

	public void setCriteria(Criteria criteria)
	{
		this.criteria = criteria;
	}

	public Criteria getCriteria()
	{
		return criteria;
	}

	public void setRange(Range range)
	{
		this.range = range;
	}

	public Range getRange()
	{
		return range;
	}

	public void addSortColumn(SortColumn sortColumn)
	{
		sortColumns.add(sortColumn);
	}

	public void addSortColumns(List sortColumns)
	{
		this.sortColumns.addAll(sortColumns);
	}

	public void removeSortColumn(SortColumn sortColumn)
	{
		sortColumns.remove(sortColumn);
	}

	public void removeSortColumn(int index)
	{
		sortColumns.remove(index);
	}

	public List<SortColumn> getSortColumns()
	{
		return sortColumns;
	}

	public void setGroupByClause(GroupByClause groupByClause)
	{
		this.groupByClause = groupByClause;
	}

	public GroupByClause getGroupByClause()
	{
		return groupByClause;
	}

	public void addGroupByColumn(Column column)
	{
		List<Column> cols = new ArrayList<Column>(getGroupByColumns());
		cols.add(column);
		groupByClause = new GroupByClause(cols, groupByClause == null ? null : groupByClause.getCriteriaForHavingClause());
	}

	public void addGroupByColumns(List columns)
	{
		for (Object col : columns)
		{
			addGroupByColumn((Column) col);
		}
	}

	public List<Column> getGroupByColumns()
	{
		return groupByClause == null ? new ArrayList<Column>() : groupByClause.getGroupByColumns();
	}

	public void setDistinct(boolean distinct)
	{
		this.distinct = distinct;
	}

	public boolean isDistinct()
	{
		return distinct;
	}

	@Override
	@SuppressWarnings("unchecked")
	public SelectQueryImpl clone()
	{
		try
		{
			SelectQueryImpl copy = (SelectQueryImpl) super.clone();
			copy.selectColumns = (ArrayList<Column>) selectColumns.clone();
			copy.joins = (ArrayList<Join>) joins.clone();
			copy.sortColumns = (ArrayList<SortColumn>) sortColumns.clone();
			return copy;
		}
		catch (CloneNotSupportedException e)
		{
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString()
	{
		return com.adventnet.db.api.RelationalAPI.getInstance().getSelectSQL(this);
	}
}
