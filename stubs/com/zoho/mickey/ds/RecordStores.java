/*
 * Stand-in for the maker's in-memory record store (com.zoho.mickey.ds.RecordStores): builds record
 * stores (see Index).
 */
package com.zoho.mickey.ds;

public final class RecordStores
{
	private RecordStores()
	{
	}

	public static IndexedStoreBuilder indexedStoreBuilder()
	{
		return new IndexedStoreBuilder();
	}

	public static class IndexedStoreBuilder
	{
		public IndexedStoreBuilder addIndex(Index[] more)
		{
			return this;
		}

		public RecordStore asIndexStore()
		{
			return new RecordStore();
		}
	}
}
