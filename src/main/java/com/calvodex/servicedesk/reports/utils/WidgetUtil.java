/*
 * Supplies dashboard widget lists built from saved custom reports through a shared instance.
 */
package com.calvodex.servicedesk.reports.utils;

import java.util.ArrayList;

/**
 * Widgets made from saved custom reports, offered on the dashboards next to the built-in ones.
 */
public class WidgetUtil
{
	private static final WidgetUtil INSTANCE = new WidgetUtil();

	public static WidgetUtil getInstance()
	{
		return INSTANCE;
	}

	/**
	 * The report widgets of the asset modules. This program keeps no saved custom reports (the
	 * report designer is not part of it), so there are none, whether or not only the shared ones
	 * are asked for.
	 */
	public ArrayList getWidgetsForAssets(boolean sharedOnly)
	{
		// A new list on each call, so a caller adding to it affects no other caller.
		return new ArrayList();
	}
}
