/*
 * Stand-in for the maker's query API (com.adventnet.ds.query.SelectQuery): a SELECT built from a
 * base table, joins, selected columns, criteria, sort, group by and a row range.
 */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public interface SelectQuery extends Cloneable, java.io.Serializable
{
	void addSelectColumn(Column column);

	void addSelectColumn(Column column, int index);

	void addSelectColumns(List columns);

	void removeSelectColumn(Column column);

	List<Column> getSelectColumns();

	void addJoin(Join join);

	ArrayList<Join> getJoins();

	List<Table> getTableList();

	String getTableNameForTableAlias(String tableAlias);

	void setCriteria(Criteria criteria);

	Criteria getCriteria();

	void setRange(Range range);

	Range getRange();

	void addSortColumn(SortColumn sortColumn);

	void addSortColumns(List sortColumns);

	void removeSortColumn(SortColumn sortColumn);

	void removeSortColumn(int index);

	List<SortColumn> getSortColumns();

	void setGroupByClause(GroupByClause groupByClause);

	GroupByClause getGroupByClause();

	void addGroupByColumn(Column column);

	void addGroupByColumns(List columns);

	List<Column> getGroupByColumns();

	void setDistinct(boolean distinct);

	boolean isDistinct();

	Object clone();
}
