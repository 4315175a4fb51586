/*
 * Builds JSON for drop-downs with org.json. Each map entry becomes one option object, in the map's
 * order, or in text order when sorting is asked for. Most methods wrap the array in parentheses
 * for a JSONP reply. One stateless instance is shared.
 */
package com.adventnet.servicedesk.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The option lists of the select2 drop-downs: a map of id to text becomes an array of
 * {"id", "text"} options (for JSONP, wrapped in parentheses to follow the callback name); a map of
 * group label to such maps becomes an array of {"text", "children"} groups.
 */
public class Select2Util
{
	private static final Select2Util INSTANCE = new Select2Util();

	public static Select2Util getInstance()
	{
		return INSTANCE;
	}

	/** The options in the map's order (sorted by text when sortByText), as the JSONP argument "(...)". */
	public String constructJSONData(Map<?, ?> options, boolean sortByText)
	{
		// Gives the same text as the three-argument form with plain false: the bare array is built
		// and then wrapped here.
		return "(" + constructJSONData(options, sortByText, true) + ")";
	}

	/** As above; plain gives the bare array instead of the JSONP argument. */
	public String constructJSONData(Map<?, ?> options, boolean sortByText, boolean plain)
	{
		JSONArray array = options(options, sortByText, false);
		return plain ? array.toString() : "(" + array + ")";
	}

	/** The options with every id as text, as the JSONP argument. */
	public String constructJSONDataWithStringValue(Map<?, ?> options, boolean sortByText)
	{
		return "(" + options(options, sortByText, true) + ")";
	}

	/** Each entry a group: its label, and its options (id to text) as children; as the JSONP argument. */
	public String constructJSONDataForOptionGroup(Map<?, ?> groups)
	{
		JSONArray array = new JSONArray();
		for (Map.Entry<?, ?> group : groups.entrySet())
		{
			// Each group's value is cast to Map. Its children are never sorted and always carry
			// string ids.
			array.put(new JSONObject().put("text", String.valueOf(group.getKey())).put("children", options((Map<?, ?>) group.getValue(), false, true)));
		}
		return "(" + array + ")";
	}

	/**
	 * Sorting compares the values' text ignoring case, so {2:"beta", 1:"Alpha"} gives Alpha, then
	 * beta. A null text sorts as "null" but is sent as "". Without idAsText, a numeric id stays a
	 * JSON number; with it, every id becomes a string.
	 */
	private static JSONArray options(Map<?, ?> options, boolean sortByText, boolean idAsText)
	{
		List<Map.Entry<?, ?>> entries = new ArrayList<>(options.entrySet());
		if (sortByText)
		{
			entries.sort((a, b) -> String.valueOf(a.getValue()).compareToIgnoreCase(String.valueOf(b.getValue())));
		}
		JSONArray array = new JSONArray();
		for (Map.Entry<?, ?> e : entries)
		{
			array.put(new JSONObject().put("id", idAsText ? String.valueOf(e.getKey()) : e.getKey()).put("text", e.getValue() == null ? "" : String.valueOf(e.getValue())));
		}
		return array;
	}
}
