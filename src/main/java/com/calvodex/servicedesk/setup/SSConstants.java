/*
 * Fixed status codes: values in the 2000 range for success, the 4000 range for request or data
 * failures, and 5000 for an unknown error. They are boxed Integers outside the small cached range,
 * so compare them with equals, not ==.
 */
package com.calvodex.servicedesk.setup;

/**
 * Status codes of the security-settings operations (SecuritySettingsUtil): the result code of a
 * read or update, and the code carried by a validation error.
 */
public final class SSConstants
{
	public static final Integer SUCCESS = 2000;
	public static final Integer SUCCESS_AND_WARNING = 2001;
	public static final Integer GENERAL_FAILURE = 4000;
	public static final Integer INVALID_DATA = 4001;
	public static final Integer INVALID_KEY = 4002;
	public static final Integer NO_DATA_FOUND = 4007;
	public static final Integer OPERATION_NOT_SUPPORTED = 4008;
	public static final Integer UNKNOWN_ERROR = 5000;

	private SSConstants()
	{
	}
}
