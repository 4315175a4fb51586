/*
 * Holds a shared singleton with a persistence lookup for entity definitions, plus helpers that
 * inspect query criteria and columns. getTableName recurses through a criteria's left and right
 * parts down to the leaf columns. getBaseColumn unwraps function columns down to the column they
 * apply to.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

/**
 * The base of the API's data-object helpers: reading entity definitions and the table a criteria
 * is on.
 */
public class CommonDO
{
	private static final CommonDO INSTANCE = new CommonDO();

	public static CommonDO getInstance()
	{
		return INSTANCE;
	}

	/**
	 * The EntityDefinition row of an API name.
	 */
	public DataObject getEntityDOFromName(String apiName) throws Exception
	{
		// Fetches through DataAccess with an equality criteria on API_NAME, so the data object
		// holds the matching EntityDefinition rows, if any.
		return DataAccess.get("EntityDefinition", new Criteria(Column.getColumn("EntityDefinition", "API_NAME"), apiName, QueryConstants.EQUAL));
	}

	/**
	 * The one table a criteria (and all its parts) is on; refused when its parts are on different
	 * tables.
	 */
	public static String getTableName(Criteria criteria)
	{
		if (criteria.getLeftCriteria() == null && criteria.getRightCriteria() == null)
		{
			// A leaf criteria has one column, and its table alias is what gets compared, so an
			// aliased table reports its alias.
			return criteria.getColumn().getTableAlias();
		}
		String left = getTableName(criteria.getLeftCriteria());
		String right = getTableName(criteria.getRightCriteria());
		// Compares case-insensitively and lets two nulls agree; e.g. leaves on "Asset" and "ASSET"
		// return "Asset", while "Asset" and "Resource" throw. A criteria with only one of its two
		// parts set recurses into null and throws NullPointerException.
		if (left == null ? right != null : !left.equalsIgnoreCase(right))
		{
			throw new IllegalArgumentException("The criteria is on more than one table: " + left + ", " + right);
		}
		return left;
	}

	/**
	 * The column a function column (count, distinct, ...) is computed over, with its name as alias
	 * when it has none; a plain column itself.
	 */
	public Column getBaseColumn(Column column)
	{
		Column base = column;
		// Follows the first function argument repeatedly, so nested functions reach the innermost
		// column; a function whose first argument is not a Column stops the walk at that function
		// column.
		while (base != null && base.getFunction() != null && base.getFunctionArgs() != null && base.getFunctionArgs().length > 0 && base.getFunctionArgs()[0] instanceof Column)
		{
			base = (Column) base.getFunctionArgs()[0];
		}
		if (base != null && base.getColumnAlias() == null)
		{
			// Rebuilds the column with its own name as alias; a column that already has an alias
			// is returned as found.
			base = Column.getColumn(base.getTableAlias(), base.getColumnName(), base.getColumnName());
		}
		return base;
	}
}
