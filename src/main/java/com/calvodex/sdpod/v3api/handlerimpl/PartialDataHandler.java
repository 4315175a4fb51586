/*
 * Base for entities shown in short form; it adds nothing to DefaultEntityHandler and only passes
 * the entity up.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * The handler base of entities that other records show in short form (departments, roles).
 */
public class PartialDataHandler extends DefaultEntityHandler
{
	public PartialDataHandler(Entity entity)
	{
		super(entity);
	}
}
