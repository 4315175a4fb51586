/*
 * String labels naming where an operation came from: API, CSV, client, scan, others, integration
 * or mobile client.
 */
package com.calvodex.sdpod.v3api.utils;

public class OperationSourceConstant
{
	public static final String API = "API";
	public static final String CSV = "CSV";
	public static final String CLIENT = "CLIENT";
	public static final String SCAN = "SCAN";
	public static final String OTHERS = "OTHERS";
	public static final String INTEGRATION = "INTEGRATION";
	public static final String MOBILE_CLIENT = "MOBILE CLIENT";
}
