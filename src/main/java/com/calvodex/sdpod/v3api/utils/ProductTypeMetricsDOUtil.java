/*
 * Counts what would be affected by a product type, through a shared singleton.
 * getDependenciesCountObject runs two COUNT queries and one hierarchy walk per call.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.servicedesk.utils.CoreDB;

import org.json.JSONObject;

/**
 * What depends on a product type: its assets (Resources), products (ComponentDefinition) and
 * the product types below it.
 */
public class ProductTypeMetricsDOUtil
{
	private static final ProductTypeMetricsDOUtil INSTANCE = new ProductTypeMetricsDOUtil();

	public static ProductTypeMetricsDOUtil getInstance()
	{
		return INSTANCE;
	}

	/** {resource_count, product_count, child_count} of the product type. */
	public JSONObject getDependenciesCountObject(Long productTypeId)
	{
		// resource_count counts Resources by ENTITY_ID and product_count counts
		// ComponentDefinition rows by COMPONENTTYPEID. child_count is the size of whatever
		// getAllChildrenIDs returns. Each count is read separately, so the three are not taken at
		// one moment.
		return new JSONObject()
			.put("resource_count", CoreDB.longValue("SELECT COUNT(*) FROM Resources WHERE ENTITY_ID = ?", productTypeId))
			.put("product_count", CoreDB.longValue("SELECT COUNT(*) FROM ComponentDefinition WHERE COMPONENTTYPEID = ?", productTypeId))
			.put("child_count", AssetModuleEntityUtil.getInstance().getAllChildrenIDs(productTypeId).size());
	}
}
