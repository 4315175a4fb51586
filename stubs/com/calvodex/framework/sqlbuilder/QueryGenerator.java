/*
 * Stand-in for the maker's query-builder framework (com.calvodex.framework.sqlbuilder.QueryGenerator):
 * a select query on a module written with the API names of its fields. Each field is looked up in
 * the module's tables (a one-to-many table when the query names it, or a table below it, or when no
 * other table has the field); the tables of the fields used are joined to the base table, LEFT,
 * through their parents. Rows are selected with their keys; grouped, a row holds the group fields
 * and the largest value of each other field; with aggregates alone, the query groups by every
 * selected field. In the JSON of an ungrouped query, the fields of a one-to-many
 * table that the query does not name come as an array under the table's key in each record.
 */
package com.calvodex.framework.sqlbuilder;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QueryGenerator
{
	private final String module;
	private final ModuleDetails details;
	/** The one-to-many table that the query reads, or null. */
	private final String relationship;
	private final List<String> fields = new ArrayList<String>();
	private final List<String> groupFields = new ArrayList<String>();
	private final List<AggregateColumn> aggregates = new ArrayList<AggregateColumn>();
	private final List<SortDetails> sorts = new ArrayList<SortDetails>();
	private Compare compare;
	private Criteria having;
	/** The field of each column of the last select query (null for a key column). */
	private final List<String> selectedFields = new ArrayList<String>();

	public QueryGenerator(String module)
	{
		this(module, null);
	}

	public QueryGenerator(String module, String oneToManyRelationship)
	{
		this.module = module;
		this.details = AQBManager.getInstance().getModuleDetails(module);
		this.relationship = oneToManyRelationship;
	}

	public void addFields(String[] names)
	{
		fields.addAll(Arrays.asList(names));
	}

	/** Further conditions are joined to the earlier ones with AND. */
	public void addCriteria(Compare condition)
	{
		compare = compare == null ? condition : new Compare(compare, "AND", condition);
	}

	public void addGroupFields(String[] names)
	{
		groupFields.addAll(Arrays.asList(names));
	}

	/** Groups by the fields; having is written on table aliases and columns, as Criteria are. */
	public void addGroupFields(String[] names, Criteria havingCriteria)
	{
		addGroupFields(names);
		having = havingCriteria;
	}

	public void addAggregateFields(List aggregateColumns)
	{
		aggregates.addAll(aggregateColumns);
	}

	public void addSortFields(List sortDetails)
	{
		sorts.addAll(sortDetails);
	}

	/** The key of the rows in the JSON of the query: the one-to-many table read, else the base table. */
	String resultKey()
	{
		return relationship != null ? relationship : details.tableDetails.keySet().iterator().next();
	}

	/** The definition of a field of the module, or null. */
	ColumnDetails columnOf(String field)
	{
		for (TableDetails table : details.tableDetails.values())
		{
			if (table.columns.containsKey(field))
			{
				return table.columns.get(field);
			}
		}
		return null;
	}

	public SelectQuery getSelectQuery() throws Exception
	{
		TableDetails base = details.baseTable();
		SelectQuery query = new SelectQueryImpl(Table.getTable(base.name, base.alias));
		Set<String> joined = new LinkedHashSet<String>();
		joined.add(details.tableDetails.keySet().iterator().next());
		List<Column> selected = new ArrayList<Column>();
		List<Column> groupBy = new ArrayList<Column>();
		Set<String> fieldNames = new LinkedHashSet<String>(fields);
		fieldNames.addAll(groupFields);
		for (String field : fieldNames)
		{
			Column column = column(query, joined, field);
			selected.add(groupFields.isEmpty() || groupFields.contains(field) ? column : column.maximum());
			if (groupFields.isEmpty() || groupFields.contains(field))
			{
				groupBy.add(column);
			}
		}
		selectedFields.clear();
		selectedFields.addAll(fieldNames);
		boolean grouped = !groupFields.isEmpty() || !aggregates.isEmpty();
		if (!grouped)
		{
			for (String tableKey : new ArrayList<String>(joined))
			{
				TableDetails table = details.tableDetails.get(tableKey);
				TableDefinition td = MetaDataUtil.getTableDefinitionByName(table.name);
				for (String pk : td.getPrimaryKey().getColumnList())
				{
					selected.add(0, Column.getColumn(table.alias, pk));
					selectedFields.add(0, null);
				}
			}
		}
		for (Column col : selected)
		{
			query.addSelectColumn(col);
		}
		for (AggregateColumn aggregate : aggregates)
		{
			query.addSelectColumn(aggregate(column(query, joined, aggregate.field), aggregate));
			selectedFields.add(aggregate.field);
		}
		if (grouped)
		{
			query.setGroupByClause(new GroupByClause(groupBy, having));
		}
		if (compare != null)
		{
			query.setCriteria(criteria(query, joined, compare));
		}
		for (SortDetails sort : sorts)
		{
			query.addSortColumn(new SortColumn(column(query, joined, sort.field), sort.ascending));
		}
		return query;
	}

	/** The field of the i-th column of the last select query, or null for a key column. */
	String selectedField(int i)
	{
		return i < selectedFields.size() ? selectedFields.get(i) : null;
	}

	/**
	 * The key of the one-to-many table, not named by the query, that the column (of the last,
	 * ungrouped, select query) belongs to; null for the columns of the other tables.
	 */
	String nestedTable(Column column)
	{
		if (!groupFields.isEmpty() || !aggregates.isEmpty())
		{
			return null;
		}
		for (Map.Entry<String, TableDetails> e : details.tableDetails.entrySet())
		{
			if (e.getValue().alias.equals(column.getTableAlias()))
			{
				return readable(e.getKey()) ? null : e.getKey();
			}
		}
		return null;
	}

	/** The keys of the one-to-many tables, not named by the query, whose fields the last ungrouped select query reads. */
	List<String> nestedTables()
	{
		List<String> tables = new ArrayList<String>();
		if (groupFields.isEmpty() && aggregates.isEmpty())
		{
			for (String field : selectedFields)
			{
				String table = field == null ? null : tableOf(field);
				if (table != null && !readable(table) && !tables.contains(table))
				{
					tables.add(table);
				}
			}
		}
		return tables;
	}

	private static Column aggregate(Column column, AggregateColumn aggregate)
	{
		Column result;
		switch (aggregate.function)
		{
			case "COUNT":
				result = column.count();
				break;
			case "SUMMATION":
				result = column.summation();
				break;
			case "MAXIMUM":
				result = column.maximum();
				break;
			case "MINIMUM":
				result = column.minimum();
				break;
			default:
				throw new IllegalArgumentException("Unknown aggregate " + aggregate.function);
		}
		result.setColumnAlias(aggregate.field);
		return result;
	}

	private Criteria criteria(SelectQuery query, Set<String> joined, Compare c) throws Exception
	{
		if (c.operator != null)
		{
			Criteria left = criteria(query, joined, c.left);
			Criteria right = criteria(query, joined, c.right);
			return "AND".equals(c.operator) ? left.and(right) : left.or(right);
		}
		return c.caseSensitive == null ? new Criteria(column(query, joined, c.field), c.value, c.comparator) : new Criteria(column(query, joined, c.field), c.value, c.comparator, c.caseSensitive);
	}

	/** The column of the field, joining its table (and the tables above it) when not yet joined. */
	private Column column(SelectQuery query, Set<String> joined, String field) throws Exception
	{
		String tableKey = tableOf(field);
		join(query, joined, tableKey);
		TableDetails table = details.tableDetails.get(tableKey);
		return Column.getColumn(table.alias, table.columns.get(field).name);
	}

	private void join(SelectQuery query, Set<String> joined, String tableKey)
	{
		if (joined.contains(tableKey))
		{
			return;
		}
		TableDetails table = details.tableDetails.get(tableKey);
		join(query, joined, table.parenttable);
		TableDetails parent = details.tableDetails.get(table.parenttable);
		query.addJoin(new Join(parent.name, table.name, new String[]{table.parentColumn}, new String[]{table.childColumn}, parent.alias, table.alias, Join.LEFT_JOIN));
		joined.add(tableKey);
	}

	private String tableOf(String field)
	{
		String found = null;
		String oneToMany = null;
		for (Map.Entry<String, TableDetails> e : details.tableDetails.entrySet())
		{
			if (e.getValue().columns.containsKey(field) && readable(e.getKey()))
			{
				if (relationship != null && below(e.getKey(), relationship))
				{
					return e.getKey();
				}
				if (found == null)
				{
					found = e.getKey();
				}
			}
			else if (e.getValue().columns.containsKey(field) && oneToMany == null)
			{
				oneToMany = e.getKey();
			}
		}
		found = found != null ? found : oneToMany;
		if (found == null)
		{
			throw new IllegalArgumentException("Module " + module + " has no field " + field);
		}
		return found;
	}

	/** A one-to-many table, or a table below one, is read only when the query names it. */
	private boolean readable(String tableKey)
	{
		for (String key = tableKey; key != null; key = details.tableDetails.get(key).parenttable)
		{
			if (details.tableDetails.get(key).one2many && !key.equals(relationship))
			{
				return false;
			}
		}
		return true;
	}

	private boolean below(String tableKey, String ancestor)
	{
		for (String key = tableKey; key != null; key = details.tableDetails.get(key).parenttable)
		{
			if (key.equals(ancestor))
			{
				return true;
			}
		}
		return false;
	}
}
