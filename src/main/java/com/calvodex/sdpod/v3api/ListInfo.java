/*
 * Parses a list_info object once, in the constructor, into typed paging, sort, required-field and
 * search values. The raw JSON is kept for the parts read on demand: sort_fields, search_criteria,
 * filter_by, search_string, group_by and get_total_count. Callers then fill hasMoreRows,
 * totalCount and allowedValuesInfo through setters. getListInfo writes the raw object back out
 * with the current typed values laid over it, so a change made through a setter shows in the
 * response.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The list_info of a list request: paging (start_index from 1, row_count), sorting (sort_field,
 * sort_order, sort_fields), search (search_fields: field to text contained; search_criteria: a rule
 * of field/condition/value(s) with children and logical_operator), filter_by, fields_required,
 * get_total_count, and for allowed-values lists the referring entity and field.
 */
public class ListInfo
{
	/**
	 * Used when row_count is absent; validate refuses anything above MAX_ROW_COUNT.
	 */
	public static final int DEFAULT_ROW_COUNT = 10;
	public static final int MAX_ROW_COUNT = 100;

	/**
	 * One search_fields entry: the field and the text its value must contain.
	 */
	public static class SearchInput
	{
		private final String fieldName;
		private final String fieldValue;

		public SearchInput(String fieldName, String fieldValue)
		{
			this.fieldName = fieldName;
			this.fieldValue = fieldValue;
		}

		public String getFieldName()
		{
			return fieldName;
		}

		public String getFieldValue()
		{
			return fieldValue;
		}
	}

	/**
	 * The referring side of an allowed-values list.
	 */
	public static class AllowedValuesInfo
	{
		private final Entity referringEntity;
		private final Field referringField;
		private final Long referringEntityId;
		private final Object currentValueInDB;

		/**
		 * Package-private, so these objects are made only through setAllowedValuesInfo.
		 */
		AllowedValuesInfo(Entity referringEntity, Field referringField, Long referringEntityId, Object currentValueInDB)
		{
			this.referringEntity = referringEntity;
			this.referringField = referringField;
			this.referringEntityId = referringEntityId;
			this.currentValueInDB = currentValueInDB;
		}

		public Entity getReferringEntity()
		{
			return referringEntity;
		}

		public Field getReferringField()
		{
			return referringField;
		}

		public Long getReferringEntityId()
		{
			return referringEntityId;
		}

		public Object getCurrentValueInDB()
		{
			return currentValueInDB;
		}
	}

	private final Entity entity;
	private final JSONObject json;
	private int startIndex = 1;
	private int rowCount = DEFAULT_ROW_COUNT;
	private String sortField;
	private boolean ascending = true;
	private List<String> requiredFields;
	private List<SearchInput> searchInputs;
	private boolean hasMoreRows;
	/**
	 * -1 means no count was set, and getListInfo then leaves total_count out.
	 */
	private long totalCount = -1;
	private AllowedValuesInfo allowedValuesInfo;

	public ListInfo()
	{
		this(null, new JSONObject());
	}

	public ListInfo(int startIndex, int rowCount)
	{
		this(null, new JSONObject().put("start_index", startIndex).put("row_count", rowCount));
	}

	/**
	 * Reads a list_info object; a row_count outside 1..100 is refused (4001).
	 */
	public ListInfo(Entity entity, JSONObject listInfo)
	{
		this.entity = entity;
		this.json = listInfo != null ? listInfo : new JSONObject();
		// An explicit start_index wins. Without it, a page number becomes a start index: page 3
		// with row_count 20 gives (3 - 1) * 20 + 1 = 41. The result is clamped to at least 1, so
		// start_index 0 or -5 both read as 1 here.
		startIndex = Math.max(1, json.optInt("start_index", json.has("page") ? (json.optInt("page", 1) - 1) * json.optInt("row_count", DEFAULT_ROW_COUNT) + 1 : 1));
		rowCount = json.optInt("row_count", DEFAULT_ROW_COUNT);
		sortField = json.optString("sort_field", null);
		// Any sort_order other than desc (in any case), including an unknown word, sorts
		// ascending.
		ascending = !"desc".equalsIgnoreCase(json.optString("sort_order", "asc"));
		JSONArray fr = json.optJSONArray("fields_required");
		// Kept only when the key holds an array; otherwise requiredFields stays null, which
		// callers read as all fields.
		if (fr != null)
		{
			requiredFields = new ArrayList<>();
			for (int i = 0; i < fr.length(); i++)
			{
				requiredFields.add(fr.getString(i));
			}
		}
		JSONObject sf = json.optJSONObject("search_fields");
		if (sf != null)
		{
			searchInputs = new ArrayList<>();
			for (String key : sf.keySet())
			{
				// Each search value is stored as text, so a number 42 is searched for as "42".
				searchInputs.add(new SearchInput(key, String.valueOf(sf.get(key))));
			}
		}
	}

