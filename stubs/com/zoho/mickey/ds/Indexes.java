/*
 * Stand-in for the maker's in-memory record store (com.zoho.mickey.ds.Indexes): makes indexes.
 */
package com.zoho.mickey.ds;

public final class Indexes
{
	private Indexes()
	{
	}

	public static Index createNonUniqueIndex(String column)
	{
		return new Index();
	}
}
