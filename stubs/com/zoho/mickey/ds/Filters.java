/*
 * Stand-in for the maker's in-memory record store (com.zoho.mickey.ds.Filters): the filters on
 * records that the callers use.
 */
package com.zoho.mickey.ds;

import java.util.Objects;

public final class Filters
{
	private Filters()
	{
	}

	/** The column's value equals the value (numbers by value). */
	public static Filter equal(String column, Object value)
	{
		return record -> {
			Object have = record.get(column);
			if (have instanceof Number && value instanceof Number)
			{
				return ((Number) have).longValue() == ((Number) value).longValue();
			}
			return Objects.equals(have, value);
		};
	}
}
