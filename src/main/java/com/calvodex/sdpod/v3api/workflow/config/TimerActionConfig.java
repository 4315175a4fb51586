/*
 * Gives a module's TIMER action settings a typed getter; WorkFlowConfig.ActionConfig.getActionConf
 * builds it for the TIMER type only.
 */
package com.calvodex.sdpod.v3api.workflow.config;

import org.json.JSONObject;

/**
 * The settings of a module's timer actions: the table that maps its records to their scheduled
 * timers.
 */
public class TimerActionConfig extends WorkFlowConfig.ActionConfig
{
	public TimerActionConfig(String module, JSONObject conf)
	{
		super(module, conf);
	}

	public String getTimerScheduleMappingTable()
	{
		// getString throws a JSONException when the key is absent, so a TIMER entry must name its
		// table.
		return conf.getString("timer_schedule_mapping_table");
	}
}
