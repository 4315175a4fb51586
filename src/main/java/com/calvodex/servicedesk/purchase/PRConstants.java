/*
 * Integer status codes shared by purchase request operations: 200 marks success and the failure
 * codes run consecutively from 4000, so a new failure code takes the next unused number.
 */
package com.calvodex.servicedesk.purchase;

/**
 * Status codes of purchase request operations (DataTransferObject.statusCode and the error codes of
 * their validation errors).
 */
public final class PRConstants
{
	/**
	 * The constants are boxed Integers, and 200 and 4000 upward lie outside the range Java caches
	 * for boxing, so compare them with equals: a code boxed elsewhere, such as
	 * Integer.valueOf(4001), need not be the same object as DATABASE_FAILURE.
	 */
	public static final Integer SUCCESS = 200;

	public static final Integer GENERAL_FAILURE = 4000;

	public static final Integer DATABASE_FAILURE = 4001;

	public static final Integer AUTHORIZATION_FAILURE = 4002;

	public static final Integer NO_SITE_PERMISSION = 4003;

	public static final Integer NO_DATA_FOUND = 4004;

	public static final Integer NO_OPERATION_ALLOWED = 4005;

	public static final Integer IMPROPER_ASSOCIATION = 4006;

	public static final Integer REQUEST_NOT_FOUND = 4007;

	public static final Integer CANNOT_VIEW_REQUEST = 4008;

	public static final Integer CANNOT_VIEW_QUOTE = 4009;

	public static final Integer UNKNOWN_ERROR = 4010;

	public static final Integer SITE_NOT_FOUND = 4011;

	public static final Integer INACTIVE_TECHNICIAN = 4012;

	public static final Integer INACTIVE_REQUESTER = 4013;

	public static final Integer VENDOR_NOT_FOUND = 4014;

	public static final Integer TECHNICIAN_NOT_FOUND = 4015;

	public static final Integer QUOTE_ALREADY_EXISTS = 4016;

	public static final Integer NO_APPROVAL_PERMISSION = 4017;

	public static final Integer INVALID_VALUE = 4018;

	public static final Integer DUPLICATE_APPROVER = 4019;

	public static final Integer APPROVER_NOT_FOUND = 4020;

	private PRConstants()
	{
	}
}
