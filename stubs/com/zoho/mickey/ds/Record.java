/*
 * Stand-in for the maker's in-memory record store (com.zoho.mickey.ds.Record): one row of a
 * query's result, its values by column name (any case).
 */
package com.zoho.mickey.ds;

import java.util.Map;
import java.util.TreeMap;

public class Record
{
	/** Where a record's values live; this stand-in keeps every record in memory. */
	public enum Type
	{
		IN_MEMORY
	}

	private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

	Record(Map<String, Object> values)
	{
		this.values.putAll(values);
	}

	public Object get(String column)
	{
		return values.get(column);
	}

	public Long getLong(String column)
	{
		Object value = values.get(column);
		return value == null ? null : value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
	}

	public String getString(String column)
	{
		Object value = values.get(column);
		return value == null ? null : value.toString();
	}
}
