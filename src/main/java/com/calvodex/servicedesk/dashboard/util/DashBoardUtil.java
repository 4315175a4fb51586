package com.calvodex.servicedesk.dashboard.util;

import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Dashboards and home page settings: the user audit of their changes.
 */
public class DashBoardUtil
{
	private static final DashBoardUtil INSTANCE = new DashBoardUtil();

	public static DashBoardUtil getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Records in the user audit that the user did the action on the named setting of the module.
	 */
	public void addUserAuditLog(String module, String name, String action, HttpServletRequest request, Long moduleId) throws Exception
	{
		JSONObject audit = new JSONObject();
		audit.put("module", module);
		audit.put("name", name);
		audit.put("action", action);
		audit.put("module_id", moduleId);
		audit.put("mode", "application");
		UserAuditUtil.getInstance().addUserAuditLogs(audit, request);
	}
}
