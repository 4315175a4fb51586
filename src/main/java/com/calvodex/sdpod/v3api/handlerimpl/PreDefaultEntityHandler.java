/*
 * Abstract layer above AbstractEntityHandler that declares the short form of a record and the hook
 * for parent history, and gives an empty default for delete cascades. Its enum names the
 * convenience operations the framework serves, spelled in lower case as text.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.AbstractEntityHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

/**
 * The layer under DefaultEntityHandler: the operations every entity has besides CRUD, the short
 * form of a record, and the records a delete takes with it.
 */
public abstract class PreDefaultEntityHandler extends AbstractEntityHandler
{
	/**
	 * Convenience operations the framework itself serves.
	 */
	public enum DefaultOperations
	{
		METAINFO, ALLOWED_VALUES, MOVE_TO_TRASH;

		@Override
		public String toString()
		{
			// Lower-cases the constant name, so METAINFO becomes "metainfo" and MOVE_TO_TRASH
			// becomes "move_to_trash".
			return name().toLowerCase();
		}
	}

	protected PreDefaultEntityHandler(Entity entity)
	{
		super(entity);
	}

	/**
	 * The short form of a record (its partial fields), as a reference to it shows it.
	 */
	public abstract EntityBeanObject getPartialData(Long id) throws Exception;

	/**
	 * The history a change of a child record leaves on its parent.
	 */
	protected abstract void addHistoryForChildOperation(Long parentId, Entity childEntity, String operation, String desc, EntityBeanObject childObj, DataObject childDO, Map<String, Long> entityIDMap) throws Exception;

	/**
	 * The records of other entities that a delete of parentID takes with it, each with the request
	 * that deletes it. None by default.
	 */
	protected HashMap<Entity, List<Pair<Long, APIRequest>>> getDeleteCascadeData(APIRequest apiRequest, Entity parentEntity, Long parentID) throws Exception
	{
		// A new empty map on each call, so a caller may fill it; an empty map means a delete takes
		// no records of other entities with it.
		return new HashMap<>();
	}
}
