/*
 * Looks up the ids of the IT and Non-IT resource categories by their fixed category text, through
 * one shared instance.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.servicedesk.utils.CoreDB;

/**
 * Asset categories (ResourceCategory: IT, Non-IT).
 */
public class AssetCategoryEntityUtil
{
	private static final AssetCategoryEntityUtil INSTANCE = new AssetCategoryEntityUtil();

	public static AssetCategoryEntityUtil getInstance()
	{
		return INSTANCE;
	}

	/**
	 * The id of the IT category, or null.
	 */
	public Long getIDForIT()
	{
		// Nothing is cached, so every call runs the query again; getIDForNONIT works the same way.
		return CoreDB.longValue("SELECT RESOURCECATEGORYID FROM ResourceCategory WHERE CATEGORY = ?", "IT");
	}

	/**
	 * The id of the non-IT category, or null.
	 */
	public Long getIDForNONIT()
	{
		return CoreDB.longValue("SELECT RESOURCECATEGORYID FROM ResourceCategory WHERE CATEGORY = ?", "Non-IT");
	}
}
