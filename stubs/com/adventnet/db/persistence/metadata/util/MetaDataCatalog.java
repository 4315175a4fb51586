/*
 * Part of the stand-in for the maker's meta-data: its catalog tables (TableDetails, ColumnDetails,
 * FKDefinition, FKColumnDefinition, PKDefinition, UniqueKeyDefinition) are views over PostgreSQL's
 * own catalog (db/schema-user-merge-catalog.sql). PostgreSQL keeps table names in lower case, so this fills
 * CatalogTableName with the CamelCase name of every table that the schema files create, as the
 * first of them spells it.
 */
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.api.RelationalAPI;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MetaDataCatalog
{
	private static final Pattern CREATE_TABLE = Pattern.compile("(?i)\\bCREATE\\s+TABLE\\s+(?:IF\\s+NOT\\s+EXISTS\\s+)?(\\w+)");

	private MetaDataCatalog()
	{
	}

	/** Reads the schema files named in the list resource (one a line, '#' comments) and records their table names. */
	public static void loadTableNames(String fileListResource) throws IOException, SQLException
	{
		Map<String, String> names = new LinkedHashMap<String, String>();
		for (String file : read(fileListResource).split("\n"))
		{
			file = file.trim();
			if (file.isEmpty() || file.startsWith("#"))
			{
				continue;
			}
			Matcher m = CREATE_TABLE.matcher(read(file));
			while (m.find())
			{
				names.putIfAbsent(m.group(1).toLowerCase(Locale.ROOT), m.group(1));
			}
		}
		try (Connection con = RelationalAPI.getInstance().getConnection();
			PreparedStatement ps = con.prepareStatement("INSERT INTO CatalogTableName (LOWER_NAME, TABLE_NAME) VALUES (?, ?) ON CONFLICT DO NOTHING"))
		{
			for (Map.Entry<String, String> e : names.entrySet())
			{
				ps.setString(1, e.getKey());
				ps.setString(2, e.getValue());
				ps.addBatch();
			}
			ps.executeBatch();
		}
	}

	private static String read(String resource) throws IOException
	{
		try (InputStream in = MetaDataCatalog.class.getClassLoader().getResourceAsStream(resource))
		{
			if (in == null)
			{
				throw new IOException("Missing resource " + resource);
			}
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
