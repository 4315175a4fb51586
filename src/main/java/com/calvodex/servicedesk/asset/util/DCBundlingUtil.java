package com.calvodex.servicedesk.asset.util;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/**
 * Settings of the endpoint-management server that the asset scans work with: its parameters
 * (GlobalConfig category DCParameters), its set-up status and its API key.
 */
public class DCBundlingUtil
{
	private static final String CATEGORY = "DCParameters";

	public static final String DC_USER_AGENT = "ServiceDesk-DC-Client";

	public static final String DC_STATUS_YET_TO_DOWNLOAD = "YET_TO_DOWNLOAD";
	public static final String DC_STATUS_DOWNLOADED = "DOWNLOADED";
	public static final String DC_STATUS_INSTALLING = "INSTALLING";
	public static final String DC_STATUS_INSTALLED = "INSTALLED";

	private static DCBundlingUtil dcBundlingUtil = null;

	public static synchronized DCBundlingUtil getInstance()
	{
		if (dcBundlingUtil == null)
		{
			dcBundlingUtil = new DCBundlingUtil();
		}
		return dcBundlingUtil;
	}

	/** A stored parameter, or null. */
	public String getDCParameter(String name)
	{
		return GlobalConfigUtil.getInstance().getGlobalConfigValue(name, CATEGORY);
	}

	public void setDCParameter(String name, String value)
	{
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(CATEGORY, name, value);
	}

	/** The set-up status of the server; yet to download when none is stored. */
	public String getDCStatus()
	{
		String status = getDCParameter("DC_STATUS");
		return status != null ? status : DC_STATUS_YET_TO_DOWNLOAD;
	}

	public void setDCStatus(String status)
	{
		setDCParameter("DC_STATUS", status);
	}

	/** The API key this program uses on the server, or null when none is configured. */
	public static String getDCAPIKey()
	{
		return getInstance().getDCParameter("API_KEY");
	}
}
