/*
 * Adds LEFT joins from an entity's table to further tables, using the "joins" list in the entity's
 * metadata. Also collects the table aliases that criteria and columns refer to.
 */
package com.calvodex.sdpod.v3api.entity.metadata;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.List;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Joins to a select query the tables of an entity that the query names but does not join yet.
 */
public class DynamicTableJoinUtil
{
	/**
	 * Joins each table to the entity's table as the entity's metadata joins it ("joins"); refused
	 * for a table the entity does not join.
	 */
	public static void addJoinToSelectQueryUsingTables(SelectQuery selectQuery, Entity entity, List<String> tables)
	{
		for (String table : tables)
		{
			JSONObject join = null;
			JSONArray joins = entity.getMeta().optJSONArray("joins");
			// Table names compare without case and the scan does not stop at a match, so when two
			// join entries name the same table the last one is used.
			for (int i = 0; joins != null && i < joins.length(); i++)
			{
				if (joins.getJSONObject(i).getString("table").equalsIgnoreCase(table))
				{
					join = joins.getJSONObject(i);
				}
			}
			if (join == null)
			{
				throw new IllegalArgumentException("The entity " + entity.getName() + " does not join the table " + table);
			}
			// The "columns" and "ref_columns" arrays pair up by position, and the joined table is
			// named as the metadata spells it.
			selectQuery.addJoin(new Join(entity.getTableName(), join.getString("table"), toArray(join.getJSONArray("columns")), toArray(join.getJSONArray("ref_columns")), Join.LEFT_JOIN));
		}
	}

	private static String[] toArray(JSONArray values)
	{
		String[] out = new String[values.length()];
		for (int i = 0; i < out.length; i++)
		{
			out[i] = values.getString(i);
		}
		return out;
	}

	/**
	 * Hands the table of each column of the criteria (and of its parts) to the consumer; depth is
	 * how deep in the criteria this part lies.
	 */
	public static void getColumnTableAliases(Criteria criteria, Consumer<String> consumer, int depth)
	{
		if (criteria == null)
		{
			return;
		}
		// A criteria with parts is only a node: its own column is ignored and both parts are
		// searched. A leaf gives its column and, when it is compared with another column, that
		// column too.
		if (criteria.getLeftCriteria() != null || criteria.getRightCriteria() != null)
		{
			getColumnTableAliases(criteria.getLeftCriteria(), consumer, depth + 1);
			getColumnTableAliases(criteria.getRightCriteria(), consumer, depth + 1);
			return;
		}
		accept(criteria.getColumn(), consumer);
		if (criteria.getValue() instanceof Column)
		{
			accept((Column) criteria.getValue(), consumer);
		}
	}

	/** Hands the table of each column to the consumer. */
	public static void getColumnTableAliases(List<Column> columns, Consumer<String> consumer)
	{
		for (Column column : columns)
		{
			accept(column, consumer);
		}
	}

	private static void accept(Column column, Consumer<String> consumer)
	{
		// Function columns without a table alias are unwrapped through their first argument, so a
		// function over a column of alias T hands on T; a column with no alias at any level hands
		// on nothing.
		while (column != null && column.getTableAlias() == null && column.getFunctionArgs() != null && column.getFunctionArgs().length > 0 && column.getFunctionArgs()[0] instanceof Column)
		{
			column = (Column) column.getFunctionArgs()[0];
		}
		if (column != null && column.getTableAlias() != null)
		{
			consumer.accept(column.getTableAlias());
		}
	}
}
