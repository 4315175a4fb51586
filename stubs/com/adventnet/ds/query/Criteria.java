/*
 * Stand-in for the maker's query API (com.adventnet.ds.query.Criteria): a comparison of a column
 * with a value (comparator codes of QueryConstants, case flag), or two criteria joined by AND/OR.
 * Rendered to SQL by RelationalAPI and evaluated against Rows in memory by matches().
 */
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;
import java.io.Serializable;

public class Criteria implements Serializable, Cloneable, QueryConstants
{
	private Column column;
	private Object value;
	private int comparator;
	private boolean caseSensitive = true;
	private Criteria left;
	private Criteria right;
	private String operator;

	public Criteria(Column column, Object value, int comparator)
	{
		this(column, value, comparator, true);
	}

	public Criteria(Column column, Object value, int comparator, boolean caseSensitive)
	{
		this.column = column;
		this.value = value;
		this.comparator = comparator;
		this.caseSensitive = caseSensitive;
	}

	private Criteria(Criteria left, String operator, Criteria right)
	{
		this.left = left;
		this.operator = operator;
		this.right = right;
	}

	public Criteria and(Criteria other)
	{
		return other == null ? this : new Criteria(this, " AND ", other);
	}

	public Criteria and(Column col, Object val, int cmp)
	{
		return and(new Criteria(col, val, cmp));
	}

	public Criteria and(Column col, Object val, int cmp, boolean caseSensitive)
	{
		return and(new Criteria(col, val, cmp, caseSensitive));
	}

	public Criteria or(Criteria other)
	{
		return other == null ? this : new Criteria(this, " OR ", other);
	}

	public Criteria or(Column col, Object val, int cmp)
	{
		return or(new Criteria(col, val, cmp));
	}

	public Criteria or(Column col, Object val, int cmp, boolean caseSensitive)
	{
		return or(new Criteria(col, val, cmp, caseSensitive));
	}

	public Column getColumn()
	{
		return column;
	}

	public Object getValue()
	{
		return value;
	}

	public void setValue(Object value)
	{
		this.value = value;
	}

	public int getComparator()
	{
		return comparator;
	}

	public boolean isCaseSensitive()
	{
		return caseSensitive;
	}

	public Criteria getLeftCriteria()
	{
		return left;
	}

	public Criteria getRightCriteria()
	{
		return right;
	}

	/** " AND " or " OR " for a compound criteria, null for a comparison. */
	public String getOperator()
	{
		return operator;
	}

	/** Evaluates this criteria against a row in memory. */
	public boolean matches(Row row)
	{
		return com.adventnet.persistence.internal.CriteriaMatcher.matches(this, row);
	}

	@Override
	public Criteria clone()
	{
		try
		{
			Criteria c = (Criteria) super.clone();
			if (left != null)
			{
				c.left = left.clone();
				c.right = right.clone();
			}
			return c;
		}
		catch (CloneNotSupportedException e)
		{
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString()
	{
		return com.adventnet.db.api.SQLBuilder.inline().criteria(this);
	}
}
