/*
 * Each call queries the category's rows and builds a new JSONObject from them. The two
 * SECURITY_SETTINGS helpers therefore each work on their own copy.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.utils.CoreDB;

import org.json.JSONObject;

/**
 * The mobile app's settings, by category (MobileAppConfig rows CATEGORY, PARAMETER, PARAMVALUE).
 * SECURITY_SETTINGS holds the Azure pre-authentication (pre_auth_enabled and the OAuth credential
 * pre_auth_cred_id), the lowest app version that may sign in (min_app_version), two-factor sign-in
 * for the app (enable_tfa) and what the app itself enforces (its other parameters).
 */
public class MobileAppConfigUtil
{
	public static JSONObject getMobileAppConfigurationsAsJson(String category)
	{
		JSONObject json = new JSONObject();
		for (Object[] row : CoreDB.rows("SELECT PARAMETER, PARAMVALUE FROM MobileAppConfig WHERE CATEGORY = ?", category))
		{
			// A null value is stored as an empty string; if a parameter repeats, the later row
			// overwrites the earlier one.
			json.put((String) row[0], row[1] == null ? "" : row[1]);
		}
		return json;
	}

	/** Pre-authentication needs the setting on and an OAuth credential named. */
	public static boolean isPreAuthEnabled()
	{
		JSONObject security = getMobileAppConfigurationsAsJson("SECURITY_SETTINGS");
		// Both parts must hold: pre_auth_enabled "true" with an empty or missing pre_auth_cred_id
		// is still off.
		return security.optBoolean("pre_auth_enabled", false) && !security.optString("pre_auth_cred_id", "").isEmpty();
	}

	/** The security settings the app enforces itself, without the pre-authentication credential. */
	public static JSONObject getSecurityPropsForMobileApp()
	{
		JSONObject security = getMobileAppConfigurationsAsJson("SECURITY_SETTINGS");
		// Removing the key from this fresh copy keeps the credential out of what the app receives,
		// without touching the stored settings.
		security.remove("pre_auth_cred_id");
		return security;
	}
}
