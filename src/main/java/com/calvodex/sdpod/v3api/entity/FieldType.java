/*
 * Names the data types of API fields, maps metadata type names onto them, converts API input to
 * the value stored for a type, and formats dates for output.
 */
package com.calvodex.sdpod.v3api.entity;



import java.util.Date;

import org.json.JSONObject;

/**
 * The data type of an API field; getTypeAsStr is the name used in the metadata ("long", "date",
 * ...).
 */
public enum FieldType
{
	STRING, LONG, INT, DOUBLE, DECIMAL, BOOLEAN, DATE, DATETIME, TIME, TIMEDIFF, HTML, COLOR, MEMORY, PASSWORD, CRITERIA, EMAIL, URL, PHONE, JSON, REFERED_FIELD, FLOAT, SEQUENCE_NUMBER, COST, I18N_STRING, MULTI_SELECT, IP_ADDRESS;

	public String getTypeAsStr()
	{
		// The metadata name is the constant in lower case: SEQUENCE_NUMBER gives
		// "sequence_number".
		return name().toLowerCase();
	}

	/**
	 * The type of a metadata type name, case-insensitive; STRING for none.
	 */
	public static FieldType getFieldType(String type)
	{
		if (type == null || type.isEmpty())
		{
			return STRING;
		}
		// Matching ignores case and surrounding spaces, and "date_time" and "integer" are accepted
		// as aliases; any other unknown name makes valueOf throw IllegalArgumentException.
		String t = type.trim().toUpperCase();
		if ("DATE_TIME".equals(t))
		{
			return DATETIME;
		}
		if ("INTEGER".equals(t))
		{
			return INT;
		}
		return FieldType.valueOf(t);
	}

	public static boolean isDate(FieldType type)
	{
		return type == DATE || type == DATETIME;
	}

	/**
	 * The stored value of a field from its API value: a reference object gives its id, a date or
	 * date-time object its "value", other values are converted to the type.
	 */
	public Object valueOf(Field field, Object value)
	{
		if (value == null || value == JSONObject.NULL)
		{
			return null;
		}
		if (value instanceof JSONObject)
		{
			JSONObject obj = (JSONObject) value;
			// An object's "id" wins over its "value": {"id": "42", "name": "x"} on a LONG field
			// gives 42.
			value = obj.has("id") ? obj.get("id") : obj.opt("value");
			if (value == null || value == JSONObject.NULL)
			{
				return null;
			}
		}
		String s = value.toString();
		switch (this)
		{
			case LONG:
			case DATE:
			case DATETIME:
			case TIMEDIFF:
			case MEMORY:
			case REFERED_FIELD:
			case SEQUENCE_NUMBER:
				// Numbers are narrowed, not rounded, so 3.7 on a LONG field gives 3. Text must
				// parse after trimming, or a NumberFormatException is thrown.
				return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(s.trim());
			case INT:
				return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(s.trim());
			case DOUBLE:
			case DECIMAL:
			case FLOAT:
			case COST:
				return value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(s.trim());
			case BOOLEAN:
				if (value instanceof Boolean)
				{
					return value;
				}
				// Only true and false, in any case, are accepted; "yes" or "1" throws
				// IllegalArgumentException.
				if (!"true".equalsIgnoreCase(s) && !"false".equalsIgnoreCase(s))
				{
					throw new IllegalArgumentException(s);
				}
				return Boolean.valueOf(s);
			default:
				return s;
		}
	}

	/**
	 * The value as the API shows it: dates as {value, display_value} (US English "MMM d, yyyy", with
	 * " hh:mm a" for datetimes), other values as they are.
	 */
	public Object getValueToDisplay(Object value, Field field)
	{
		if (value == null || value == JSONObject.NULL)
		{
			return JSONObject.NULL;
		}
		if ((this == DATE || this == DATETIME) && !(value instanceof JSONObject))
		{
			long ms = value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
			// Dates are epoch milliseconds, formatted in the JVM's default time zone, and the raw
			// value is kept as a string beside the display text.
			java.text.SimpleDateFormat fmt = new java.text.SimpleDateFormat(this == DATE ? "MMM d, yyyy" : "MMM d, yyyy hh:mm a", java.util.Locale.US);
			return new JSONObject().put("value", String.valueOf(ms)).put("display_value", fmt.format(new Date(ms)));
		}
		return value;
	}
}
