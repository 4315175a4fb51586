package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.listener.EntityEvent;

import java.util.HashMap;

/**
 * Data sync: the rules (DataSync) that copy the records of a source entity into other modules or
 * portals when they change.
 */
public class DataSyncUtil
{
	private static final DataSyncUtil INSTANCE = new DataSyncUtil();

	public static DataSyncUtil getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Passes a record change to the sync rules of its entity. Applying a rule is not part of this
	 * build, so a change that a rule covers is refused rather than left unsynced.
	 */
	public void handleModuleCRUDListener(EntityEvent event) throws Exception
	{
		DataObject entityDO = CommonDO.getInstance().getEntityDOFromName(event.getEntity().getName());
		if (!entityDO.containsTable("EntityDefinition"))
		{
			return;
		}
		Long entityId = (Long) entityDO.getFirstValue("EntityDefinition", "ENTITY_ID");
		DataObject rules = DataAccess.get("DataSync", new Criteria(Column.getColumn("DataSync", "SOURCE_ENTITY_ID"), entityId, 0));
		if (rules.containsTable("DataSync"))
		{
			throw new UnsupportedOperationException("Data sync rules of " + event.getEntity().getName() + " cannot be applied in this build");
		}
	}

	/**
	 * The records linked to an instance in the other portals of an ESM directory, by portal. ESM
	 * directories (several portals) are not part of the single-site edition.
	 */
	public HashMap<Long, HashMap<String, Long>> getLinkedInstanceDataAcrossAllPortal(Long instanceId, Long entityId)
	{
		throw new UnsupportedOperationException("ESM directories are not part of the single-site edition");
	}
}
