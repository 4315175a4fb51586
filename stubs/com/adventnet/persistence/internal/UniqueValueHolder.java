/*
 * Stand-in for the maker's persistence API (com.adventnet.persistence.internal.UniqueValueHolder):
 * the placeholder that a new Row holds for a key the database generates. The insert fills it in,
 * so rows that were given the placeholder receive the generated value.
 */
package com.adventnet.persistence.internal;

import com.adventnet.persistence.Row;

public class UniqueValueHolder implements java.io.Serializable
{
	private final transient Row owner;
	private final String columnName;
	private Object value;

	public UniqueValueHolder(Row owner, String columnName)
	{
		this.owner = owner;
		this.columnName = columnName;
	}

	/** The generated value, or null before the owning row is inserted. */
	public Object getValue()
	{
		return value;
	}

	public void setValue(Object value)
	{
		this.value = value;
	}

	/** The new row whose insert generates the value. */
	public Row getOwner()
	{
		return owner;
	}

	public String getColumnName()
	{
		return columnName;
	}

	@Override
	public String toString()
	{
		return value != null ? value.toString() : "UniqueValueHolder:" + (owner == null ? "" : owner.getTableName()) + "." + columnName;
	}
}
