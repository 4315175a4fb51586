/*
 * Answers, for a run-time entity, the name of the template entity that its DynamicEntityHandler
 * reports.
 */
package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handlerimpl.DynamicEntityHandler;

/**
 * Questions about entities that need their handlers.
 */
public class EntityUtil
{
	/**
	 * The template a run-time entity is made from (base_asset_template for asset types, ci for CI
	 * types, ...), as its handler names it; the entity's own name when its handler names none.
	 */
	public static String getTemplateEntityName(DynamicEntity entity)
	{
		// Builds a fresh handler just to ask it; a handler that cannot be built throws
		// IllegalStateException from getHandlerInstance.
		APIHandler handler = entity.getHandlerInstance();
		return handler instanceof DynamicEntityHandler ? ((DynamicEntityHandler) handler).getBaseEntityName() : entity.getName();
	}
}
