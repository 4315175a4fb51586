/*
 * Reads a replenishment record's site, product type and product as JSON objects, each null when
 * missing.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

/**
 * A replenishment level of a product in a site: its site, product type (asset_module) and product.
 */
public class AssetReplenishmentBean extends EntityBeanObject
{
	public JSONObject getSite()
	{
		return optJSONObject("site");
	}

	public void setSite(JSONObject site)
	{
		// Clearing stores JSONObject.NULL, so the key stays with an explicit null instead of being
		// removed.
		put("site", site == null ? JSONObject.NULL : site);
	}

	public JSONObject getAssetModule()
	{
		return optJSONObject("asset_module");
	}

	public JSONObject getProduct()
	{
		return optJSONObject("product");
	}
}
