/*
 * Extends the metadata-driven entity with the module and sub-module ids it was defined under,
 * fixed at construction. It answers true to isDynamicEntity so callers can tell it apart.
 */
package com.calvodex.sdpod.v3api.entity;

import org.json.JSONObject;

/**
 * An entity defined at run time (a row of EntityDefinition: a product type, CI type or custom
 * module), with its module and sub-module ids.
 */
public class DynamicEntity extends Entity
{
	private final Long moduleId;
	private final Long subModuleId;

	public DynamicEntity(String name, JSONObject meta, Long moduleId, Long subModuleId)
	{
		super(name, meta);
		this.moduleId = moduleId;
		this.subModuleId = subModuleId;
	}

	public Long getModuleId()
	{
		return moduleId;
	}

	public Long getSubModuleId()
	{
		return subModuleId;
	}

	@Override
	public boolean isDynamicEntity()
	{
		return true;
	}
}
