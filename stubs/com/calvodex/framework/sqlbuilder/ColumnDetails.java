/*
 * Stand-in for the maker's query-builder framework (com.calvodex.framework.sqlbuilder.ColumnDetails):
 * one field of a module: its database column (name), API name (alias), input and JSON names,
 * display name, kind ("date" or null), input pattern and validation flags.
 */
package com.calvodex.framework.sqlbuilder;

public class ColumnDetails
{
	public String name;
	public String alias;
	public String type;
	public String inputField;
	public String jsonname;
	public String displayname;
	public String regex;
	public boolean dbvalidation;
	public boolean hasSubset;
	/** For a date field: whether a bare date means the end of that day. */
	public Boolean isenddate;
}
