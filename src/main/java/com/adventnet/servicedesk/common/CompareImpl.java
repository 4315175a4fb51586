/*
 * Compares string forms ignoring case, then breaks ties case-sensitively, so "Apple" and "apple"
 * stay distinct TreeMap keys, with "Apple" first.
 */
package com.adventnet.servicedesk.common;

import java.util.Comparator;

/**
 * Orders the keys of a TreeMap of names (view names of the contract list) alphabetically without
 * regard to case; names that differ only in case keep their natural order.
 */
public class CompareImpl implements Comparator<Object>
{
	public int compare(Object a, Object b)
	{
		int result = String.valueOf(a).compareToIgnoreCase(String.valueOf(b));
		return result != 0 ? result : String.valueOf(a).compareTo(String.valueOf(b));
	}
}
