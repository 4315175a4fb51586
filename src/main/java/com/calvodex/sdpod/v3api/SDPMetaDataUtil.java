/*
 * Builds query shells and join-column lookups for entities whose data spans several tables, both
 * from QueryConstructor's foreign-key metadata. Callers add their own select columns to the
 * returned query.
 */
package com.calvodex.sdpod.v3api;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.QueryConstructor;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Arrays;
import java.util.List;

/**
 * Table-level metadata for the API: the query over an entity's tables and the column by which one
 * table refers to another.
 */
public class SDPMetaDataUtil
{
	private SDPMetaDataUtil()
	{
	}

	/**
	 * A query over the tables, the first as base and the others left-joined to it along their
	 * foreign keys.
	 */
	public static SelectQuery getSelectQueryWithoutSelectColumns(List tables) throws Exception
	{
		// A single table needs no join, so a plain query on it is returned.
		if (tables.size() == 1)
		{
			return new SelectQueryImpl(Table.getTable((String) tables.get(0)));
		}
		// Every table after the first is left-joined, so base rows without a related row still
		// come back.
		boolean[] leftJoins = new boolean[tables.size()];
		Arrays.fill(leftJoins, true);
		SelectQuery sq = QueryConstructor.get(tables, leftJoins, null);
		// QueryConstructor.get fills in select columns; they are removed while iterating over a
		// copied array, so the removals don't disturb the live list.
		for (Object col : sq.getSelectColumns().toArray())
		{
			sq.removeSelectColumn((Column) col);
		}
		return sq;
	}

	/**
	 * The column of childTable that refers to parentTable (its foreign key), else the parent
	 * entity's identifier column.
	 */
	public static String getReferringColumnName(String parentTable, String childTable, Entity entity) throws Exception
	{
		ForeignKeyDefinition fk = QueryConstructor.getSuitableFK(childTable, parentTable);
		if (fk != null)
		{
			// The key may point either way: when childTable holds it, its own column is returned,
			// otherwise the referenced column. Only the first column of a multi-column key is
			// used.
			return fk.getSlaveTableName().equalsIgnoreCase(childTable) ? fk.getFKColumns().get(0) : fk.getReferencedColumns().get(0);
		}
		// With no foreign key and no entity, the result is null.
		return entity != null ? entity.getIdentifierField().getColumnName() : null;
	}

	public static String getReferringColumnName(String parentTable, String childTable) throws Exception
	{
		return getReferringColumnName(parentTable, childTable, null);
	}
}
