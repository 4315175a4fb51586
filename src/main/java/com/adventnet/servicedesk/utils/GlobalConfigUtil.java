/*
 * Reads and writes GlobalConfig rows, keyed by category and parameter, through CoreDB SQL. Callers
 * pass the parameter before the category, although the table's key lists the category first. A
 * read returns null for a missing row, and the overload with a default turns that null into a
 * fallback.
 */
package com.adventnet.servicedesk.utils;

/**
 * Settings kept in the GlobalConfig table, one value per category and parameter.
 */
public class GlobalConfigUtil
{
	private static final GlobalConfigUtil INSTANCE = new GlobalConfigUtil();

	public static GlobalConfigUtil getInstance()
	{
		return INSTANCE;
	}

	/** The value of a parameter in a category, or null. */
	public String getGlobalConfigValue(String parameter, String category)
	{
		return CoreDB.value("SELECT PARAMVALUE FROM GlobalConfig WHERE PARAMETER = ? AND CATEGORY = ?", parameter, category);
	}

	/**
	 * Only a missing value falls back to the default: a stored empty string is returned as it is.
	 */
	public String getGlobalConfigValue(String parameter, String category, String defaultValue)
	{
		String value = getGlobalConfigValue(parameter, category);
		return value != null ? value : defaultValue;
	}

	public void addOrUpdateGlobalConfig(String parameter, String category, String value)
	{
		addOrUpdateGlobalConfig(parameter, category, value, null);
	}

	/**
	 * One statement inserts the row or, when (CATEGORY, PARAMETER) already exists, overwrites its
	 * value. Through COALESCE, a null description leaves the stored description in place.
	 */
	public void addOrUpdateGlobalConfig(String parameter, String category, String value, String description)
	{
		CoreDB.update("INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE, DESCRIPTION) VALUES (?, ?, ?, ?) ON CONFLICT (CATEGORY, PARAMETER) DO UPDATE SET PARAMVALUE = EXCLUDED.PARAMVALUE, DESCRIPTION = COALESCE(EXCLUDED.DESCRIPTION, GlobalConfig.DESCRIPTION)", category, parameter, value, description);
	}

	/** Changes an existing value; a missing parameter stays missing. */
	public void updateGlobalConfigValue(String parameter, String category, String value)
	{
		CoreDB.update("UPDATE GlobalConfig SET PARAMVALUE = ? WHERE PARAMETER = ? AND CATEGORY = ?", value, parameter, category);
	}

	/** Changes a value of a helpdesk; the installation keeps one value for all its helpdesks. */
	public void updateGlobalConfigValue(String parameter, String category, String value, Long helpdeskId)
	{
		updateGlobalConfigValue(parameter, category, value);
	}
}
