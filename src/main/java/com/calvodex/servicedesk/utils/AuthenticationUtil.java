package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.utils.CoreDB;

/**
 * Sign-in settings of the security settings page, kept in GlobalConfig (category
 * SECURITY_SETTINGS): whether users may reset a forgotten password (on unless turned off) and
 * whether the local client IP address is left out of sign-in records (off unless turned on).
 */
public class AuthenticationUtil
{
	private static final String CATEGORY = "SECURITY_SETTINGS";

	public static boolean isForgotPasswordEnabled()
	{
		return !"false".equalsIgnoreCase(get("ENABLE_FORGOT_PASSWORD"));
	}

	public static void setForgotPasswordEnabled(boolean enabled)
	{
		set("ENABLE_FORGOT_PASSWORD", enabled);
	}

	public static boolean isLocalIPDisabled()
	{
		return "true".equalsIgnoreCase(get("DISABLE_LOCAL_IP"));
	}

	public static void setLocalIPDisabled(boolean disabled)
	{
		set("DISABLE_LOCAL_IP", disabled);
	}

	private static String get(String parameter)
	{
		return CoreDB.value("SELECT PARAMVALUE FROM GlobalConfig WHERE CATEGORY = ? AND PARAMETER = ?", CATEGORY, parameter);
	}

	private static void set(String parameter, boolean value)
	{
		CoreDB.update("INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES (?, ?, ?) ON CONFLICT (CATEGORY, PARAMETER) DO UPDATE SET PARAMVALUE = EXCLUDED.PARAMVALUE", CATEGORY, parameter, String.valueOf(value));
	}
}
