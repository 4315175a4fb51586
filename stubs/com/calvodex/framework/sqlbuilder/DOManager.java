/*
 * Stand-in for the maker's query-builder framework (com.calvodex.framework.sqlbuilder.DOManager):
 * runs a module query and returns its rows, keyed by the query aliases of the module's tables, or
 * as JSON: {<one-to-many table read, else base table>: [{<field>: value, ...}, ...]} with the
 * fields that the query names (those of a one-to-many table it does not name as an array under the
 * table's key). With the personalized date format, a date field is an object of
 * its value (ms, as text) and display_value. The other way, a record's JSON {<module>: {<field>:
 * value, <one-to-many table>: [{...}]}} becomes the rows of the module's base table and of its
 * one-to-many tables (a value may be given as {"id": ...}; a date as yyyy-MM-dd text or ms); a
 * stored record's given one-to-many tables are replaced by the elements given (kept by their keys).
 */
package com.calvodex.framework.sqlbuilder;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DOManager
{
	private boolean personalizedDateFormat;

	public DOManager()
	{
	}

	public DOManager(Boolean personalizedDateFormat)
	{
		this.personalizedDateFormat = Boolean.TRUE.equals(personalizedDateFormat);
	}

	public void usePersonalizedDateFormat(Boolean personalizedDateFormat)
	{
		this.personalizedDateFormat = Boolean.TRUE.equals(personalizedDateFormat);
	}

	public DataObject getDataObject(QueryGenerator query) throws Exception
	{
		return DataAccess.get(query.getSelectQuery());
	}

	public JSONObject getJSONObject(QueryGenerator query) throws Exception
	{
		SelectQuery select = query.getSelectQuery();
		List<Column> columns = select.getSelectColumns();
		Map<String, JSONObject> records = new LinkedHashMap<String, JSONObject>();
		try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(RelationalAPI.getInstance().getSelectSQL(select)); ResultSet rs = ps.executeQuery())
		{
			while (rs.next())
			{
				JSONObject row = new JSONObject();
				Map<String, JSONObject> nested = new LinkedHashMap<String, JSONObject>();
				StringBuilder key = new StringBuilder();
				for (int i = 0; i < columns.size(); i++)
				{
					String field = query.selectedField(i);
					String table = query.nestedTable(columns.get(i));
					Object value = rs.getObject(i + 1);
					if (table == null)
					{
						key.append(value).append('\u0000');
					}
					if (field != null && table == null)
					{
						row.put(field, formatData(null, query.columnOf(field), value));
					}
					else if (field != null && value != null)
					{
						nested.computeIfAbsent(table, t -> new JSONObject()).put(field, formatData(null, query.columnOf(field), value));
					}
				}
				JSONObject record = records.computeIfAbsent(key.toString(), k -> row);
				for (String table : query.nestedTables())
				{
					if (!record.has(table))
					{
						record.put(table, new JSONArray());
					}
					if (nested.containsKey(table))
					{
						record.getJSONArray(table).put(nested.get(table));
					}
				}
			}
		}
		return new JSONObject().put(query.resultKey(), new JSONArray(records.values()));
	}

	/** The JSON value of a field's value: JSONObject.NULL for null; dates as value and display_value with the personalized format. */
	public Object formatData(TableDetails table, ColumnDetails column, Object value)
	{
		if (value == null)
		{
			return JSONObject.NULL;
		}
		if (personalizedDateFormat && column != null && "date".equals(column.type) && value instanceof Number)
		{
			long time = ((Number) value).longValue();
			return new JSONObject().put("value", String.valueOf(time)).put("display_value", time <= 0 ? "" : new SimpleDateFormat("MMM d, yyyy hh:mm a", java.util.Locale.US).format(new Date(time)));
		}
		return value;
	}

	/** New rows of the record's JSON: the base table's row and the rows of its one-to-many tables. */
	public DataObject getDataObject(JSONObject json) throws Exception
	{
		String module = json.keys().next();
		DataObject dataObject = DataAccess.constructDataObject();
		Row base = new Row(AQBManager.getInstance().getModuleDetails(module).baseTable().name);
		fill(base, AQBManager.getInstance().getModuleDetails(module).baseTable(), json.getJSONObject(module));
		dataObject.addRow(base);
		addChildren(dataObject, module, base, json.getJSONObject(module));
		return dataObject;
	}

	/** The record's stored base row with the fields of the JSON set on it. */
	public DataObject getModifiedData(Long id, JSONObject json) throws Exception
	{
		String module = json.keys().next();
		DataObject dataObject = stored(module, id);
		Row base = dataObject.getFirstRow(AQBManager.getInstance().getModuleDetails(module).baseTable().name);
		fill(base, AQBManager.getInstance().getModuleDetails(module).baseTable(), json.getJSONObject(module));
		dataObject.updateRow(base);
		updateChildren(dataObject, module, base, json.getJSONObject(module));
		return dataObject;
	}

	/** The record's stored base row with new one-to-many rows of the JSON added below it. */
	public DataObject getAppendDO(Long id, JSONObject json) throws Exception
	{
		String module = json.keys().next();
		DataObject dataObject = stored(module, id);
		addChildren(dataObject, module, dataObject.getFirstRow(AQBManager.getInstance().getModuleDetails(module).baseTable().name), json.getJSONObject(module));
		return dataObject;
	}

	/**
	 * Replaces the date fields given as yyyy-MM-dd text in the record's JSON by their ms. A record
	 * given without its module keeps its dates as text: filling it in converts them by their columns.
	 */
	public void getLongValueforDateData(JSONObject json) throws Exception
	{
		String module = json.length() == 1 ? json.keys().next() : null;
		if (module == null || !AQBManager.getInstance().hasModule(module))
		{
			return;
		}
		JSONObject record = json.getJSONObject(module);
		for (ColumnDetails column : AQBManager.getInstance().getDateColumns(module))
		{
			if (record.has(column.alias) && record.get(column.alias) instanceof String && !record.getString(column.alias).isEmpty())
			{
				record.put(column.alias, date(column, record.getString(column.alias)));
			}
		}
	}

	public boolean isNumberColumn(TableDetails table, ColumnDetails column) throws Exception
	{
		String type = MetaDataUtil.getTableDefinitionByName(table.name).getColumnDefinitionByName(column.name).getDataType();
		return "BIGINT".equals(type) || "INTEGER".equals(type) || "DOUBLE".equals(type) || "DECIMAL".equals(type);
	}

	public boolean isNumberValue(Object value)
	{
		try
		{
			Double.parseDouble(String.valueOf(value).trim());
			return true;
		}
		catch (NumberFormatException ex)
		{
			return false;
		}
	}

	/** Whether a row holds a value besides its key. */
	public boolean hasData(Row row) throws Exception
	{
		List<String> keys = MetaDataUtil.getTableDefinitionByName(row.getTableName()).getPrimaryKey().getColumnList();
		for (String column : row.getColumns())
		{
			if (!keys.contains(column) && row.get(column) != null)
			{
				return true;
			}
		}
		return false;
	}

	/** The id that a number column takes for a value: the value itself when numeric, else invalid. */
	public Object fetchReferenceValue(TableDetails table, ColumnDetails column, Object value) throws Exception
	{
		if (!isNumberValue(value))
		{
			throw new InvalidDataException("The value [" + value + "] of the field [" + column.alias + "] is invalid.");
		}
		return MetaDataUtil.getTableDefinitionByName(table.name).getColumnDefinitionByName(column.name).convert(String.valueOf(value).trim());
	}

	private static DataObject stored(String module, Long id) throws Exception
	{
		TableDetails base = AQBManager.getInstance().getModuleDetails(module).baseTable();
		String key = MetaDataUtil.getTableDefinitionByName(base.name).getPrimaryKey().getColumnList().get(0);
		DataObject dataObject = DataAccess.get(base.name, new Criteria(com.adventnet.ds.query.Column.getColumn(base.name, key), id, QueryConstants.EQUAL));
		if (!dataObject.containsTable(base.name))
		{
			throw new InvalidDataException("There is no " + module + " record " + id);
		}
		return dataObject;
	}

	/** A row of each element of the one-to-many tables (directly below the base table) given in the record. */
	private void addChildren(DataObject dataObject, String module, Row base, JSONObject record) throws Exception
	{
		ModuleDetails details = AQBManager.getInstance().getModuleDetails(module);
		String baseKey = details.tableDetails.keySet().iterator().next();
		for (java.util.Map.Entry<String, TableDetails> entry : details.tableDetails.entrySet())
		{
			TableDetails table = entry.getValue();
			JSONArray items = table.one2many && baseKey.equals(table.parenttable) ? record.optJSONArray(entry.getKey()) : null;
			for (int i = 0; items != null && i < items.length(); i++)
			{
				Row row = new Row(table.name);
				fill(row, table, items.getJSONObject(i));
				row.set(table.childColumn, base.get(table.parentColumn));
				dataObject.addRow(row);
			}
		}
	}

	/**
	 * The one-to-many tables (directly below the base table) given in the record: an element with
	 * the key of a stored row updates that row, one without adds a row; stored rows not given are deleted.
	 */
	private void updateChildren(DataObject dataObject, String module, Row base, JSONObject record) throws Exception
	{
		ModuleDetails details = AQBManager.getInstance().getModuleDetails(module);
		String baseKey = details.tableDetails.keySet().iterator().next();
		for (Map.Entry<String, TableDetails> entry : details.tableDetails.entrySet())
		{
			TableDetails table = entry.getValue();
			JSONArray items = table.one2many && baseKey.equals(table.parenttable) ? record.optJSONArray(entry.getKey()) : null;
			if (items == null)
			{
				continue;
			}
			String key = MetaDataUtil.getTableDefinitionByName(table.name).getPrimaryKey().getColumnList().get(0);
			ColumnDetails keyField = table.columns.values().stream().filter(c -> c.name.equalsIgnoreCase(key)).findFirst().orElse(null);
			dataObject.merge(DataAccess.get(table.name, new Criteria(Column.getColumn(table.name, table.childColumn), base.get(table.parentColumn), QueryConstants.EQUAL)));
			Map<String, Row> left = new LinkedHashMap<String, Row>();
			for (java.util.Iterator<?> it = dataObject.getRows(table.name); it.hasNext();)
			{
				Row row = (Row) it.next();
				left.put(String.valueOf(row.get(key)), row);
			}
			for (int i = 0; i < items.length(); i++)
			{
				JSONObject item = items.getJSONObject(i);
				Row row = keyField != null && item.has(keyField.alias) ? left.remove(String.valueOf(item.get(keyField.alias))) : null;
				if (row == null)
				{
					row = new Row(table.name);
					fill(row, table, item);
					row.set(table.childColumn, base.get(table.parentColumn));
					dataObject.addRow(row);
				}
				else
				{
					fill(row, table, item);
					dataObject.updateRow(row);
				}
			}
			for (Row row : left.values())
			{
				dataObject.deleteRow(row);
			}
		}
	}

	/** Sets the row's columns of the fields given in the JSON. */
	private void fill(Row row, TableDetails table, JSONObject record) throws Exception
	{
		TableDefinition definition = MetaDataUtil.getTableDefinitionByName(table.name);
		for (ColumnDetails column : table.columns.values())
		{
			String field = record.has(column.inputField) ? column.inputField : column.alias;
			ColumnDefinition columnDefinition = definition.getColumnDefinitionByName(column.name);
			if (!record.has(field) || columnDefinition == null || columnDefinition.isGenerated())
			{
				continue;
			}
			Object value = record.isNull(field) ? null : record.get(field);
			if (value instanceof JSONObject)
			{
				value = ((JSONObject) value).has("id") ? ((JSONObject) value).get("id") : ((JSONObject) value).opt("value");
			}
			if (value instanceof String && "date".equals(column.type))
			{
				value = ((String) value).isEmpty() ? null : isNumberValue(value) ? Long.valueOf((String) value) : date(column, (String) value);
			}
			row.set(column.name, columnDefinition.convert(value == JSONObject.NULL ? null : value));
		}
	}

	private static Long date(ColumnDetails column, String text) throws InvalidDataException
	{
		try
		{
			long day = new SimpleDateFormat("yyyy-MM-dd").parse(text.split(" ")[0]).getTime();
			return Boolean.TRUE.equals(column.isenddate) ? day + 24L * 60 * 60 * 1000 - 1000 : day;
		}
		catch (java.text.ParseException ex)
		{
			throw new InvalidDataException("Date format for the field [" + column.alias + "] should be 'yyyy-MM-dd'.");
		}
	}
}
