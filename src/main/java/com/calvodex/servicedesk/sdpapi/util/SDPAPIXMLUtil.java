package com.calvodex.servicedesk.sdpapi.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * The settings and XML replies of the XML (v1) API.
 */
public class SDPAPIXMLUtil
{
	private static final SDPAPIXMLUtil INSTANCE = new SDPAPIXMLUtil();

	public static SDPAPIXMLUtil getInstance()
	{
		return INSTANCE;
	}

	/** The API settings (the APISettings row: enabled, logging, fetch sizes, version ...). */
	public DataObject getAPISettings() throws DataAccessException
	{
		return DataAccessUtil.getInstance().get("APISettings", (Criteria) null);
	}
}
