/*
 * Keeps an in-memory text index for each table, keyed by lowercased table name and then by the
 * row's primary-key values. addToIndexRecord fills it from persistence data objects, and search
 * scans the resources table for rows that hold every query word, filtered by module hierarchy.
 * Separately, for each module name it holds a JSON object whose IndexColumn and IndexTable arrays
 * updateSearchModule appends to and the remove methods prune. Both maps are concurrent, and the
 * methods that edit search modules are synchronized so that changes to the same arrays never
 * interleave.
 */
package com.calvodex.servicedesk.lucene.util;

import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import com.calvodex.sdpod.v3api.utils.AssetDOUtil;
import com.calvodex.sdpod.v3api.utils.AssetModuleEntityUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Search index of the records that the persistence layer changes: for every table, the text of
 * each row's values keyed by its primary key. Kept in memory; NotificationService feeds it from
 * every persistence change. Beside it, each search module's set-up: the columns (IndexColumn) and
 * the joined tables (IndexTable, by alias) that its search reads.
 */
public class LuceneIndexUtil
{
	private static Logger logger = Logger.getLogger(LuceneIndexUtil.class.getName());
	private static LuceneIndexUtil instance = new LuceneIndexUtil();

	/**
	 * The inner key is the row's primary-key values as a list, compared element by element, so a
	 * lookup must pass values of the same types as the row produced; the value is the row's
	 * lowercased String values, each followed by a space.
	 */
	private final Map<String, Map<List<Object>, String>> index = new ConcurrentHashMap<>();
	/**
	 * Maps a module name to its configuration, created empty on first use by searchModule.
	 */
	private final Map<String, JSONObject> searchModules = new ConcurrentHashMap<>();

	public static LuceneIndexUtil getInstance()
	{
		return instance;
	}

	/** Indexes every added or updated row of the data object; its deleted rows leave the index. */
	public void addToIndexRecord(DataObject dObj) throws Exception
	{
		// Operations are applied in order, so a later operation on the same key replaces the text
		// of an earlier one.
		for (Object obj : dObj.getOperations())
		{
			Row row = ((ActionInfo) obj).getValue();
			if (row.getOperationIndex() == Row.DELETE)
			{
				deleteFromIndexRecord(row);
				continue;
			}
			List<Object> pk = row.getPKValues();
			// Rows with no key, or with a null part of the key, are not indexed.
			if (pk.isEmpty() || pk.contains(null))
			{
				continue;
			}
			StringBuilder text = new StringBuilder();
			// Only String values go into the text; numbers and other types are left out, so
			// searching for them finds nothing. For example, the values "Laptop", 42 and "HQ" give
			// "laptop hq ".
			for (Object value : row.getValues().values())
			{
				if (value instanceof String)
				{
					text.append(((String) value).toLowerCase()).append(' ');
				}
			}
			// The table's map is created on first use, and put replaces the earlier text of the
			// same key, so an update re-indexes the whole row.
			index.computeIfAbsent(row.getOriginalTableName().toLowerCase(), t -> new ConcurrentHashMap<>()).put(pk, text.toString());
		}
	}

	public void deleteFromIndexRecord(Row row)
	{
		// The table name is lowercased here as it is on insert, so the lookup matches whatever
		// case the row reports.
		Map<List<Object>, String> records = index.get(row.getOriginalTableName().toLowerCase());
		// The log line is written only when an entry was actually removed; deleting a row that is
		// not indexed does nothing.
		if (records != null && records.remove(row.getPKValues()) != null)
		{
			logger.log(Level.FINE, "Removed {0} {1} from the index", new Object[]{row.getOriginalTableName(), row.getPKValues()});
		}
	}

	/** The indexed text of a record, or null when the record is not indexed. */
	public String getIndexedText(String tableName, List<Object> pkValues)
	{
		Map<List<Object>, String> records = index.get(tableName.toLowerCase());
		return records == null ? null : records.get(pkValues);
	}

	/** Adds the columns and tables of the configuration to those the module's search reads. */
	public synchronized void updateSearchModule(JSONObject conf, String module)
	{
		// Entries are appended without a duplicate check, so applying the same configuration twice
		// lists its entries twice.
		JSONObject current = searchModule(module);
		for (String key : new String[]{"IndexColumn", "IndexTable"})
		{
			JSONArray added = conf.optJSONArray(key);
			for (int i = 0; added != null && i < added.length(); i++)
			{
				current.getJSONArray(key).put(added.get(i));
			}
		}
	}

