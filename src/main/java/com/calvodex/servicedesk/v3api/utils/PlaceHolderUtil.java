/*
 * Recognises placeholder text and turns it into the current user's id or the current time, wrapped
 * as {id} for reference fields.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Field;

import org.json.JSONObject;

/**
 * Resolves placeholders: "$CurrentUser" (also "${CurrentUser}", "$(current_user)", any case) is the user of the
 * request, "$CurrentTime" the time now; they have values when a record is added or updated.
 */
public class PlaceHolderUtil
{
	private PlaceHolderUtil()
	{
	}

	/**
	 * The placeholder the text is, or null when it is none.
	 */
	public static PlaceHolder getHolder(String text)
	{
		if (text == null)
		{
			return null;
		}
		// Strips a leading "$", "${" or "$(" and one trailing "}" or ")", so "$(current_user)"
		// becomes "current_user", which matches the constant name CURRENT_USER; text without "$",
		// such as "CurrentUser", matches as well.
		String token = text.trim().replaceAll("^\\$[{(]?|[})]$", "");
		for (PlaceHolder holder : PlaceHolder.values())
		{
			if (holder.getToken().equalsIgnoreCase(token) || holder.name().equalsIgnoreCase(token))
			{
				return holder;
			}
		}
		return null;
	}

	public static boolean hasValueForOperation(String placeHolder, EntityOperation operation)
	{
		// Only adds and updates fill placeholders, so a GET or DELETE reports no value.
		return getHolder(placeHolder) != null && (operation == EntityOperation.ADD || operation == EntityOperation.UPDATE);
	}

	/**
	 * The value of the placeholder: for a reference field a reference ({id}), else the plain value;
	 * the text itself when it is no placeholder.
	 */
	public static Object autoFill(String placeHolder, Field field, EntityOperation operation)
	{
		PlaceHolder holder = getHolder(placeHolder);
		if (holder == null)
		{
			return placeHolder;
		}
		Object value = holder == PlaceHolder.CURRENT_USER ? SDPAPIUtil.getLoggedInUser() : (Object) System.currentTimeMillis();
		// A reference field is wrapped even for CurrentTime, giving {id: millis}.
		if (field != null && field.getRefEntityName() != null)
		{
			return new JSONObject().put("id", value);
		}
		return value;
	}
}
