/*
 * Stand-in for the maker's metadata API (com.adventnet.db.persistence.metadata.TableDefinition):
 * a table as read from the live database; column names in UPPER case, in column order.
 */
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class TableDefinition implements java.io.Serializable
{
	private final String tableName;
	private final List<ColumnDefinition> columns;
	private final PrimaryKeyDefinition primaryKey;
	private final List<ForeignKeyDefinition> foreignKeys;

	public TableDefinition(String tableName, List<ColumnDefinition> columns, PrimaryKeyDefinition primaryKey, List<ForeignKeyDefinition> foreignKeys)
	{
		this.tableName = tableName;
		this.columns = new ArrayList<ColumnDefinition>(columns);
		this.primaryKey = primaryKey;
		this.foreignKeys = new ArrayList<ForeignKeyDefinition>(foreignKeys);
	}

	public String getTableName()
	{
		return tableName;
	}

	public List<String> getColumnNames()
	{
		ArrayList<String> names = new ArrayList<String>();
		for (ColumnDefinition cd : columns)
		{
			names.add(cd.getColumnName());
		}
		return names;
	}

	public List<ColumnDefinition> getColumnList()
	{
		return columns;
	}

	/** Case-insensitive; null for an unknown column. */
	public ColumnDefinition getColumnDefinitionByName(String columnName)
	{
		for (ColumnDefinition cd : columns)
		{
			if (cd.getColumnName().equalsIgnoreCase(columnName))
			{
				return cd;
			}
		}
		return null;
	}

	public PrimaryKeyDefinition getPrimaryKey()
	{
		return primaryKey;
	}

	/** Foreign keys of this table to other tables. */
	public List<ForeignKeyDefinition> getForeignKeyList()
	{
		return foreignKeys;
	}
}
