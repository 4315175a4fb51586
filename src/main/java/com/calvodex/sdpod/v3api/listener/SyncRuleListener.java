/*
 * Queues a one-time run-through job for a sync rule once it is saved as enabled, whether it was
 * just added or an update changed is_enabled.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.utils.DataSyncUtil;

/**
 * Sync rules: a rule that is added enabled, or switched on, is run over the existing records of
 * its source module in a one-time job.
 */
public class SyncRuleListener implements EntityListener
{
	@Override
	public void afterDBEvent(EntityEvent event) throws Exception
	{
		EventType type = event.getType();
		// && binds tighter than ||, so this reads ADD || (UPDATE && is_enabled changed); editing
		// other fields of an enabled rule queues nothing.
		boolean switchedOn = type == EventType.ADD || type == EventType.UPDATE && event.differingValues != null && event.differingValues.containsKey("is_enabled");
		// Switching a rule off also changes is_enabled, so only a new value of true queues the
		// job.
		if (switchedOn && event.new_beanobj != null && event.new_beanobj.optBoolean("is_enabled"))
		{
			DataSyncUtil.getInstance().queueRunThroughJob(event.new_beanobj.getId(), event.request.userId);
		}
	}
}
