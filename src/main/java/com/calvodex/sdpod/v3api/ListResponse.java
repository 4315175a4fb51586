/*
 * Holds one page of records with its paging values and renders them over the common response body,
 * replacing the data, list_info and response_status keys the base class wrote.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.message.EntityMessages;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A page of a list: the records under the list name, and list_info with the paging of the page
 * (row_count, start_index, has_more_rows, total_count when asked for) and the search it ran.
 */
public class ListResponse extends EntityOrRelationshipResponse
{
	private final JSONArray records;
	private final ListInfo listInfo;
	private final int rowCount;
	private final boolean hasMoreRows;
	private Long totalCount;

	public ListResponse(String name, JSONArray records, ListInfo listInfo, EntityMessages messages, int rowCount, boolean hasMoreRows)
	{
		super(name, false);
		this.records = records;
		this.listInfo = listInfo;
		this.rowCount = rowCount;
		this.hasMoreRows = hasMoreRows;
		addMessages(messages);
	}

	/**
	 * The records of the page, as the multi-record data of a response is handed: JSONObject[].
	 */
	@Override
	public Object getData()
	{
		// Builds a fresh array on each call; every element of records must be a JSONObject,
		// because getJSONObject throws otherwise.
		JSONObject[] data = new JSONObject[records.length()];
		for (int i = 0; i < data.length; i++)
		{
			data[i] = records.getJSONObject(i);
		}
		return data;
	}

	public void setTotalCount(Long totalCount)
	{
		this.totalCount = totalCount;
	}

	@Override
	public JSONObject getResultJSON(EntityOperation operation)
	{
		JSONObject result = super.getResultJSON(operation);
		// Written after the base body, so the records win over anything the base class put under
		// the same name.
		result.put(name, records);
		JSONObject li = listInfo != null ? listInfo.getListInfo() : new JSONObject();
		// The constructor's row_count and has_more_rows override whatever the ListInfo holds.
		li.put("row_count", rowCount);
		li.put("has_more_rows", hasMoreRows);
		if (totalCount != null)
		{
			li.put("total_count", totalCount);
		}
		result.put("list_info", li);
		// The base class renders a non-bulk status object; lists answer with it wrapped in a
		// one-element array.
		JSONArray status = new JSONArray();
		status.put(result.get("response_status"));
		result.put("response_status", status);
		return result;
	}
}
