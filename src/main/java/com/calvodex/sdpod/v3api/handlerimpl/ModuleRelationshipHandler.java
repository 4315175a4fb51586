/*
 * Base handler for relationships between modules; it adds one hook, the categories whose modules
 * may not be associated, and that hook returns an empty list, so nothing is excluded unless a
 * subclass overrides it.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.ArrayList;

/**
 * The handler base of relationships between modules (product types, CI types).
 */
public class ModuleRelationshipHandler extends DefaultEntityHandler
{
	public ModuleRelationshipHandler(Entity entity)
	{
		super(entity);
	}

	/**
	 * The categories whose modules may not be associated (none by default).
	 */
	protected ArrayList<Long> getCategoryListToExcludeAssociation() throws Exception
	{
		return new ArrayList<>();
	}
}
