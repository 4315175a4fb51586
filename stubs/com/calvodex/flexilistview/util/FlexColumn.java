/*
 * Stand-in for the maker's flexible list view (com.calvodex.flexilistview.util.FlexColumn): one
 * column of a flexible list view, as its pre-processor sees it.
 */
package com.calvodex.flexilistview.util;

public class FlexColumn
{
	/** Column name in its table. */
	public String name;
	/** Header text. */
	public String display;
	/** Data type; "custom" for a column no table holds. */
	public String type;
	public String tablename;
	/** Column alias in the query and its result. */
	public String alias;
	/** The view's key column: selected, but neither shown nor exported. */
	public boolean ispkcolumn;

	public FlexColumn(String name, String display, String type, String tablename, String alias, boolean ispkcolumn)
	{
		this.name = name;
		this.display = display;
		this.type = type;
		this.tablename = tablename;
		this.alias = alias;
		this.ispkcolumn = ispkcolumn;
	}
}
