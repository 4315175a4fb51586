/*
 * Stand-in for the maker's persistence API (com.adventnet.persistence.Row): the values of one table
 * row by UPPER-case column name (case-insensitive), with the metadata column order for get(int)
 * (1-based), generated-key placeholders for new rows, and change tracking against the values read
 * from the database.
 */
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.internal.UniqueValueHolder;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Column names are upper-cased on every set and get, and an unknown name is appended after the
 * metadata columns, so get(int) and getChangedColumnIndices follow that order. A new row holds a
 * UniqueValueHolder for each generated primary-key column. get returns the held value once it is
 * known, and getLong gives null before then. markStored swaps the holders for their values, copies
 * the values as the originals and clears the change record. set converts a value through the
 * column definition and keeps the raw value if the conversion throws.
 */
public class Row implements Serializable, Cloneable
{
	public static final int INSERT = 1;
	public static final int UPDATE = 2;
	public static final int DELETE = 3;

	private String tableName;
	private String tableAlias;
	private transient TableDefinition definition;
	private ArrayList<String> columns = new ArrayList<String>();
	private HashMap<String, Object> values = new HashMap<String, Object>();
	/** Values as read from the database; null for a row that is not stored yet. */
	private HashMap<String, Object> originalValues;
	private LinkedHashSet<String> changedColumns = new LinkedHashSet<String>();
	private int operation;

	public Row()
	{
	}

	public Row(String tableName)
	{
		this(tableName, tableName);
	}

	/** A row of tableName, kept in a DataObject under tableAlias. */
	public Row(String tableName, String tableAlias)
	{
		this.tableName = tableName;
		this.tableAlias = tableAlias == null ? tableName : tableAlias;
		this.definition = MetaDataUtil.getCachedDefinition(tableName, null);
		if (definition != null)
		{
			columns.addAll(definition.getColumnNames());
			for (Object pk : definition.getPrimaryKey().getColumnList())
			{
				ColumnDefinition cd = definition.getColumnDefinitionByName((String) pk);
				if (cd.isGenerated())
				{
					values.put(cd.getColumnName(), new UniqueValueHolder(this, cd.getColumnName()));
				}
			}
		}
	}

	/** Builds a row with the values read from the database. */
	public static Row fromDatabase(String tableName, String tableAlias, Map<String, Object> dbValues)
	{
		Row row = new Row();
		row.tableName = tableName;
		row.tableAlias = tableAlias;
		row.definition = MetaDataUtil.getCachedDefinition(tableName, null);
		if (row.definition != null)
		{
			row.columns.addAll(row.definition.getColumnNames());
		}
		for (Map.Entry<String, Object> e : dbValues.entrySet())
		{
			String col = row.key(e.getKey());
			row.values.put(col, e.getValue());
		}
		row.markStored();
		return row;
	}

	private String key(String columnName)
	{
		String col = columnName.toUpperCase(Locale.ROOT);
		if (!columns.contains(col))
		{
			columns.add(col);
		}
		return col;
	}

	public TableDefinition getTableDefinition()
	{
		if (definition == null && tableName != null)
		{
			definition = MetaDataUtil.getCachedDefinition(tableName, null);
		}
		return definition;
	}

	/** The name the row is kept under in a DataObject (the table alias of its query). */
	public String getTableName()
	{
		return tableAlias;
	}

	public String getOriginalTableName()
	{
		return tableName;
	}

	public void set(String columnName, Object value)
	{
		String col = key(columnName);
		TableDefinition td = getTableDefinition();
		ColumnDefinition cd = td == null ? null : td.getColumnDefinitionByName(col);
		Object v = value;
		if (cd != null)
		{
			try
			{
				v = cd.convert(value);
			}
			catch (RuntimeException e)
			{
				// kept as given; the database refuses it when the row is written
			}
		}
		values.put(col, v);
		changedColumns.add(col);
	}

	public void set(int index, Object value)
	{
		set(columns.get(index - 1), value);
	}

	/** The value; a generated key that is already known is returned as the key itself. */
	public Object get(String columnName)
	{
		Object v = values.get(columnName.toUpperCase(Locale.ROOT));
		if (v instanceof UniqueValueHolder && ((UniqueValueHolder) v).getValue() != null)
		{
			return ((UniqueValueHolder) v).getValue();
		}
		return v;
	}

	/** The value of the 1-based column in metadata order. */
	public Object get(int index)
	{
		return get(columns.get(index - 1));
	}

