package com.calvodex.sdpod.v3api.bean;

/**
 * The depreciation details of an asset.
 */
public class AssetDepreciationBean extends EntityBeanObject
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
}
