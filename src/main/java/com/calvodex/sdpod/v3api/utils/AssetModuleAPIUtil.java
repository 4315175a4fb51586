/*
 * Null-safe front for product type names: a non-null id is passed to AssetModuleEntityUtil, and a
 * null id returns null without calling it.
 */
package com.calvodex.sdpod.v3api.utils;

/**
 * Names of asset product types (modules) by id, as the API shows them.
 */
public class AssetModuleAPIUtil
{
	private static final AssetModuleAPIUtil INSTANCE = new AssetModuleAPIUtil();

	public static AssetModuleAPIUtil getInstance()
	{
		return INSTANCE;
	}

	public String getApiName(Long moduleId)
	{
		return moduleId != null ? AssetModuleEntityUtil.getInstance().getApiName(moduleId) : null;
	}

	public String getDisplayName(Long moduleId)
	{
		return moduleId != null ? AssetModuleEntityUtil.getInstance().getDisplayName(moduleId) : null;
	}
}
