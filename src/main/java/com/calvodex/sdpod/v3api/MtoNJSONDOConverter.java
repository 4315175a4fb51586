/*
 * Builds one JSON object per result row of the given query and collects them in an array, in row
 * order. Row values are paired with the query's select columns by position, so the select list and
 * the row must line up. Only the query is used to build the result.
 */
package com.calvodex.sdpod.v3api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.sdpod.v3api.entity.ManyToManyRelationship;
import com.calvodex.sdpod.v3api.utils.DButilities;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The rows of a many-to-many relationship's query as records: a column aliased
 * "field#subfield" goes into the field's object (child_asset#name is {child_asset: {name}}), any
 * other under its alias.
 */
public class MtoNJSONDOConverter
{
	private MtoNJSONDOConverter()
	{
	}

	public static JSONArray convertToJSONArray(APIRequest apiRequest, SelectQuery query, ManyToManyRelationship relationship, ListInfo listInfo) throws Exception
	{
		List<Column> columns = query.getSelectColumns();
		JSONArray records = new JSONArray();
		for (Object[] row : DButilities.getInstance().executeAndGetValueFromDB(query, false))
		{
			JSONObject record = new JSONObject();
			// Stops at the shorter of the column list and the row, so an extra column or an extra
			// value is skipped instead of failing.
			for (int i = 0; i < columns.size() && i < row.length; i++)
			{
				Column column = columns.get(i);
				String alias = column.getColumnAlias() != null ? column.getColumnAlias() : column.getColumnName();
				// SQL nulls become JSONObject.NULL so the key still appears in the record; a plain
				// null put would leave the key out.
				Object value = row[i] == null ? JSONObject.NULL : row[i];
				int hash = alias.indexOf('#');
				// Only a '#' after the first character splits the alias; an alias such as "#x" is
				// stored whole under "#x".
				if (hash > 0)
				{
					String field = alias.substring(0, hash);
					// Aliases that share a field, such as child_asset#id and child_asset#name,
					// fill one sub-object: the first creates it and the rest reuse it. A
					// non-object value already under that key is replaced.
					JSONObject sub = record.optJSONObject(field);
					if (sub == null)
					{
						sub = new JSONObject();
						record.put(field, sub);
					}
					sub.put(alias.substring(hash + 1), value);
				}
				else
				{
					record.put(alias, value);
				}
			}
			records.put(record);
		}
		return records;
	}
}
