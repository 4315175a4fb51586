/*
 * Decides whether the thread's user may use a permission by reading its role names through
 * ServiceDeskUtil. A null user is refused. The request argument is not read; the user comes from
 * the thread or the signed-in credential.
 */
package com.adventnet.servicedesk.utils;

import javax.servlet.http.HttpServletRequest;

/**
 * Permission checks of the signed-in user: a permission is a role name (AaaRole.NAME), and the
 * administrator role SDAdmin holds every permission.
 */
public class SDAuthorizationUtil
{
	private static final SDAuthorizationUtil INSTANCE = new SDAuthorizationUtil();

	public static SDAuthorizationUtil getInstance()
	{
		return INSTANCE;
	}

	public boolean isUserPermitted(HttpServletRequest request, String permission)
	{
		ServiceDeskUtil util = ServiceDeskUtil.getInstance();
		Long userId = util.getUserId();
		return userId != null && (util.isUserContainsRole("SDAdmin", userId) || util.isUserContainsRole(permission, userId));
	}
}
