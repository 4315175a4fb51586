/*
 * Stand-in for the maker's helpdesk helper (com.calvodex.mdh.MDHUtil): the administrators
 * (SDAdmin) among the active users of the thread's helpdesk.
 */
package com.calvodex.mdh;

import java.util.LinkedHashMap;
import java.util.Map;

public class MDHUtil
{
	private static final MDHUtil INSTANCE = new MDHUtil();

	public static MDHUtil getInstance()
	{
		return INSTANCE;
	}

	/** User id to first name of each SDAdmin of the thread's helpdesk, by name. */
	public Map<Long, String> getSDAdminList()
	{
		Map<Long, String> admins = new LinkedHashMap<>();
		for (Map<String, Object> row : MDHDB.query("SELECT DISTINCT u.USER_ID, u.FIRST_NAME FROM AaaUser u JOIN AaaLogin l ON l.USER_ID = u.USER_ID JOIN AaaAccount a ON a.LOGIN_ID = l.LOGIN_ID"
			+ " JOIN SDAuthorizedRole ar ON ar.ACCOUNT_ID = a.ACCOUNT_ID JOIN AaaRole r ON r.ROLE_ID = ar.ROLE_ID JOIN PortalUsers pu ON pu.USERID = u.USER_ID"
			+ " WHERE r.NAME = 'SDAdmin' AND pu.HELPDESKID = ? AND pu.STATUS = 'ACTIVE' AND (ar.HELPDESKID IS NULL OR ar.HELPDESKID = pu.HELPDESKID) ORDER BY u.FIRST_NAME", MDHSettings.getInstance().currentHelpdesk()))
		{
			admins.put(MDHSettings.toLong(row.get("USER_ID")), (String) row.get("FIRST_NAME"));
		}
		return admins;
	}
}
