/*
 * Answers where the server is installed and which product and build it is. The home directory
 * comes from system properties, and the name and numbers come from GlobalConfig under SERVER, with
 * fixed defaults when they are unset.
 */
package com.adventnet.servicedesk.server.utils;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import java.io.File;

/**
 * Facts about the installed server: its home directory, product name and build.
 */
public class SDDataManager
{
	private static final SDDataManager INSTANCE = new SDDataManager();

	public static SDDataManager getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Server home: the system property server.home, else the working directory; it ends with a
	 * separator, as most callers append names to it directly.
	 */
	public String getRootDir()
	{
		String home = System.getProperty("server.home", System.getProperty("user.dir"));
		// The separator is added only when it is missing: with '/' as separator, /opt/sd and
		// /opt/sd/ both give /opt/sd/.
		return home.endsWith(File.separator) ? home : home + File.separator;
	}

	public String getConfDir()
	{
		return getRootDir() + File.separator + "conf" + File.separator;
	}

	public String getProductName()
	{
		// The third argument is the value returned when GlobalConfig has no PRODUCT_NAME under
		// SERVER.
		return GlobalConfigUtil.getInstance().getGlobalConfigValue("PRODUCT_NAME", "SERVER", "IT Service Desk");
	}

	public String getBuildNumber()
	{
		return GlobalConfigUtil.getInstance().getGlobalConfigValue("BUILD_NUMBER", "SERVER", "1000");
	}

	public String getReleaseNumber()
	{
		return GlobalConfigUtil.getInstance().getGlobalConfigValue("RELEASE_NUMBER", "SERVER", "1.0");
	}

	/** Not a demo build: saving is allowed. */
	public boolean isDemoBuild()
	{
		return false;
	}
}
