/*
 * Looks up the configuration of an entity category: the one kept for a given module, or the one
 * the category shares. The row is found by id and then loaded through the inherited get.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.servicedesk.utils.CoreDB;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.List;

/**
 * Handler of the configurations of entity categories (EntityCategoryConfig): the additional-field
 * table of a category, shared by its modules or kept for one module.
 */
public class EntityCategoryConfigHandler extends DefaultEntityHandler
{
	public EntityCategoryConfigHandler(Entity entity)
	{
		super(entity);
	}

	/**
	 * The configuration of a category for one module, or the category's own (entityId null); null
	 * when there is none.
	 */
	public EntityBeanObject getEntityCategoryConfigBean(Long categoryId, Long entityId) throws Exception
	{
		// A null entityId needs IS NULL, because ENTITY_ID = NULL matches no row in SQL; hence two
		// queries.
		List<Long> ids = entityId == null
			? CoreDB.column("SELECT CONFIGID FROM EntityCategoryConfig WHERE CATEGORY_ID = ? AND ENTITY_ID IS NULL ORDER BY CONFIGID", categoryId)
			: CoreDB.column("SELECT CONFIGID FROM EntityCategoryConfig WHERE CATEGORY_ID = ? AND ENTITY_ID = ? ORDER BY CONFIGID", categoryId, entityId);
		// When several rows match, the lowest CONFIGID wins because both queries sort ascending;
		// no match returns null without calling get.
		return ids.isEmpty() ? null : get(ids.get(0));
	}
}
