/*
 * Decides from the keys the caller supplied, not from the stored values, whether a change touches
 * the sync schedule.
 */
package com.calvodex.sdpod.v3api.bean;

/**
 * An Office 365 account: whether the change touches its sync schedule.
 */
public class O365AccountBean extends EntityBeanObject
{
	/**
	 * Whether the input of this change sets the sync schedule (its start date or frequency).
	 */
	public boolean getIsScheduleDataChange()
	{
		// A bean not built by the JSON factory tracks no keys, so it always answers false.
		return getTrackedJSONKeys().stream().anyMatch(key -> "start_date".equals(key) || "frequency".equals(key));
	}
}
