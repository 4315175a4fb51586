/*
 * Stand-in for the maker's query-builder framework (com.calvodex.framework.sqlbuilder.SortDetails):
 * the order of a query's rows by one API field of a module.
 */
package com.calvodex.framework.sqlbuilder;

public class SortDetails
{
	final String field;
	final boolean ascending;

	public SortDetails(String field, boolean ascending)
	{
		this.field = field;
		this.ascending = ascending;
	}
}
