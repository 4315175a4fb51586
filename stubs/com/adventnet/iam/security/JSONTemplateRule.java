/*
 * Stand-in for the maker's JSON template check (com.adventnet.iam.security.JSONTemplateRule).
 * The templates that callers name are reference objects: "IDNameJson" and "<entity>_unique" both
 * allow only an "id" (a whole number) and a "name" (a string), at least one of them given.
 */
package com.adventnet.iam.security;

import org.json.JSONObject;

public class JSONTemplateRule
{
	/** Returns a copy holding only the template's keys; throws IAMSecurityException on any other key or a bad value. */
	public static JSONObject validateJSONObject(JSONObject input, ParameterRule rule)
	{
		String template = rule.getJSONTemplate();
		if (template == null || !("IDNameJson".equals(template) || template.endsWith("_unique")))
		{
			throw new IAMSecurityException("JSON_TEMPLATE_NOT_FOUND");
		}
		JSONObject out = new JSONObject();
		for (String key : input.keySet())
		{
			Object value = input.get(key);
			if ("id".equals(key))
			{
				if (value == JSONObject.NULL)
				{
					continue;
				}
				String text = String.valueOf(value);
				if (!text.matches("-?\\d{1,19}"))
				{
					throw new IAMSecurityException("PATTERN_NOT_MATCHED");
				}
				out.put("id", Long.parseLong(text));
			}
			else if ("name".equals(key))
			{
				if (value == JSONObject.NULL)
				{
					continue;
				}
				if (!(value instanceof String))
				{
					throw new IAMSecurityException("PATTERN_NOT_MATCHED");
				}
				out.put("name", value);
			}
			else
			{
				throw new IAMSecurityException("EXTRA_KEY_FOUND_IN_JSON");
			}
		}
		if (out.isEmpty())
		{
			throw new IAMSecurityException("JSON_KEY_MISSING");
		}
		return out;
	}
}
