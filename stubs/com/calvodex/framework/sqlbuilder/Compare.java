/*
 * Stand-in for the maker's query-builder framework (com.calvodex.framework.sqlbuilder.Compare): a
 * condition on a module's API fields (field name, value, comparator code as in QueryConstants),
 * combined left to right with and/or into a new condition, as Criteria is over table columns.
 */
package com.calvodex.framework.sqlbuilder;

public class Compare
{
	final String field;
	final Object value;
	final int comparator;
	/** Whether a text comparison heeds case (the Criteria default when not given). */
	Boolean caseSensitive;
	final Compare left;
	final Compare right;
	/** "AND" or "OR" for a combined condition, null for a single one. */
	final String operator;

	public Compare(String field, Object value, int comparator)
	{
		this.field = field;
		this.value = value;
		this.comparator = comparator;
		this.left = null;
		this.right = null;
		this.operator = null;
	}

	Compare(Compare left, String operator, Compare right)
	{
		this.field = null;
		this.value = null;
		this.comparator = -1;
		this.left = left;
		this.right = right;
		this.operator = operator;
	}

	public Compare and(String field, Object value, int comparator)
	{
		return new Compare(this, "AND", new Compare(field, value, comparator));
	}

	public Compare and(String field, Object value, int comparator, Boolean caseSensitive)
	{
		Compare condition = new Compare(field, value, comparator);
		condition.caseSensitive = caseSensitive;
		return new Compare(this, "AND", condition);
	}

	public Compare or(String field, Object value, int comparator)
	{
		return new Compare(this, "OR", new Compare(field, value, comparator));
	}
}
