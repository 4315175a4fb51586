/*
 * Stand-in for the maker's metadata API (com.adventnet.db.persistence.metadata.ColumnDefinition):
 * one column of a table as read from the live database. Data types are the framework's names
 * (BIGINT, INTEGER, CHAR, BOOLEAN, DOUBLE, DECIMAL, BLOB, TIMESTAMP, DATE).
 */
package com.adventnet.db.persistence.metadata;

public class ColumnDefinition implements java.io.Serializable
{
	private final String columnName;
	private final String dataType;
	private final int maxLength;
	private final boolean nullable;
	private final boolean generated;

	public ColumnDefinition(String columnName, String dataType, int maxLength, boolean nullable, boolean generated)
	{
		this.columnName = columnName;
		this.dataType = dataType;
		this.maxLength = maxLength;
		this.nullable = nullable;
		this.generated = generated;
	}

	public String getColumnName()
	{
		return columnName;
	}

	public String getDataType()
	{
		return dataType;
	}

	/** Character limit; Integer.MAX_VALUE when the column has none. */
	public int getMaxLength()
	{
		return maxLength;
	}

	public boolean isNullable()
	{
		return nullable;
	}

	/** True when the database fills the value from a sequence. */
	public boolean isGenerated()
	{
		return generated;
	}

	/** Converts a value given by a caller to the Java type of this column. */
	public Object convert(Object value)
	{
		if (value == null || value instanceof com.adventnet.persistence.internal.UniqueValueHolder)
		{
			return value;
		}
		if (value instanceof java.util.Date && "BIGINT".equals(dataType))
		{
			return Long.valueOf(((java.util.Date) value).getTime());
		}
		String s = value.toString().trim();
		switch (dataType)
		{
			case "BIGINT":
				return value instanceof Number ? Long.valueOf(((Number) value).longValue()) : (value instanceof Boolean ? Long.valueOf((Boolean) value ? 1 : 0) : Long.valueOf(s));
			case "INTEGER":
				return value instanceof Number ? Integer.valueOf(((Number) value).intValue()) : (value instanceof Boolean ? Integer.valueOf((Boolean) value ? 1 : 0) : Integer.valueOf(s));
			case "DOUBLE":
			case "FLOAT":
				return value instanceof Number ? Double.valueOf(((Number) value).doubleValue()) : Double.valueOf(s);
			case "DECIMAL":
				return value instanceof Number ? new java.math.BigDecimal(value.toString()) : new java.math.BigDecimal(s);
			case "BOOLEAN":
				if (value instanceof Boolean)
				{
					return value;
				}
				if (value instanceof Number)
				{
					return Boolean.valueOf(((Number) value).intValue() != 0);
				}
				return Boolean.valueOf("true".equalsIgnoreCase(s) || "1".equals(s) || "t".equalsIgnoreCase(s));
			case "CHAR":
				return value instanceof String ? value : value.toString();
			default:
				return value;
		}
	}
}
