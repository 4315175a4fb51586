/*
 * Answers two direct EntityDefinition lookups for product types, one by id and one by display
 * name.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.servicedesk.utils.CoreDB;

/**
 * Product types (asset modules) as stored in EntityDefinition.
 */
public class AssetModuleEntityDOUtil
{
	private static final AssetModuleEntityDOUtil INSTANCE = new AssetModuleEntityDOUtil();

	public static AssetModuleEntityDOUtil getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Whether the product type is active (false for an unknown one).
	 */
	public boolean isActive(Long moduleId)
	{
		// Anything but a stored true counts as inactive, including no row or a null IS_ACTIVE.
		return Boolean.TRUE.equals(CoreDB.value("SELECT IS_ACTIVE FROM EntityDefinition WHERE ENTITY_ID = ?", moduleId));
	}

	/**
	 * The product type of that display name (case-insensitive), or null.
	 */
	public Long getIDFromDisplayName(String displayName)
	{
		// MIN picks the lowest id when several types share the name ignoring case, and yields null
		// when none matches.
		return CoreDB.longValue("SELECT MIN(ENTITY_ID) FROM EntityDefinition WHERE LOWER(DISPLAY_NAME) = LOWER(?)", displayName);
	}
}
