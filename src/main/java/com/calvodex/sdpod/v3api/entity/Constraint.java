/*
 * An immutable name and value pair. The value is kept as a plain object, so callers cast it to the
 * type they expect.
 */
package com.calvodex.sdpod.v3api.entity;

/**
 * A limit the host puts on a field's value (for example max_length or max_options), by name.
 */
public class Constraint
{
	private final String name;
	private final Object value;

	public Constraint(String name, Object value)
	{
		this.name = name;
		this.value = value;
	}

	public String getName()
	{
		return name;
	}

	public Object getValue()
	{
		return value;
	}
}
