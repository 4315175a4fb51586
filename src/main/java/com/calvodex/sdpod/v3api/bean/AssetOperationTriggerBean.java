/*
 * Reads an operation trigger record; the fetch methods fall back to the given alternative when the
 * id or name is missing.
 */
package com.calvodex.sdpod.v3api.bean;

/**
 * Who or what triggered an operation on an asset (a user, a scan, an integration).
 */
public class AssetOperationTriggerBean extends EntityBeanObject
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
