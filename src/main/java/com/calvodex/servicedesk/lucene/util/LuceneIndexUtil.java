package com.calvodex.servicedesk.lucene.util;

import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Arrays;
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

	private final Map<String, Map<List<Object>, String>> index = new ConcurrentHashMap<>();
	private final Map<String, JSONObject> searchModules = new ConcurrentHashMap<>();

	public static LuceneIndexUtil getInstance()
	{
		return instance;
	}

	/** Indexes every added or updated row of the data object; its deleted rows leave the index. */
	public void addToIndexRecord(DataObject dObj) throws Exception
	{
		for (Object obj : dObj.getOperations())
		{
			Row row = ((ActionInfo) obj).getValue();
			if (row.getOperationIndex() == Row.DELETE)
			{
				deleteFromIndexRecord(row);
				continue;
			}
			List<Object> pk = row.getPKValues();
			if (pk.isEmpty() || pk.contains(null))
			{
				continue;
			}
			StringBuilder text = new StringBuilder();
			for (Object value : row.getValues().values())
			{
				if (value instanceof String)
				{
					text.append(((String) value).toLowerCase()).append(' ');
				}
			}
			index.computeIfAbsent(row.getOriginalTableName().toLowerCase(), t -> new ConcurrentHashMap<>()).put(pk, text.toString());
		}
	}

	public void deleteFromIndexRecord(Row row)
	{
		Map<List<Object>, String> records = index.get(row.getOriginalTableName().toLowerCase());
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
		drop(current.getJSONArray("IndexTable"), entry -> tableAlias.equals(entry.optString("tablealias")));
		drop(current.getJSONArray("IndexColumn"), entry -> tableAlias.equals(entry.optString("tablealias")));
	}

	/** Drops the named columns of the table from the module's search. */
	public synchronized void removeIndexColumnName(String module, String tableName, String[] columnNames)
	{
		List<String> names = Arrays.asList(columnNames);
		drop(searchModule(module).getJSONArray("IndexColumn"), entry -> tableName.equals(entry.optString("tablename")) && names.contains(entry.optString("columnname")));
	}

	private JSONObject searchModule(String module)
	{
		return searchModules.computeIfAbsent(module, m -> new JSONObject().put("IndexColumn", new JSONArray()).put("IndexTable", new JSONArray()));
	}

	private static void drop(JSONArray entries, Predicate<JSONObject> test)
	{
		for (int i = entries.length() - 1; i >= 0; i--)
		{
			if (test.test(entries.getJSONObject(i)))
			{
				entries.remove(i);
			}
		}
	}
}
