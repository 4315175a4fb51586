/*
 * Carries one layout field's values as Layout.parse read them; all four are fixed at construction
 * and never change.
 */
package com.calvodex.servicedesk.utils;

/**
 * A field placed on a layout: the field's id (null for a field not saved yet), name and the
 * layout's mandatory and unique flags.
 */
public class LayoutField
{
	/**
	 * Null when the layout JSON gave no id or gave it as null.
	 */
	private final Long id;
	private final String name;
	private final boolean mandatory;
	private final boolean unique;

	public LayoutField(Long id, String name, boolean mandatory, boolean unique)
	{
		this.id = id;
		this.name = name;
		this.mandatory = mandatory;
		this.unique = unique;
	}

	/** The layout requires a value. */
	public boolean isMandatory()
	{
		return mandatory;
	}

	/** No two records may share the value. */
	public boolean isUnique()
	{
		return unique;
	}

	public Long getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}
}
