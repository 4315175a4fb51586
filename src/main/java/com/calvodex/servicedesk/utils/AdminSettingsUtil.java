/*
 * Builds a JSON export of GlobalConfig, read in category then parameter order and shaped as
 * admin_settings, then category, then parameter, then value. Rows whose category or parameter name
 * matches a secret word are dropped before grouping.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.utils.CoreDB;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * The admin settings export of the admin home page: every GlobalConfig setting by category and
 * parameter, leaving out the categories and parameters that hold passwords or keys.
 */
public class AdminSettingsUtil
{
	private static final AdminSettingsUtil INSTANCE = new AdminSettingsUtil();

	public static AdminSettingsUtil getInstance()
	{
		return INSTANCE;
	}

	public JSONObject getAdminHomePageDetails(HttpServletRequest request) throws Exception
	{
		JSONObject settings = new JSONObject();
		for (Object[] row : CoreDB.rows("SELECT CATEGORY, PARAMETER, PARAMVALUE FROM GlobalConfig ORDER BY CATEGORY, PARAMETER"))
		{
			String category = String.valueOf(row[0]);
			String parameter = String.valueOf(row[1]);
			if (isSecret(category) || isSecret(parameter))
			{
				continue;
			}
			JSONObject group = settings.optJSONObject(category);
			if (group == null)
			{
				group = new JSONObject();
				settings.put(category, group);
			}
			// A null value is kept as JSON null, so the parameter still appears in the export.
			group.put(parameter, row[2] == null ? JSONObject.NULL : row[2]);
		}
		return new JSONObject().put("admin_settings", settings);
	}

	private static boolean isSecret(String name)
	{
		String n = name.toUpperCase();
		// The match is a case-insensitive substring test, so "APIKEY", "auth_token" and "MONKEY"
		// are all left out.
		return n.contains("PASSWORD") || n.contains("SECRET") || n.contains("KEY") || n.contains("TOKEN");
	}
}
