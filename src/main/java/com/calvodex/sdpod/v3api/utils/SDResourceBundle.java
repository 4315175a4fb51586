/*
 * Returns the text of a message key as SDPAPIUtil.getI18NString gives it.
 */
package com.calvodex.sdpod.v3api.utils;

import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

/**
 * Messages of the API layer in the language of the logged-in user.
 */
public class SDResourceBundle
{
	public static String getI18nMsg(String key)
	{
		return SDPAPIUtil.getI18NString(key);
	}
}
