/*
 * Stand-in for the maker's integration keys (com.calvodex.common.util.IntegrationKeyUtil): an
 * integration key acts as the technician it was issued for (TechnicianKeyDefinition), with his roles.
 */
package com.calvodex.common.util;

import com.calvodex.mdh.MDHDB;

public class IntegrationKeyUtil
{
	private static final IntegrationKeyUtil INSTANCE = new IntegrationKeyUtil();

	public static IntegrationKeyUtil getInstance()
	{
		return INSTANCE;
	}

	/** Whether the key is known, not expired, and its technician's account holds the role. */
	public boolean isIntegrationKeyHasRole(String key, String roleName)
	{
		return MDHDB.value("SELECT 1 FROM TechnicianKeyDefinition k JOIN AaaLogin l ON l.USER_ID = k.TECHNICIANID JOIN AaaAccount a ON a.LOGIN_ID = l.LOGIN_ID"
			+ " JOIN SDAuthorizedRole ar ON ar.ACCOUNT_ID = a.ACCOUNT_ID JOIN AaaRole r ON r.ROLE_ID = ar.ROLE_ID"
			+ " WHERE k.TECHNICIAN_KEY = ? AND r.NAME = ? AND (k.EXPIRYTIME IS NULL OR k.EXPIRYTIME <= 0 OR k.EXPIRYTIME > ?) LIMIT 1", key, roleName, System.currentTimeMillis()) != null;
	}
}
