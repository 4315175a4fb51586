/*
 * Reads approval settings through one shared instance by passing the parameter and category
 * straight to GlobalConfigUtil; no caching or default value is added here.
 */
package com.calvodex.servicedesk.approval.util;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/**
 * Settings of approvals, kept as GlobalConfig values by category (e.g. Backup_Approval_Config:
 * ISENABLED, Backup_User_Listing).
 */
public class ApprovalConfigUtil
{
	private static final ApprovalConfigUtil INSTANCE = new ApprovalConfigUtil();

	public static ApprovalConfigUtil getInstance()
	{
		return INSTANCE;
	}

	/** The setting's value, or null when it is not set. */
	public String getApprovalConfigValue(String parameter, String category)
	{
		return GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, category);
	}
}
