package com.calvodex.sdpod.v3api.utils;

import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.servicedesk.utils.CustomModuleUtil;

/**
 * Product types as modules: the module category (asset, consumable, software) they belong to.
 */
public class ProductTypeEntityUtil
{
	private static final ProductTypeEntityUtil INSTANCE = new ProductTypeEntityUtil();

	public static ProductTypeEntityUtil getInstance()
	{
		return INSTANCE;
	}

	/**
	 * The id of the module category of that name.
	 */
	public Long getCategoryID(String categoryName)
	{
		return CustomModuleUtil.getCategoryId(categoryName);
	}

	/**
	 * The category id of the product type (module) of that id, or null.
	 */
	public Long getCategoryID(Long entityId)
	{
		SDModuleDetail module = CustomModuleUtil.getModuleDetails(entityId);
		return module != null ? module.getCategoryId() : null;
	}
}
