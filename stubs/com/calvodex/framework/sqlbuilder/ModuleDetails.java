/*
 * Stand-in for the maker's query-builder framework: the definition of one module (what
 * AQBManager.getModuleDetails answers): its tables by API name, the base table first.
 */
package com.calvodex.framework.sqlbuilder;

import java.util.LinkedHashMap;
import java.util.Map;

public class ModuleDetails
{
	public final Map<String, TableDetails> tableDetails = new LinkedHashMap<String, TableDetails>();

	TableDetails baseTable()
	{
		return tableDetails.values().iterator().next();
	}
}
