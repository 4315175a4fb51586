/*
 * Reads an asset category record; the fetch methods return the given alternative when the id or
 * name is missing.
 */
package com.calvodex.sdpod.v3api.bean;

/**
 * An asset category record (IT, non-IT, component).
 */
public class AssetCategoryBean extends EntityBeanObject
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
