package com.calvodex.sdpod.v3api.bean;

/**
 * The status code of an operation on an asset.
 */
public class AssetOperationCodeBean extends EntityBeanObject
{
	/**
	 * Reads an operation code record; the fetch methods fall back to the alternative when the id
	 * or name is missing.
	 */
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
}
