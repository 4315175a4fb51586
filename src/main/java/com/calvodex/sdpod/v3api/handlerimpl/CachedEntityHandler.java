/*
 * getFromCache reads every table of the entity with no criteria and stores the resulting
 * DataObject in CacheUtil under a key built from the entity name, registered against the same
 * table list.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.List;

/**
 * The handler base of small, often-read entities: their whole table is read once and kept in the
 * host's cache until one of the entity's tables changes.
 */
public class CachedEntityHandler extends DefaultEntityHandler
{
	public CachedEntityHandler(Entity entity)
	{
		super(entity);
	}

	/**
	 * All the records of the entity's tables, from the cache (read and kept when absent).
	 */
	public DataObject getFromCache() throws Exception
	{
		String name = "CachedEntity:" + entity.getName();
		List<String> tables = entity.getAllTables();
		// A null from the cache means a miss and triggers the full read. The key is per entity
		// name, so handlers of different entities never share an entry.
		DataObject dataObject = (DataObject) CacheUtil.getFromCache(name, tables, false);
		if (dataObject == null)
		{
			dataObject = DataAccess.get(tables, null);
			CacheUtil.addToCache(name, dataObject, tables);
		}
		return dataObject;
	}
}
