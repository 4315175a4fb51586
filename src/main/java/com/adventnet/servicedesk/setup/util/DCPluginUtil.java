/*
 * Answers two questions for the UEM plugin from stored data: whether the integration is on, read
 * from two GlobalConfig values, and which login domain a user has, read from AaaLogin.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.servicedesk.utils.CoreDB;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/**
 * The endpoint-management (UEM) plugin as the rest of the program sees it: whether the UEM server
 * is integrated with its plugin mode on (GlobalConfig DESKTOPCENTRAL: DC_SERVER_URL set and
 * DC_PLUGIN_MODE true), and the login domain of a user for the plugin's sign-on ticket.
 */
public class DCPluginUtil
{
	private static final DCPluginUtil INSTANCE = new DCPluginUtil();

	public static DCPluginUtil getInstance()
	{
		return INSTANCE;
	}

	public boolean isDCSeverAndPluginEnabled() throws Exception
	{
		GlobalConfigUtil config = GlobalConfigUtil.getInstance();
		String server = config.getGlobalConfigValue("DC_SERVER_URL", "DESKTOPCENTRAL");
		// A blank URL counts as unset; the mode defaults to "false", and Boolean.parseBoolean
		// treats only "true", in any letter case, as on.
		return server != null && !server.trim().isEmpty() && Boolean.parseBoolean(config.getGlobalConfigValue("DC_PLUGIN_MODE", "DESKTOPCENTRAL", "false"));
	}

	/** DOMAINNAME of the AaaLogin row, or null when there is no such login. */
	public String getLoginUserDomainName(Long loginID)
	{
		return CoreDB.value("SELECT DOMAINNAME FROM AaaLogin WHERE LOGIN_ID = ?", loginID);
	}
}
