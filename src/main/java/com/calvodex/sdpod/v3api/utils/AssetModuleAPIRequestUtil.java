/*
 * Turns any per-record failure of a bulk delete made through an API request into one error for the
 * whole call. It holds no state, and one shared instance is returned to all callers.
 */
package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.message.EntityMessages;

/**
 * Requests the product type handlers make of other entities (the assets and products of a type
 * being deleted).
 */
public class AssetModuleAPIRequestUtil
{
	private static final AssetModuleAPIRequestUtil INSTANCE = new AssetModuleAPIRequestUtil();

	public static AssetModuleAPIRequestUtil getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Refuses (4001, product.type.delete.dependencies.error) when any record of a bulk delete
	 * could not be deleted.
	 */
	public void checkIfAllDeleteOperationsAreSuccess(APIRequest request) throws SDPAPIException
	{
		// The per-record messages sit on the request's result when there is one, else on the
		// request itself. With neither there is nothing to check.
		EntityOrRelationshipResponse er = request.result != null ? request.result.er : request.er;
		if (er == null)
		{
			return;
		}
		// The first failed message ends the loop with the exception. An empty message list passes.
		for (EntityMessages em : er.getMessages())
		{
			if (em.isFailed())
			{
				throw new SDPAPIException("product.type.delete.dependencies.error", 4001);
			}
		}
	}
}
