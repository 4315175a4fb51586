/*
 * Escapes text for HTML, HTML attributes, JavaScript strings and XML, and turns HTML entities back
 * into characters. HTML and attribute encoding forward to the framework encoder, and the rest is
 * done here. Every method passes null through as null.
 */
package com.calvodex.servicedesk.security;

import com.adventnet.iam.xss.IAMEncoder;

/**
 * Encodes text for HTML, HTML attributes, JavaScript strings and XML, and decodes HTML entities.
 */
public class XSSEncoder
{
	private static final XSSEncoder INSTANCE = new XSSEncoder();

	public static XSSEncoder getInstance()
	{
		return INSTANCE;
	}

	public String encodeHTML(String value)
	{
		return value == null ? null : IAMEncoder.encodeHTML(value);
	}

	public String encodeHTMLAttribute(String value)
	{
		return value == null ? null : IAMEncoder.encodeHTMLAttribute(value);
	}

	/** Escapes a value for a JavaScript string literal. */
	public String encodeJS(String value)
	{
		if (value == null)
		{
			return null;
		}
		StringBuilder out = new StringBuilder();
		for (char c : value.toCharArray())
		{
			if (Character.isLetterOrDigit(c) || c == ' ' || c == ',' || c == '.' || c == '_')
			{
				out.append(c);
			}
			else
			{
				out.append(String.format("\\u%04x", (int) c));
			}
		}
		return out.toString();
	}

	public String encodeXML(String value)
	{
		if (value == null)
		{
			return null;
		}
		// & is replaced first so that the & of the entities added afterwards is not escaped again;
		// for example, <a&b> becomes &lt;a&amp;b&gt;.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	/** Decodes named and numeric HTML entities. */
	public String decodeHTML(String value)
	{
		if (value == null)
		{
			return null;
		}
		// Only the five named entities and the decimal or hex numeric forms match; others such as
		// &nbsp; stay as written.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("&(#x[0-9a-fA-F]+|#[0-9]+|amp|lt|gt|quot|apos);").matcher(value);
		StringBuilder out = new StringBuilder();
		while (m.find())
		{
			String entity = m.group(1);
			String replacement;
			switch (entity)
			{
				case "amp": replacement = "&"; break;
				case "lt": replacement = "<"; break;
				case "gt": replacement = ">"; break;
				case "quot": replacement = "\""; break;
				case "apos": replacement = "'"; break;
				default:
					// &#65; and &#x41; both give A; a code beyond the Unicode range makes
					// Character.toChars throw IllegalArgumentException, and digits too large for
					// an int make parseInt throw NumberFormatException.
					int code = entity.startsWith("#x") ? Integer.parseInt(entity.substring(2), 16) : Integer.parseInt(entity.substring(1));
					replacement = new String(Character.toChars(code));
			}
			// quoteReplacement keeps a decoded $ or backslash from being read as a group
			// reference.
			m.appendReplacement(out, java.util.regex.Matcher.quoteReplacement(replacement));
		}
		m.appendTail(out);
		return out.toString();
	}
}
