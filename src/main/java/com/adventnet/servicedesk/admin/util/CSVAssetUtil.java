/*
 * Turns names from asset imports into database ids. A directory domain is looked up
 * case-insensitively and optionally inserted, and a department is resolved through CSVUtil's
 * department helper and converted to a Long.
 */
package com.adventnet.servicedesk.admin.util;

import com.adventnet.servicedesk.utils.CoreDB;

/**
 * Look-ups of the asset and user imports: the id of a directory domain (DomainInfo) and the id of
 * a department of a site, each created when the import names one that is missing.
 */
public class CSVAssetUtil
{
	private static final CSVAssetUtil INSTANCE = new CSVAssetUtil();

	public static CSVAssetUtil getInstance()
	{
		return INSTANCE;
	}

	/** The id of the domain of that name (any case), or null. */
	public Long getDomainId(String domainName)
	{
		return getDomainId(domainName, false);
	}

	/** The id of the domain of that name (any case); with create, a missing domain is added. */
	public Long getDomainId(String domainName, Boolean create)
	{
		// A null or blank name returns null before any query or insert.
		if (domainName == null || domainName.trim().isEmpty())
		{
			return null;
		}
		String name = domainName.trim();
		// When several domains differ only in case, the lowest id wins.
		Long id = CoreDB.longValue("SELECT DOMAINID FROM DomainInfo WHERE UPPER(DOMAINNAME) = UPPER(?) ORDER BY DOMAINID LIMIT 1", name);
		// A null create counts as false.
		if (id == null && Boolean.TRUE.equals(create))
		{
			id = CoreDB.insert("INSERT INTO DomainInfo (DOMAINNAME, ISPUBLIC) VALUES (?, FALSE) RETURNING DOMAINID", name);
		}
		return id;
	}

	/** The department id of an imported row, the department added under the site when missing. */
	public Object getDeptIdForImport(String deptName, String siteName)
	{
		String id = CSVUtil.getInstance().getDepartmentID(deptName, siteName, null, null, null, "CSVAssetImport");
		// CSVUtil returns the id as text; its null, for no department or an unknown site, passes
		// through unchanged.
		return id == null ? null : Long.valueOf(id);
	}
}
