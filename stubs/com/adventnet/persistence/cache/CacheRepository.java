/*
 * Stand-in for the maker's persistence cache (com.adventnet.persistence.cache.CacheRepository):
 * values cached by key, each tied to the tables it was read from and dropped when one of them is
 * written through the persistence stand-in or removeCachedData names it. The product's
 * SDPCacheRepositoryImpl extends this class.
 */
package com.adventnet.persistence.cache;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheRepository
{
	private static final class Entry
	{
		final Object value;
		final List<String> tables = new ArrayList<String>();

		Entry(Object value, List<?> tables)
		{
			this.value = value;
			if (tables != null)
			{
				for (Object t : tables)
				{
					this.tables.add(String.valueOf(t).toLowerCase(Locale.ROOT));
				}
			}
		}
	}

	private final Map<String, Entry> entries = new ConcurrentHashMap<String, Entry>();

	public Object getFromCache(String key)
	{
		Entry e = entries.get(key);
		return e == null ? null : e.value;
	}

	public Object getFromCache(String key, List tableNames, boolean refreshIfAbsent)
	{
		return getFromCache(key);
	}

	public void addToCache(String key, Object value, List tableNames)
	{
		if (value == null)
		{
			entries.remove(key);
		}
		else
		{
			entries.put(key, new Entry(value, tableNames));
		}
	}

	public void removeFromCache(String key)
	{
		entries.remove(key);
	}

	/** Drops every value read from one of the tables. */
	public void removeCachedData(List tableNames)
	{
		List<String> names = new ArrayList<String>();
		for (Object t : tableNames)
		{
			names.add(String.valueOf(t).toLowerCase(Locale.ROOT));
		}
		entries.values().removeIf(e -> e.tables.stream().anyMatch(names::contains));
	}
}
