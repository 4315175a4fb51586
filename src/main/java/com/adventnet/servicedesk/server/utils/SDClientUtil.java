/*
 * Gives the scheme that clients use to reach the server, as SecuritySettingsUtil reports it, and
 * falls back to http when that is null.
 */
package com.adventnet.servicedesk.server.utils;

import com.calvodex.servicedesk.setup.util.SecuritySettingsUtil;

/** Facts about how the clients reach this server. */
public class SDClientUtil
{
	/** The scheme of the web server's connector in the server settings; "http" when none is set. */
	public static String getRequestScheme() throws Exception
	{
		String scheme = new SecuritySettingsUtil().getRequestScheme();
		return scheme == null ? "http" : scheme;
	}
}
