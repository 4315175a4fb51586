/*
 * Part of the stand-in for the maker's persistence API: evaluates a Criteria against a Row in
 * memory, with the same comparator codes and case flag as the SQL rendering.
 */
package com.adventnet.persistence.internal;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Pattern;

public final class CriteriaMatcher
{
	private CriteriaMatcher()
	{
	}

	public static boolean matches(Criteria c, Row row)
	{
		return matches(c, col -> row.get(col.getColumnName()));
	}

	/** Evaluates the criteria with the column values that the resolver gives. */
	public static boolean matches(Criteria c, Function<Column, Object> resolver)
	{
		if (c.getOperator() != null)
		{
			boolean left = matches(c.getLeftCriteria(), resolver);
			return " AND ".equals(c.getOperator()) ? left && matches(c.getRightCriteria(), resolver) : left || matches(c.getRightCriteria(), resolver);
		}
		Object actual = resolver.apply(c.getColumn());
		Object value = c.getValue();
		if (value instanceof DerivedColumn)
		{
			value = subQueryValues((DerivedColumn) value);
		}
		else if (value instanceof Column)
		{
			value = resolver.apply((Column) value);
		}
		boolean ci = !c.isCaseSensitive();
		switch (c.getComparator())
		{
			case QueryConstants.EQUAL:
				return value == null ? actual == null : compare(actual, value, ci) == 0;
			case QueryConstants.NOT_EQUAL:
				return value == null ? actual != null : actual != null && compare(actual, value, ci) != 0;
			case QueryConstants.LIKE:
				return actual != null && like(actual, value, ci);
			case QueryConstants.NOT_LIKE:
				return actual != null && !like(actual, value, ci);
			case QueryConstants.GREATER_EQUAL:
				return actual != null && compare(actual, value, ci) >= 0;
			case QueryConstants.GREATER_THAN:
				return actual != null && compare(actual, value, ci) > 0;
			case QueryConstants.LESS_EQUAL:
				return actual != null && compare(actual, value, ci) <= 0;
			case QueryConstants.LESS_THAN:
				return actual != null && compare(actual, value, ci) < 0;
			case QueryConstants.IN:
				return actual != null && in(actual, value, ci);
			case QueryConstants.NOT_IN:
				return actual != null && !in(actual, value, ci);
			case QueryConstants.STARTS_WITH:
				return actual != null && like(actual, escapeStars(value) + "*", ci);
			case QueryConstants.CONTAINS:
				return actual != null && like(actual, "*" + escapeStars(value) + "*", ci);
			case QueryConstants.ENDS_WITH:
				return actual != null && like(actual, "*" + escapeStars(value), ci);
			case QueryConstants.BETWEEN:
				List<Object> bounds = values(value);
				return actual != null && compare(actual, bounds.get(0), ci) >= 0 && compare(actual, bounds.get(1), ci) <= 0;
			default:
				throw new IllegalArgumentException("Unsupported comparator " + c.getComparator());
		}
	}

	private static String escapeStars(Object value)
	{
		return String.valueOf(value).replace("*", "\\*");
	}

	/** The values of an array, a collection or a single value. */
	public static List<Object> values(Object value)
	{
		if (value instanceof Object[])
		{
			return Arrays.asList((Object[]) value);
		}
		if (value instanceof Collection)
		{
			return new ArrayList<Object>((Collection<?>) value);
		}
		if (value != null && value.getClass().isArray())
		{
			List<Object> list = new ArrayList<Object>();
			for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++)
			{
				list.add(java.lang.reflect.Array.get(value, i));
			}
			return list;
		}
		return java.util.Collections.singletonList(value);
	}

	private static List<Object> subQueryValues(DerivedColumn dc)
	{
		List<Object> list = new ArrayList<Object>();
		try (Connection conn = RelationalAPI.getInstance().getConnection(); DataSet ds = RelationalAPI.getInstance().executeQuery(dc.getSubQuery(), conn))
		{
			while (ds.next())
			{
				list.add(ds.getValue(1));
			}
		}
		catch (Exception e)
		{
			throw new IllegalStateException("Cannot run the sub-query of " + dc.getColumnName(), e);
		}
		return list;
	}

	private static boolean in(Object actual, Object value, boolean ci)
	{
		for (Object v : values(value))
		{
			if (v != null && compare(actual, v, ci) == 0)
			{
				return true;
			}
		}
		return false;
	}

	/** '*' is the wildcard; a backslash escapes a literal '*'. */
	private static boolean like(Object actual, Object pattern, boolean ci)
	{
		String p = String.valueOf(pattern);
		StringBuilder regex = new StringBuilder();
		StringBuilder literal = new StringBuilder();
		for (int i = 0; i < p.length(); i++)
		{
			char ch = p.charAt(i);
			if (ch == '\\' && i + 1 < p.length() && p.charAt(i + 1) == '*')
			{
				literal.append('*');
				i++;
			}
			else if (ch == '*')
			{
				regex.append(Pattern.quote(literal.toString())).append(".*");
				literal.setLength(0);
			}
			else
			{
				literal.append(ch);
			}
		}
		regex.append(Pattern.quote(literal.toString()));
		int flags = Pattern.DOTALL | (ci ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0);
		return Pattern.compile(regex.toString(), flags).matcher(String.valueOf(actual)).matches();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static int compare(Object actual, Object value, boolean ci)
	{
		if (value == null || actual == null)
		{
			return value == actual ? 0 : (actual == null ? -1 : 1);
		}
		if (actual instanceof Number && value instanceof Number)
		{
			if (actual instanceof Double || actual instanceof Float || value instanceof Double || value instanceof Float || actual instanceof java.math.BigDecimal || value instanceof java.math.BigDecimal)
			{
				return new java.math.BigDecimal(actual.toString()).compareTo(new java.math.BigDecimal(value.toString()));
			}
			return Long.compare(((Number) actual).longValue(), ((Number) value).longValue());
		}
		if (actual instanceof Boolean || value instanceof Boolean)
		{
			return toBoolean(actual) == toBoolean(value) ? 0 : 1;
		}
		if (actual instanceof Number && !(value instanceof Number))
		{
			return new java.math.BigDecimal(actual.toString()).compareTo(new java.math.BigDecimal(value.toString().trim()));
		}
		if (actual.getClass() == value.getClass() && actual instanceof Comparable && !(actual instanceof String))
		{
			return ((Comparable) actual).compareTo(value);
		}
		String a = actual.toString();
		String v = value.toString();
		return ci ? a.toLowerCase(Locale.ROOT).compareTo(v.toLowerCase(Locale.ROOT)) : a.compareTo(v);
	}

	private static boolean toBoolean(Object o)
	{
		if (o instanceof Boolean)
		{
			return (Boolean) o;
		}
		String s = String.valueOf(o).trim();
		return "true".equalsIgnoreCase(s) || "1".equals(s);
	}
}
