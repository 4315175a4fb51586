/*
 * Reads the technician field restrictions from UserFieldSettings and flattens each row's
 * comma-separated field list into a map from field key to restriction type. The single instance is
 * created lazily under the class lock.
 */
package com.adventnet.servicedesk.reports.utils;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Helpers of the custom reports: which user fields the technician field restriction hides.
 */
public class CustomReportUtil
{
	private static CustomReportUtil instance = null;

	public static synchronized CustomReportUtil getInstance()
	{
		if (instance == null)
		{
			instance = new CustomReportUtil();
		}
		return instance;
	}

	/**
	 * The API keys of the user fields restricted for technicians (UserFieldSettings of USER_TYPE
	 * Technician with a RESTRICTED_TYPE), each mapped to its restriction type. Empty when no
	 * restriction is set.
	 */
	public Map<String, String> getRestrictedAPIKeysWithDBInfo() throws Exception
	{
		Map<String, String> restricted = new LinkedHashMap<>();
		Criteria criteria = new Criteria(Column.getColumn("UserFieldSettings", "USER_TYPE"), "Technician", QueryConstants.EQUAL);
		// The NOT_EQUAL-null condition keeps only rows that have a restriction type.
		criteria = criteria.and(new Criteria(Column.getColumn("UserFieldSettings", "RESTRICTED_TYPE"), null, QueryConstants.NOT_EQUAL));
		DataObject settings = DataAccessUtil.getInstance().get("UserFieldSettings", criteria);
		// When no row matches, the table is absent and the empty map is returned.
		if (settings.containsTable("UserFieldSettings"))
		{
			for (Iterator<?> it = settings.getRows("UserFieldSettings"); it.hasNext();)
			{
				Row row = (Row) it.next();
				String fields = (String) row.get("RESTRICTED_FIELDS");
				if (fields == null)
				{
					continue;
				}
				for (String field : fields.split(","))
				{
					// Keys are trimmed and blank entries skipped, so " a, b,,c" gives a, b and c.
					// A key listed in several rows keeps its first position but takes the type of
					// the last row read.
					if (!field.trim().isEmpty())
					{
						restricted.put(field.trim(), (String) row.get("RESTRICTED_TYPE"));
					}
				}
			}
		}
		return restricted;
	}
}
