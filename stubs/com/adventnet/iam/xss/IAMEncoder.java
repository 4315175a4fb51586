/*
 * Stand-in for the maker's output encoder (com.adventnet.iam.xss.IAMEncoder): escapes text for
 * HTML bodies, HTML attribute values and URL components.
 */
package com.adventnet.iam.xss;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class IAMEncoder
{
	public static String encodeHTML(String value)
	{
		if (value == null)
		{
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length() + 16);
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch (c)
			{
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#x27;"); break;
				case '/': sb.append("&#x2f;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/** Everything but letters and digits becomes a numeric character reference. */
	public static String encodeHTMLAttribute(String value)
	{
		if (value == null)
		{
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length() + 16);
		for (int i = 0; i < value.length(); )
		{
			int cp = value.codePointAt(i);
			if (Character.isLetterOrDigit(cp))
			{
				sb.appendCodePoint(cp);
			}
			else
			{
				sb.append("&#x").append(Integer.toHexString(cp)).append(';');
			}
			i += Character.charCount(cp);
		}
		return sb.toString();
	}

	public static String encodeURL(String value)
	{
		return value == null ? null : URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
	}
}
