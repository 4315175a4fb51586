/*
 * Stand-in for the maker's metadata API (com.adventnet.db.persistence.metadata.util.MetaDataUtil):
 * table definitions read from the live PostgreSQL catalog, matched case-insensitively; null for
 * an unknown table. Tables are created and dropped at run time, so getTableDefinitionByName always
 * reads afresh; the persistence stand-in uses a cache that is reloaded on a miss.
 */
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MetaDataUtil
{
	private static final Map<String, TableDefinition> CACHE = new ConcurrentHashMap<String, TableDefinition>();

	private static final String COLUMNS_SQL = "SELECT column_name, data_type, character_maximum_length, is_nullable, column_default FROM information_schema.columns"
		+ " WHERE table_schema = current_schema() AND lower(table_name) = lower(?) ORDER BY ordinal_position";

	private static final String PK_SQL = "SELECT kcu.column_name FROM information_schema.table_constraints tc JOIN information_schema.key_column_usage kcu"
		+ " ON tc.constraint_name = kcu.constraint_name AND tc.table_schema = kcu.table_schema AND tc.table_name = kcu.table_name"
		+ " WHERE tc.constraint_type = 'PRIMARY KEY' AND tc.table_schema = current_schema() AND lower(tc.table_name) = lower(?) ORDER BY kcu.ordinal_position";

	private static final String FK_SQL = "SELECT c.conname, sl.relname, ms.relname,"
		+ " (SELECT string_agg(a.attname, ',' ORDER BY k.ord) FROM unnest(c.conkey) WITH ORDINALITY k(attnum, ord) JOIN pg_attribute a ON a.attrelid = c.conrelid AND a.attnum = k.attnum),"
		+ " (SELECT string_agg(a.attname, ',' ORDER BY k.ord) FROM unnest(c.confkey) WITH ORDINALITY k(attnum, ord) JOIN pg_attribute a ON a.attrelid = c.confrelid AND a.attnum = k.attnum)"
		+ " FROM pg_constraint c JOIN pg_class sl ON sl.oid = c.conrelid JOIN pg_class ms ON ms.oid = c.confrelid JOIN pg_namespace n ON n.oid = sl.relnamespace"
		+ " WHERE c.contype = 'f' AND n.nspname = current_schema() AND lower(%s.relname) = lower(?) ORDER BY c.conname";

	/** The definition read now from the database, or null when there is no such table. */
	public static TableDefinition getTableDefinitionByName(String tableName) throws MetaDataException
	{
		try
		{
			TableDefinition td = read(tableName);
			if (td == null)
			{
				CACHE.remove(key(tableName));
			}
			else
			{
				CACHE.put(key(tableName), td);
			}
			return td;
		}
		catch (SQLException e)
		{
			throw new MetaDataException("Cannot read the definition of " + tableName, e);
		}
	}

	/**
	 * The cached definition; read again when missing or when it lacks the named column (columns are
	 * added at run time). Null for an unknown table.
	 */
	public static TableDefinition getCachedDefinition(String tableName, String columnName)
	{
		if (tableName == null)
		{
			return null;
		}
		TableDefinition td = CACHE.get(key(tableName));
		if (td != null && (columnName == null || "*".equals(columnName) || td.getColumnDefinitionByName(columnName) != null))
		{
			return td;
		}
		try
		{
			return getTableDefinitionByName(tableName);
		}
		catch (MetaDataException e)
		{
			return null;
		}
	}

	/** Forgets the cached definition after a table was dropped or altered. */
	public static void removeFromCache(String tableName)
	{
		CACHE.remove(key(tableName));
	}

	/** Foreign keys of other tables that refer to the given table. */
	public static List<ForeignKeyDefinition> getReferringForeignKeys(String tableName) throws MetaDataException
	{
		try (Connection conn = RelationalAPI.getInstance().getConnection())
		{
			return readForeignKeys(conn, tableName, "ms");
		}
		catch (SQLException e)
		{
			throw new MetaDataException("Cannot read the foreign keys to " + tableName, e);
		}
	}

	private static String key(String tableName)
	{
		return tableName.toLowerCase(Locale.ROOT);
	}

	private static TableDefinition read(String tableName) throws SQLException
	{
		try (Connection conn = RelationalAPI.getInstance().getConnection())
		{
			List<String> pk = new ArrayList<String>();
			try (PreparedStatement ps = conn.prepareStatement(PK_SQL))
			{
				ps.setString(1, tableName);
				try (ResultSet rs = ps.executeQuery())
				{
					while (rs.next())
					{
						pk.add(upper(rs.getString(1)));
					}
				}
			}
			List<ColumnDefinition> columns = new ArrayList<ColumnDefinition>();
			try (PreparedStatement ps = conn.prepareStatement(COLUMNS_SQL))
			{
				ps.setString(1, tableName);
				try (ResultSet rs = ps.executeQuery())
				{
					while (rs.next())
					{
						int len = rs.getInt(3);
						String def = rs.getString(5);
						columns.add(new ColumnDefinition(upper(rs.getString(1)), dataType(rs.getString(2)), rs.wasNull() || len == 0 ? Integer.MAX_VALUE : len,
							"YES".equals(rs.getString(4)), def != null && def.startsWith("nextval(")));
					}
				}
			}
			if (columns.isEmpty())
			{
				return null;
			}
			return new TableDefinition(tableName, columns, new PrimaryKeyDefinition(pk), readForeignKeys(conn, tableName, "sl"));
		}
	}

	private static List<ForeignKeyDefinition> readForeignKeys(Connection conn, String tableName, String side) throws SQLException
	{
		List<ForeignKeyDefinition> fks = new ArrayList<ForeignKeyDefinition>();
		try (PreparedStatement ps = conn.prepareStatement(String.format(FK_SQL, side)))
		{
			ps.setString(1, tableName);
			try (ResultSet rs = ps.executeQuery())
			{
				while (rs.next())
				{
					fks.add(new ForeignKeyDefinition(rs.getString(1), rs.getString(2), rs.getString(3), columns(rs.getString(4)), columns(rs.getString(5))));
				}
			}
		}
		return fks;
	}

	private static List<String> columns(String csv)
	{
		return Arrays.asList(upper(csv).split(","));
	}

	private static String upper(String name)
	{
		return name.toUpperCase(Locale.ROOT);
	}

	private static String dataType(String pgType)
	{
		switch (pgType)
		{
			case "bigint":
				return "BIGINT";
			case "integer":
			case "smallint":
				return "INTEGER";
			case "boolean":
				return "BOOLEAN";
			case "double precision":
				return "DOUBLE";
			case "real":
				return "FLOAT";
			case "numeric":
				return "DECIMAL";
			case "bytea":
				return "BLOB";
			case "date":
				return "DATE";
			default:
				return pgType.startsWith("timestamp") ? "TIMESTAMP" : "CHAR";
		}
	}
}
