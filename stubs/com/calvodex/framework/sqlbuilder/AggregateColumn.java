/*
 * Stand-in for the maker's query-builder framework (com.calvodex.framework.sqlbuilder.AggregateColumn):
 * an aggregate (COUNT, SUMMATION, MAXIMUM, MINIMUM) over one API field of a module.
 */
package com.calvodex.framework.sqlbuilder;

public class AggregateColumn
{
	final String field;
	final String function;

	public AggregateColumn(String field, String function)
	{
		this.field = field;
		this.function = function;
	}
}
