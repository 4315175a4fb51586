package com.calvodex.sdpod.v3api.utils;

import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.servicedesk.utils.CustomModuleUtil;

/**
 * Asset product types as modules (EntityDefinition rows of the asset category).
 */
public class AssetModuleEntityUtil
{
	private static final AssetModuleEntityUtil INSTANCE = new AssetModuleEntityUtil();

	public static AssetModuleEntityUtil getInstance()
	{
		return INSTANCE;
	}

	/**
	 * The display name of the product type given by id or api name, or null when there is none.
	 */
	public String getDisplayName(Object module)
	{
		SDModuleDetail detail = CustomModuleUtil.getModuleDetails(module);
		return detail != null ? detail.getDisplaySingularName() : null;
	}
}
