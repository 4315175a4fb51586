/*
 * Converts costs between their stored plain text and the default locale's number text.
 * getLocaleNumber formats with DecimalFormat and getLocaleValue parses with NumberFormat, and both
 * return null or blank input unchanged.
 */
package com.adventnet.servicedesk.common;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

/**
 * Numbers (costs) between their plain form ("1234.5", stored) and the form of the server's locale
 * ("1,234.50" in English, "1.234,50" in German), both ways.
 */
public class LocaleUtil
{
	private static final LocaleUtil INSTANCE = new LocaleUtil();

	public static LocaleUtil getInstance()
	{
		return INSTANCE;
	}

	/** A plain number in the locale's format with two decimals; other text is returned as given. */
	public String getLocaleNumber(String plain)
	{
		if (plain == null || plain.trim().isEmpty())
		{
			return plain;
		}
		try
		{
			DecimalFormat format = new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(Locale.getDefault()));
			// Example: "1234.5" gives "1,234.50" in an English locale. The value passes through a
			// double, and text that is not a number comes back unchanged.
			return format.format(Double.parseDouble(plain.trim()));
		}
		catch (NumberFormatException ex)
		{
			return plain;
		}
	}

	/** A number typed in the locale's format back to its plain form. */
	public String getLocaleValue(String localized) throws ParseException
	{
		if (localized == null || localized.trim().isEmpty())
		{
			return localized;
		}
		// The result is a Double's text: "1,234.50" gives "1234.5" and "3" gives "3.0". Parsing
		// stops at the first character it cannot use, so "12abc" gives "12.0".
		return String.valueOf(NumberFormat.getNumberInstance(Locale.getDefault()).parse(localized.trim()).doubleValue());
	}
}
