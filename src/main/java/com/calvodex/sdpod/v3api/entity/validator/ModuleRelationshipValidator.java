/*
 * Hands the entity to DefaultEntityValidator and overrides nothing, so relationship records get
 * exactly the default validation.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * The validator base of the relationships between modules.
 */
public class ModuleRelationshipValidator extends DefaultEntityValidator
{
	public ModuleRelationshipValidator(Entity entity)
	{
		super(entity);
	}
}
