/*
 * Answers product type questions through CustomModuleUtil's module details, which return null for
 * an unknown id. Compatibility and parents are passed on to AssetModuleEntityUtil. A product type
 * id is used as a module entity id throughout, so getCategoryID, getApiName and getParentApiNames
 * all read the same module record.
 */
package com.calvodex.sdpod.v3api.utils;

import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.sdpod.v3api.bean.ProductTypeBean;
import com.calvodex.servicedesk.utils.CustomModuleUtil;

import java.util.Collection;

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
		// An id without module details gives null rather than an exception.
		return module != null ? module.getCategoryId() : null;
	}

	/** The api name of the product type, or null. */
	public String getApiName(Long entityId)
	{
		SDModuleDetail module = CustomModuleUtil.getModuleDetails(entityId);
		return module != null ? module.getApiSingularName() : null;
	}

	public String getApiPluralName(Long entityId)
	{
		SDModuleDetail module = CustomModuleUtil.getModuleDetails(entityId);
		return module != null ? module.getApiPluralName() : null;
	}

	/**
	 * The product types whose products an asset of this type may use: the type itself and its
	 * parents (a product filed under Computer serves a Workstation).
	 */
	public Collection<Long> getProductCompatibleProductTypeIDs(Long productTypeId)
	{
		// Whatever lineage returns is passed on as it is. The class's own example says a
		// Workstation's list holds both Workstation and Computer.
		return AssetModuleEntityUtil.getInstance().lineage(productTypeId);
	}

	/** Whether a product of the first type may be used by an asset (instance) of the second type. */
	public boolean isCompatibleForInstance(Long productTypeId, Long instanceTypeId)
	{
		// A null product type is never compatible. Otherwise, for example, a product of type
		// Computer fits an instance of type Workstation when Computer is in Workstation's lineage.
		return productTypeId != null && getProductCompatibleProductTypeIDs(instanceTypeId).contains(productTypeId);
	}

	/** The product types above this one, nearest first. */
	public Collection<Long> getParentIDs(Long productTypeId)
	{
		return AssetModuleEntityUtil.getInstance().getParentIDs(productTypeId);
	}

	/** Fills the product type's record with its category, type, level and flags (as for asset product types). */
	public void populateModuleBeanObject(ProductTypeBean bean)
	{
		AssetModuleEntityUtil.getInstance().populateModuleBeanObject(bean);
	}

	/** The api names of the product types above the named one, nearest first. */
	public java.util.List<String> getParentApiNames(String apiName)
	{
		java.util.List<String> names = new java.util.ArrayList<>();
		// The api name is turned into an entity id first. Each parent's name comes from
		// getApiName, so a parent without module details adds a null to the list.
		for (Long parent : getParentIDs(CustomModuleUtil.getEntityID(apiName)))
		{
			names.add(getApiName(parent));
		}
		return names;
	}
}
