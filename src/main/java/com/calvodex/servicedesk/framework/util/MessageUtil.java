/*
 * Builds status message objects {type, message}, with the text looked up through SDPAPIUtil, and
 * collects them on an SDRequestWrapper. The overloads differ only in how the arguments reach the
 * lookup. appendMessageForm keeps one JSON array per request, so repeated calls add up.
 */
package com.calvodex.servicedesk.framework.util;

import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Messages of the API (v2) operations: the message form of an operation status, its type
 * (success, error, ...) with the text of the message key in the user's language.
 */
public class MessageUtil
{
	private static final MessageUtil INSTANCE = new MessageUtil();

	public static MessageUtil getInstance()
	{
		return INSTANCE;
	}

	public JSONObject constructMSGForm(String type, String messageKey)
	{
		return new JSONObject().put("type", type).put("message", SDPAPIUtil.getI18NString(messageKey));
	}

	/** The message with its arguments put in. */
	public JSONObject constructMSGForm(String type, String messageKey, Object[] args)
	{
		return new JSONObject().put("type", type).put("message", SDPAPIUtil.getI18NString(messageKey, args));
	}

	/** The message with its arguments, given as an array or (already HTML-encoded) as a list. */
	public JSONObject constructMSGForm(String type, String messageKey, Object[] args, List<String> encodedArgs)
	{
		// The array wins when both are given. With a null array the list is used, and if the list
		// is null too this throws NullPointerException.
		return constructMSGForm(type, messageKey, args != null ? args : encodedArgs.toArray());
	}

	/** Adds the message form to the request's messages (its attribute StatusMessage, a JSON array). */
	public void appendMessageForm(SDRequestWrapper request, JSONObject messageForm)
	{
		JSONArray messages = (JSONArray) request.getAttribute("StatusMessage");
		// The first message creates and stores the array. Later calls add to that same stored
		// object, so no second setAttribute is needed.
		if (messages == null)
		{
			messages = new JSONArray();
			request.setAttribute("StatusMessage", messages);
		}
		messages.put(messageForm);
	}
}
