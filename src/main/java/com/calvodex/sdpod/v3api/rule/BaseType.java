/*
 * Wraps one value from a rule or a record field and supplies the loose comparisons that rule
 * conditions use. matches and compareTo try, in order, emptiness, record identity, numeric value
 * and finally case-insensitive text, so "10" and 10.0 are equal and "Open" matches "open".
 * JSONObject.NULL is turned into Java null when the object is built, so later checks only need to
 * test for null.
 */
package com.calvodex.sdpod.v3api.rule;

import java.math.BigDecimal;

import org.json.JSONObject;

/**
 * One value of a rule or of a record field: a string, number, boolean, record (JSON object) or
 * null, compared the way the rule conditions need.
 */
public class BaseType
{
	private final Object value;

	private BaseType(Object value)
	{
		this.value = value == JSONObject.NULL ? null : value;
	}

	public static BaseType getBaseType(Object value)
	{
		return new BaseType(value);
	}

	public Object getValue()
	{
		return value;
	}

	boolean isNull()
	{
		// Blank text counts the same as no value, so a blank field and a null rule value match
		// each other.
		return value == null || "".equals(value);
	}

	/** The value as text; a record reads as its name, else its id. */
	String asText()
	{
		if (value instanceof JSONObject)
		{
			JSONObject record = (JSONObject) value;
			return record.has("name") ? record.optString("name") : record.optString("id");
		}
		return value == null ? "" : String.valueOf(value);
	}

	private BigDecimal asNumber()
	{
		// A record is compared numerically by its id, so {"id": 5} and "5" both read as 5.
		Object v = value instanceof JSONObject ? ((JSONObject) value).opt("id") : value;
		if (v instanceof Number || v instanceof String)
		{
			try
			{
				// trim lets " 42 " parse; text that is not a decimal number, such as "abc", gives
				// null, and the comparison falls back to text.
				return new BigDecimal(String.valueOf(v).trim());
			}
			catch (NumberFormatException e)
			{
				return null;
			}
		}
		return null;
	}

	/**
	 * Whether the two values are the same: records by id (or a record and its id or name),
	 * numbers by value, others as text, ignoring case.
	 */
	boolean matches(BaseType other)
	{
		if (isNull() || other.isNull())
		{
			// Two empty values match; an empty value never matches a non-empty one.
			return isNull() && other.isNull();
		}
		if (value instanceof JSONObject && other.value instanceof JSONObject)
		{
			return ((JSONObject) value).optString("id").equals(((JSONObject) other.value).optString("id"));
		}
		if (value instanceof JSONObject || other.value instanceof JSONObject)
		{
			JSONObject record = (JSONObject) (value instanceof JSONObject ? value : other.value);
			String text = (value instanceof JSONObject ? other : this).asText();
			// Against a bare value, a record matches when the value equals its id exactly or its
			// name ignoring case: {"id":"3","name":"High"} matches both "3" and "high".
			return text.equals(record.optString("id")) || text.equalsIgnoreCase(record.optString("name"));
		}
		BigDecimal a = asNumber();
		BigDecimal b = other.asNumber();
		if (a != null && b != null)
		{
			// compareTo rather than equals, so 2.0 and 2 match even though their scales differ.
			return a.compareTo(b) == 0;
		}
		return asText().equalsIgnoreCase(other.asText());
	}

	/** Orders two numbers (or two texts when either is not a number). */
	int compareTo(BaseType other)
	{
		BigDecimal a = asNumber();
		BigDecimal b = other.asNumber();
		if (a != null && b != null)
		{
			return a.compareTo(b);
		}
		// Mixed or non-numeric values use case-insensitive text order, which puts "10" before
		// "9a".
		return asText().compareToIgnoreCase(other.asText());
	}

	@Override
	public String toString()
	{
		return asText();
	}
}