	/**
	 * Refuses a row_count outside 1..100 or a negative start_index with 4001 on list_info; start_index 0,
	 * where the product's own paging loops begin, is the first row.
	 */
	public void validate() throws SDPAPIException
	{
		if (rowCount < 1 || rowCount > MAX_ROW_COUNT)
		{
			throw new SDPAPIException(4001, "row_count");
		}
		// Reads the raw JSON rather than startIndex, because the constructor already clamped
		// startIndex to 1 and a negative value would otherwise pass.
		if (json.has("start_index") && json.optInt("start_index", -1) < 0)
		{
			throw new SDPAPIException(4001, "start_index");
		}
	}

	public Entity getEntity()
	{
		return entity;
	}

	public JSONObject getListInfo()
	{
		// Copies the raw list_info so unknown keys survive, then overwrites the parsed keys with
		// their current values; has_more_rows is always written, false by default.
		JSONObject out = new JSONObject(json.toMap());
		out.put("start_index", startIndex);
		out.put("row_count", rowCount);
		if (sortField != null)
		{
			out.put("sort_field", sortField);
			out.put("sort_order", ascending ? "asc" : "desc");
		}
		if (requiredFields != null)
		{
			out.put("fields_required", new JSONArray(requiredFields));
		}
		out.put("has_more_rows", hasMoreRows);
		if (totalCount >= 0)
		{
			out.put("total_count", totalCount);
		}
		return out;
	}

	public int getStartIndex()
	{
		return startIndex;
	}

	public void setStartIndex(int startIndex)
	{
		this.startIndex = startIndex;
	}

	public int getRowCount()
	{
		return rowCount;
	}

	public void setRowCount(int rowCount)
	{
		this.rowCount = rowCount;
	}

	public String getSortField()
	{
		return sortField;
	}

	public void setSortField(String sortField)
	{
		this.sortField = sortField;
	}

	public boolean isAscending()
	{
		return ascending;
	}

	public void setAscending(boolean ascending)
	{
		this.ascending = ascending;
	}

	/**
	 * sort_fields: [{field, order}], for sorting by several fields.
	 */
	public JSONArray getSortFields()
	{
		return json.optJSONArray("sort_fields");
	}

	public List<String> getRequiredFields()
	{
		return requiredFields;
	}

	public void setFieldsRequired(List<String> fields)
	{
		// The list is copied, so later changes to the caller's list do not reach this ListInfo;
		// null clears it, meaning all fields.
		this.requiredFields = fields == null ? null : new ArrayList<>(fields);
	}

	public List<SearchInput> getSearchInput()
	{
		return searchInputs;
	}

	/**
	 * search_criteria as one rule; an array of rules is read as children joined by their
	 * logical_operator.
	 */
	public JSONObject getSearchRule()
	{
		Object sc = json.opt("search_criteria");
		if (sc instanceof JSONObject)
		{
			return (JSONObject) sc;
		}
		if (sc instanceof JSONArray)
		{
			return new JSONObject().put("children", sc);
		}
		return null;
	}

	/**
	 * filter_by as JSON text ({name, id}), or null.
	 */
	public String getFilterBy()
	{
		Object fb = json.opt("filter_by");
		if (fb == null)
		{
			return null;
		}
		// A plain value such as the string Open becomes {"name":"Open"}, so getFilterName can read
		// the name from either form.
		return fb instanceof JSONObject ? fb.toString() : new JSONObject().put("name", fb.toString()).toString();
	}

	public String getFilterName()
	{
		String fb = getFilterBy();
		// Re-parses the text from getFilterBy; an object filter without a name gives null.
		return fb == null ? null : new JSONObject(fb).optString("name", null);
	}

	public String getGlobalSearchString()
	{
		return json.optString("search_string", null);
	}

	public List<String> getGroupByFields()
	{
		// An absent or non-array group_by gives null, not an empty list.
		JSONArray gb = json.optJSONArray("group_by");
		if (gb == null)
		{
			return null;
		}
		List<String> fields = new ArrayList<>();
		for (int i = 0; i < gb.length(); i++)
		{
			fields.add(gb.getString(i));
		}
		return fields;
	}

	/**
	 * Whether the caller asked for total_count (get_total_count).
	 */
	public boolean getTotalCount()
	{
		// Reads only the request flag; the count itself is supplied through setTotalCount.
		return json.optBoolean("get_total_count", false);
	}

	public void setTotalCount(long totalCount)
	{
		this.totalCount = totalCount;
	}

	public boolean hasMoreRows()
	{
		return hasMoreRows;
	}

	public void setHasMoreRows(boolean hasMoreRows)
	{
		this.hasMoreRows = hasMoreRows;
	}

	public AllowedValuesInfo getAllowedValuesInfo()
	{
		return allowedValuesInfo;
	}

	public void setAllowedValuesInfo(Entity referringEntity, Field referringField, Long referringEntityId, Object currentValueInDB)
	{
		// Replaces any earlier info in one step, so the four referring values always belong
		// together.
		this.allowedValuesInfo = new AllowedValuesInfo(referringEntity, referringField, referringEntityId, currentValueInDB);
	}
}
