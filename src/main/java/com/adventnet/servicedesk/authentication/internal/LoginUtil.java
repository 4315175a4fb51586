/*
 * Keeps sign-in bookkeeping in static, process-wide state. Audit keys accumulate in a map stored
 * on the request, or in a per-thread map when no request is reachable. Callers add keys during a
 * sign-in and then call addUserAuditRecord, which turns them into one JSON record and clears the
 * map. The single-session rule keeps one session per user id: AddUserToConcurrentLoginCheckMap
 * records it after a sign-in, and isUserAlreadyLogin consults it on the next attempt. The lock
 * settings are read from global configuration or the database on every call.
 */
package com.adventnet.servicedesk.authentication.internal;

import com.adventnet.servicedesk.utils.CoreDB;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.iam.security.SecurityUtil;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sign-in bookkeeping of the product: the audit record of a sign-in attempt (keys gathered on the
 * request, else on the request the thread serves or on the thread, then written to the user audit log), the
 * one-session-per-user rule (SECURITY_SETTINGS DISABLE_CONCURRENT_LOGIN), and the bad-login lock
 * settings: the unlock interval in minutes (AaaPasswordProfile 2 UPDATE_INTERVAL), whether locks
 * are per user or per address (SECURITY_SETTINGS IS_ACCOUNT_LOCK_USER_BASED) and the technicians
 * told of a lock (NotifyLockedAccountTo).
 */
public class LoginUtil
{
	private static final Logger LOGGER = Logger.getLogger(LoginUtil.class.getName());
	private static final LoginUtil INSTANCE = new LoginUtil();
	/**
	 * Request attribute that holds the audit key map, so every call made while serving one request
	 * shares the same map.
	 */
	private static final String AUDIT_KEYS = "SD_USER_AUDIT_KEYS";
	/**
	 * Fallback map for code running outside any request. Each thread gets its own map, created
	 * empty on first use, and it lasts as long as the thread unless addUserAuditRecord clears it.
	 */
	private static final ThreadLocal<Map<String, String>> THREAD_KEYS = ThreadLocal.withInitial(LinkedHashMap::new);
	/** Per user, the session of the sign-in that holds the user's single session. */
	private static final Map<Long, HttpSession> USER_SESSIONS = new ConcurrentHashMap<>();
	/** Bad-login counts of login names that match no user, and the captcha texts shown; per name. */
	private static final Map<String, Integer> BAD_LOGIN_FOR_INVALID_USER = new ConcurrentHashMap<>();
	private static final Map<String, String> CAPTCHA_TEXTS = new ConcurrentHashMap<>();

	public static LoginUtil getInstance()
	{
		return INSTANCE;
	}

	/** The keys gathered on the request; without one, on the request that the thread serves, else on the thread. */
	@SuppressWarnings("unchecked")
	public Map<String, String> getUserAuditKeys(HttpServletRequest request)
	{
		if (request == null)
		{
			request = SecurityUtil.getCurrentRequest();
		}
		if (request == null)
		{
			return THREAD_KEYS.get();
		}
		Map<String, String> keys = (Map<String, String>) request.getAttribute(AUDIT_KEYS);
		if (keys == null)
		{
			keys = new LinkedHashMap<>();
			request.setAttribute(AUDIT_KEYS, keys);
		}
		return keys;
	}

	public void addUserAuditKeys(HttpServletRequest request, String key, String value)
	{
		getUserAuditKeys(request).put(key, value);
	}

	public void addUserAuditKeysIfNotExist(HttpServletRequest request, String key, String value)
	{
		// Unlike addUserAuditKeys, a key that is already present keeps its first value.
		getUserAuditKeys(request).putIfAbsent(key, value);
	}

	/** Writes the gathered keys as one sign-in record of the user audit log and forgets them. */
	public void addUserAuditRecord(HttpServletRequest request)
	{
		Map<String, String> keys = getUserAuditKeys(request);
		try
		{
			JSONObject audit = new JSONObject();
			// With no request passed, the record is written as a logout; its keys then come from
			// the thread's current request, or else from the thread map.
			audit.put("action", request == null ? "logout" : "login");
			audit.put("module", "login");
			audit.put("sub_module", keys.get("status_code"));
			// When both keys exist, "message" wins over "messages"; when neither exists, the name
			// is null.
			audit.put("name", keys.containsKey("message") ? keys.get("message") : keys.get("messages"));
			audit.put("mode", keys.get("mode_of_authentication"));
			if (keys.get("userId") != null)
			{
				// The userId key must hold numeric text. Otherwise Long.valueOf throws, the catch
				// below logs the error, and no record is written.
				audit.put("userId", Long.valueOf(keys.get("userId")));
			}
			UserAuditUtil.getInstance().addUserAuditLogs(audit, request);
		}
		catch (Exception ex)
		{
			LOGGER.log(Level.SEVERE, "Sign-in audit record not written", ex);
		}
		finally
		{
			// The keys are cleared even when writing fails, so the keys of one attempt never carry
			// over into the next record made on the same request or thread.
			keys.clear();
		}
	}

