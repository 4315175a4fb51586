/*
 * Stateless text helpers, reached through the shared instance or as static methods; the HTML
 * helpers parse and clean with jsoup.
 */
package com.adventnet.servicedesk.common;

import java.util.Collection;
import java.util.StringTokenizer;
import java.util.Vector;

import org.jsoup.Jsoup;
import org.jsoup.safety.Safelist;

/**
 * Text helpers: joining and splitting lists, notification templates ($Variable), HTML clean-up.
 */
public class StringUtil
{
	private static final StringUtil INSTANCE = new StringUtil();

	public static StringUtil getInstance()
	{
		return INSTANCE;
	}

	/** The values joined with commas. */
	public String makeString(Collection<?> values)
	{
		return makeString(values, ",");
	}

	public String makeString(Collection<?> values, String separator)
	{
		StringBuilder text = new StringBuilder();
		if (values != null)
		{
			for (Object value : values)
			{
				// The separator goes only between values; a null element appends "null", and a
				// null collection gives "".
				if (text.length() > 0)
				{
					text.append(separator);
				}
				text.append(value);
			}
		}
		return text.toString();
	}

	/** The values joined by the separator (for example "\" or \"", the caller adding the outer quotes). */
	public String makeSeparatedString(Collection<?> values, String separator)
	{
		return makeString(values, separator);
	}

	/** The text split at the separator characters, without empty parts. */
	public Vector<String> makeVector(String text, String separator)
	{
		Vector<String> parts = new Vector<>();
		if (text != null)
		{
			// Every character of the separator is a delimiter, so ", " splits at both commas and
			// spaces, and "a,,b" gives [a, b]. Parts are trimmed after splitting, so with "," the
			// text "a, ,b" gives [a, "", b].
			StringTokenizer tokens = new StringTokenizer(text, separator);
			while (tokens.hasMoreTokens())
			{
				parts.add(tokens.nextToken().trim());
			}
		}
		return parts;
	}

	public static Long[] getAsLongArray(Collection<?> values)
	{
		Long[] ids = new Long[values.size()];
		int i = 0;
		for (Object value : values)
		{
			// Each value's string form is trimmed and parsed; a null value becomes "null", which,
			// like any other non-number, throws NumberFormatException.
			ids[i++] = Long.valueOf(String.valueOf(value).trim());
		}
		return ids;
	}

	public static boolean isNumeric(String text)
	{
		// Only an optional minus sign and digits are accepted after trimming: "+5" and "1.0" fail,
		// while a digit string too long for a long still passes.
		return text != null && text.trim().matches("-?\\d+");
	}

	/** Replaces every $name in the template with the value (empty for null). */
	public String replaceNotificationVariable(String template, Object value, String name)
	{
		if (template == null)
		{
			return null;
		}
		// Plain text replacement of every occurrence; replacing "Name" also changes the start of
		// "$NameFull".
		return template.replace("$" + name, value == null ? "" : String.valueOf(value));
	}

	/** HTML reduced to the elements a notification may carry. */
	public String getCleanHTML(String html)
	{
		// Keeps jsoup's relaxed set of tags and attributes, plus a style attribute on any element;
		// everything else is dropped.
		return html == null ? null : Jsoup.clean(html, Safelist.relaxed().addAttributes(":all", "style"));
	}

	/** Removes editor leftovers (empty paragraphs, non-breaking-space runs, comments) from a template. */
	public String removeJunkInNotification(String html)
	{
		if (html == null)
		{
			return null;
		}
		// Comments are removed first, so a paragraph holding only a comment becomes empty and is
		// then removed; runs of two or more &nbsp; collapse to one.
		return html.replaceAll("(?s)<!--.*?-->", "").replaceAll("<p>(\\s|&nbsp;)*</p>", "").replaceAll("(&nbsp;){2,}", "&nbsp;");
	}

	/** The plain text of the HTML, cut to the length with "..." appended when longer. */
	public String getUnHTMLTrimmedString(String html, int length)
	{
		if (html == null)
		{
			return null;
		}
		String text = Jsoup.parse(html).text();
		// The cut applies to the plain text, so the result can be up to length plus 3 characters:
		// length 5 on "Hello world" gives "Hello...".
		return text.length() > length ? text.substring(0, length) + "..." : text;
	}

	/** A spreadsheet cell value that would start a formula is prefixed with a quote. */
	public String replaceVulnarableChar(String value)
	{
		// Values starting with =, +, -, @, a tab or a carriage return get a leading quote:
		// "=SUM(A1)" becomes "'=SUM(A1)", and "-5" becomes "'-5" as well.
		return value != null && !value.isEmpty() && "=+-@\t\r".indexOf(value.charAt(0)) >= 0 ? "'" + value : value;
	}
}
