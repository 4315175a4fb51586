package com.calvodex.sdpod.v3api.utils;

/**
 * Limits of the product type hierarchy.
 */
public class HierarchyConstant
{
	/** The deepest level of an asset product type when GlobalConfig (MAX_ASSET_MODULE_HIERARCHY_LEVEL) sets none. */
	public static final Integer MAX_ASSET_HIERARCHY_LEVEL = 5;
}
