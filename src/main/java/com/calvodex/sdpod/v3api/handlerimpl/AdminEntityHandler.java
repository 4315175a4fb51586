/*
 * Overrides nothing: admin settings entities are served entirely by the generic
 * DefaultEntityHandler pipeline.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * The handler base of admin settings entities (mail, attachments, sign-in, integrations).
 */
public class AdminEntityHandler extends DefaultEntityHandler
{
	public AdminEntityHandler(Entity entity)
	{
		super(entity);
	}
}
