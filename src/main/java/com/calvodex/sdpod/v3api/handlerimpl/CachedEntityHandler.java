package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * The handler base of small, often-read entities; reads go through the host's cache.
 */
public class CachedEntityHandler extends DefaultEntityHandler
{
	public CachedEntityHandler(Entity entity)
	{
		super(entity);
	}

	/**
	 * The record of the current request from the host cache, or null.
	 */
	public Object getFromCache()
	{
		com.calvodex.sdpod.v3api.APIRequest request = com.calvodex.sdpod.v3api.APIContext.getAPIRequest();
		com.calvodex.sdpod.v3api.interfaces.ApiInterface api = com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil.getApiInterfaceImpl();
		return request == null || api == null ? null : api.getFromCache(entity, request.entityId);
	}
}
