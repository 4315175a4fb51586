/*
 * Singleton over the IntegrationService table. Name lookups are SQL queries that ignore case. The
 * full read turns the stored configuration and actions text into JSON. The configuration update
 * reads that record, merges the given keys and writes the whole object back. Several methods are
 * aliases that only delegate.
 */
package com.calvodex.sdpod.v3api.integrations;

import com.adventnet.servicedesk.utils.CoreDB;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The integration services (IntegrationService table): other products that this one exchanges
 * data with, each with its address, whether it is enabled and integrated, its configuration and
 * its actions (the requests it serves), the last two as JSON.
 */
public class IntegrationUtil
{
	/**
	 * Holds no state, so the one shared instance serves every caller.
	 */
	private static final IntegrationUtil INSTANCE = new IntegrationUtil();

	public static IntegrationUtil getInstance()
	{
		return INSTANCE;
	}

	/** The id of a service by its name (any case), or null. */
	public Long getServiceID(String serviceName)
	{
		// LOWER on both sides makes the match ignore case, so "Service" and "SERVICE" find the
		// same row.
		return CoreDB.longValue("SELECT SERVICEID FROM IntegrationService WHERE LOWER(NAME) = LOWER(?)", serviceName);
	}

	public Long getIntegrationServiceID(String serviceName)
	{
		return getServiceID(serviceName);
	}

	public String getIntegrationServiceName(Long serviceID)
	{
		return CoreDB.value("SELECT NAME FROM IntegrationService WHERE SERVICEID = ?", serviceID);
	}

	/**
	 * The service: id, name, url, isEnabled, integrated, configuration and actions; an unknown
	 * service is refused.
	 */
	public JSONObject getFullServiceData(Long serviceID)
	{
		List<Object[]> rows = CoreDB.rows("SELECT SERVICEID, NAME, URL, ISENABLED, IS_INTEGRATED, CONFIGURATION, ACTIONS FROM IntegrationService WHERE SERVICEID = ?", serviceID);
		// An unknown id finds no row, and so does a null id, since SQL equality never matches
		// NULL; either throws IllegalArgumentException instead of returning null.
		if (rows.isEmpty())
		{
			throw new IllegalArgumentException("No integration service " + serviceID);
		}
		Object[] row = rows.get(0);
		// A flag is true only when the stored value is Boolean TRUE, so null reads as false. A
		// null configuration becomes an empty object and null actions an empty array, while stored
		// text that is not valid JSON throws.
		return new JSONObject().put(SDPAPIIntegrationConstants.SERVICEID, row[0]).put(SDPAPIIntegrationConstants.SERVICENAME, row[1])
			.put(SDPAPIIntegrationConstants.URL, row[2] == null ? JSONObject.NULL : row[2])
			.put(SDPAPIIntegrationConstants.IS_ENABLED, Boolean.TRUE.equals(row[3])).put("integrated", Boolean.TRUE.equals(row[4]))
			.put(SDPAPIIntegrationConstants.SERVICECONFIG, row[5] == null ? new JSONObject() : new JSONObject((String) row[5]))
			.put(SDPAPIIntegrationConstants.ACTIONSARRAY, row[6] == null ? new JSONArray() : new JSONArray((String) row[6]));
	}

	public JSONObject getServiceDetails(Long serviceID)
	{
		return getFullServiceData(serviceID);
	}

	public JSONObject getIntegrationService(String serviceName)
	{
		// An unknown name gives a null id, which the full read refuses.
		return getFullServiceData(getServiceID(serviceName));
	}

	public JSONObject getIntegrationServiceConfiguration(String serviceName)
	{
		return getIntegrationService(serviceName).getJSONObject(SDPAPIIntegrationConstants.SERVICECONFIG);
	}

	/** Merges the keys into the service's configuration. */
	public void updateIntegrationServiceConfiguration(JSONObject configuration, String serviceName)
	{
		// Top-level keys of the input overwrite the stored ones and the other stored keys stay, so
		// stored {a:1,b:2} merged with {b:3} is saved as {a:1,b:3}.
		JSONObject merged = getIntegrationServiceConfiguration(serviceName);
		for (String key : configuration.keySet())
		{
			merged.put(key, configuration.get(key));
		}
		CoreDB.update("UPDATE IntegrationService SET CONFIGURATION = ? WHERE SERVICEID = ?", merged.toString(), getServiceID(serviceName));
	}

	/** Whether the product has been integrated (set up to exchange data); false if unknown. */
	public boolean isMEAppIntegrated(String serviceName)
	{
		return Boolean.TRUE.equals(CoreDB.value("SELECT IS_INTEGRATED FROM IntegrationService WHERE LOWER(NAME) = LOWER(?)", serviceName));
	}

	public boolean isServiceEnabled(String serviceName)
	{
		return Boolean.TRUE.equals(CoreDB.value("SELECT ISENABLED FROM IntegrationService WHERE LOWER(NAME) = LOWER(?)", serviceName));
	}

	public String getMEAppURL(String serviceName)
	{
		return CoreDB.value("SELECT URL FROM IntegrationService WHERE LOWER(NAME) = LOWER(?)", serviceName);
	}

	public boolean isZohoTelephonyIntegrated()
	{
		return isMEAppIntegrated("Zoho Telephony");
	}
}