	public Long getLong(String columnName)
	{
		Object v = get(columnName);
		if (v == null || v instanceof Long)
		{
			return (Long) v;
		}
		if (v instanceof UniqueValueHolder)
		{
			return null;
		}
		return v instanceof Number ? Long.valueOf(((Number) v).longValue()) : Long.valueOf(v.toString().trim());
	}

	public Integer getInt(String columnName)
	{
		Object v = get(columnName);
		if (v == null || v instanceof Integer)
		{
			return (Integer) v;
		}
		return v instanceof Number ? Integer.valueOf(((Number) v).intValue()) : Integer.valueOf(v.toString().trim());
	}

	public Double getDouble(String columnName)
	{
		Object v = get(columnName);
		if (v == null || v instanceof Double)
		{
			return (Double) v;
		}
		return v instanceof Number ? Double.valueOf(((Number) v).doubleValue()) : Double.valueOf(v.toString().trim());
	}

	public String getString(String columnName)
	{
		Object v = get(columnName);
		return v == null ? null : v.toString();
	}

	public Boolean getBoolean(String columnName)
	{
		Object v = get(columnName);
		if (v == null || v instanceof Boolean)
		{
			return (Boolean) v;
		}
		String s = v.toString().trim();
		return Boolean.valueOf("true".equalsIgnoreCase(s) || "1".equals(s));
	}

	/** The column names in metadata order (then any other column set on the row). */
	public List<String> getColumns()
	{
		return new ArrayList<String>(columns);
	}

	public Object getOriginalValue(String columnName)
	{
		String col = columnName.toUpperCase(Locale.ROOT);
		return originalValues == null ? null : originalValues.get(col);
	}

	public Object getOriginalValue(int index)
	{
		return getOriginalValue(columns.get(index - 1));
	}

	/** 1-based indices of the columns set since the row was read or stored. */
	public List<Integer> getChangedColumnIndices()
	{
		List<Integer> indices = new ArrayList<Integer>();
		for (String col : changedColumns)
		{
			indices.add(Integer.valueOf(columns.indexOf(col) + 1));
		}
		return indices;
	}

	public Set<String> getChangedColumns()
	{
		return changedColumns;
	}

	/** Values by column name, placeholders included. */
	public Map<String, Object> getValues()
	{
		return values;
	}

	public boolean isStored()
	{
		return originalValues != null;
	}

	/** After a read or a write: the current values become the original ones. */
	public void markStored()
	{
		for (Map.Entry<String, Object> e : values.entrySet())
		{
			if (e.getValue() instanceof UniqueValueHolder)
			{
				e.setValue(((UniqueValueHolder) e.getValue()).getValue());
			}
		}
		originalValues = new HashMap<String, Object>(values);
		changedColumns.clear();
		operation = 0;
	}

	/** 1 insert, 2 update, 3 delete, 0 none, as last recorded by a DataObject. */
	public int getOperationIndex()
	{
		return operation;
	}

	void setOperationIndex(int operation)
	{
		this.operation = operation;
	}

	/** The values of the primary key, or null when the table has none or a key is unset. */
	public List<Object> getPKValues()
	{
		TableDefinition td = getTableDefinition();
		if (td == null || td.getPrimaryKey().getColumnList().isEmpty())
		{
			return null;
		}
		List<Object> pk = new ArrayList<Object>();
		for (Object col : td.getPrimaryKey().getColumnList())
		{
			Object v = get((String) col);
			if (v == null)
			{
				return null;
			}
			pk.add(v);
		}
		return pk;
	}

	/** The values by lower-case column name, as its callers read them. */
	public org.json.JSONObject getAsJSON()
	{
		org.json.JSONObject json = new org.json.JSONObject();
		for (String col : columns)
		{
			Object v = get(col);
			json.put(col.toLowerCase(Locale.ROOT), v == null ? org.json.JSONObject.NULL : v);
		}
		return json;
	}

	@Override
	@SuppressWarnings("unchecked")
	public Row clone()
	{
		try
		{
			Row copy = (Row) super.clone();
			copy.columns = (ArrayList<String>) columns.clone();
			copy.values = (HashMap<String, Object>) values.clone();
			copy.originalValues = originalValues == null ? null : (HashMap<String, Object>) originalValues.clone();
			copy.changedColumns = (LinkedHashSet<String>) changedColumns.clone();
			return copy;
		}
		catch (CloneNotSupportedException e)
		{
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder("<").append(tableAlias);
		for (String col : columns)
		{
			if (values.containsKey(col))
			{
				sb.append(' ').append(col).append("=\"").append(values.get(col)).append('"');
			}
		}
		return sb.append("/>").toString();
	}
}
