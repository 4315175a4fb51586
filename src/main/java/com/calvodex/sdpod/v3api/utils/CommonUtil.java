/*
 * Shared static checks and conversions for request values, built around isValid, which most other
 * checks and converters call. JSONObject.NULL counts as absent just like null, and text counts
 * only when it has non-whitespace characters. The converters return null or zero for absent input
 * instead of failing, except where text can't be parsed as a number.
 */
package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.entity.Field;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Validity and conversion helpers the API code shares: a value is valid when it is present and not
 * empty (text not blank, collections, maps, arrays and JSON not empty), an id when it is positive.
 */
public class CommonUtil
{
	private CommonUtil()
	{
	}

	public static boolean isValid(Object value)
	{
		if (value == null || value == JSONObject.NULL)
		{
			return false;
		}
		if (value instanceof CharSequence)
		{
			// Blank text such as "  " is invalid.
			return !value.toString().trim().isEmpty();
		}
		if (value instanceof Collection)
		{
			return !((Collection) value).isEmpty();
		}
		if (value instanceof Map)
		{
			return !((Map) value).isEmpty();
		}
		if (value instanceof JSONArray)
		{
			return ((JSONArray) value).length() > 0;
		}
		// Reflection also covers primitive arrays, which are not Object[].
		if (value.getClass().isArray())
		{
			return Array.getLength(value) > 0;
		}
		// Any other object is valid, including zero, false and a JSONObject with no keys.
		return true;
	}

	public static boolean isValidObject(Object value)
	{
		return isValid(value);
	}

	public static boolean isValidString(Object value)
	{
		return value instanceof CharSequence && isValid(value);
	}

	/**
	 * Text that is present and not the word "null".
	 */
	public static boolean isValidStringValue(String value)
	{
		// isValid rules out null first, so trim never runs on null; "NULL" and " null " are also
		// rejected.
		return isValid(value) && !"null".equalsIgnoreCase(value.trim());
	}

	public static boolean isInValidString(String value)
	{
		return !isValidString(value);
	}

	public static boolean isValidLong(Long value)
	{
		// Zero and negative ids are invalid.
		return value != null && value > 0;
	}

	/** Whether both ids are valid and name the same record. */
	public static boolean isEqualEntity(Long id, Long otherId)
	{
		// A null or non-positive first id gives false even when both ids are equal, e.g. 0 and 0.
		return isValidLong(id) && id.equals(otherId);
	}

	public static boolean isValidInteger(Integer value)
	{
		return value != null;
	}

	public static boolean isValidDouble(Double value)
	{
		// NaN is invalid, but infinities pass.
		return value != null && !value.isNaN();
	}

	/**
	 * True only for a true value.
	 */
	public static boolean isValidBoolean(Boolean value)
	{
		return Boolean.TRUE.equals(value);
	}

	public static boolean isValidArray(Object[] values)
	{
		return values != null && values.length > 0;
	}

	public static boolean isValidCollection(Collection values)
	{
		return values != null && !values.isEmpty();
	}

	public static boolean isValidList(List values)
	{
		return isValidCollection(values);
	}

	public static boolean isValidSet(Set values)
	{
		return isValidCollection(values);
	}

	public static boolean isValidMap(Map values)
	{
		return values != null && !values.isEmpty();
	}

	public static boolean isValidJSONObject(Object value)
	{
		return value instanceof JSONObject && ((JSONObject) value).length() > 0;
	}

	public static boolean isValidEntityBeanObject(JSONObject bean)
	{
		return isValidJSONObject(bean);
	}

	public static boolean isValidJSONArray(Object value)
	{
		return value instanceof JSONArray && ((JSONArray) value).length() > 0;
	}

	public static boolean isEqual(Object first, Object second)
	{
		return Objects.equals(first, second);
	}

	/**
	 * Whether the field's value differs between two records (references by id).
	 */
	public static boolean isValueDifferent(JSONObject oldBean, JSONObject newBean, Field field)
	{
		Object o = oldBean != null ? oldBean.opt(field.getName()) : null;
		Object n = newBean != null ? newBean.opt(field.getName()) : null;
		if (o instanceof JSONObject && n instanceof JSONObject)
		{
			// References compare their ids as text, so an id of 5 and an id of "5" are equal, and
			// two objects without an id both give "null" and count as equal.
			return !Objects.equals(String.valueOf(((JSONObject) o).opt("id")), String.valueOf(((JSONObject) n).opt("id")));
		}
		// Other values compare as text after invalid ones become null, so null, blank text and an
		// empty array are all the same, and 1 and "1" are equal.
		return !Objects.equals(isValid(o) ? o.toString() : null, isValid(n) ? n.toString() : null);
	}

	public static boolean getBooleanValue(Object value)
	{
		// A non-Boolean value is true only when its trimmed text is "true" in any case, e.g. "
		// TRUE ".
		return value instanceof Boolean ? (Boolean) value : value != null && "true".equalsIgnoreCase(value.toString().trim());
	}

	public static Long getLong(Object value)
	{
		if (!isValid(value))
		{
			return null;
		}
		if (value instanceof JSONObject)
		{
			// A reference object yields its id, read under the same rules.
			return getLong(((JSONObject) value).opt("id"));
		}
		// Numbers are truncated (2.9 gives 2); other text must parse as a long, or
		// NumberFormatException is thrown.
		return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
	}

	public static long getLongValue(Long value)
	{
		return value == null ? 0L : value;
	}

	public static String getString(Object value)
	{
		return value == null || value == JSONObject.NULL ? null : value.toString();
	}

	/**
	 * The non-blank parts joined with the separator.
	 */
	public static String getString(String separator, String... parts)
	{
		StringBuilder sb = new StringBuilder();
		for (String part : parts)
		{
			// Null and blank parts are skipped, so separators never double; e.g. (", ", "a", "",
			// "b") gives "a, b".
			if (isValid(part))
			{
				if (sb.length() > 0)
				{
					sb.append(separator);
				}
				sb.append(part);
			}
		}
		return sb.toString();
	}

	public static JSONObject getJSONObject(Object value)
	{
		return value instanceof JSONObject ? (JSONObject) value : null;
	}

	public static int getJSONArrayLength(JSONArray array)
	{
		return array == null ? 0 : array.length();
	}

	/**
	 * The key's values of the array's objects, comma-separated.
	 */
	public static String getConcatenatedString(JSONArray array, String key)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; array != null && i < array.length(); i++)
		{
			// Entries that are not objects, and invalid values, are skipped; e.g. [{k:1},{},{k:2}]
			// with key k gives "1,2".
			Object v = array.optJSONObject(i) != null ? array.getJSONObject(i).opt(key) : null;
			if (isValid(v))
			{
				if (sb.length() > 0)
				{
					sb.append(',');
				}
				sb.append(v);
			}
		}
		return sb.toString();
	}
}
