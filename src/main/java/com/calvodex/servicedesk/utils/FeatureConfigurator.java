/*
 * Each flag is a static final read from GlobalConfig when the class loads, so a change to the
 * table is not seen by code already running. The flags are set in declaration order, after
 * INSTANCE.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.utils.CoreDB;

/**
 * Optional features of the multi-portal editions, switched on in GlobalConfig (category
 * FeatureConfig, parameter = the feature's name, value true). Read once, at start.
 */
public class FeatureConfigurator
{
	private static final FeatureConfigurator INSTANCE = new FeatureConfigurator();

	public static final boolean IS_OFFICE_365_ENABLED = isEnabled("IS_OFFICE_365_ENABLED");
	public static final boolean IS_WINDOWS_DOMAIN_SCAN_PRESENT_IN_GLOBAL_SETTINGS = isEnabled("IS_WINDOWS_DOMAIN_SCAN_PRESENT_IN_GLOBAL_SETTINGS");
	public static final boolean NOTIFY_CSV_USER_IMPORT_FAILURE = isEnabled("NOTIFY_CSV_USER_IMPORT_FAILURE");
	public static final boolean IS_BACKUP_APPROVER_ENABLED = isEnabled("IS_BACKUP_APPROVER_ENABLED");

	public static FeatureConfigurator getInstance()
	{
		return INSTANCE;
	}

	/**
	 * True only for the text "true", in any case, since a missing value compares unequal. Any
	 * RuntimeException from the query reads as off, so a failed read never stops class loading.
	 */
	private static boolean isEnabled(String feature)
	{
		try
		{
			return "true".equalsIgnoreCase(CoreDB.value("SELECT PARAMVALUE FROM GlobalConfig WHERE CATEGORY = 'FeatureConfig' AND PARAMETER = ?", feature));
		}
		catch (RuntimeException ex)
		{
			return false;
		}
	}
}
