/*
 * Stand-in for the maker's query API (com.adventnet.ds.query.Join): a LEFT (1) or INNER (2) join
 * of a referenced table to a base table, on column pairs or on a criteria.
 */
package com.adventnet.ds.query;

import java.io.Serializable;

public class Join implements Serializable, Cloneable
{
	public static final int LEFT_JOIN = 1;
	public static final int INNER_JOIN = 2;

	private final Table baseTable;
	private final Table referencedTable;
	private final String[] baseTableColumns;
	private final String[] referencedTableColumns;
	private Criteria criteria;
	private final int joinType;

	public Join(String baseTable, String referencedTable, String[] baseTableColumns, String[] referencedTableColumns, int joinType)
	{
		this(baseTable, referencedTable, baseTableColumns, referencedTableColumns, baseTable, referencedTable, joinType);
	}

	public Join(String baseTable, String referencedTable, String[] baseTableColumns, String[] referencedTableColumns, String baseTableAlias, String referencedTableAlias, int joinType)
	{
		this(new Table(baseTable, baseTableAlias), new Table(referencedTable, referencedTableAlias), baseTableColumns, referencedTableColumns, joinType);
	}

	public Join(Table baseTable, Table referencedTable, String[] baseTableColumns, String[] referencedTableColumns, int joinType)
	{
		this.baseTable = baseTable;
		this.referencedTable = referencedTable;
		this.baseTableColumns = baseTableColumns;
		this.referencedTableColumns = referencedTableColumns;
		this.joinType = joinType;
	}

	public Join(String baseTable, String referencedTable, Criteria criteria, int joinType)
	{
		this(new Table(baseTable), new Table(referencedTable), criteria, joinType);
	}

	public Join(String baseTable, String baseTableAlias, String referencedTable, String referencedTableAlias, Criteria criteria, int joinType)
	{
		this(new Table(baseTable, baseTableAlias), new Table(referencedTable, referencedTableAlias), criteria, joinType);
	}

	public Join(Table baseTable, Table referencedTable, Criteria criteria, int joinType)
	{
		this(baseTable, referencedTable, new String[0], new String[0], joinType);
		this.criteria = criteria;
	}

	public Table getBaseTable()
	{
		return baseTable;
	}

	public Table getReferencedTable()
	{
		return referencedTable;
	}

	public String getBaseTableName()
	{
		return baseTable.getTableName();
	}

	public String getReferencedTableName()
	{
		return referencedTable.getTableName();
	}

	public String getBaseTableAlias()
	{
		return baseTable.getTableAlias();
	}

	public String getReferencedTableAlias()
	{
		return referencedTable.getTableAlias();
	}

	public String getBaseTableColumn(int index)
	{
		return baseTableColumns[index];
	}

	public String getReferencedTableColumn(int index)
	{
		return referencedTableColumns[index];
	}

	public int getNumberOfColumns()
	{
		return baseTableColumns.length;
	}

	/** Extra ON condition (or the whole condition of a criteria join). */
	public Criteria getCriteria()
	{
		return criteria;
	}

	public void setCriteria(Criteria criteria)
	{
		this.criteria = criteria;
	}

	public int getJoinType()
	{
		return joinType;
	}

	@Override
	public Join clone()
	{
		try
		{
			return (Join) super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
