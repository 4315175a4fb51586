/*
 * Overrides nothing, so asset sub-form rows go through the generic DefaultEntityHandler pipeline
 * unchanged.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * The handler base of the sub-forms of assets (rows of a table under the asset).
 */
public class AssetSubFormHandler extends DefaultEntityHandler
{
	public AssetSubFormHandler(Entity entity)
	{
		super(entity);
	}
}
