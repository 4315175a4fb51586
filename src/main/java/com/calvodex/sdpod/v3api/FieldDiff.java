/*
 * An immutable record of one field's change, read back through its getters and printed by
 * toString.
 */
package com.calvodex.sdpod.v3api;

/**
 * One changed field (or column) of a record, with its old and new value.
 */
public class FieldDiff
{
	private final String fieldOrColName;
	private final String displayName;
	private final Object oldValue;
	private final Object newValue;

	public FieldDiff(String fieldOrColName, Object oldValue, Object newValue)
	{
		this(fieldOrColName, null, oldValue, newValue);
	}

	public FieldDiff(String fieldOrColName, String displayName, Object oldValue, Object newValue)
	{
		this.fieldOrColName = fieldOrColName;
		this.displayName = displayName;
		this.oldValue = oldValue;
		this.newValue = newValue;
	}

	public String getFieldOrColName()
	{
		return fieldOrColName;
	}

	public String getDisplayName()
	{
		// Falls back to the raw field or column name when no display name was given, so the result
		// is null only when both are null.
		return displayName != null ? displayName : fieldOrColName;
	}

	public Object getOldValue()
	{
		return oldValue;
	}

	public Object getNewValue()
	{
		return newValue;
	}

	@Override
	public String toString()
	{
		// For example, field status going from 1 to 2 prints "status: 1 -> 2"; a null value prints
		// as null.
		return fieldOrColName + ": " + oldValue + " -> " + newValue;
	}
}
