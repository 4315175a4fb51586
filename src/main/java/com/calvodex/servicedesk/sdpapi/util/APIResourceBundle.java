/*
 * Wraps one SDResourceBundle for a request's locale and forwards lookups to it; a null locale
 * falls back to the JVM default, so the bundle is never built with a null locale.
 */
package com.calvodex.servicedesk.sdpapi.util;

import com.adventnet.servicedesk.utils.SDResourceBundle;

import java.util.Locale;

/**
 * The product's texts in the locale of an XML API request (its messages and column names).
 */
public class APIResourceBundle
{
	private final SDResourceBundle bundle;

	public APIResourceBundle(Locale locale)
	{
		bundle = new SDResourceBundle(locale != null ? locale : Locale.getDefault());
	}

	public String getString(String key)
	{
		return bundle.getString(key);
	}

	public String getString(String key, Object[] arguments)
	{
		return bundle.getString(key, arguments);
	}
}
