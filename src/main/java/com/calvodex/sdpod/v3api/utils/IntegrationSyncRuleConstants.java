/*
 * Holds the Long status codes that the integration reports for devices and relationships sent by a
 * monitoring tool, one code per outcome.
 */
package com.calvodex.sdpod.v3api.utils;

/**
 * The status codes of a device or relationship that a monitoring tool sends to the integration
 * (IntegrationDataSyncUtil's error map gives each its message).
 */
public final class IntegrationSyncRuleConstants
{
	/**
	 * The codes run from 4101 to 4110 and are all distinct. They are Long objects, so compare them
	 * with equals, not ==, because == on boxed Longs above 127 checks identity, not value.
	 */
	public static final Long RULE_NOT_AVAILBLE = 4101L;
	public static final Long RULE_CRITERIA_NOT_MATCHING = 4102L;
	public static final Long UNKNOWN_ERROR = 4103L;
	public static final Long DELETE_NOT_CONFIGURED = 4104L;
	public static final Long DEVICE_NOT_AVAILABLE = 4105L;
	public static final Long SERVICE_NOT_ENABLED = 4106L;
	public static final Long RELATIONSHIP_NOT_AVAILABLE = 4107L;
	public static final Long RELATIONSHIP_AVAILABLE = 4108L;
	public static final Long RELATIONSHIP_BULK_DELETE_SUCCESS = 4109L;
	public static final Long RELATIONSHIP_BULK_DELETE_FAILURE = 4110L;

	private IntegrationSyncRuleConstants()
	{
	}
}
