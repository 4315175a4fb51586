/*
 * Collects the allowed records for one reference field as maps and renders them as a JSON array
 * under the response's name, adding the page's list_info when one was given.
 */
package com.calvodex.sdpod.v3api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The values a reference field may take: one map per allowed record (id, name, ...), listed under
 * the field's name with the list_info of the page.
 */
public class AllowedValues extends EntityOrRelationshipResponse
{
	/**
	 * Kept in insertion order; get returns this live list, so callers may also add through it.
	 */
	private final List<HashMap<String, Object>> values = new ArrayList<>();
	private final ListInfo listInfo;

	public AllowedValues(String name, ListInfo listInfo)
	{
		super(name, false);
		this.listInfo = listInfo;
	}

	public void add(HashMap<String, Object> value)
	{
		values.add(value);
	}

	public List<HashMap<String, Object>> get()
	{
		return values;
	}

	public JSONArray getAllowedValuesAsJSON()
	{
		JSONArray arr = new JSONArray();
		for (HashMap<String, Object> v : values)
		{
			arr.put(new JSONObject(v));
		}
		return arr;
	}

	@Override
	public Object getData()
	{
		return getAllowedValuesAsJSON();
	}

	@Override
	public JSONObject getResultJSON(EntityOperation operation)
	{
		// The base body carries response_status and any links or meta info; its list_info key, if
		// set, is replaced below by the page's list_info.
		JSONObject result = super.getResultJSON(operation);
		result.put(name, getAllowedValuesAsJSON());
		if (listInfo != null)
		{
			result.put("list_info", listInfo.getListInfo());
		}
		return result;
	}
}
