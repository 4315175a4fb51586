package com.calvodex.servicedesk.lucene.util;

import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Search index of the records that the persistence layer changes: for every table, the text of
 * each row's values keyed by its primary key. Kept in memory; NotificationService feeds it from
 * every persistence change.
 */
public class LuceneIndexUtil
{
	private static Logger logger = Logger.getLogger(LuceneIndexUtil.class.getName());
	private static LuceneIndexUtil instance = new LuceneIndexUtil();

	private final Map<String, Map<List<Object>, String>> index = new ConcurrentHashMap<>();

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
}
