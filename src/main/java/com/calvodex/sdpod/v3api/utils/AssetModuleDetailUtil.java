/*
 * Reads names and ids off an already loaded module detail. It also asks the EntityDefinition table
 * whether a string is in use as some module's singular or plural api name.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.servicedesk.utils.CoreDB;
import com.calvodex.common.util.SDModuleDetail;

/**
 * What the asset handlers read off a module's details, and whether a name is taken as a module's
 * api name.
 */
public class AssetModuleDetailUtil
{
	private static final AssetModuleDetailUtil INSTANCE = new AssetModuleDetailUtil();

	public static AssetModuleDetailUtil getInstance()
	{
		return INSTANCE;
	}

	public String getCategoryName(SDModuleDetail detail)
	{
		return detail.getCategoryName();
	}

	public Long getModuleID(SDModuleDetail detail)
	{
		return detail.getId();
	}

	public String getApiName(SDModuleDetail detail)
	{
		// Falls back to the module's name when no api singular name is set.
		return detail.getApiSingularName() != null ? detail.getApiSingularName() : detail.getName();
	}

	public boolean isModuleAPIName(String name)
	{
		// The match ignores case, so "Asset_Computer" counts the same as "asset_computer". A null
		// name gives false without running the query.
		return name != null && CoreDB.longValue("SELECT COUNT(*) FROM EntityDefinition WHERE LOWER(API_NAME) = LOWER(?)", name) > 0;
	}

	public boolean isModuleAPIPluralName(String name)
	{
		return name != null && CoreDB.longValue("SELECT COUNT(*) FROM EntityDefinition WHERE LOWER(API_PLURAL_NAME) = LOWER(?)", name) > 0;
	}
}
