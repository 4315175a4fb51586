/*
 * Stand-in for the maker's multi-helpdesk cache (com.calvodex.mdh.SDPCacheRepositoryImpl): the
 * cache repository that CacheManager hands out. Values put with addToCache belong to the helpdesk
 * of the calling thread (MDHThreadLocal), so each helpdesk sees only its own; the common cache is
 * shared by all helpdesks. Either kind is dropped when one of its tables is written.
 */
package com.calvodex.mdh;

import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheRepository;

import java.util.List;

public class SDPCacheRepositoryImpl extends CacheRepository
{
	private static final String COMMON = "common:";

	private static String helpdeskKey(String key)
	{
		return "helpdesk-" + MDHThreadLocal.getHelpdesk() + ":" + key;
	}

	@Override
	public Object getFromCache(String key)
	{
		return super.getFromCache(helpdeskKey(key));
	}

	@Override
	public Object getFromCache(String key, List tableNames, boolean refreshIfAbsent)
	{
		return getFromCache(key);
	}

	@Override
	public void addToCache(String key, Object value, List tableNames)
	{
		super.addToCache(helpdeskKey(key), value, tableNames);
	}

	public Row getFromCommonCache(String key, List tableNames, boolean refreshIfAbsent)
	{
		return (Row) super.getFromCache(COMMON + key);
	}

	public void addToCommonCache(String key, Row row, List tableNames)
	{
		super.addToCache(COMMON + key, row, tableNames);
	}
}