	/** Drops the joined table of that alias, with its columns, from the module's search. */
	public synchronized void removeIndexTable(String module, String tableAlias)
	{
		JSONObject current = searchModule(module);
		// An entry without tablealias reads as an empty string through optString, so it matches
		// only an empty alias.
		drop(current.getJSONArray("IndexTable"), entry -> tableAlias.equals(entry.optString("tablealias")));
		drop(current.getJSONArray("IndexColumn"), entry -> tableAlias.equals(entry.optString("tablealias")));
	}

	/** Drops the named columns of the table from the module's search. */
	public synchronized void removeIndexColumnName(String module, String tableName, String[] columnNames)
	{
		List<String> names = Arrays.asList(columnNames);
		// A column is dropped only when both its table name and its column name match; the match
		// uses tablename, not the alias.
		drop(searchModule(module).getJSONArray("IndexColumn"), entry -> tableName.equals(entry.optString("tablename")) && names.contains(entry.optString("columnname")));
	}

	private JSONObject searchModule(String module)
	{
		return searchModules.computeIfAbsent(module, m -> new JSONObject().put("IndexColumn", new JSONArray()).put("IndexTable", new JSONArray()));
	}

	private static void drop(JSONArray entries, Predicate<JSONObject> test)
	{
		// The walk goes backwards, so removing an entry never shifts the indices still to be
		// visited.
		for (int i = entries.length() - 1; i >= 0; i--)
		{
			if (test.test(entries.getJSONObject(i)))
			{
				entries.remove(i);
			}
		}
	}

	/** The index is kept from every persistence change, so search is always on. */
	public boolean isLuceneSearchEnabled()
	{
		return true;
	}

	/** The id of a search module: the id of the module of that name. */
	public Long getSearchModuleID(String module)
	{
		return CustomModuleUtil.getEntityID(module);
	}

	/**
	 * The ids of the asset records (Resources rows) of the module and the modules below it whose
	 * indexed text holds every word of the search, among the given ids when some are given. The
	 * filter's "entity" list narrows the modules to those entities (by module api name, with or
	 * without the "asset_" prefix) and the modules below them.
	 */
	public List<Long> search(Long moduleId, String searchString, Collection<Long> withinIds, JSONObject filter)
	{
		List<Long> found = new ArrayList<>();
		// Only the resources table is searched, and the first primary-key value of each record is
		// read as the asset id.
		Map<List<Object>, String> records = index.get("resources");
		if (records == null || searchString == null)
		{
			return found;
		}
		AssetModuleEntityUtil moduleUtil = AssetModuleEntityUtil.getInstance();
		Collection<Long> modules = new ArrayList<>();
		JSONArray entities = filter != null ? filter.optJSONArray("entity") : null;
		// Each entity name is used as given when a module has that name, and with the asset_
		// prefix otherwise; the hierarchy ids of all listed entities are merged.
		for (int i = 0; entities != null && i < entities.length(); i++)
		{
			String name = entities.getString(i);
			modules.addAll(moduleUtil.getHierarchyIds(CustomModuleUtil.getEntityID(name) != null ? name : "asset_" + name));
		}
		// Without an entity filter, the given module and all its children are searched; when there
		// is neither a filter nor a module id, every module matches.
		if (modules.isEmpty() && moduleId != null)
		{
			modules.add(moduleId);
			modules.addAll(moduleUtil.getAllChildrenIDs(moduleId));
		}
		// The search is lowercased and split on whitespace, so " Dell  Laptop" becomes [dell,
		// laptop]. A blank search leaves one empty word, which every text contains, so every
		// record matches.
		String[] words = searchString.toLowerCase().trim().split("\\s+");
		for (Map.Entry<List<Object>, String> record : records.entrySet())
		{
			Long id = ((Number) record.getKey().get(0)).longValue();
			// Words match as substrings, so "lap" finds "laptop". The module lookup runs only for
			// records that pass the word and id checks.
			if (Arrays.stream(words).allMatch(record.getValue()::contains) && (withinIds == null || withinIds.contains(id))
				&& (modules.isEmpty() || modules.contains(AssetDOUtil.getInstance().getEntityID(id))))
			{
				found.add(id);
			}
		}
		return found;
	}
}
