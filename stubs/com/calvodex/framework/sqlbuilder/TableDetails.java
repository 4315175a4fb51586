/*
 * Stand-in for the maker's query-builder framework (com.calvodex.framework.sqlbuilder.TableDetails):
 * one table of a module: its database name, its alias in queries, its fields by API name, the
 * module table it hangs from (parenttable), whether it holds many rows per parent (one2many),
 * whether its input comes as a sub-object (createsubset, subsetname) and whether it is created at
 * run time (isDynamicTable). The relationship columns join it to its parent table.
 */
package com.calvodex.framework.sqlbuilder;

import java.util.Map;

public class TableDetails
{
	public String name;
	public String alias;
	public Map<String, ColumnDetails> columns;
	public String parenttable;
	public boolean one2many;
	public boolean createsubset;
	public String subsetname;
	public boolean isDynamicTable;
	/** The parent table's column and this table's column that join the two. */
	String parentColumn;
	String childColumn;
}
