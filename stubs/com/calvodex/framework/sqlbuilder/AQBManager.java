/*
 * Stand-in for the maker's query-builder framework (com.calvodex.framework.sqlbuilder.AQBManager):
 * the module definitions, each read once from the class-path resource aqb/<module>.json:
 *   {"tables": [{"key": api name, "name": table, "alias": query alias (default key),
 *                "parenttable": parent's key, "relationship": [parent column, own column],
 *                "one2many", "createsubset", "subsetname", "isDynamicTable",
 *                "columns": [{"alias": api name, "name": column, "type", "displayname",
 *                             "inputField", "jsonname", "regex", "dbvalidation", "hasSubset",
 *                             "isenddate"}]}]}
 * The first table is the module's base table. Columns added at run time (additional fields)
 * live until the program stops.
 */
package com.calvodex.framework.sqlbuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class AQBManager
{
	private static final AQBManager INSTANCE = new AQBManager();

	private final Map<String, ModuleDetails> modules = new ConcurrentHashMap<String, ModuleDetails>();

	public static AQBManager getInstance()
	{
		return INSTANCE;
	}

	public ModuleDetails getModuleDetails(String module)
	{
		return modules.computeIfAbsent(module, AQBManager::load);
	}

	/** Whether the module has a definition. */
	public boolean hasModule(String module)
	{
		return modules.containsKey(module) || AQBManager.class.getClassLoader().getResource("aqb/" + module + ".json") != null;
	}

	/** The API names of the fields of one table of the module, in definition order. */
	public List<String> getAllDisplayColumns(String module, String tableKey)
	{
		return new ArrayList<String>(table(module, tableKey).columns.keySet());
	}

	/** The date fields of every table of the module. */
	public List<ColumnDetails> getDateColumns(String module)
	{
		List<ColumnDetails> dates = new ArrayList<ColumnDetails>();
		for (TableDetails table : getModuleDetails(module).tableDetails.values())
		{
			for (ColumnDetails column : table.columns.values())
			{
				if ("date".equals(column.type))
				{
					dates.add(column);
				}
			}
		}
		return dates;
	}

	public void addNewColumn(String module, String tableKey, List columns)
	{
		TableDetails table = table(module, tableKey);
		for (Object column : columns)
		{
			table.columns.put(((ColumnDetails) column).alias, (ColumnDetails) column);
		}
	}

	public void removeColumn(String module, String tableKey, String alias)
	{
		table(module, tableKey).columns.remove(alias);
	}

	/** The parent table's column and the table's own column that join it to its parent. */
	public String[] getRelationshipColumns(Map<String, TableDetails> tables, TableDetails table)
	{
		return new String[]{table.parentColumn, table.childColumn};
	}

	private TableDetails table(String module, String tableKey)
	{
		TableDetails table = getModuleDetails(module).tableDetails.get(tableKey);
		if (table == null)
		{
			throw new IllegalArgumentException("Module " + module + " has no table " + tableKey);
		}
		return table;
	}

	private static ModuleDetails load(String module)
	{
		String json;
		try (InputStream in = AQBManager.class.getClassLoader().getResourceAsStream("aqb/" + module + ".json"))
		{
			if (in == null)
			{
				throw new IllegalArgumentException("No definition of the module " + module);
			}
			json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		catch (IOException ex)
		{
			throw new UncheckedIOException(ex);
		}
		ModuleDetails details = new ModuleDetails();
		JSONArray tables = new JSONObject(json).getJSONArray("tables");
		for (int i = 0; i < tables.length(); i++)
		{
			JSONObject t = tables.getJSONObject(i);
			TableDetails table = new TableDetails();
			String key = t.getString("key");
			table.name = t.getString("name");
			table.alias = t.optString("alias", key);
			table.parenttable = t.optString("parenttable", null);
			JSONArray relationship = t.optJSONArray("relationship");
			if (relationship != null)
			{
				table.parentColumn = relationship.getString(0);
				table.childColumn = relationship.getString(1);
			}
			table.one2many = t.optBoolean("one2many");
			table.createsubset = t.optBoolean("createsubset");
			table.subsetname = t.optString("subsetname", null);
			table.isDynamicTable = t.optBoolean("isDynamicTable");
			table.columns = Collections.synchronizedMap(new LinkedHashMap<String, ColumnDetails>());
			JSONArray columns = t.getJSONArray("columns");
			for (int j = 0; j < columns.length(); j++)
			{
				JSONObject c = columns.getJSONObject(j);
				ColumnDetails column = new ColumnDetails();
				column.alias = c.getString("alias");
				column.name = c.getString("name");
				column.type = c.optString("type", null);
				column.displayname = c.optString("displayname", column.alias);
				column.inputField = c.optString("inputField", column.alias);
				column.jsonname = c.optString("jsonname", column.alias);
				column.regex = c.optString("regex", null);
				column.dbvalidation = c.optBoolean("dbvalidation");
				column.hasSubset = c.optBoolean("hasSubset");
				column.isenddate = c.has("isenddate") ? Boolean.valueOf(c.getBoolean("isenddate")) : null;
				table.columns.put(column.alias, column);
			}
			details.tableDetails.put(key, table);
		}
		return details;
	}
}
