/*
 * Compares objects by their string forms, ignoring case; "a" and "A" compare equal, so a TreeMap
 * keeps only one of them.
 */
package com.adventnet.servicedesk.common;

import java.util.Comparator;

/**
 * Orders names alphabetically without regard to case (keys of a TreeMap of display names).
 */
public class AlphabeticSortImpl implements Comparator<Object>
{
	public int compare(Object a, Object b)
	{
		return String.valueOf(a).compareToIgnoreCase(String.valueOf(b));
	}
}
