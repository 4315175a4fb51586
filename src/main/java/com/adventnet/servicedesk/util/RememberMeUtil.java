/*
 * Each look-up runs a single parameterised query through CoreDB and keeps the first match; ending
 * sessions goes through AuthUtil, with a filter on each session's user id.
 */
package com.adventnet.servicedesk.util;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.servicedesk.utils.CoreDB;

/**
 * Sign-in look-ups for remembered and reset logins: the user of a login name in a domain, the
 * account of a user, and ending every signed-in session of a user.
 */
public class RememberMeUtil
{
	/**
	 * The USER_ID of the login; a blank domain, "-" or "Not in Domain" means a login without
	 * domain. Null when there is no such login.
	 */
	public Long getUserId(String loginName, String domain)
	{
		if (loginName == null)
		{
			return null;
		}
		// Every form meaning no domain collapses to "-", which the query compares with
		// COALESCE(DOMAINNAME, '-'), so a login stored with a null domain matches.
		String d = domain == null || domain.trim().isEmpty() || "-".equals(domain.trim()) || "Not in Domain".equalsIgnoreCase(domain.trim()) ? "-" : domain.trim();
		// Name and domain match case-insensitively, and the name is trimmed first; when several
		// logins match, the lowest LOGIN_ID wins.
		return CoreDB.longValue("SELECT USER_ID FROM AaaLogin WHERE LOWER(NAME) = LOWER(?) AND UPPER(COALESCE(DOMAINNAME, '-')) = UPPER(?) ORDER BY LOGIN_ID LIMIT 1", loginName.trim(), d);
	}

	/** The ACCOUNT_ID of the user's login, or null. */
	public Long getAccountID(Long userId)
	{
		// When the user has several accounts, the lowest ACCOUNT_ID is returned.
		return CoreDB.longValue("SELECT a.ACCOUNT_ID FROM AaaAccount a JOIN AaaLogin l ON l.LOGIN_ID = a.LOGIN_ID WHERE l.USER_ID = ? ORDER BY a.ACCOUNT_ID LIMIT 1", userId);
	}

	/** Ends every signed-in session of the user. */
	public void removeAllActiveSessions(Long userId)
	{
		// A null user id matches no session, so nothing is ended.
		AuthUtil.invalidateSessions(c -> userId != null && userId.equals(c.getUserId()));
	}
}
