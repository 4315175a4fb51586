/*
 * Reads a data source record; the fetch methods fall back to their alternative. middleware and
 * middleware_protocol are read as nested beans through getEntityBeanObject.
 */
package com.calvodex.sdpod.v3api.bean;

/**
 * Where the data of an asset operation came from, and its middleware.
 */
public class AssetOperationDataSourceInfoBean extends EntityBeanObject
{
	public Long fetchID(Long alternative)
	{
		Long id = getId();
		return id != null ? id : alternative;
	}

	public String getName()
	{
		return optString("name", null);
	}

	public String fetchName(String alternative)
	{
		String name = getName();
		return name != null ? name : alternative;
	}

	public AssetOperationMiddlewareBean getMiddleware()
	{
		EntityBeanObject middleware = getEntityBeanObject("middleware");
		// Only a middleware bean counts; any other bean type gives null here, and then the
		// alternative in fetchMiddleware.
		return middleware instanceof AssetOperationMiddlewareBean ? (AssetOperationMiddlewareBean) middleware : null;
	}

	public AssetOperationMiddlewareBean fetchMiddleware(AssetOperationMiddlewareBean alternative)
	{
		AssetOperationMiddlewareBean middleware = getMiddleware();
		return middleware != null ? middleware : alternative;
	}

	public void setName(String name)
	{
		put("name", name);
	}

	public EntityBeanObject fetchMiddlewareProtocol(EntityBeanObject alternative)
	{
		EntityBeanObject protocol = getEntityBeanObject("middleware_protocol");
		return protocol != null ? protocol : alternative;
	}

	public Boolean fetchIsDelta(Boolean alternative)
	{
		// A missing or null is_delta gives the alternative rather than false.
		return has("is_delta") && !isNull("is_delta") ? Boolean.valueOf(optBoolean("is_delta")) : alternative;
	}
}
