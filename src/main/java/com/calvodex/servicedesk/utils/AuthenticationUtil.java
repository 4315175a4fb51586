package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.utils.CoreDB;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.Iterator;
import java.util.List;

/**
 * Sign-in settings of the security settings page, kept in GlobalConfig (category
 * SECURITY_SETTINGS): whether users may reset a forgotten password (on unless turned off) and
 * whether the local client IP address is left out of sign-in records (off unless turned on),
 * whether password sign-in is off so that SAML is the only way in (DISABLE_LOCAL_LOGIN); the
 * accounts that an identity provider's e-mail or user principal name (login@domain) points at,
 * and the technicians signed in from the mobile app (TechnicianStatus).
 */
public class AuthenticationUtil
{
	private static final String CATEGORY = "SECURITY_SETTINGS";

	public static boolean isForgotPasswordEnabled()
	{
		return !"false".equalsIgnoreCase(get("ENABLE_FORGOT_PASSWORD"));
	}

	public static void setForgotPasswordEnabled(boolean enabled)
	{
		set("ENABLE_FORGOT_PASSWORD", enabled);
	}

	public static boolean isLocalIPDisabled()
	{
		return "true".equalsIgnoreCase(get("DISABLE_LOCAL_IP"));
	}

	public static void setLocalIPDisabled(boolean disabled)
	{
		set("DISABLE_LOCAL_IP", disabled);
	}

	private static String get(String parameter)
	{
		return CoreDB.value("SELECT PARAMVALUE FROM GlobalConfig WHERE CATEGORY = ? AND PARAMETER = ?", CATEGORY, parameter);
	}

	private static void set(String parameter, boolean value)
	{
		CoreDB.update("INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES (?, ?, ?) ON CONFLICT (CATEGORY, PARAMETER) DO UPDATE SET PARAMVALUE = EXCLUDED.PARAMVALUE", CATEGORY, parameter, String.valueOf(value));
	}

	public static boolean isOnlySamlEnabled()
	{
		return "true".equalsIgnoreCase(get("DISABLE_LOCAL_LOGIN")) && CoreDB.longValue("SELECT COUNT(*) FROM SamlIdpConfig WHERE IS_ENABLED") > 0;
	}

	/** The AaaUser and AaaLogin rows of the users with this e-mail address (any case). */
	public static DataObject getAccountDOForEmail(String email) throws Exception
	{
		return accounts(CoreDB.column("SELECT DISTINCT uc.USER_ID FROM AaaUserContactInfo uc JOIN AaaContactInfo c ON c.CONTACTINFO_ID = uc.CONTACTINFO_ID WHERE LOWER(c.EMAILID) = LOWER(?)", email));
	}

	/** The AaaUser and AaaLogin rows of the login named by a user principal name login@domain (the domain's first label, any case). */
	public static DataObject getAccountDOForUpn(String upn) throws Exception
	{
		int at = upn == null ? -1 : upn.lastIndexOf('@');
		if (at <= 0)
		{
			return new WritableDataObject();
		}
		String domain = upn.substring(at + 1).split("\\.")[0];
		return accounts(CoreDB.column("SELECT USER_ID FROM AaaLogin WHERE LOWER(NAME) = LOWER(?) AND (UPPER(DOMAINNAME) = UPPER(?) OR UPPER(DOMAINNAME) = UPPER(?))", upn.substring(0, at), domain, upn.substring(at + 1)));
	}

	private static DataObject accounts(List<Object> userIds) throws Exception
	{
		WritableDataObject dob = new WritableDataObject();
		if (!userIds.isEmpty())
		{
			for (String table : new String[] {"AaaUser", "AaaLogin"})
			{
				Iterator<?> rows = DataAccessUtil.getInstance().get(table, new Criteria(Column.getColumn(table, "USER_ID"), userIds.toArray(), 8)).getRows(table);
				while (rows.hasNext())
				{
					dob.addStoredRow((Row) rows.next());
				}
			}
		}
		return dob;
	}

	/** Marks the technician as signed in from the mobile app now. */
	public static void addTechnicianStatus(Long userId)
	{
		CoreDB.update("INSERT INTO TechnicianStatus (USERID, STATUS, UPDATEDTIME) VALUES (?, 'ONLINE', ?) ON CONFLICT (USERID) DO UPDATE SET STATUS = 'ONLINE', UPDATEDTIME = EXCLUDED.UPDATEDTIME", userId, System.currentTimeMillis());
	}
}
