/*
 * Stand-in for the maker's name comparator (com.calvodex.common.util.SortByName): orders maps by
 * their "text" entry (the display name), case ignored, then by "id".
 */
package com.calvodex.common.util;

import java.util.Comparator;
import java.util.Map;

public class SortByName implements Comparator<Map>
{
	@Override
	public int compare(Map a, Map b)
	{
		int byName = String.valueOf(a.get("text")).compareToIgnoreCase(String.valueOf(b.get("text")));
		return byName != 0 ? byName : String.valueOf(a.get("id")).compareTo(String.valueOf(b.get("id")));
	}
}
