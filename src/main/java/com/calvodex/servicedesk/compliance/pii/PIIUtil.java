/*
 * Reports whether the installation-wide GDPR compliance setting is switched on.
 */
package com.calvodex.servicedesk.compliance.pii;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/**
 * Personal data settings: whether the installation runs in GDPR compliance mode (GlobalConfig
 * GDPR / IS_GDPR_COMPLIANCE_ENABLED), in which personal data of removed users is not kept.
 */
public class PIIUtil
{
	private static final PIIUtil INSTANCE = new PIIUtil();

	public static PIIUtil getInstance()
	{
		return INSTANCE;
	}

	public boolean getGDPRStatus_System()
	{
		// A missing setting reads as false, and so does any text other than "true" in any letter
		// case.
		return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_GDPR_COMPLIANCE_ENABLED", "GDPR", "false"));
	}
}
