/*
 * Carries an API failure from the point where it is raised to the response. Every public
 * constructor feeds one private constructor that stores the code, the key, the arguments, the
 * field or field list, extra details, and whether the key is already user text. getMessage
 * resolves the text through SDPAPIUtil each time it is called, and getMessageJSON builds a
 * response entry from that text and the stored fields.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An API error: a status code (4001 invalid value, 4002 unauthorised, 4004 general, 4007 bad URL or
 * operation, 4008 duplicate, 4009 not editable, 4012 mandatory, 4014 read-only, 4018 limit,
 * 4020 restricted, 7001 not licensed, ...), an optional message (an i18n key of the product bundle or
 * text already localised), its arguments, and the field or fields the error concerns.
 */
public class SDPAPIException extends Exception
{
	private final int errorCode;
	private final String messageKey;
	private final Object[] args;
	private final String field;
	/**
	 * Set only by the ArrayList constructors, which leave field null, for errors that concern
	 * several fields.
	 */
	private final List fields;
	/**
	 * Extra key-value pairs that getMessageJSON copies into the response entry.
	 */
	private final JSONObject details;
	/**
	 * When true, getMessage returns the key as is and does not look it up.
	 */
	private final boolean localized;

	private SDPAPIException(String key, Object[] args, int code, String field, List fields, JSONObject details, boolean localized)
	{
		// Without a key, the superclass message is the code in digits, for example "4012".
		super(key != null ? key : String.valueOf(code));
		this.messageKey = key;
		this.args = args;
		this.errorCode = code;
		this.field = field;
		this.fields = fields;
		this.details = details;
		this.localized = localized;
	}

	public SDPAPIException(String message)
	{
		// A bare message gets code 4000 and is treated as a bundle key, so getMessage looks it up
		// and falls back to the key itself.
		this(message, null, 4000, null, null, null, false);
	}

	public SDPAPIException(int code)
	{
		this(null, null, code, null, null, null, false);
	}

	public SDPAPIException(int code, String field)
	{
		this(null, null, code, field, null, null, false);
	}

	public SDPAPIException(int code, JSONObject details)
	{
		this(null, null, code, null, null, details, false);
	}

	public SDPAPIException(int code, String field, JSONObject details)
	{
		this(null, null, code, field, null, details, false);
	}

	public SDPAPIException(String key, int code)
	{
		this(key, null, code, null, null, null, false);
	}

	public SDPAPIException(String key, int code, String field)
	{
		this(key, null, code, field, null, null, false);
	}

	/**
	 * isLocalized: the message is already text for the user, not a bundle key.
	 */
	public SDPAPIException(String key, int code, String field, boolean isLocalized)
	{
		this(key, null, code, field, null, null, isLocalized);
	}

	public SDPAPIException(String key, int arg, int code, String field)
	{
		// A single int or String argument is wrapped in a one-element array for the bundle
		// formatting.
		this(key, new Object[]{arg}, code, field, null, null, false);
	}

	public SDPAPIException(String key, Object[] args, int code, String field)
	{
		this(key, args, code, field, null, null, false);
	}

	public SDPAPIException(String key, String arg, int code, String field)
	{
		this(key, new Object[]{arg}, code, field, null, null, false);
	}

	public SDPAPIException(String key, String[] args, int code, String field)
	{
		this(key, args, code, field, null, null, false);
	}

	public SDPAPIException(String key, String arg, int code, ArrayList fields)
	{
		this(key, new Object[]{arg}, code, null, fields, null, false);
	}

	public SDPAPIException(String key, String[] args, int code, ArrayList fields)
	{
		this(key, args, code, null, fields, null, false);
	}

	public int getErrorCode()
	{
		return errorCode;
	}

	public String getField()
	{
		return field;
	}

	/**
	 * The text for the user: the bundle text of the key (with its arguments), the key itself when the
	 * bundle has no such key, or the text of the status code.
	 */
	@Override
	public String getMessage()
	{
		if (messageKey == null)
		{
			// Without a key, the text comes from the bundle key "apicodes." plus the code, for
			// example "apicodes.4012". The localized flag is not consulted here.
			return SDPAPIUtil.getI18NString("apicodes." + errorCode);
		}
		if (localized)
		{
			return messageKey;
		}
		// Arguments are passed only when present, so a key without arguments is looked up by the
		// one-argument form.
		return args == null ? SDPAPIUtil.getI18NString(messageKey) : SDPAPIUtil.getI18NString(messageKey, args);
	}

	/**
	 * One entry of response_status.messages.
	 */
	public JSONObject getMessageJSON()
	{
		JSONObject msg = new JSONObject();
		msg.put("status_code", errorCode);
		// Every entry is marked "failed", with the numeric code under status_code.
		msg.put("type", "failed");
		msg.put("message", getMessage());
		if (field != null)
		{
			msg.put("field", field);
		}
		// An empty fields list is left out rather than written as [].
		if (fields != null && !fields.isEmpty())
		{
			msg.put("fields", new JSONArray(fields));
		}
		if (details != null)
		{
			// Detail keys are copied last, so a detail named "message", "field" or "status_code"
			// overwrites the value set above.
			for (String key : details.keySet())
			{
				msg.put(key, details.get(key));
			}
		}
		return msg;
	}
}
