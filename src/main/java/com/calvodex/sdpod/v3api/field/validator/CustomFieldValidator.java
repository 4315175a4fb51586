/*
 * Each constant holds one pattern, compiled once, that a field value must match from start to end.
 * isCustomValidationSupported says whether a metadata name, in any letter case, names one of the
 * constants; isValid applies the pattern.
 */
package com.calvodex.sdpod.v3api.field.validator;

import com.calvodex.sdpod.v3api.interfaces.APIFieldCustomValidator;

import java.util.regex.Pattern;

/**
 * The named value checks a field may ask for in its metadata ("custom_validation").
 */
public enum CustomFieldValidator implements APIFieldCustomValidator
{
	EMAIL("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$"),
	URL("^(https?|ftp)://[^\\s]+$"),
	PHONE("^[0-9+()\\-. ]{3,30}$"),
	IP_ADDRESS("^((25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1?\\d?\\d)$");

	private final Pattern pattern;

	CustomFieldValidator(String regex)
	{
		this.pattern = Pattern.compile(regex);
	}

	public static boolean isCustomValidationSupported(String name)
	{
		if (name == null)
		{
			return false;
		}
		for (CustomFieldValidator v : values())
		{
			if (v.name().equalsIgnoreCase(name))
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isValid(Object value)
	{
		// An absent or empty value always passes, so the pattern only judges filled values. The
		// value's toString must match the whole pattern (matches, not find), so extra text before
		// or after the pattern fails.
		return value == null || value.toString().isEmpty() || pattern.matcher(value.toString()).matches();
	}
}
