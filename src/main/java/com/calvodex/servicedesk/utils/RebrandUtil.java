/*
 * Reads the rebrand flag from GlobalConfig on each call; Boolean.parseBoolean makes only "true",
 * in any case, turn it on.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/**
 * Whether the product runs under another brand name (GlobalConfig REBRAND / IS_REBRANDED).
 */
public class RebrandUtil
{
	private static final RebrandUtil INSTANCE = new RebrandUtil();

	public static RebrandUtil getInstance()
	{
		return INSTANCE;
	}

	public boolean isRebrand()
	{
		return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_REBRANDED", "REBRAND", "false"));
	}
}
