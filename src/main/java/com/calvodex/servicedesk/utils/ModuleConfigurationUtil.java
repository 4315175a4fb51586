/*
 * Reads one module setting by entity id and name with a single query; isReportSupported builds its
 * answer on that read.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.utils.CoreDB;

/**
 * The settings of a module (ModuleConfiguration rows: a value per module and name, such as
 * report_enabled or import_enabled).
 */
public class ModuleConfigurationUtil
{
	private ModuleConfigurationUtil()
	{
	}

	/** The module's value of the setting, or null when it has none. */
	public static String getModuleConfiguration(Long entityId, String name)
	{
		return CoreDB.value("SELECT CONFIG_VALUE FROM ModuleConfiguration WHERE ENTITY_ID = ? AND CONFIG_KEY = ?", entityId, name);
	}

	/** Whether the module's records are offered to reports (its report_enabled setting). */
	public static boolean isReportSupported(Long entityId)
	{
		// Only "true", in any case, enables reports; a missing setting reads as false.
		return Boolean.parseBoolean(getModuleConfiguration(entityId, "report_enabled"));
	}
}
