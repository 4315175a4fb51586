/*
 * Stand-in for the maker's in-memory record store (com.zoho.mickey.ds.Filter): a condition on a
 * record.
 */
package com.zoho.mickey.ds;

public interface Filter
{
	boolean matches(Record record);
}
