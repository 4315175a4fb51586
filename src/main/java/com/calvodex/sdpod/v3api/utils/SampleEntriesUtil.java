package com.calvodex.sdpod.v3api.utils;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/**
 * The sample entries of a new installation: the state of their loading or removal (GlobalConfig
 * SAMPLE_SCHEDULER_STATUS, category SAMPLE_ENTRIES).
 */
public class SampleEntriesUtil
{
	private static final SampleEntriesUtil INSTANCE = new SampleEntriesUtil();

	public static SampleEntriesUtil getInstance()
	{
		return INSTANCE;
	}

	/** "running" while sample entries are loaded or removed, else "completed" (or not started). */
	public String getSampleSchedulerStatus()
	{
		// Reads GlobalConfig SAMPLE_SCHEDULER_STATUS in category SAMPLE_ENTRIES. If no value is
		// stored, it returns "completed".
		return GlobalConfigUtil.getInstance().getGlobalConfigValue("SAMPLE_SCHEDULER_STATUS", "SAMPLE_ENTRIES", "completed");
	}
}
