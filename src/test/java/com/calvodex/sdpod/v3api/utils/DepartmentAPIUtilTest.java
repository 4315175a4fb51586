package com.calvodex.sdpod.v3api.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.servicedesk.test.SDTestServer;
import com.adventnet.servicedesk.utils.CoreDB;
import com.calvodex.mdh.MDHThreadLocal;

import org.junit.Test;

/**
 * Whether a user may use a department: a user whose asset access is restricted to sites may use a
 * department without a site only with the "Resources not in any site" role.
 */
public class DepartmentAPIUtilTest
{
	/** A user with site-restricted asset access and the given extra role, in all helpdesks. */
	private static Long restrictedUser(String name, String extraRole)
	{
		Long userId = CoreDB.insert("INSERT INTO AaaUser (FIRST_NAME) VALUES (?) RETURNING USER_ID", name);
		Long loginId = CoreDB.insert("INSERT INTO AaaLogin (USER_ID, NAME, DOMAINNAME) VALUES (?, ?, '-') RETURNING LOGIN_ID", userId, name);
		Long accountId = CoreDB.insert("INSERT INTO AaaAccount (LOGIN_ID, SERVICE_ID) VALUES (?, 1) RETURNING ACCOUNT_ID", loginId);
		CoreDB.update("INSERT INTO SDAuthorizedRole (ACCOUNT_ID, ROLE_ID) SELECT ?, ROLE_ID FROM AaaRole WHERE NAME IN ('Restrict site access', ?)", accountId, extraRole);
		return userId;
	}

	@Test
	public void aDepartmentWithoutASiteFollowsTheRoleOfTheUserAsked() throws Exception
	{
		SDTestServer.start();
		String tag = "DeptAccess" + System.nanoTime();
		Long allowed = restrictedUser(tag + "-allowed", "Resources not in any site");
		Long refused = restrictedUser(tag + "-refused", "ViewInventoryWS");
		Long dept = CoreDB.insert("INSERT INTO DepartmentDefinition (DEPTNAME, SITEID, ISDELETED) VALUES (?, NULL, FALSE) RETURNING DEPTID", tag);

		// Asked by the administrator, who lacks the role, about a user who has it; and the other
		// way round from a user who has it.
		MDHThreadLocal.setUserId(1L);
		MDHThreadLocal.setHelpdeskId(1L);
		assertTrue(DepartmentAPIUtil.getInstance().isUserAllowedForDepartment(allowed, dept));
		MDHThreadLocal.setUserId(allowed);
		assertFalse(DepartmentAPIUtil.getInstance().isUserAllowedForDepartment(refused, dept));
		MDHThreadLocal.setUserId(1L);
	}
}
