/*
 * Reads the dashboard look settings from GlobalConfig and merges them into a dashboard's saved
 * arrangement JSON. getDashboardCustomizationJSON calls both look getters on every call. The
 * returned JSON therefore carries the current colour and layout, whatever was stored with the
 * arrangement.
 */
package com.calvodex.servicedesk.dashboard.util;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import org.json.JSONObject;

/**
 * Look of the dashboards (GlobalConfig category DashboardSettings): background colour, wide or
 * boxed layout, and each dashboard's saved widget arrangement (parameter = the dashboard's view
 * name), which the dashboard page saves as JSON.
 */
public class ManagerialDashBoardUtil
{
	private static final String CATEGORY = "DashboardSettings";
	private static final ManagerialDashBoardUtil INSTANCE = new ManagerialDashBoardUtil();

	public static ManagerialDashBoardUtil getInstance()
	{
		return INSTANCE;
	}

	public String getDashboardBGColor()
	{
		return GlobalConfigUtil.getInstance().getGlobalConfigValue("BG_COLOR", CATEGORY, "#f4f6f9");
	}

	public boolean isWideDashboardLayout()
	{
		// Boolean.parseBoolean reads any stored text other than "true" (in any case) as false.
		return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("WIDE_LAYOUT", CATEGORY, "false"));
	}

	/**
	 * The dashboard's saved arrangement with the current look in its "properties"; a dashboard
	 * never arranged gets three columns.
	 */
	public String getDashboardCustomizationJSON(String viewName)
	{
		String saved = GlobalConfigUtil.getInstance().getGlobalConfigValue(viewName, CATEGORY);
		// Saved text that is not JSON makes the JSONObject constructor throw.
		JSONObject customization = saved != null ? new JSONObject(saved) : new JSONObject();
		JSONObject properties = customization.optJSONObject("properties");
		if (properties == null)
		{
			// Only a missing properties object gets max_cols 3. A saved one keeps its own columns,
			// and bgColor and isWideLayout are overwritten either way.
			properties = new JSONObject().put("max_cols", 3);
			customization.put("properties", properties);
		}
		properties.put("bgColor", getDashboardBGColor());
		properties.put("isWideLayout", isWideDashboardLayout());
		return customization.toString();
	}
}
