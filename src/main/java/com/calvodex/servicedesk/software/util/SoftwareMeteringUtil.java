/*
 * Looks up metering configurations and their software mappings through DataAccessUtil. Each method
 * fetches the rows of one table matching a single-column equality Criteria and reads them from the
 * returned DataObject. The instance is created lazily, guarded by a synchronized getInstance.
 */
package com.calvodex.servicedesk.software.util;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Look-ups of the software metering configurations (SWMeteringConfiguration) and of the software
 * each one is mapped to (MeteringConfigToSWMapping).
 */
public class SoftwareMeteringUtil
{
	/**
	 * Created on the first getInstance call. The synchronized accessor keeps two threads from each
	 * building one.
	 */
	private static SoftwareMeteringUtil instance = null;

	public static synchronized SoftwareMeteringUtil getInstance()
	{
		if (instance == null)
		{
			instance = new SoftwareMeteringUtil();
		}
		return instance;
	}

	/** The configuration the software is mapped to, or null when it has none. */
	public Long getConfigIdForSoftware(Long softwareId) throws Exception
	{
		DataObject mapping = DataAccessUtil.getInstance().get("MeteringConfigToSWMapping", new Criteria(Column.getColumn("MeteringConfigToSWMapping", "SOFTWAREID"), softwareId, QueryConstants.EQUAL));
		// containsTable is false when no row matched, which gives null. When several mappings
		// exist for the software, only the first row's CONFIGID is returned.
		return mapping.containsTable("MeteringConfigToSWMapping") ? (Long) mapping.getFirstRow("MeteringConfigToSWMapping").get("CONFIGID") : null;
	}

	/** How many software are mapped to the configuration. */
	public Long getCountOfSoftwaresInConfig(Long configId) throws Exception
	{
		DataObject mapping = DataAccessUtil.getInstance().get("MeteringConfigToSWMapping", new Criteria(Column.getColumn("MeteringConfigToSWMapping", "CONFIGID"), configId, QueryConstants.EQUAL));
		// The count is the number of mapping rows fetched. With no match the table is absent from
		// the DataObject, which gives 0 rather than an exception.
		return Long.valueOf(mapping.containsTable("MeteringConfigToSWMapping") ? mapping.size("MeteringConfigToSWMapping") : 0);
	}

	public String getConfigNameFromConfigId(Long configId) throws Exception
	{
		DataObject config = DataAccessUtil.getInstance().get("SWMeteringConfiguration", new Criteria(Column.getColumn("SWMeteringConfiguration", "CONFIGID"), configId, QueryConstants.EQUAL));
		// Null when no configuration has this id.
		return config.containsTable("SWMeteringConfiguration") ? (String) config.getFirstRow("SWMeteringConfiguration").get("CONFIGNAME") : null;
	}
}
