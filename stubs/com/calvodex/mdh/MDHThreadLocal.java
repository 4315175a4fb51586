/*
 * Stand-in for the maker's per-thread helpdesk context (com.calvodex.mdh.MDHThreadLocal): the
 * helpdesk and user that the current request or task works for, plus named flags. The security
 * filter sets it for each web request and clears it afterwards; tasks set it themselves.
 */
package com.calvodex.mdh;

import java.util.HashMap;
import java.util.Map;

public class MDHThreadLocal
{
	static final String HELPDESK_ID = "HELPDESK_ID";
	static final String USER_ID = "USER_ID";
	static final String SKIP_USER_VALIDATION = "SKIP_USER_VALIDATION";
	static final String ORG_ADMIN_OPERATION = "IS_ORG_ADMIN_OPERATION_ENABLED";
	static final String REQUEST_FROM_WEB = "IS_REQUEST_FROM_WEB";

	private static final ThreadLocal<Map<String, Object>> CONTEXT = ThreadLocal.withInitial(HashMap::new);

	/** The thread's whole context, keyed as above (callers read IS_ORG_ADMIN_OPERATION_ENABLED from it). */
	public static Map<String, Object> get()
	{
		return CONTEXT.get();
	}

	public static void remove()
	{
		CONTEXT.remove();
	}

	public static Long getHelpdesk()
	{
		return (Long) CONTEXT.get().get(HELPDESK_ID);
	}

	public static void setHelpdeskId(Long helpdeskId)
	{
		put(HELPDESK_ID, helpdeskId);
	}

	public static void removeHelpdesk()
	{
		CONTEXT.get().remove(HELPDESK_ID);
	}

	/** Binds the thread to the helpdesk, after checking that it exists. */
	public static void loadHelpdeskDetails(Long helpdeskId)
	{
		if (helpdeskId != null && MDHSettings.getInstance().getHelpdeskName(helpdeskId) == null)
		{
			throw new IllegalArgumentException("No helpdesk with id " + helpdeskId);
		}
		setHelpdeskId(helpdeskId);
	}

	public static Long getUserId()
	{
		return (Long) CONTEXT.get().get(USER_ID);
	}

	public static void setUserId(Long userId)
	{
		put(USER_ID, userId);
	}

	public static void removeUser()
	{
		CONTEXT.get().remove(USER_ID);
	}

	public static Object getAdditionalInfo(String key)
	{
		return CONTEXT.get().get(key);
	}

	public static void setAdditionalInfo(String key, Object value)
	{
		put(key, value);
	}

	public static void removeAdditionalInfo(String key)
	{
		CONTEXT.get().remove(key);
	}

	public static void setUserSkipValidation(Boolean skip)
	{
		put(SKIP_USER_VALIDATION, skip);
	}

	public static Boolean skipUserValidation()
	{
		return Boolean.TRUE.equals(CONTEXT.get().get(SKIP_USER_VALIDATION));
	}

	public static void setOrgAdminOperation(Boolean enabled)
	{
		put(ORG_ADMIN_OPERATION, enabled);
	}

	public static boolean isOrgAdminOperationEnabled()
	{
		return Boolean.TRUE.equals(CONTEXT.get().get(ORG_ADMIN_OPERATION));
	}

	/** True on a thread serving a web request (set by the security filter), false on tasks. */
	public static Boolean isRequestFromWeb()
	{
		return Boolean.TRUE.equals(CONTEXT.get().get(REQUEST_FROM_WEB));
	}

	public static void setRequestFromWeb(boolean fromWeb)
	{
		put(REQUEST_FROM_WEB, fromWeb);
	}

	/** The organisation directory: a signed-in user working above every helpdesk, with no helpdesk bound. */
	public static boolean isESMDirectory()
	{
		return getHelpdesk() == null && getUserId() != null;
	}

	private static void put(String key, Object value)
	{
		if (value == null)
		{
			CONTEXT.get().remove(key);
		}
		else
		{
			CONTEXT.get().put(key, value);
		}
	}
}
