/*
 * Stand-in for the maker's query-builder framework (com.calvodex.framework.sqlbuilder.APIUtil): an
 * API entity read, listed and deleted through its module definition (the AQBManager module named
 * as the entity). A record is {<entity>: {<field>: value}}: a field that has a subset comes as
 * {"id": value}, the fields of a one-to-one table that creates a subset as an object under the
 * subset's name, keyed by their JSON names; a list is {<entity or sub entity>:
 * [...], "list_info": {"row_count", "start_index", "has_more_rows"}} read from the list_info of the
 * input (row_count default 10, start_index default 1).
 */
package com.calvodex.framework.sqlbuilder;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.calvodex.framework.dto.DataTransferObject;

import org.json.JSONArray;
import org.json.JSONObject;

public class APIUtil
{
	public APIUtil()
	{
	}

	/** Reads on behalf of no logged-in user (an approval link); the stand-in reads the same either way. */
	public APIUtil(boolean nonLoggedUser)
	{
	}

	/** The record of the id with every field of the entity's base table (and of the one-to-many table when named); an empty record when absent. */
	public JSONObject getJSONObject(Long id, String entity, String oneToMany, boolean fetchPermissions, boolean fetchDisplayLabels, boolean personalizedDateFormat, boolean fetchOneToOne, boolean unused) throws Exception
	{
		QueryGenerator query = query(entity, oneToMany);
		query.addCriteria(new Compare(keyField(entity), id, QueryConstants.EQUAL));
		JSONArray rows = new DOManager(personalizedDateFormat).getJSONObject(query).getJSONArray(query.resultKey());
		return new JSONObject().put(entity, rows.isEmpty() ? new JSONObject() : subsets(entity, rows.getJSONObject(0)));
	}

	/** A page of the entity's records (of the sub entity under the parent id, when named). */
	public JSONObject getListViewData(JSONObject input, String entity, String subEntity, Long parentId) throws Exception
	{
		JSONObject listInfo = input == null ? new JSONObject() : input.optJSONObject("list_info") == null ? new JSONObject() : input.getJSONObject("list_info");
		int rowCount = listInfo.optInt("row_count", 10);
		int start = Math.max(1, listInfo.optInt("start_index", 1));
		QueryGenerator query = query(entity, subEntity);
		if (parentId != null)
		{
			query.addCriteria(new Compare(keyField(entity), parentId, QueryConstants.EQUAL));
		}
		JSONArray rows = new DOManager().getJSONObject(query).getJSONArray(query.resultKey());
		JSONArray page = new JSONArray();
		for (int i = start - 1; i < rows.length() && page.length() < rowCount; i++)
		{
			page.put(subsets(entity, rows.getJSONObject(i)));
		}
		listInfo = new JSONObject().put("row_count", page.length()).put("start_index", start).put("has_more_rows", start - 1 + page.length() < rows.length());
		return new JSONObject().put(subEntity != null ? subEntity : entity, page).put("list_info", listInfo);
	}

	/** Deletes the records of the ids from the entity's base table: status 200 (message success), or 400 with the error. */
	public DataTransferObject delete(String entity, Long[] ids)
	{
		DataTransferObject dto = new DataTransferObject();
		try
		{
			TableDetails base = AQBManager.getInstance().getModuleDetails(entity).baseTable();
			String key = MetaDataUtil.getTableDefinitionByName(base.name).getPrimaryKey().getColumnList().get(0);
			DataAccess.delete(new Criteria(Column.getColumn(base.name, key), ids, QueryConstants.IN));
			dto.statusCode = 200;
			dto.message = "success";
		}
		catch (Exception ex)
		{
			dto.statusCode = 400;
			dto.message = ex.getMessage();
			dto.nativeErrorMessage = String.valueOf(ex);
		}
		return dto;
	}

	private static QueryGenerator query(String entity, String oneToMany)
	{
		ModuleDetails details = AQBManager.getInstance().getModuleDetails(entity);
		QueryGenerator query = new QueryGenerator(entity, oneToMany);
		for (java.util.Map.Entry<String, TableDetails> table : details.tableDetails.entrySet())
		{
			if (table.getValue() == details.baseTable() || table.getKey().equals(oneToMany) || table.getValue().createsubset && !table.getValue().one2many)
			{
				query.addFields(table.getValue().columns.keySet().toArray(new String[0]));
			}
		}
		return query;
	}

	/** The record with its subsets: {"id": value} for a field that has one, an object for a one-to-one table that creates one. */
	private static JSONObject subsets(String entity, JSONObject record)
	{
		ModuleDetails details = AQBManager.getInstance().getModuleDetails(entity);
		for (java.util.Map.Entry<String, TableDetails> table : details.tableDetails.entrySet())
		{
			boolean subset = table.getValue() != details.baseTable() && table.getValue().createsubset && !table.getValue().one2many;
			JSONObject values = new JSONObject();
			for (ColumnDetails column : table.getValue().columns.values())
			{
				if (subset && record.has(column.alias))
				{
					values.put(column.jsonname, record.remove(column.alias));
				}
				else if (column.hasSubset && record.has(column.alias) && !record.isNull(column.alias))
				{
					record.put(column.alias, new JSONObject().put("id", record.get(column.alias)));
				}
			}
			if (subset && !values.isEmpty())
			{
				record.put(table.getValue().subsetname != null ? table.getValue().subsetname : table.getKey(), values);
			}
		}
		return record;
	}

	/** The field of the base table's key column. */
	private static String keyField(String entity) throws Exception
	{
		TableDetails base = AQBManager.getInstance().getModuleDetails(entity).baseTable();
		String key = MetaDataUtil.getTableDefinitionByName(base.name).getPrimaryKey().getColumnList().get(0);
		for (ColumnDetails column : base.columns.values())
		{
			if (column.name.equalsIgnoreCase(key))
			{
				return column.alias;
			}
		}
		throw new IllegalArgumentException("The entity " + entity + " has no field of its key " + key);
	}
}
