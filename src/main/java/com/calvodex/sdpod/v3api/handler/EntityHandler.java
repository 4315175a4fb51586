/*
 * Adds a default that reads the record a request is about by passing the request's entityId to
 * get(Long); a request without an id passes null.
 */
package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

/**
 * The handler of an entity: serves its requests and reads one record.
 */
public interface EntityHandler extends APIHandler
{
	EntityBeanObject get(Long id) throws Exception;

	default EntityBeanObject get(APIRequest apiRequest) throws Exception
	{
		return get(apiRequest.entityId);
	}
}
