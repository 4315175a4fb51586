/*
 * Holds one request record as a mutable map of parameter name to value, which
 * SDPAPIXMLUtil.getAddRecords fills in place.
 */
package com.calvodex.servicedesk.sdpapi.util;

import java.util.HashMap;

/**
 * One record of an XML API add request: its values by column name.
 */
public class XmlRecordDetails
{
	private final HashMap<String, String> records = new HashMap<>();

	public HashMap<String, String> getRecords()
	{
		return records;
	}
}
