/*
 * Checked exception carrying an integer API status code with its message; the message-only form
 * uses 3001 and the code-only form leaves the message null.
 */
package com.calvodex.servicedesk.sdpapi;

/**
 * An error of the older XML/v2 API: its message (already localised) and its status code (3001
 * general error, 3005 authentication, 3013/3015/3018/3021/3026 record errors, ...).
 */
public class SDPAPIException extends Exception
{
	private final int errorCode;

	public SDPAPIException(String message)
	{
		this(message, 3001);
	}

	public SDPAPIException(int errorCode)
	{
		this(null, errorCode);
	}

	public SDPAPIException(String message, int errorCode)
	{
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode()
	{
		return errorCode;
	}
}
