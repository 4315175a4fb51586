/*
 * Singleton helpers that read product rows from a DataObject the caller has already loaded;
 * nothing here queries the database. getIterator picks the rows of a table, optionally narrowed by
 * a Criteria that one of the getCriteria overloads builds on COMPONENTID. getAsTable then folds
 * those rows into a key-to-value Hashtable.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;

import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Reads product (ComponentDefinition) rows out of a DataObject: their iterator, and a table of one
 * column's value to another's.
 */
public class ComponentDO
{
	private static final ComponentDO INSTANCE = new ComponentDO();

	public static ComponentDO getInstance()
	{
		return INSTANCE;
	}

	/** Rows of the table in the DataObject that match the criteria (all rows when null). */
	public Iterator getIterator(String table, Criteria criteria, DataObject dataObject) throws Exception
	{
		// A null DataObject, or one without the table, yields an empty iterator instead of an
		// exception, so getAsTable on it returns an empty table.
		if (dataObject == null || !dataObject.containsTable(table))
		{
			return Collections.emptyIterator();
		}
		return criteria == null ? dataObject.getRows(table) : dataObject.getRows(table, criteria);
	}

	/** Key column value to value column value of each row. */
	public Hashtable getAsTable(String keyColumn, String valueColumn, Iterator rows)
	{
		Hashtable<Object, Object> table = new Hashtable<>();
		while (rows.hasNext())
		{
			com.adventnet.persistence.Row row = (com.adventnet.persistence.Row) rows.next();
			Object key = row.get(keyColumn);
			Object value = row.get(valueColumn);
			// Rows with a null key or value are skipped because Hashtable rejects nulls; on a
			// duplicate key the later row overwrites the earlier one.
			if (key != null && value != null)
			{
				table.put(key, value);
			}
		}
		return table;
	}

	public Criteria getCriteria(Long componentId)
	{
		return new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"), componentId, QueryConstants.EQUAL);
	}

	public Criteria getCriteria(Long[] componentIds)
	{
		// IN over the array: for example ids {3, 7} match rows whose COMPONENTID is 3 or 7.
		return new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"), componentIds, QueryConstants.IN);
	}
}
