/*
 * Translates the names used by the earlier asset API into those of the current entities, and back.
 * modifyListInfo rewrites an incoming list_info by inverting a mapping from BCAssetConstant and
 * passing it to renameFields. postProcessData renames the keys of an outgoing record. All changes
 * are made in place on the given JSON objects.
 */
package com.calvodex.sdpod.v3api.utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Translates list_info and records between the earlier asset API and the current entities.
 */
public class BCUtil
{
	private static final BCUtil INSTANCE = new BCUtil();

	public static BCUtil getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Renames, in place, the earlier field names of the reference field's records (as
	 * BCAssetConstant.ASSET_BC_REFER_ENTITY_FIELD gives them) to the current ones wherever list_info
	 * names a field: fields_required, sort_field, search_fields and search_criteria.
	 */
	public void modifyListInfo(JSONObject listInfo, String referField)
	{
		HashMap<String, String> mapping = BCAssetConstant.ASSET_BC_REFER_ENTITY_FIELD.get(referField);
		// Without list_info, or for a field that has no mapping, nothing changes.
		if (listInfo == null || mapping == null)
		{
			return;
		}
		Map<String, String> oldToNew = new HashMap<>();
		// The mapping holds current name to earlier name, so it is inverted. For product_type,
		// "api_name" becomes "name" and "name" becomes "display_name". Each name is looked up
		// once, so the renames do not chain.
		for (Map.Entry<String, String> e : mapping.entrySet())
		{
			oldToNew.put(e.getValue(), e.getKey());
		}
		renameFields(listInfo, oldToNew);
	}

	/**
	 * Renames the fields list_info names, old name to new name.
	 */
	public static void renameFields(JSONObject listInfo, Map<String, String> oldToNew)
	{
		JSONArray required = listInfo.optJSONArray("fields_required");
		for (int i = 0; required != null && i < required.length(); i++)
		{
			// Names without a mapping are written back unchanged.
			required.put(i, oldToNew.getOrDefault(required.optString(i), required.optString(i)));
		}
		// With a null default, optString gives null only when the key is absent, so an absent
		// sort_field is not added.
		String sort = listInfo.optString("sort_field", null);
		if (sort != null)
		{
			listInfo.put("sort_field", oldToNew.getOrDefault(sort, sort));
		}
		JSONObject searchFields = listInfo.optJSONObject("search_fields");
		if (searchFields != null)
		{
			// A new object is built because the keys themselves change. The values are carried
			// over as they are.
			JSONObject renamed = new JSONObject();
			for (String key : searchFields.keySet())
			{
				renamed.put(oldToNew.getOrDefault(key, key), searchFields.get(key));
			}
			listInfo.put("search_fields", renamed);
		}
		Object criteria = listInfo.opt("search_criteria");
		// A single criterion object is wrapped in a new array, but it is the same instance, so
		// renaming it changes list_info. Only the "field" of each top-level criterion is renamed.
		JSONArray criteriaList = criteria instanceof JSONArray ? (JSONArray) criteria : criteria instanceof JSONObject ? new JSONArray().put(criteria) : new JSONArray();
		for (int i = 0; i < criteriaList.length(); i++)
		{
			JSONObject c = criteriaList.optJSONObject(i);
			if (c != null && c.has("field"))
			{
				c.put("field", oldToNew.getOrDefault(c.getString("field"), c.getString("field")));
			}
		}
	}

	/**
	 * Renames the keys of a record, current name to earlier name, in the order of the mapping.
	 */
	public void postProcessData(JSONObject data, HashMap<String, String> fieldMapping)
	{
		for (Map.Entry<String, String> e : fieldMapping.entrySet())
		{
			if (data.has(e.getKey()))
			{
				// The value is removed before it is put back, so the earlier name disappears. An
				// existing key with the new name is overwritten.
				Object value = data.remove(e.getKey());
				data.put(e.getValue(), value);
			}
		}
	}
}
