/*
 * Reuses every request of AssetModuleAPIRequestUtil unchanged for consumable product types, under
 * a singleton of its own.
 */
package com.calvodex.sdpod.v3api.utils;

/**
 * Requests the consumable product type handler makes of other entities: as for asset product
 * types.
 */
public class ConsumableModuleAPIRequestUtil extends AssetModuleAPIRequestUtil
{
	private static final ConsumableModuleAPIRequestUtil INSTANCE = new ConsumableModuleAPIRequestUtil();

	public static ConsumableModuleAPIRequestUtil getInstance()
	{
		return INSTANCE;
	}
}
