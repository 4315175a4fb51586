/*
 * Reports FIPS mode from a GlobalConfig value; Boolean.parseBoolean makes only "true", in any
 * case, turn it on, and any other or missing value reads as off.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/**
 * Whether the server runs in FIPS mode (GlobalConfig SECURITY / FIPS_MODE); off unless set.
 */
public class FIPSUtil
{
	private FIPSUtil()
	{
	}

	public static boolean isFIPSModeEnabled()
	{
		return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("FIPS_MODE", "SECURITY", "false"));
	}
}
