/*
 * Reads a history group record; the fetch methods fall back to their alternative, and getOperation
 * is null when the key is missing.
 */
package com.calvodex.sdpod.v3api.bean;

/**
 * The group of history entries one operation on an asset writes.
 */
public class AssetHistoryGroupBean extends EntityBeanObject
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

	/** The operation ("add", "edit", "delete", ...) that wrote the group. */
	public String getOperation()
	{
		return optString("operation", null);
	}
}
