/*
 * Builds the two template variable names for a notification module from the module name alone,
 * with no lookup.
 */
package com.calvodex.servicedesk.setup.util;

import java.util.ArrayList;

/**
 * The variables that a notification template uses for the record it tells of: the variable of
 * the record's id and the variable that lists the fields changed on it, per notification module.
 */
public class DelimiterUtil
{
	private static final DelimiterUtil INSTANCE = new DelimiterUtil();

	public static DelimiterUtil getInstance()
	{
		return INSTANCE;
	}

	/** {id variable, modified-fields variable} of the module, e.g. "$PurchaseOrderID" and "$PurchaseOrderModifiedFields". */
	public ArrayList<String> getModifiedEntity(String module)
	{
		// The list always has two entries, the id variable first; the name is used as given, so
		// Request gives $RequestID and $RequestModifiedFields, and null gives $nullID.
		ArrayList<String> variables = new ArrayList<>();
		variables.add("$" + module + "ID");
		variables.add("$" + module + "ModifiedFields");
		return variables;
	}
}
