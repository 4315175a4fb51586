/*
 * Resolves a module category name to its id through CustomModuleUtil.getCategoryId.
 */
package com.calvodex.servicedesk.utils;

/**
 * Categories of modules (EntityCategories).
 */
public class CustomModuleCategoryUtil
{
	/**
	 * The id of the module category of that name.
	 */
	public static Long getEntityCategoryID(String categoryName)
	{
		return CustomModuleUtil.getCategoryId(categoryName);
	}
}
