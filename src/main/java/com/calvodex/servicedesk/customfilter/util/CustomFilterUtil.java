/*
 * A shared instance turns filter place holders into display text through the i18n lookup, and
 * decides from the user's type whether a filter may be added.
 */
package com.calvodex.servicedesk.customfilter.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

/**
 * Custom filter helpers: the display text of a filter place holder ("today", "$logged_in_user") and
 * who may set up a filter.
 */
public class CustomFilterUtil
{
	private static final CustomFilterUtil INSTANCE = new CustomFilterUtil();

	public static CustomFilterUtil getInstance()
	{
		return INSTANCE;
	}

	/** The text of the place holder's key "sdp.customfilter.placeholder.NAME", else the name. */
	public String getI18NValueForPlaceHolders(String placeHolder)
	{
		if (placeHolder == null)
		{
			return null;
		}
		// Only the key drops a leading "$", so "$logged_in_user" looks up
		// sdp.customfilter.placeholder.logged_in_user.
		String name = placeHolder.startsWith("$") ? placeHolder.substring(1) : placeHolder;
		String key = "sdp.customfilter.placeholder." + name;
		String text = SDPAPIUtil.getI18NString(key);
		// When the lookup hands back the key unchanged, the place holder is returned as given, "$"
		// included.
		return key.equals(text) ? placeHolder : text;
	}

	/** Filters on an entity are set up by technicians of the helpdesk, not by requesters. */
	public boolean isAllowedToAddFilter(Long userId, String entity)
	{
		// A null user or a null or empty entity gives false before the user type is looked up.
		return userId != null && entity != null && !entity.isEmpty() && "Technician".equals(ServiceDeskUtil.getInstance().getUserType(userId));
	}
}
