/*
 * Builds repository keys from the name. Per-helpdesk entries are prefixed with the thread's
 * helpdesk and a colon, and keyed entries add a colon and the key. Each LRU map is stored as one
 * repository entry under "LRU:" plus its name. The table list passed on each put is what the
 * repository uses to drop the entry, and a null list becomes an empty one. LRU look-ups fall back
 * from the helpdesk's map to the common map of the same name.
 */
package com.adventnet.servicedesk.util;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.persistence.cache.CacheRepository;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Caches of the running server, kept in the persistence cache repository so that an entry is
 * dropped when a table it was read from changes. Plain caches hold one value per name (and key);
 * LRU caches hold up to LRU_SIZE values per name, by key. Both are kept per helpdesk (the
 * thread's), except the common caches.
 */
public class CacheUtil
{
	/**
	 * The maps are built in access order, so both get and put count as use when the eldest entry
	 * is chosen for eviction.
	 */
	private static final int LRU_SIZE = 500;

	private static CacheRepository repository()
	{
		return CacheManager.getCacheRepository();
	}

	/**
	 * With helpdesk 3 and the name roles, the key is 3:roles.
	 */
	private static String scoped(String name)
	{
		return MDHThreadLocal.getHelpdesk() + ":" + name;
	}

	private static List<?> list(Collection<?> tables)
	{
		return tables == null ? Collections.emptyList() : new ArrayList<>(tables);
	}

	/** Keeps the value under the name, to be dropped when one of the tables changes; null removes it. */
	public static void addToCache(String name, Object value, Collection<?> tables)
	{
		put(scoped(name), value, tables);
	}

	/** Keeps a value under the name for the key; null removes it. */
	public static void addToCache(String name, Object key, Object value, Collection<?> tables)
	{
		// Each key gets its own repository entry, for example 3:roles:42, with its own table list.
		put(scoped(name) + ":" + key, value, tables);
	}

	private static void put(String key, Object value, Collection<?> tables)
	{
		if (value == null)
		{
			repository().removeFromCache(key);
		}
		else
		{
			repository().addToCache(key, value, list(tables));
		}
	}

	public static Object getFromCache(String name)
	{
		return repository().getFromCache(scoped(name));
	}

	/** The value kept under the name for the key. */
	public static Object getFromCache(String name, Object key)
	{
		return repository().getFromCache(scoped(name) + ":" + key);
	}

	public static Object getFromCache(String name, Collection<?> tables, boolean refreshIfAbsent)
	{
		return repository().getFromCache(scoped(name), list(tables), refreshIfAbsent);
	}

	public static void addToLRUCache(String name, Object key, Object value, Collection<?> tables) throws DataAccessException
	{
		putLRU(scoped(name), key, value, tables);
	}

	public static void addToLRUCommonCache(String name, Object key, Object value, Collection<?> tables)
	{
		putLRU(name, key, value, tables);
	}

	public static Object getFromLRUCache(String name, Object key)
	{
		// A key absent from the helpdesk's map is looked up in the common map of the same name.
		Map<?, ?> entries = (Map<?, ?>) repository().getFromCache("LRU:" + scoped(name));
		Object value = entries == null ? null : entries.get(key);
		if (value == null)
		{
			Map<?, ?> common = (Map<?, ?>) repository().getFromCache("LRU:" + name);
			value = common == null ? null : common.get(key);
		}
		return value;
	}

	public static void removeFromLRUCache(String name, Object key) throws DataAccessException
	{
		Map<?, ?> entries = (Map<?, ?>) repository().getFromCache("LRU:" + scoped(name));
		if (entries != null)
		{
			// Only the helpdesk's map is touched; an entry with the same key in the common map
			// stays and is then what getFromLRUCache returns.
			entries.remove(key);
		}
	}

	/** The LRU map of the name is one cache entry; a null value removes the key. */
	@SuppressWarnings("unchecked")
	private static synchronized void putLRU(String name, Object key, Object value, Collection<?> tables)
	{
		// Synchronized on the class so that two threads cannot each create a map for the same
		// name, with one overwriting the other.
		Map<Object, Object> entries = (Map<Object, Object>) repository().getFromCache("LRU:" + name);
		if (entries == null)
		{
			// The third argument true makes the map access-ordered; it is wrapped in a
			// synchronized map because getFromLRUCache reads it outside this lock, and an
			// access-order get reorders the map.
			entries = Collections.synchronizedMap(new LinkedHashMap<Object, Object>(16, 0.75f, true)
			{
				@Override
				protected boolean removeEldestEntry(Map.Entry<Object, Object> eldest)
				{
					return size() > LRU_SIZE;
				}
			});
			// The map is registered with the table list of the first put for this name; tables
			// passed on later puts to the same name are not used.
			repository().addToCache("LRU:" + name, entries, list(tables));
		}
		if (value == null)
		{
			entries.remove(key);
		}
		else
		{
			entries.put(key, value);
		}
	}
}
