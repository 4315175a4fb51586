/*
 * Static checks of which operation a sub-entity request performs, comparing with ==. A null
 * operation matches none of them.
 */
package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.EntityOperation;

/**
 * Operation questions of requests on the sub entities of assets.
 */
public class AssetSubAPIRequestUtil
{
	public static boolean isAddOperation(EntityOperation operation)
	{
		return EntityOperation.ADD == operation;
	}

	public static boolean isUpdateOperation(EntityOperation operation)
	{
		return EntityOperation.UPDATE == operation;
	}

	public static boolean isDeleteOperation(EntityOperation operation)
	{
		return EntityOperation.DELETE == operation;
	}
}