	/**
	 * With concurrent sign-ins disabled: whether the user already holds a live session other than
	 * this request's.
	 */
	public boolean isUserAlreadyLogin(HttpServletRequest request, Long userId, boolean checkSession)
	{
		if (userId == null || !isConcurrentLoginDisabled())
		{
			return false;
		}
		HttpSession held = USER_SESSIONS.get(userId);
		if (held == null)
		{
			return false;
		}
		try
		{
			// A session that was invalidated after it was stored throws IllegalStateException
			// here; this probe detects ended sessions. remove(userId, held) drops the entry only
			// while it still maps to that same session, so a session stored meanwhile by a newer
			// sign-in is kept.
			held.getCreationTime();
		}
		catch (IllegalStateException ended)
		{
			USER_SESSIONS.remove(userId, held);
			return false;
		}
		// With checkSession false, any live held session counts as a clash. With it true, only a
		// session other than this request's counts, and a request without a session always
		// clashes. Example: held session A and request session A give false; request session B
		// gives true.
		return !checkSession || request == null || request.getSession(false) == null || !held.getId().equals(request.getSession(false).getId());
	}

	public void AddUserToConcurrentLoginCheckMap(HttpServletRequest request, Long userId, boolean checkSession)
	{
		if (userId != null && request != null)
		{
			// getSession(true) creates a session when the request has none, and the new session
			// replaces any session stored earlier for the user.
			USER_SESSIONS.put(userId, request.getSession(true));
		}
	}

	private static boolean isConcurrentLoginDisabled()
	{
		// An unset value defaults to "false", so concurrent sign-ins are allowed unless switched
		// off; any text other than "true", in any case, also reads as false.
		return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("DISABLE_CONCURRENT_LOGIN", "SECURITY_SETTINGS", "false"));
	}

	/** Minutes after which a locked account opens again; 0 when not set. */
	public int getUnlockIntervalTime()
	{
		// Only password profile 2 is read; a missing row or value gives 0.
		Long minutes = CoreDB.longValue("SELECT UPDATE_INTERVAL FROM AaaPasswordProfile WHERE PASSWDPROFILE_ID = ?", 2L);
		return minutes == null ? 0 : minutes.intValue();
	}

	/** True when bad sign-ins lock the user; false when they lock the address they came from. */
	public Boolean isAccountLockUserBased()
	{
		// Unset means user-based; any value other than "true", ignoring case, gives address-based.
		return Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_ACCOUNT_LOCK_USER_BASED", "SECURITY_SETTINGS", "true"));
	}

	/** The technicians told of a locked account: id, name and e-mail (or the no-e-mail text). */
	public JSONArray getNotifyTechniciansDetails() throws Exception
	{
		// The no-e-mail text is resolved once, before the loop, in the bundle of the signed-in
		// user.
		String noEmail = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.common.no.email");
		JSONArray technicians = new JSONArray();
		// The subquery takes the alphabetically smallest e-mail of each technician, so a
		// technician with several contacts appears once, and one with none gets the no-e-mail
		// text. The join with AaaUser leaves out entries with no user row, and the rows come
		// ordered by first name.
		for (Object[] row : CoreDB.rows("SELECT n.TECHNICIANID, u.FIRST_NAME, (SELECT MIN(c.EMAILID) FROM AaaUserContactInfo uc JOIN AaaContactInfo c ON c.CONTACTINFO_ID = uc.CONTACTINFO_ID"
			+ " WHERE uc.USER_ID = n.TECHNICIANID) FROM NotifyLockedAccountTo n JOIN AaaUser u ON u.USER_ID = n.TECHNICIANID ORDER BY u.FIRST_NAME"))
		{
			technicians.put(new JSONObject().put("id", row[0]).put("name", row[1]).put("email_id", row[2] == null ? noEmail : row[2]));
		}
		return technicians;
	}

	public void removeAllremoveBadLoginCountForInvalidUserFromCache()
	{
		BAD_LOGIN_FOR_INVALID_USER.clear();
	}

	public void removeAllCaptchaTextFromCache()
	{
		CAPTCHA_TEXTS.clear();
	}
}
