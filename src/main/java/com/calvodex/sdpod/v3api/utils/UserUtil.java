/*
 * Resets the cached VIP user list whenever a user add or change could alter who is a VIP. Both
 * hooks decide only from the is_vipuser flag; the entity name and id they receive are not used.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

/**
 * Keeps the program's cached lists of users in step with the users the API adds and changes:
 * the list of VIP users (UserAdminUtil.getVipUserList) is read afresh once a VIP user is added or
 * a user's VIP flag changes.
 */
public class UserUtil
{
	private static final UserUtil INSTANCE = new UserUtil();

	public static UserUtil getInstance()
	{
		return INSTANCE;
	}

	public void addUser(EntityBeanObject user, String entityName, Long userId)
	{
		if (user.optBoolean("is_vipuser"))
		{
			CacheUtil.addToCache("VIPUSERS_LIST", null, null);
		}
	}

	public void updateUser(EntityBeanObject user, EntityBeanObject oldUser, String entityName, Long userId)
	{
		// A missing old record always counts as a change, so the list is reset. Otherwise only a
		// flip of is_vipuser (false to true, or true to false) resets it.
		if (oldUser == null || user.optBoolean("is_vipuser") != oldUser.optBoolean("is_vipuser"))
		{
			CacheUtil.addToCache("VIPUSERS_LIST", null, null);
		}
	}
}
