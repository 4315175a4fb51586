/*
 * Wraps one ResourceBundle chosen at construction through ResourcesUtil, so the language stays
 * fixed for the object's life. getString does not throw for a missing key, and a null key gives
 * null.
 */
package com.adventnet.servicedesk.utils;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

/**
 * The product's messages in the language of a user, a request or a locale. A key that the bundle
 * lacks is answered with the key itself; arguments fill {0}, {1}, ... of the message.
 */
public class SDResourceBundle
{
	private final ResourceBundle bundle;

	public SDResourceBundle(Long userId)
	{
		this.bundle = ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(userId));
	}

	public SDResourceBundle(HttpServletRequest request)
	{
		this.bundle = ResourcesUtil.getInstance().getResourceBundle(request);
	}

	public SDResourceBundle(Locale locale)
	{
		this.bundle = ResourcesUtil.getInstance().getResourceBundle(locale);
	}

	public static SDResourceBundle getDefaultLocaleResourceBundle()
	{
		return new SDResourceBundle(Locale.getDefault());
	}

	public String getString(String key)
	{
		if (key == null)
		{
			return null;
		}
		try
		{
			return bundle.getString(key);
		}
		catch (MissingResourceException ex)
		{
			return key;
		}
	}

	public String getString(String key, Object[] arguments)
	{
		// The message goes through MessageFormat, so a single quote in it must be doubled to
		// appear in the output. A key missing from the bundle is formatted as its own text, so any
		// placeholders in it are still filled.
		return new MessageFormat(getString(key), bundle.getLocale()).format(arguments);
	}
}
