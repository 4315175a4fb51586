/*
 * Stand-in for the maker's persistence API (com.adventnet.persistence.QueryConstructor): builds a
 * SelectQuery of all columns of several tables joined through their foreign keys (read from the
 * live database). A personality is taken as its table plus the tables that refer to it.
 */
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import java.util.ArrayList;
import java.util.List;

/**
 * get starts from the first table and selects all its columns. It joins each later table to the
 * first already joined table that shares a foreign key with it, and throws when there is none; the
 * two-argument form LEFT joins them all. addJoin points each join from the joined table, by its
 * alias, to the new one. getForPersonality skips self-references and duplicate referring tables.
 */
public final class QueryConstructor
{
	private QueryConstructor()
	{
	}

	public static SelectQuery get(List tableNames, Criteria criteria) throws DataAccessException
	{
		boolean[] leftJoins = new boolean[tableNames.size()];
		java.util.Arrays.fill(leftJoins, true);
		return get(tableNames, leftJoins, criteria);
	}

	/** leftJoins[i] tells whether table i is LEFT (true) or INNER joined. */
	public static SelectQuery get(List tableNames, boolean[] leftJoins, Criteria criteria) throws DataAccessException
	{
		String base = (String) tableNames.get(0);
		SelectQuery query = new SelectQueryImpl(Table.getTable(base));
		query.addSelectColumn(Column.getColumn(base, "*"));
		List<String> joined = new ArrayList<String>();
		joined.add(base);
		for (int i = 1; i < tableNames.size(); i++)
		{
			String table = (String) tableNames.get(i);
			ForeignKeyDefinition fk = null;
			for (String other : joined)
			{
				fk = getSuitableFK(table, other);
				if (fk != null)
				{
					break;
				}
			}
			if (fk == null)
			{
				throw new DataAccessException("No foreign key joins " + table + " to " + joined);
			}
			addJoin(query, table, fk, leftJoins == null || leftJoins[i]);
			query.addSelectColumn(Column.getColumn(table, "*"));
			joined.add(table);
		}
		query.setCriteria(criteria);
		return query;
	}

	public static SelectQuery getForPersonality(String personalityName, Criteria criteria) throws DataAccessException
	{
		List<String> tables = new ArrayList<String>();
		tables.add(personalityName);
		try
		{
			for (ForeignKeyDefinition fk : MetaDataUtil.getReferringForeignKeys(personalityName))
			{
				if (!fk.getSlaveTableName().equalsIgnoreCase(personalityName) && !tables.contains(fk.getSlaveTableName()))
				{
					tables.add(fk.getSlaveTableName());
				}
			}
		}
		catch (MetaDataException e)
		{
			throw new DataAccessException(e.getMessage(), e);
		}
		return get(tables, criteria);
	}

	/** A foreign key between the two tables, in either direction; null when there is none. */
	public static ForeignKeyDefinition getSuitableFK(String table, String otherTable) throws DataAccessException
	{
		try
		{
			for (String[] pair : new String[][] { { table, otherTable }, { otherTable, table } })
			{
				TableDefinition td = MetaDataUtil.getTableDefinitionByName(pair[0]);
				if (td != null)
				{
					for (ForeignKeyDefinition fk : td.getForeignKeyList())
					{
						if (fk.getMasterTableName().equalsIgnoreCase(pair[1]))
						{
							return fk;
						}
					}
				}
			}
			return null;
		}
		catch (MetaDataException e)
		{
			throw new DataAccessException(e.getMessage(), e);
		}
	}

	/** Joins the table (not yet in the query) to the other table of the foreign key. */
	public static void addJoin(SelectQuery query, String tableName, ForeignKeyDefinition fk, boolean leftJoin)
	{
		boolean tableIsSlave = fk.getSlaveTableName().equalsIgnoreCase(tableName);
		String other = tableIsSlave ? fk.getMasterTableName() : fk.getSlaveTableName();
		for (Object t : query.getTableList())
		{
			if (((Table) t).getTableName().equalsIgnoreCase(other))
			{
				other = ((Table) t).getTableAlias();
				break;
			}
		}
		String[] tableCols = (tableIsSlave ? fk.getFKColumns() : fk.getReferencedColumns()).toArray(new String[0]);
		String[] otherCols = (tableIsSlave ? fk.getReferencedColumns() : fk.getFKColumns()).toArray(new String[0]);
		query.addJoin(new Join(other, tableName, otherCols, tableCols, leftJoin ? Join.LEFT_JOIN : Join.INNER_JOIN));
	}
}
