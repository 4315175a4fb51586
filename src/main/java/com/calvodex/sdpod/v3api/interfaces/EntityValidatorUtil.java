/*
 * Creates a new validator on each call by reflection, from the entity's validator class name and
 * its constructor that takes an Entity; a missing class or constructor throws.
 */
package com.calvodex.sdpod.v3api.interfaces;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.validator.DefaultEntityValidator;

/**
 * The validator the entity metadata names for an entity (DefaultEntityValidator when none).
 */
public class EntityValidatorUtil
{
	private EntityValidatorUtil()
	{
	}

	public static DefaultEntityValidator getEntityValidatorInstance(Entity entity) throws Exception
	{
		return (DefaultEntityValidator) Class.forName(entity.getValidatorClassName()).getConstructor(Entity.class).newInstance(entity);
	}
}
