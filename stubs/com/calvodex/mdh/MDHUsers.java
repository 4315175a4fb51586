/*
 * Stand-in for the maker's helpdesk users (com.calvodex.mdh.MDHUsers): who belongs to a helpdesk
 * (PortalUsers) and who is a technician there (PortalTechnicians), and the roles of an account
 * in a helpdesk (SDAuthorizedRole rows of that helpdesk or of none, cached until a change to
 * them is reported).
 */
package com.calvodex.mdh;

import com.adventnet.authentication.internal.WritableCredential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MDHUsers
{
	private static final MDHUsers INSTANCE = new MDHUsers();
	private static final String ROLE_SQL = "SELECT DISTINCT r.NAME FROM SDAuthorizedRole ar JOIN AaaRole r ON r.ROLE_ID = ar.ROLE_ID WHERE ar.ACCOUNT_ID = ? AND (ar.HELPDESKID IS NULL OR ar.HELPDESKID = ?) ORDER BY r.NAME";
	private static final String MEMBER_SQL = "SELECT pu.ID FROM PortalUsers pu WHERE pu.USERID = ? AND pu.HELPDESKID = ? AND pu.STATUS = 'ACTIVE'";

	/** "accountId:helpdeskId" to the role names. */
	private final Map<String, List<String>> roleCache = new ConcurrentHashMap<>();

	public static MDHUsers getInstance()
	{
		return INSTANCE;
	}

	/** The thread's user (or the signed-in credential's). */
	public Long getUserId()
	{
		return MDHSettings.getInstance().currentUser();
	}

	/** The user that system work runs as: the first administrator (SDAdmin) of the installation. */
	public Long getSystemUser()
	{
		return MDHSettings.toLong(MDHDB.value("SELECT MIN(l.USER_ID) FROM AaaLogin l JOIN AaaAccount a ON a.LOGIN_ID = l.LOGIN_ID JOIN SDAuthorizedRole ar ON ar.ACCOUNT_ID = a.ACCOUNT_ID JOIN AaaRole r ON r.ROLE_ID = ar.ROLE_ID WHERE r.NAME = 'SDAdmin'"));
	}

	public boolean isPortalUser(Long userId)
	{
		return userId != null && MDHDB.value(MEMBER_SQL, userId, MDHSettings.getInstance().currentHelpdesk()) != null;
	}

	public boolean isPortalTechnician(Long userId)
	{
		return isPortalTechnician(userId, MDHSettings.getInstance().currentHelpdesk());
	}

	public boolean isPortalTechnician(Long userId, Long helpdeskId)
	{
		return userId != null && MDHDB.value(MEMBER_SQL + " AND pu.ID IN (SELECT ID FROM PortalTechnicians)", userId, helpdeskId) != null;
	}

	/** A user of the helpdesk who is not one of its technicians. */
	public boolean isPortalRequester(Long userId)
	{
		return isPortalUser(userId) && !isPortalTechnician(userId);
	}

	/** Whether the thread's user holds the role in the thread's helpdesk. */
	public Boolean isUserContainsRole(String roleName)
	{
		Long userId = getUserId();
		Long accountId = userId == null ? null : MDHSettings.toLong(MDHDB.value("SELECT a.ACCOUNT_ID FROM AaaLogin l JOIN AaaAccount a ON a.LOGIN_ID = l.LOGIN_ID WHERE l.USER_ID = ? ORDER BY a.ACCOUNT_ID LIMIT 1", userId));
		return accountId != null && getRoles(accountId, MDHSettings.getInstance().currentHelpdesk()).contains(roleName);
	}

	List<String> getRoles(Long accountId, Long helpdeskId)
	{
		return roleCache.computeIfAbsent(accountId + ":" + helpdeskId, k -> MDHDB.column(ROLE_SQL, accountId, helpdeskId));
	}

	/** Gives the credential its account's roles in the thread's helpdesk. */
	public void addRolesForUser(WritableCredential credential)
	{
		credential.addRoles(getRoles(credential.getAccountId(), MDHSettings.getInstance().currentHelpdesk()));
	}

	/** Forgets the account's cached roles in the helpdesk (null: in every helpdesk). */
	public void removeUserRolesFromLRU(Long accountId, Long helpdeskId)
	{
		if (helpdeskId == null)
		{
			roleCache.keySet().removeIf(k -> k.startsWith(accountId + ":"));
		}
		else
		{
			roleCache.remove(accountId + ":" + helpdeskId);
		}
	}

	/** After an organisation admin's roles changed: forgets the account's roles everywhere. */
	public void removeUserRolesFromLRUForOrgAdmin(Long userId, Long accountId)
	{
		removeUserRolesFromLRU(accountId, null);
	}

	void forgetRolesOfHelpdesk(Long helpdeskId)
	{
		roleCache.keySet().removeIf(k -> k.endsWith(":" + helpdeskId));
	}

	/** Forgets the cached roles of every account whose SDAuthorizedRole rows the data object changed. */
	public void updateUserDynamicRoles(DataObject changes) throws Exception
	{
		Iterator<?> rows = changes.getRows("SDAuthorizedRole");
		while (rows.hasNext())
		{
			Row row = (Row) rows.next();
			removeUserRolesFromLRU(row.getLong("ACCOUNT_ID"), row.getLong("HELPDESKID"));
		}
	}

	public void removeAllActiveSessionsForAccount(Long accountId)
	{
		AuthUtil.invalidateSessions(c -> accountId.equals(c.getAccountId()));
	}

	/** The e-mail addresses of the organisation admins. */
	public Iterator<String> getSDOrgAdminUsersEmail()
	{
		List<String> mails = MDHDB.column("SELECT DISTINCT c.EMAILID FROM AaaUserContactInfo uc JOIN AaaContactInfo c ON c.CONTACTINFO_ID = uc.CONTACTINFO_ID JOIN AaaLogin l ON l.USER_ID = uc.USER_ID JOIN AaaAccount a ON a.LOGIN_ID = l.LOGIN_ID JOIN SDAuthorizedRole ar ON ar.ACCOUNT_ID = a.ACCOUNT_ID JOIN AaaRole r ON r.ROLE_ID = ar.ROLE_ID WHERE r.NAME = ? AND c.EMAILID IS NOT NULL ORDER BY c.EMAILID", MDHSettings.ORG_ADMIN_ROLE);
		return mails.iterator();
	}
}
