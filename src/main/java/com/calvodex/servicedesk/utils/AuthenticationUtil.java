/*
 * Serves the login flow through static methods over GlobalConfig, the Aaa account tables and a few
 * token tables. Settings such as password resets, local login and domain filtering are queried on
 * each call. Sign-in runs authenticateUser, which records the outcome in the login audit, and then
 * populateKeyAndRoles, which hands out a technician key. Answers go out through writeResponse,
 * writeHiddenDiv or writePostMessageAndClosePopup, each carrying a v3 response_status. Reset
 * tokens form their own group: generateUuid, assignUuid, isUuidValid, getUserId and removeUuid.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.utils.CoreDB;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.servicedesk.authentication.internal.LoginUtil;
import com.adventnet.servicedesk.util.RememberMeUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.authentication.oauthsso.OAuthSsoUtil;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-in settings of the security settings page, kept in GlobalConfig (category
 * SECURITY_SETTINGS): whether users may reset a forgotten password (on unless turned off) and
 * whether the local client IP address is left out of sign-in records (off unless turned on),
 * whether password sign-in is off so that SAML is the only way in (DISABLE_LOCAL_LOGIN); the
 * accounts that an identity provider's e-mail or user principal name (login@domain) points at,
 * and the technicians signed in from the mobile app (TechnicianStatus).
 * For the sign-in API of the web and mobile login (AuthenticationServlet): the v3 answers, the
 * password sign-in with the API key and roles it hands out, the domains offered at login, and the
 * one-day tokens of the password-reset links (PasswordResetToken).
 */
public class AuthenticationUtil
{
	private static final Logger LOGGER = Logger.getLogger(AuthenticationUtil.class.getName());
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, which isUuidValid measures back from the current time.
	 */
	private static final long RESET_TOKEN_VALIDITY = 24L * 60 * 60 * 1000;
	/**
	 * One shared SecureRandom supplies the bytes of both reset tokens and technician keys.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final String CATEGORY = "SECURITY_SETTINGS";

	public static boolean isForgotPasswordEnabled()
	{
		// A missing setting reads as null, which is not "false", so resets stay on until false is
		// stored.
		return !"false".equalsIgnoreCase(get("ENABLE_FORGOT_PASSWORD"));
	}

	public static void setForgotPasswordEnabled(boolean enabled)
	{
		set("ENABLE_FORGOT_PASSWORD", enabled);
	}

	public static boolean isLocalIPDisabled()
	{
		// Only a stored "true", in any case, turns this on; a missing row reads as off.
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
		// This is an upsert on (CATEGORY, PARAMETER): the first call inserts the row and later
		// calls overwrite PARAMVALUE, so each parameter has one row holding "true" or "false".
		CoreDB.update("INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES (?, ?, ?) ON CONFLICT (CATEGORY, PARAMETER) DO UPDATE SET PARAMVALUE = EXCLUDED.PARAMVALUE", CATEGORY, parameter, String.valueOf(value));
	}

	public static boolean isOnlySamlEnabled()
	{
		// The flag alone is not enough: at least one enabled SamlIdpConfig row must also exist,
		// otherwise the method answers false even with DISABLE_LOCAL_LOGIN set.
		return "true".equalsIgnoreCase(get("DISABLE_LOCAL_LOGIN")) && CoreDB.longValue("SELECT COUNT(*) FROM SamlIdpConfig WHERE IS_ENABLED") > 0;
	}

	/** The AaaUser and AaaLogin rows of the users with this e-mail address (any case). */
	public static DataObject getAccountDOForEmail(String email) throws Exception
	{
		// Both sides are lowercased so the address matches in any case, and DISTINCT lists a user
		// only once when he has the address on several contact rows.
		return accounts(CoreDB.column("SELECT DISTINCT uc.USER_ID FROM AaaUserContactInfo uc JOIN AaaContactInfo c ON c.CONTACTINFO_ID = uc.CONTACTINFO_ID WHERE LOWER(c.EMAILID) = LOWER(?)", email));
	}

