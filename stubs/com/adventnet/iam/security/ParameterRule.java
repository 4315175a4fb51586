/*
 * Stand-in for the maker's request-parameter rule (com.adventnet.iam.security.ParameterRule): a
 * named parameter with an allowed-value pattern (a regex or one of the named patterns), a maximum
 * length and, for JSON values, the name of a JSON template.
 */
package com.adventnet.iam.security;

import java.util.Map;
import java.util.regex.Pattern;

public class ParameterRule
{
	/** Named patterns that callers give instead of a regex. */
	private static final Map<String, String> NAMED_PATTERNS = Map.of(
		"filename", "[^\\\\/:*?\"<>|\\x00-\\x1f]+");

	private final String name;
	private final String type;
	private String allowedValueRegex;
	private int maxLength = -1;
	private String jsonTemplate;

	public ParameterRule()
	{
		this(null, null);
	}

	public ParameterRule(String name, String type)
	{
		this.name = name;
		this.type = type;
	}

	public void setAllowedValueRegex(String regex)
	{
		this.allowedValueRegex = regex;
	}

	public void setMaxLength(int maxLength)
	{
		this.maxLength = maxLength;
	}

	public void setJSONTemplate(String templateName)
	{
		this.jsonTemplate = templateName;
	}

	String getJSONTemplate()
	{
		return jsonTemplate;
	}

	/** Throws PATTERN_NOT_MATCHED or MORE_THAN_MAX_LENGTH when the value breaks the rule. */
	void validate(String value)
	{
		if (value == null)
		{
			return;
		}
		if (maxLength >= 0 && value.length() > maxLength)
		{
			throw new IAMSecurityException("MORE_THAN_MAX_LENGTH");
		}
		if (allowedValueRegex != null)
		{
			String regex = NAMED_PATTERNS.getOrDefault(allowedValueRegex, allowedValueRegex);
			if (!Pattern.compile(regex).matcher(value).matches())
			{
				throw new IAMSecurityException("PATTERN_NOT_MATCHED");
			}
		}
	}
}
