/*
 * Hands the entity to DefaultEntityValidator and overrides nothing, so module definition records
 * get exactly the default validation.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * The validator base of the module (entity definition) entities.
 */
public class ModuleValidator extends DefaultEntityValidator
{
	public ModuleValidator(Entity entity)
	{
		super(entity);
	}
}