	/** The AaaUser and AaaLogin rows of the login named by a user principal name login@domain (the domain's first label, any case). */
	public static DataObject getAccountDOForUpn(String upn) throws Exception
	{
		// lastIndexOf keeps any earlier '@' as part of the login name. A null value, a value
		// without '@' or one starting with '@' returns an empty DataObject without a query.
		int at = upn == null ? -1 : upn.lastIndexOf('@');
		if (at <= 0)
		{
			return new WritableDataObject();
		}
		// For a domain part "sales.corp", the login matches DOMAINNAME "sales" (its first label)
		// or "sales.corp" (the whole part).
		String domain = upn.substring(at + 1).split("\\.")[0];
		return accounts(CoreDB.column("SELECT USER_ID FROM AaaLogin WHERE LOWER(NAME) = LOWER(?) AND (UPPER(DOMAINNAME) = UPPER(?) OR UPPER(DOMAINNAME) = UPPER(?))", upn.substring(0, at), domain, upn.substring(at + 1)));
	}

	private static DataObject accounts(List<Object> userIds) throws Exception
	{
		WritableDataObject dob = new WritableDataObject();
		// An empty id list returns an empty DataObject and never builds an IN criterion with no
		// values.
		if (!userIds.isEmpty())
		{
			for (String table : new String[] {"AaaUser", "AaaLogin"})
			{
				// Both tables are read with the same USER_ID IN criterion into one DataObject, so
				// callers get each user together with his logins.
				Iterator<?> rows = DataAccessUtil.getInstance().get(table, new Criteria(Column.getColumn(table, "USER_ID"), userIds.toArray(), QueryConstants.IN)).getRows(table);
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
		// This is an upsert keyed by USERID: a technician has one row, set to ONLINE with the
		// current time on every call.
		CoreDB.update("INSERT INTO TechnicianStatus (USERID, STATUS, UPDATEDTIME) VALUES (?, 'ONLINE', ?) ON CONFLICT (USERID) DO UPDATE SET STATUS = 'ONLINE', UPDATEDTIME = EXCLUDED.UPDATEDTIME", userId, System.currentTimeMillis());
	}

	/** The operation of an app_resources call: the path segment after /api/v3/app_resources/. */
	public static String getOperationName(HttpServletRequest request)
	{
		// The path must begin with /api/v3/app_resources. For "/api/v3/app_resources/login/extra",
		// the rest "/login/extra" loses its leading slash and "login", the part before the next
		// slash, is returned; with no further slash the whole rest is returned.
		String path = SecurityUtil.getRequestPath(request).substring("/api/v3/app_resources".length());
		path = path.startsWith("/") ? path.substring(1) : path;
		int slash = path.indexOf('/');
		return slash < 0 ? path : path.substring(0, slash);
	}

	/** The result with a successful response_status. */
	public static JSONObject getV3JsonAndStatus(JSONObject result)
	{
		// The result is copied through its text, so adding response_status leaves the caller's
		// object unchanged.
		JSONObject json = new JSONObject(result.toString());
		json.put("response_status", new JSONObject().put("status_code", 2000).put("status", "success"));
		return json;
	}

	/** The failure of the exception as a v3 answer (response_status with its message). */
	public static JSONObject getV3JsonAndStatus(SDPAPIException ex)
	{
		// The exception's message JSON goes into a one-element messages array with status_code
		// 4000, whatever its own error code; writeResponse maps that code to the HTTP status
		// separately.
		return new JSONObject().put("response_status", new JSONObject().put("status_code", 4000).put("status", "failed").put("messages", new JSONArray().put(ex.getMessageJSON())));
	}

	public static void writeResponse(HttpServletResponse response, JSONObject result)
	{
		write(response, getV3JsonAndStatus(result), 200);
	}

	/** Writes the failure with the HTTP status of its code: 4002 401, 4004 500, 4007 404, 4510 403, else 400. */
	public static void writeResponse(HttpServletResponse response, SDPAPIException ex)
	{
		int code = ex.getErrorCode();
		write(response, getV3JsonAndStatus(ex), code == 4002 ? 401 : code == 4004 ? 500 : code == 4007 ? 404 : code == 4510 ? 403 : 400);
	}

	private static void write(HttpServletResponse response, JSONObject body, int status)
	{
		try
		{
			// An IOException is logged here and not passed on, so callers of writeResponse never
			// see a failed write.
			APIFrameworkUtil.writeResponse(response, body.toString(), "application/json", status);
		}
		catch (IOException e)
		{
			LOGGER.log(Level.SEVERE, "Could not write the response", e);
		}
	}

	/** An HTML page carrying the answer in a hidden div, read by the mobile app's web view after a redirect flow. */
	public static void writeHiddenDiv(JSONObject v3Json, HttpServletResponse response) throws IOException
	{
		APIFrameworkUtil.writeResponse(response, "<html><body><div id=\"v3_response\" style=\"display:none\">" + APIFrameworkUtil.encodeHTML(v3Json.toString()) + "</div></body></html>", "text/html", 200);
	}

	/** Logs the refusal and returns it as a 4001 failure with the message. */
	public static SDPAPIException logAndThrow(String message)
	{
		LOGGER.log(Level.INFO, message);
		// The exception is returned, not thrown; callers must throw it themselves, as in throw
		// logAndThrow(message).
		return new SDPAPIException(4001, new JSONObject().put("message", message));
	}

	/** The JSON object of the parameter; a missing or malformed one is refused (4001). */
	public static JSONObject ensureAndGetJson(HttpServletRequest request, String parameter) throws SDPAPIException
	{
		String value = request.getParameter(parameter);
		try
		{
			if (value != null)
			{
				return new JSONObject(value);
			}
		}
		catch (JSONException e)
		{
			LOGGER.log(Level.FINE, "Malformed " + parameter, e);
		}
		// A missing parameter and unparsable text both end at this throw, with the parameter name
		// as the detail.
		throw new SDPAPIException(4001, parameter);
	}

	/** The non-empty string under the key; otherwise refused (4001 naming the field). */
	public static String ensureAndGetString(JSONObject json, String key) throws SDPAPIException
	{
		// A missing key gives "" and whitespace is trimmed, so absent, empty and blank values are
		// all refused; the trimmed value is what is returned.
		String value = json.optString(key, "").trim();
		if (value.isEmpty())
		{
			throw new SDPAPIException(4001, key);
		}
		return value;
	}

	/** The domain of the login input; none for a local login (empty, "-" or "Not in Domain"). */
	public static String getDomainFromInputJson(JSONObject json)
	{
		String domain = json.optString("domain", "").trim();
		// null stands for a local login; searchLocalAuthDomain goes the other way and shows local
		// logins as "Not in Domain".
		return domain.isEmpty() || "-".equals(domain) || "Not in Domain".equalsIgnoreCase(domain) ? null : domain;
	}

	/** The mobile app names its device in the device-uid header (or parameter). */
	public static String getDeviceUid(HttpServletRequest request)
	{
		// The header wins when both the header and the parameter are present.
		return request.getHeader("device-uid") != null ? request.getHeader("device-uid") : request.getParameter("device-uid");
	}

	public static boolean isRequestFromMobileApp(HttpServletRequest request)
	{
		String uid = getDeviceUid(request);
		// An empty device-uid does not count as coming from the app.
		return uid != null && !uid.isEmpty();
	}

	/** An app older than the lowest version set for the mobile app (min_app_version) must be upgraded; an app without a version header is the older kind. */
	public static boolean isMobileAppCompatible(HttpServletRequest request) throws Exception
	{
		String minimum = MobileAppConfigUtil.getMobileAppConfigurationsAsJson("SECURITY_SETTINGS").optString("min_app_version", "");
		// When no minimum is configured, every app is accepted, with or without a version header.
		if (minimum.isEmpty())
		{
			return true;
		}
		String version = request.getHeader("mobile-app-version");
		if (version == null)
		{
			return false;
		}
		String[] have = version.trim().split("\\.");
		String[] need = minimum.trim().split("\\.");
		// Versions are compared part by part as numbers, with a missing part counting as 0. "5.10"
		// against "5.9" gives 10 > 9, compatible; "5.1" against "5.1.0" is equal, compatible;
		// "4.9" against "5.0" fails at 4 < 5.
		for (int i = 0; i < Math.max(have.length, need.length); i++)
		{
			int a = i < have.length ? Integer.parseInt(have[i].replaceAll("\\D", "0")) : 0;
			int b = i < need.length ? Integer.parseInt(need[i].replaceAll("\\D", "0")) : 0;
			if (a != b)
			{
				return a > b;
			}
		}
		return true;
	}

	/**
	 * Checks the login's password (input username, password, domain). A wrong login or password
	 * and a locked account are refused (4002), and the refusal goes to the sign-in audit.
	 */
	public static Credential authenticateUser(JSONObject inputJson, HttpServletRequest request) throws Exception
	{
		String username = ensureAndGetString(inputJson, "username");
		String password = ensureAndGetString(inputJson, "password");
		String message = "Invalid username or password";
		Credential credential = null;
		try
		{
			// signIn gets the session, login, domain (null for a local login) and remote address.
			// The code treats a null credential as a refusal, while a locked account arrives as
			// AccountLockedException, which only changes the message.
			credential = AuthUtil.signIn(request.getSession(), username, password, getDomainFromInputJson(inputJson), request.getRemoteAddr());
		}
		catch (AuthUtil.AccountLockedException e)
		{
			message = "Your account has been locked. Please try again later or contact your administrator.";
		}
		if (credential == null)
		{
			// The refusal's message and 401 status go into the audit keys before the 4002
			// exception is thrown, so a wrong password and a locked account are each recorded with
			// their own message.
			LoginUtil.getInstance().addUserAuditKeys(request, "message", message);
			LoginUtil.getInstance().addUserAuditKeys(request, "status_code", String.valueOf(HttpServletResponse.SC_UNAUTHORIZED));
			throw new SDPAPIException(4002, new JSONObject().put("message", message));
		}
		// On success the same two audit keys hold "Success" and 200.
		LoginUtil.getInstance().addUserAuditKeys(request, "message", "Success");
		LoginUtil.getInstance().addUserAuditKeys(request, "status_code", String.valueOf(HttpServletResponse.SC_OK));
		return credential;
	}

	/**
	 * The API key (technician key) of the signed-in user with his roles. The web shares the user's
	 * active key; each mobile device gets its own key, kept for the device so that its logout ends it.
	 */
	public static JSONObject populateKeyAndRoles(String username, String domain, boolean callFromMobileApp, HttpServletRequest request) throws Exception
	{
		Long userId = new RememberMeUtil().getUserId(username, domain);
		// For the web, the user's active key with the lowest id is reused if it has not expired (a
		// null or non-positive EXPIRYTIME counts as never expiring) and is not listed in
		// MobileAuthKey. The mobile app skips the lookup by starting from null, so every app
		// sign-in makes a new key.
		String key = callFromMobileApp ? null : CoreDB.value("SELECT TECHNICIAN_KEY FROM TechnicianKeyDefinition WHERE TECHNICIANID = ? AND STATUS = 'active' AND (EXPIRYTIME IS NULL OR EXPIRYTIME <= 0 OR EXPIRYTIME > ?) AND TECHNICIAN_KEY NOT IN (SELECT TECHNICIAN_KEY FROM MobileAuthKey) ORDER BY TECHNICIAN_KEY_ID LIMIT 1", userId, System.currentTimeMillis());
		if (key == null)
		{
			key = generateUuid().toUpperCase();
			// New keys are stored active with EXPIRYTIME -1, which the lookup above treats as
			// never expiring.
			CoreDB.update("INSERT INTO TechnicianKeyDefinition (TECHNICIANID, TECHNICIAN_KEY, STATUS, CREATEDTIME, EXPIRYTIME) VALUES (?, ?, 'active', ?, -1)", userId, key, System.currentTimeMillis());
			if (callFromMobileApp)
			{
				// Only app keys are registered with MobileAuthKeyUtil; the web lookup above skips
				// every key listed in MobileAuthKey.
				MobileAuthKeyUtil.addMobileAuthKey(key, getDeviceUid(request), userId);
			}
		}
		JSONObject user = new JSONObject().put("id", userId).put("name", ServiceDeskUtil.getInstance().getUserName(userId)).put("login_name", username);
		// Roles come from the user's account id (getAccountID), not from the user id itself.
		user.put("roles", new JSONArray(AuthUtil.getRoleNames(new RememberMeUtil().getAccountID(userId))));
		return new JSONObject().put("technician_key", key).put("user", user);
	}

	/** Two-factor sign-in for the mobile app is a mobile security setting (enable_tfa). */
	public static boolean isTwoFactorAuthEnabledForMobileApp() throws Exception
	{
		return MobileAppConfigUtil.getMobileAppConfigurationsAsJson("SECURITY_SETTINGS").optBoolean("enable_tfa", false);
	}

	/** Two-factor sign-in applies to technicians (not to requesters) with a login. */
	public static boolean isTFARequiredForUser(String username, String domain) throws Exception
	{
		// "-" marks a local login and is mapped to null before the lookup; an unknown login gives
		// false.
		Long userId = new RememberMeUtil().getUserId(username, "-".equals(domain) ? null : domain);
		return userId != null && MDHUsers.getInstance().isPortalTechnician(userId);
	}

	/** Forgotten passwords may be reset unless the setting is off or only SAML sign-in is allowed. */
	public static boolean canAllowForgotPassword()
	{
		return isForgotPasswordEnabled() && !isOnlySamlEnabled();
	}

	public static String generateUuid()
	{
		byte[] bytes = new byte[24];
		RANDOM.nextBytes(bytes);
		// 24 random bytes encode to exactly 32 URL-safe Base64 characters (24 / 3 × 4) with no
		// padding; populateKeyAndRoles upper-cases the result when it uses it as a technician key.
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}

	/** Keeps the reset token for the user; the user's earlier tokens end. */
	public static void assignUuid(Long userId, String uuid)
	{
		// The user's older tokens are deleted before the new one is inserted, so after this call
		// only the new token remains for that user.
		CoreDB.update("DELETE FROM PasswordResetToken WHERE USER_ID = ?", userId);
		CoreDB.update("INSERT INTO PasswordResetToken (TOKEN, USER_ID, CREATEDTIME) VALUES (?, ?, ?)", uuid, userId, System.currentTimeMillis());
	}

	/** A token is valid for one day after it was given. */
	public static boolean isUuidValid(String uuid)
	{
		// A token is valid when it is stored and its CREATEDTIME is later than now minus
		// 86,400,000 ms: one made at 10:00 passes until just before 10:00 the next day. A null
		// token is refused without a query.
		return uuid != null && CoreDB.longValue("SELECT COUNT(*) FROM PasswordResetToken WHERE TOKEN = ? AND CREATEDTIME > ?", uuid, System.currentTimeMillis() - RESET_TOKEN_VALIDITY) > 0;
	}

	public static Long getUserId(String uuid)
	{
		// No age check is made here; only isUuidValid tests age.
		return CoreDB.longValue("SELECT USER_ID FROM PasswordResetToken WHERE TOKEN = ?", uuid);
	}

	public static void removeUuid(String uuid)
	{
		CoreDB.update("DELETE FROM PasswordResetToken WHERE TOKEN = ?", uuid);
	}

	public static boolean isDomainDropdownEnabled()
	{
		return ServiceDeskUtil.getInstance().isDomainDropDownEnabled();
	}

	/** Whether the login page offers only the domains that have a login of the typed name (GlobalConfig LOGIN DOMAIN_FILTERING). */
	public static boolean isDomainFilteringEnabled()
	{
		return "true".equalsIgnoreCase(CoreDB.value("SELECT PARAMVALUE FROM GlobalConfig WHERE CATEGORY = 'LOGIN' AND PARAMETER = 'DOMAIN_FILTERING'"));
	}

	/** The domains (by name) of the directory; only the public ones, shown at login, when asked. */
	public static ArrayList<String> getAllDomainForLogin(boolean publicOnly)
	{
		// With publicOnly false, NOT ? is true and every domain is listed; with true, only rows
		// with ISPUBLIC set are listed.
		return new ArrayList<>(CoreDB.<String>column("SELECT DOMAINNAME FROM DomainInfo WHERE (ISPUBLIC OR NOT ?) ORDER BY DOMAINNAME", publicOnly));
	}

	/** The domains of the logins of this name; a local login shows as "Not in Domain". */
	public static ArrayList<String> searchLocalAuthDomain(String username)
	{
		ArrayList<String> domains = new ArrayList<>();
		// Null domain names are folded to "-" in SQL so that local logins appear once, then
		// renamed for display.
		for (String domain : CoreDB.<String>column("SELECT DISTINCT COALESCE(DOMAINNAME, '-') FROM AaaLogin WHERE LOWER(NAME) = LOWER(?) ORDER BY 1", username))
		{
			domains.add("-".equals(domain) ? "Not in Domain" : domain);
		}
		return domains;
	}

	/** The directory domains that have a login of this name. */
	public static ArrayList<String> searchDomain(String username)
	{
		// Local logins are left out, whether their domain is null or "-".
		return new ArrayList<>(CoreDB.<String>column("SELECT DISTINCT DOMAINNAME FROM AaaLogin WHERE LOWER(NAME) = LOWER(?) AND DOMAINNAME IS NOT NULL AND DOMAINNAME <> '-' ORDER BY 1", username));
	}

	/** What the login page of the web or app shows before sign-in. */
	public static JSONObject getBasePropsJson(HttpServletRequest request)
	{
		JSONObject props = new JSONObject();
		props.put("domain_dropdown", isDomainDropdownEnabled());
		props.put("domain_filtering", isDomainFilteringEnabled());
		props.put("forgot_password", canAllowForgotPassword());
		props.put("only_saml", isOnlySamlEnabled());
		props.put("server_time", System.currentTimeMillis());
		return props;
	}

	/** Where the OAuth provider sends the mobile pre-authentication code back: this servlet's oauthEndpoint on the server of the current request. */
	public static String getRedirectUri()
	{
		HttpServletRequest request = SecurityUtil.getCurrentRequest();
		// Without a current request only the relative path is returned; the port is always
		// included, even the scheme's default.
		String base = request == null ? "" : request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + request.getContextPath();
		return base + "/servlet/AuthenticationServlet?action=oauthEndpoint";
	}

	/** Sign-in through an OAuth provider is set up (a provider feature of AUTHENTICATION). */
	public static boolean isOAuthSsoEnabled() throws Exception
	{
		return !OAuthSsoUtil.getLoginFeatures().isEmpty();
	}

	/** OAuth sign-in may be used: set up, and SAML is not the only way in. */
	public static boolean isOAuthSsoAllowed() throws Exception
	{
		return isOAuthSsoEnabled() && !isOnlySamlEnabled();
	}

	/** Password sign-in is off (DISABLE_LOCAL_LOGIN) and OAuth sign-in is set up. */
	public static boolean isOnlyOAuthEnabled() throws Exception
	{
		// Unlike isOnlySamlEnabled, this checks OAuth providers, so the same DISABLE_LOCAL_LOGIN
		// flag makes SAML or OAuth the only way in, depending on which is set up.
		return "true".equalsIgnoreCase(get("DISABLE_LOCAL_LOGIN")) && isOAuthSsoEnabled();
	}

	/** The password form of the login page folds away when OAuth is the only way in. */
	public static boolean canCollapseLoginForm() throws Exception
	{
		return isOnlyOAuthEnabled();
	}

	/**
	 * The page that ends a sign-in popup: it posts the answer (with its type) to the page that
	 * opened the popup, on this server's origin only, and closes.
	 */
	public static void writePostMessageAndClosePopup(JSONObject v3Json, String type, HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		String origin = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort();
		String message = new JSONObject().put("type", type == null ? JSONObject.NULL : type).put("data", v3Json).toString().replace("<", "\\u003c");
		// The target origin limits delivery to an opener on this server's scheme, host and port,
		// and the script carries the request's CSP nonce; with no opener the popup just closes.
		APIFrameworkUtil.writeResponse(response, "<html><body><script nonce=\"" + com.calvodex.servicedesk.security.SecurityUtil.getInstance().getCSPNonce(request) + "\">if (window.opener) { window.opener.postMessage(" + message + ", " + JSONObject.quote(origin).replace("<", "\\u003c")
			+ "); } window.close();</script></body></html>", "text/html", 200);
	}
}
