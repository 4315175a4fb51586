package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * The base of the entity handlers: the entity served.
 */
public abstract class AbstractEntityHandler implements EntityHandler
{
	protected Entity entity;

	protected AbstractEntityHandler(Entity entity)
	{
		this.entity = entity;
	}

	public Entity getEntity()
	{
		return entity;
	}
}
