/*
 * Part of the stand-in for the maker's relational API: renders the query objects of
 * com.adventnet.ds.query to PostgreSQL SQL, either with '?' parameters (values collected in
 * getParams()) or with the values written inline (getSelectSQL, toString). Identifiers are written
 * unquoted, as the tables were created; column aliases are double-quoted.
 */
package com.adventnet.db.api;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.InsertQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.internal.CriteriaMatcher;
import com.adventnet.persistence.internal.UniqueValueHolder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SQLBuilder
{
	/** Null when values are written inline. */
	private final List<Object> params;
	private final Map<String, String> aliasToTable = new HashMap<String, String>();

	private SQLBuilder(List<Object> params)
	{
		this.params = params;
	}

	/**
	 * An unqualified column name, quoted in lower case: the same column as the unquoted name of a
	 * table created unquoted, and safe for names that are SQL keywords (TO).
	 */
	public static String name(String columnName)
	{
		return "\"" + columnName.toLowerCase(Locale.ROOT) + "\"";
	}

	public static SQLBuilder inline()
	{
		return new SQLBuilder(null);
	}

	public static SQLBuilder prepared()
	{
		return new SQLBuilder(new ArrayList<Object>());
	}

	public List<Object> getParams()
	{
		return params;
	}

	private void addTable(Table t)
	{
		aliasToTable.put(t.getTableAlias().toLowerCase(Locale.ROOT), t.getTableName());
	}

	private void addTables(SelectQuery q)
	{
		for (Object t : q.getTableList())
		{
			addTable((Table) t);
		}
		for (Object j : q.getJoins())
		{
			addTable(((Join) j).getBaseTable());
		}
	}

	private String tableFor(String alias)
	{
		if (alias == null)
		{
			return null;
		}
		String t = aliasToTable.get(alias.toLowerCase(Locale.ROOT));
		return t == null ? alias : t;
	}

	private ColumnDefinition definition(Column col)
	{
		if (col == null || col.getFunction() != null || col instanceof DerivedColumn || col.getTableAlias() == null)
		{
			return null;
		}
		TableDefinition td = MetaDataUtil.getCachedDefinition(tableFor(col.getTableAlias()), col.getColumnName());
		return td == null ? null : td.getColumnDefinitionByName(col.getColumnName());
	}

	private static Object convert(ColumnDefinition cd, Object value)
	{
		if (value instanceof UniqueValueHolder)
		{
			value = ((UniqueValueHolder) value).getValue();
		}
		if (cd == null || value == null)
		{
			return value;
		}
		try
		{
			return cd.convert(value);
		}
		catch (RuntimeException e)
		{
			return value;
		}
	}

	/** A value as '?' (collected) or as an inline literal. */
	private String value(Object v)
	{
		if (v instanceof UniqueValueHolder)
		{
			v = ((UniqueValueHolder) v).getValue();
		}
		if (params != null)
		{
			params.add(v);
			return "?";
		}
		if (v == null)
		{
			return "NULL";
		}
		if (v instanceof Number || v instanceof Boolean)
		{
			return v.toString();
		}
		return "'" + v.toString().replace("'", "''") + "'";
	}

	/** The SQL expression of a column, without its alias. */
	public String column(Column col)
	{
		if (col instanceof DerivedColumn)
		{
			return "(" + select(((DerivedColumn) col).getSubQuery()) + ")";
		}
		String fn = col.getFunction();
		if (fn == null)
		{
			if (col.getTableAlias() == null)
			{
				return "*".equals(col.getColumnName()) ? "*" : "\"" + col.getColumnName() + "\"";
			}
			return col.getTableAlias() + "." + col.getColumnName();
		}
		Object[] args = col.getFunctionArgs();
		if ("DISTINCT".equals(fn))
		{
			return "DISTINCT " + column((Column) args[0]);
		}
		if ("COUNT".equals(fn) && args[0] instanceof Column && "*".equals(((Column) args[0]).getColumnName()) && ((Column) args[0]).getFunction() == null)
		{
			return "COUNT(*)";
		}
		StringBuilder sb = new StringBuilder(fn).append('(');
		for (int i = 0; i < args.length; i++)
		{
			sb.append(i > 0 ? ", " : "").append(args[i] instanceof Column ? column((Column) args[i]) : value(args[i]));
		}
		return sb.append(')').toString();
	}

	/** The selected columns with '*' replaced by the table's columns (when its definition is known). */
	public List<Column> selectColumns(SelectQuery q)
	{
		addTables(q);
		List<Column> result = new ArrayList<Column>();
		for (Object o : q.getSelectColumns())
		{
			Column col = (Column) o;
			if (col.getFunction() == null && "*".equals(col.getColumnName()) && col.getTableAlias() == null)
			{
				// '*' of no table: the columns of every table of the query
				for (Object t : q.getTableList())
				{
					Table table = (Table) t;
					TableDefinition d = MetaDataUtil.getCachedDefinition(table.getTableName(), null);
					for (Object name : d != null ? d.getColumnNames() : new ArrayList<Object>())
					{
						result.add(Column.getColumn(table.getTableAlias(), (String) name));
					}
				}
				continue;
			}
			TableDefinition td = col.getFunction() == null && "*".equals(col.getColumnName()) && col.getTableAlias() != null
				? MetaDataUtil.getCachedDefinition(tableFor(col.getTableAlias()), null) : null;
			if (td == null)
			{
				result.add(col);
			}
			else
			{
				for (Object name : td.getColumnNames())
				{
					result.add(Column.getColumn(col.getTableAlias(), (String) name));
				}
			}
		}
		return result;
	}

	public String select(SelectQuery q)
	{
		List<Column> cols = selectColumns(q);
		StringBuilder sb = new StringBuilder("SELECT ");
		if (q.isDistinct() || cols.stream().anyMatch(c -> "DISTINCT".equals(c.getFunction())))
		{
			sb.append("DISTINCT ");
		}
		for (int i = 0; i < cols.size(); i++)
		{
			Column col = cols.get(i);
			// a distinct() column makes the whole select DISTINCT
			String expr = "DISTINCT".equals(col.getFunction()) ? column((Column) col.getFunctionArgs()[0]) : column(col);
			sb.append(i > 0 ? ", " : "").append(expr);
			if (!"*".equals(col.getColumnName()) || col.getFunction() != null)
			{
				String alias = col.getColumnAlias() != null ? col.getColumnAlias() : col.getColumnName();
				sb.append(" \"").append(alias.replace("\"", "")).append('"');
			}
		}
		Table base = q.getTableList().get(0);
		sb.append(" FROM ").append(base);
		List<String> aliases = new ArrayList<String>();
		aliases.add(base.getTableAlias().toLowerCase(Locale.ROOT));
		for (Object o : q.getJoins())
		{
			Join j = (Join) o;
			// a join whose base alias no table before it carries brings its base table in under that
			// alias, with no condition to the tables before it
			if (!aliases.contains(j.getBaseTableAlias().toLowerCase(Locale.ROOT)))
			{
				sb.append(" CROSS JOIN ").append(j.getBaseTable());
				aliases.add(j.getBaseTableAlias().toLowerCase(Locale.ROOT));
			}
			aliases.add(j.getReferencedTableAlias().toLowerCase(Locale.ROOT));
			sb.append(join(j));
		}
		if (q.getCriteria() != null)
		{
			sb.append(" WHERE ").append(criteria(q.getCriteria()));
		}
		GroupByClause gb = q.getGroupByClause();
		if (gb != null && !gb.getGroupByColumns().isEmpty())
		{
			sb.append(" GROUP BY ");
			List<?> gcols = gb.getGroupByColumns();
			for (int i = 0; i < gcols.size(); i++)
			{
				sb.append(i > 0 ? ", " : "").append(column((Column) gcols.get(i)));
			}
			if (gb.getCriteriaForHavingClause() != null)
			{
				sb.append(" HAVING ").append(criteria(gb.getCriteriaForHavingClause()));
			}
		}
		List<?> sorts = q.getSortColumns();
		for (int i = 0; i < sorts.size(); i++)
		{
			SortColumn sc = (SortColumn) sorts.get(i);
			String expr = column(sc.getColumn());
			ColumnDefinition cd = definition(sc.getColumn());
			if (!sc.isCaseSensitive() && cd != null && "CHAR".equals(cd.getDataType()))
			{
				expr = "LOWER(" + expr + ")";
			}
			sb.append(i > 0 ? ", " : " ORDER BY ").append(expr).append(sc.isAscending() ? " ASC" : " DESC").append(sc.isNullsFirst() ? " NULLS FIRST" : " NULLS LAST");
		}
		Range range = q.getRange();
		if (range != null)
		{
			if (range.getNumberOfObjects() > 0)
			{
				sb.append(" LIMIT ").append(range.getNumberOfObjects());
			}
			if (range.getOffset() > 0)
			{
				sb.append(" OFFSET ").append(range.getOffset());
			}
		}
		return sb.toString();
	}

	private String join(Join j)
	{
		addTable(j.getBaseTable());
		addTable(j.getReferencedTable());
		StringBuilder sb = new StringBuilder(j.getJoinType() == Join.INNER_JOIN ? " INNER JOIN " : " LEFT JOIN ");
		sb.append(j.getReferencedTable()).append(" ON ");
		List<String> conds = new ArrayList<String>();
		for (int i = 0; i < j.getNumberOfColumns(); i++)
		{
			conds.add(j.getBaseTableAlias() + "." + j.getBaseTableColumn(i) + " = " + j.getReferencedTableAlias() + "." + j.getReferencedTableColumn(i));
		}
		if (j.getCriteria() != null)
		{
			conds.add("(" + criteria(j.getCriteria()) + ")");
		}
		return sb.append(conds.isEmpty() ? "1=1" : String.join(" AND ", conds)).toString();
	}

	public String criteria(Criteria c)
	{
		if (c.getOperator() != null)
		{
			return "(" + criteria(c.getLeftCriteria()) + c.getOperator().toUpperCase(Locale.ROOT) + criteria(c.getRightCriteria()) + ")";
		}
		Column col = c.getColumn();
		ColumnDefinition cd = definition(col);
		boolean textColumn = cd == null || "CHAR".equals(cd.getDataType());
		String lhs = column(col);
		Object v = c.getValue();
		boolean ci = !c.isCaseSensitive();
		int cmp = c.getComparator();
		if (v instanceof DerivedColumn)
		{
			if (cmp == QueryConstants.IN || cmp == QueryConstants.NOT_IN)
			{
				return lhs + (cmp == QueryConstants.IN ? " IN " : " NOT IN ") + column((Column) v);
			}
			return lhs + operator(cmp) + column((Column) v);
		}
		if (v instanceof Column)
		{
			String rhs = column((Column) v);
			if (ci && textColumn)
			{
				lhs = "LOWER(" + lhs + ")";
				rhs = "LOWER(" + rhs + ")";
			}
			return lhs + operator(cmp) + rhs;
		}
		switch (cmp)
		{
			case QueryConstants.EQUAL:
			case QueryConstants.NOT_EQUAL:
				if (v == null || (v instanceof UniqueValueHolder && ((UniqueValueHolder) v).getValue() == null))
				{
					return lhs + (cmp == QueryConstants.EQUAL ? " IS NULL" : " IS NOT NULL");
				}
				return compare(lhs, cmp, convert(cd, v), ci && textColumn);
			case QueryConstants.GREATER_EQUAL:
			case QueryConstants.GREATER_THAN:
			case QueryConstants.LESS_EQUAL:
			case QueryConstants.LESS_THAN:
				return compare(lhs, cmp, convert(cd, v), ci && textColumn);
			case QueryConstants.LIKE:
			case QueryConstants.NOT_LIKE:
				return like(lhs, textColumn, cmp == QueryConstants.NOT_LIKE, likePattern(String.valueOf(v)), ci);
			case QueryConstants.STARTS_WITH:
				return like(lhs, textColumn, false, escapeLike(String.valueOf(v)) + "%", ci);
			case QueryConstants.CONTAINS:
				return like(lhs, textColumn, false, "%" + escapeLike(String.valueOf(v)) + "%", ci);
			case QueryConstants.ENDS_WITH:
				return like(lhs, textColumn, false, "%" + escapeLike(String.valueOf(v)), ci);
			case QueryConstants.IN:
			case QueryConstants.NOT_IN:
				List<String> items = new ArrayList<String>();
				boolean lower = ci && textColumn;
				for (Object item : CriteriaMatcher.values(v))
				{
					if (item != null)
					{
						Object conv = convert(cd, item);
						items.add(value(lower && conv instanceof String ? ((String) conv).toLowerCase(Locale.ROOT) : conv));
					}
				}
				if (items.isEmpty())
				{
					return cmp == QueryConstants.IN ? "1=0" : "1=1";
				}
				return (lower ? "LOWER(" + lhs + ")" : lhs) + (cmp == QueryConstants.IN ? " IN (" : " NOT IN (") + String.join(", ", items) + ")";
			case QueryConstants.BETWEEN:
				List<Object> bounds = CriteriaMatcher.values(v);
				return lhs + " BETWEEN " + value(convert(cd, bounds.get(0))) + " AND " + value(convert(cd, bounds.get(1)));
			default:
				throw new IllegalArgumentException("Unsupported comparator " + cmp + " on " + lhs);
		}
	}

	private String compare(String lhs, int cmp, Object v, boolean lower)
	{
		if (lower && v instanceof String)
		{
			return "LOWER(" + lhs + ")" + operator(cmp) + value(((String) v).toLowerCase(Locale.ROOT));
		}
		return lhs + operator(cmp) + value(v);
	}

	private String like(String lhs, boolean textColumn, boolean not, String pattern, boolean ci)
	{
		String expr = textColumn ? lhs : "CAST(" + lhs + " AS VARCHAR)";
		return expr + (not ? " NOT" : "") + (ci ? " ILIKE " : " LIKE ") + value(pattern);
	}

	private static String escapeLike(String s)
	{
		return s.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
	}

	/** '*' is the wildcard; a backslash before '*' keeps it literal. */
	private static String likePattern(String s)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++)
		{
			char ch = s.charAt(i);
			if (ch == '\\' && i + 1 < s.length() && s.charAt(i + 1) == '*')
			{
				sb.append('*');
				i++;
			}
			else if (ch == '*')
			{
				sb.append('%');
			}
			else
			{
				sb.append(escapeLike(String.valueOf(ch)));
			}
		}
		return sb.toString();
	}

	private static String operator(int cmp)
	{
		switch (cmp)
		{
			case QueryConstants.EQUAL:
				return " = ";
			case QueryConstants.NOT_EQUAL:
				return " <> ";
			case QueryConstants.GREATER_EQUAL:
				return " >= ";
			case QueryConstants.GREATER_THAN:
				return " > ";
			case QueryConstants.LESS_EQUAL:
				return " <= ";
			case QueryConstants.LESS_THAN:
				return " < ";
			case QueryConstants.LIKE:
				return " LIKE ";
			case QueryConstants.NOT_LIKE:
				return " NOT LIKE ";
			default:
				throw new IllegalArgumentException("Unsupported comparator " + cmp + " with a column value");
		}
	}

	/** Rows of the table selected through its joins, as a ctid sub-select; null without joins. */
	private String joinedRows(String tableName, List<?> joins, Criteria criteria)
	{
		if (joins.isEmpty())
		{
			return null;
		}
		StringBuilder sb = new StringBuilder(tableName).append(".ctid IN (SELECT ").append(tableName).append(".ctid FROM ").append(tableName);
		for (Object j : joins)
		{
			sb.append(join((Join) j));
		}
		if (criteria != null)
		{
			sb.append(" WHERE ").append(criteria(criteria));
		}
		return sb.append(')').toString();
	}

	public String update(UpdateQuery uq)
	{
		String table = uq.getTableName();
		addTable(new Table(table));
		TableDefinition td = MetaDataUtil.getCachedDefinition(table, null);
		StringBuilder sb = new StringBuilder("UPDATE ").append(table).append(" SET ");
		int i = 0;
		// Values taken from joined tables are selected with the joined rows and set through UPDATE ... FROM.
		List<String> joinedValues = new ArrayList<String>();
		for (Object o : uq.getUpdateColumnsList().entrySet())
		{
			Map.Entry<?, ?> e = (Map.Entry<?, ?>) o;
			String col = (String) e.getKey();
			Object v = e.getValue();
			sb.append(i++ > 0 ? ", " : "").append(name(col)).append(" = ");
			if (v instanceof Column && !uq.getJoins().isEmpty())
			{
				joinedValues.add(column((Column) v) + " AS sd_v" + joinedValues.size());
				sb.append("sd_j.sd_v").append(joinedValues.size() - 1);
			}
			else if (v instanceof Column)
			{
				sb.append(column((Column) v));
			}
			else
			{
				ColumnDefinition cd = td == null ? null : td.getColumnDefinitionByName(col);
				sb.append(value(convert(cd, v)));
			}
		}
		if (!joinedValues.isEmpty())
		{
			sb.append(" FROM (SELECT ").append(table).append(".ctid AS sd_ctid, ").append(String.join(", ", joinedValues)).append(" FROM ").append(table);
			for (Object j : uq.getJoins())
			{
				sb.append(join((Join) j));
			}
			if (uq.getCriteria() != null)
			{
				sb.append(" WHERE ").append(criteria(uq.getCriteria()));
			}
			return sb.append(") sd_j WHERE ").append(table).append(".ctid = sd_j.sd_ctid").toString();
		}
		String where = joinedRows(table, uq.getJoins(), uq.getCriteria());
		if (where == null && uq.getCriteria() != null)
		{
			where = criteria(uq.getCriteria());
		}
		return where == null ? sb.toString() : sb.append(" WHERE ").append(where).toString();
	}

	public String delete(DeleteQuery dq)
	{
		return delete(dq.getTableName(), dq.getJoins(), dq.getCriteria());
	}

	public String delete(String table, List<?> joins, Criteria criteria)
	{
		addTable(new Table(table));
		StringBuilder sb = new StringBuilder("DELETE FROM ").append(table);
		String where = joinedRows(table, joins, criteria);
		if (where == null && criteria != null)
		{
			where = criteria(criteria);
		}
		return where == null ? sb.toString() : sb.append(" WHERE ").append(where).toString();
	}

	public String insert(InsertQueryImpl iq)
	{
		List<String> cols = new ArrayList<String>();
		for (String col : iq.getColumns())
		{
			cols.add(name(col));
		}
		return "INSERT INTO " + iq.getTableName() + " (" + String.join(", ", cols) + ") " + select(iq.getSelectQuery());
	}
}
