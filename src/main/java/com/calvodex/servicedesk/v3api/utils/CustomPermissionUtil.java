/*
 * Decides whether a user may act on a custom module's record: holders of the SDAdmin or SDOrgAdmin
 * role may do anything, and anyone else may do only non-add operations on records whose creator id
 * equals their own.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.EntityOperation;

/**
 * Who may work with the records of a custom module: administrators may do every operation, and a
 * user may read, update and delete the records he created.
 */
public class CustomPermissionUtil
{
	private CustomPermissionUtil()
	{
	}

	public static boolean isUserAllowed(String moduleName, EntityOperation operation, Long createdBy, Long userId)
	{
		if (userId == null)
		{
			return false;
		}
		ServiceDeskUtil sdu = ServiceDeskUtil.getInstance();
		if (sdu.isUserContainsRole("SDAdmin", userId) || sdu.isUserContainsRole("SDOrgAdmin", userId))
		{
			return true;
		}
		return operation != EntityOperation.ADD && createdBy != null && createdBy.equals(userId);
	}
}
