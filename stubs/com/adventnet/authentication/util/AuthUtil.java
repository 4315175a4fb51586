/*
 * Stand-in for the maker's sign-in helper (com.adventnet.authentication.util.AuthUtil): the
 * credential of the thread (loaded from the HTTP session by the security filter for each request,
 * set directly by tasks), password hashing (bcrypt, PBKDF2WithHmacSHA512 or a message digest),
 * password checks and changes on the AaaPassword rows, and look-ups of login, profile and
 * service ids. Sign-in counts bad passwords per account (and per host unless the security
 * settings lock per user: GlobalConfig SECURITY_SETTINGS IS_ACCOUNT_LOCK_USER_BASED) in
 * AaaAccBadLoginStatus; at the account profile's ALLOWED_BADLOGIN (AaaAccAdminProfile, profile 2
 * when the account names none; no locking at 0 or unless IS_BAD_LOGIN_CONFIGURED is true) it locks the
 * account in LockedAccountDetails until AaaPasswordProfile 2's UPDATE_INTERVAL minutes have passed
 * since the last bad sign-in (0: until an administrator unlocks it). A sign-in keeps the Credential
 * and the user id (Long, attribute "userID") in the HTTP session.
 */
package com.adventnet.authentication.util;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.internal.WritableCredential;
import com.adventnet.persistence.Row;
import com.calvodex.mdh.MDHDB;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.spec.KeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.mindrot.jbcrypt.BCrypt;

public class AuthUtil
{
	/** The session attribute holding the signed-in user's Credential. */
	public static final String SESSION_CREDENTIAL = "com.adventnet.authentication.Credential";

	private static final ThreadLocal<Credential> CREDENTIAL = new ThreadLocal<>();
	/** The signed-in sessions, so that a user's sessions can be ended when his access changes. */
	private static final Map<HttpSession, Credential> SESSIONS = new ConcurrentHashMap<>();

	public static Credential getUserCredential()
	{
		return CREDENTIAL.get();
	}

	public static void setUserCredential(Credential credential)
	{
		if (credential == null)
		{
			CREDENTIAL.remove();
		}
		else
		{
			CREDENTIAL.set(credential);
		}
	}

	public static void flushCredentials()
	{
		CREDENTIAL.remove();
	}

	public static Credential transform(WritableCredential wc)
	{
		return new Credential(wc.getUserId(), wc.getAccountId(), wc.getLoginName(), wc.getDomainName(), new ArrayList<>(wc.getRoles()));
	}

	/** Refusal of a sign-in to a locked account, whatever the password. */
	public static class AccountLockedException extends Exception
	{
		public AccountLockedException(String loginName)
		{
			super("Account locked: " + loginName);
		}
	}

	/**
	 * Checks the password against the login's current password and, when it matches, keeps the
	 * credential (with the account's roles) in the session. Returns null on a wrong login or password;
	 * throws AccountLockedException while the account is locked for the host.
	 */
	public static Credential signIn(HttpSession session, String loginName, String password, String domainName, String host) throws Exception
	{
		List<Map<String, Object>> rows = MDHDB.query("SELECT l.USER_ID, l.NAME, l.DOMAINNAME, a.ACCOUNT_ID, p.PASSWORD, p.SALT, p.ALGORITHM FROM AaaLogin l JOIN AaaAccount a ON a.LOGIN_ID = l.LOGIN_ID"
			+ " JOIN AaaAccPassword ap ON ap.ACCOUNT_ID = a.ACCOUNT_ID JOIN AaaPassword p ON p.PASSWORD_ID = ap.PASSWORD_ID"
			+ " WHERE LOWER(l.NAME) = LOWER(?) AND UPPER(COALESCE(l.DOMAINNAME, '-')) = ? ORDER BY p.CREATEDTIME DESC, p.PASSWORD_ID DESC LIMIT 1", loginName, AuthDBUtil.domain(domainName));
		if (rows.isEmpty() || password == null)
		{
			return null;
		}
		Map<String, Object> r = rows.get(0);
		Long accountId = ((Number) r.get("ACCOUNT_ID")).longValue();
		host = host == null ? "-" : host;
		boolean userBased = !"false".equalsIgnoreCase(MDHDB.value("SELECT PARAMVALUE FROM GlobalConfig WHERE CATEGORY = 'SECURITY_SETTINGS' AND PARAMETER = 'IS_ACCOUNT_LOCK_USER_BASED'"));
		if (isLocked(accountId, host, userBased))
		{
			throw new AccountLockedException(loginName);
		}
		if (!MessageDigest.isEqual(getEncryptedPassword(password, (String) r.get("SALT"), (String) r.get("ALGORITHM")).getBytes(StandardCharsets.UTF_8), ((String) r.get("PASSWORD")).getBytes(StandardCharsets.UTF_8)))
		{
			recordBadLogin(accountId, host, userBased);
			return null;
		}
		clearBadLogins(accountId, host, userBased);
		return keep(session, new Credential(((Number) r.get("USER_ID")).longValue(), accountId, (String) r.get("NAME"), (String) r.get("DOMAINNAME"), getRoleNames(accountId)));
	}

	/** Signs in a login whose identity another party (a SAML identity provider) has vouched for; null when there is no such login. */
	public static Credential signInVerified(HttpSession session, String loginName, String domainName) throws Exception
	{
		List<Map<String, Object>> rows = MDHDB.query(AuthDBUtil.ACCOUNT_SQL, loginName, AuthDBUtil.domain(domainName));
		if (rows.isEmpty())
		{
			return null;
		}
		Map<String, Object> r = rows.get(0);
		Long accountId = ((Number) r.get("ACCOUNT_ID")).longValue();
		return keep(session, new Credential(((Number) r.get("USER_ID")).longValue(), accountId, (String) r.get("NAME"), (String) r.get("DOMAINNAME"), getRoleNames(accountId)));
	}

	private static Credential keep(HttpSession session, Credential credential)
	{
		session.setAttribute(SESSION_CREDENTIAL, credential);
		// the product's actions read the signed-in user's id from the session under this name
		session.setAttribute("userID", credential.getUserId());
		session.setAttribute(SessionEnd.class.getName(), new SessionEnd());
		SESSIONS.put(session, credential);
		return credential;
	}

	/** Whether a lock holds the account (for the host when locks are per host); an expired lock is lifted. */
	private static boolean isLocked(Long accountId, String host, boolean userBased)
	{
		List<Map<String, Object>> locks = MDHDB.query("SELECT MAX(s.UPDATEDTIME) AS LAST_BAD FROM LockedAccountDetails l LEFT JOIN AaaAccBadLoginStatus s ON s.ACCOUNT_ID = l.ACCOUNT_ID"
			+ " AND s.HOST = l.IPADDRESS WHERE l.ACCOUNT_ID = ? AND l.IS_ACCOUNT_LOCKED AND (? OR l.IPADDRESS = ?) HAVING COUNT(*) > 0", accountId, userBased, host);
		if (locks.isEmpty())
		{
			return false;
		}
		Number minutes = MDHDB.value("SELECT UPDATE_INTERVAL FROM AaaPasswordProfile WHERE PASSWDPROFILE_ID = 2");
		Number lastBad = (Number) locks.get(0).get("LAST_BAD");
		if (minutes != null && minutes.longValue() > 0 && (lastBad == null || lastBad.longValue() < System.currentTimeMillis() - minutes.longValue() * 60000L))
		{
			clearBadLogins(accountId, host, userBased);
			return false;
		}
		return true;
	}

	private static void recordBadLogin(Long accountId, String host, boolean userBased)
	{
		long now = System.currentTimeMillis();
		Number attempts = MDHDB.value("UPDATE AaaAccBadLoginStatus SET ATTEMPTS = ATTEMPTS + 1, UPDATEDTIME = ? WHERE ACCOUNT_ID = ? AND (? OR HOST = ?) RETURNING ATTEMPTS", now, accountId, userBased, host);
		if (attempts == null)
		{
			MDHDB.update("INSERT INTO AaaAccBadLoginStatus (ACCOUNT_ID, HOST, ATTEMPTS, UPDATEDTIME) VALUES (?, ?, 1, ?)", accountId, host, now);
			attempts = 1;
		}
		if (!"true".equalsIgnoreCase(MDHDB.value("SELECT PARAMVALUE FROM GlobalConfig WHERE CATEGORY = 'SECURITY_SETTINGS' AND PARAMETER = 'IS_BAD_LOGIN_CONFIGURED'")))
		{
			return;
		}
		Number allowed = MDHDB.value("SELECT ALLOWED_BADLOGIN FROM AaaAccAdminProfile WHERE ACCOUNTPROFILE_ID = COALESCE((SELECT ACCOUNTPROFILE_ID FROM AaaAccount WHERE ACCOUNT_ID = ?), 2)", accountId);
		if (allowed != null && allowed.intValue() > 0 && attempts.intValue() >= allowed.intValue())
		{
			String lockedHost = MDHDB.value("SELECT HOST FROM AaaAccBadLoginStatus WHERE ACCOUNT_ID = ? AND (? OR HOST = ?)", accountId, userBased, host);
			MDHDB.update("INSERT INTO LockedAccountDetails (ACCOUNT_ID, IPADDRESS, IS_ACCOUNT_LOCKED, IS_CAPTCHA_AUTH_ENABLED) VALUES (?, ?, TRUE, FALSE)", accountId, lockedHost);
		}
	}

	private static void clearBadLogins(Long accountId, String host, boolean userBased)
	{
		MDHDB.update("DELETE FROM LockedAccountDetails WHERE ACCOUNT_ID = ? AND (? OR IPADDRESS = ?)", accountId, userBased, host);
		MDHDB.update("DELETE FROM AaaAccBadLoginStatus WHERE ACCOUNT_ID = ? AND (? OR HOST = ?)", accountId, userBased, host);
	}

	/** Ends every signed-in session whose credential matches. */
	public static void invalidateSessions(Predicate<Credential> which)
	{
		for (Map.Entry<HttpSession, Credential> e : SESSIONS.entrySet())
		{
			if (which.test(e.getValue()))
			{
				SESSIONS.remove(e.getKey());
				try
				{
					e.getKey().invalidate();
				}
				catch (IllegalStateException alreadyEnded)
				{
					// ended meanwhile
				}
			}
		}
	}

	/** Drops a session from the registry when it ends or signs out. */
	private static class SessionEnd implements HttpSessionBindingListener, java.io.Serializable
	{
		@Override
		public void valueUnbound(HttpSessionBindingEvent event)
		{
			SESSIONS.remove(event.getSession());
		}
	}

	/** The role names granted to the account (SDAuthorizedRole). */
	public static List<String> getRoleNames(Long accountId) throws Exception
	{
		return MDHDB.column("SELECT DISTINCT r.NAME FROM SDAuthorizedRole ar JOIN AaaRole r ON r.ROLE_ID = ar.ROLE_ID WHERE ar.ACCOUNT_ID = ? ORDER BY r.NAME", accountId);
	}

	/** The password hashed with the salt: bcrypt, PBKDF2WithHmacSHA512 (Base64) or a JDK digest of salt + password (hex). */
	public static String getEncryptedPassword(String password, String salt, String algorithm) throws Exception
	{
		if ("bcrypt".equalsIgnoreCase(algorithm))
		{
			return BCrypt.hashpw(password, salt);
		}
		if ("PBKDF2WithHmacSHA512".equalsIgnoreCase(algorithm))
		{
			KeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), 210000, 512);
			return Base64.getEncoder().encodeToString(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512").generateSecret(spec).getEncoded());
		}
		MessageDigest digest = MessageDigest.getInstance(algorithm);
		if (salt != null)
		{
			digest.update(salt.getBytes(StandardCharsets.UTF_8));
		}
		return HexFormat.of().formatHex(digest.digest(password.getBytes(StandardCharsets.UTF_8)));
	}

	public static Long getUserId(String loginName, String domainName) throws Exception
	{
		return toLong(MDHDB.value("SELECT USER_ID FROM AaaLogin WHERE LOWER(NAME) = LOWER(?) AND UPPER(COALESCE(DOMAINNAME, '-')) = ?", loginName, AuthDBUtil.domain(domainName)));
	}

	public static Long getAccountProfileId(String profileName) throws Exception
	{
		return toLong(MDHDB.value("SELECT ACCOUNTPROFILE_ID FROM AaaAccAdminProfile WHERE NAME = ?", profileName));
	}

	public static Long getPasswordProfileId(String profileName) throws Exception
	{
		return toLong(MDHDB.value("SELECT PASSWDPROFILE_ID FROM AaaPasswordProfile WHERE NAME = ?", profileName));
	}

	public static Long getServiceId(String serviceName) throws Exception
	{
		return toLong(MDHDB.value("SELECT SERVICE_ID FROM AaaService WHERE NAME = ?", serviceName));
	}

	/**
	 * Checks a new password against an AaaPasswordRule row: MIN_LENGTH, MAX_LENGTH, REQ_MIXEDCASE,
	 * NUMOF_SPLCHAR (-1: none required) and LOGINNAME_INDEPNDT. The message names the broken rule.
	 */
	public static void validateForPasswordRule(String loginName, String password, Row rule) throws Exception
	{
		if (password == null || password.isEmpty())
		{
			throw new Exception("New password not specified");
		}
		Integer min = rule.getInt("MIN_LENGTH");
		if (min != null && password.length() < min)
		{
			throw new Exception("Length of the new password is smaller than expected value of " + min);
		}
		Integer max = rule.getInt("MAX_LENGTH");
		if (max != null && max > 0 && password.length() > max)
		{
			throw new Exception("Length of the new password is greater than expected value of " + max);
		}
		if (Boolean.TRUE.equals(rule.getBoolean("REQ_MIXEDCASE")) && (password.equals(password.toLowerCase()) || password.equals(password.toUpperCase())))
		{
			throw new Exception("password should contain both upper and lower case characters");
		}
		Integer special = rule.getInt("NUMOF_SPLCHAR");
		if (special != null && special > 0 && password.chars().filter(c -> !Character.isLetterOrDigit(c)).count() < special)
		{
			throw new Exception("password should contain at least " + special + " special characters");
		}
		if (Boolean.TRUE.equals(rule.getBoolean("LOGINNAME_INDEPNDT")) && loginName != null && password.toLowerCase().contains(loginName.toLowerCase()))
		{
			throw new Exception("password cannot be the same as loginname");
		}
	}

	/**
	 * Gives the login a new bcrypt password (a new AaaPassword row; the earlier ones stay as its
	 * history). When oldPassword is given it must match the current one.
	 */
	public static void changePasswordForUser(String loginName, String serviceName, String oldPassword, String newPassword, String domainName) throws Exception
	{
		List<Map<String, Object>> rows = MDHDB.query(AuthDBUtil.ACCOUNT_SQL, loginName, AuthDBUtil.domain(domainName));
		if (rows.isEmpty())
		{
			throw new Exception("No such login: " + loginName);
		}
		Object accountId = rows.get(0).get("ACCOUNT_ID");
		List<Map<String, Object>> current = MDHDB.query("SELECT p.PASSWORD, p.SALT, p.ALGORITHM, p.PASSWDRULE_ID, p.PASSWDPROFILE_ID FROM AaaPassword p JOIN AaaAccPassword ap ON ap.PASSWORD_ID = p.PASSWORD_ID WHERE ap.ACCOUNT_ID = ? ORDER BY p.CREATEDTIME DESC, p.PASSWORD_ID DESC LIMIT 1", accountId);
		if (oldPassword != null && (current.isEmpty() || !getEncryptedPassword(oldPassword, (String) current.get(0).get("SALT"), (String) current.get(0).get("ALGORITHM")).equals(current.get(0).get("PASSWORD"))))
		{
			throw new Exception("Old password specified does not match");
		}
		String salt = BCrypt.gensalt(12);
		Object ruleId = current.isEmpty() ? null : current.get(0).get("PASSWDRULE_ID");
		Object profileId = current.isEmpty() ? null : current.get(0).get("PASSWDPROFILE_ID");
		Long passwordId = toLong(MDHDB.value("INSERT INTO AaaPassword (PASSWORD, ALGORITHM, SALT, PASSWDRULE_ID, PASSWDPROFILE_ID, CREATEDTIME) VALUES (?, ?, ?, ?, ?, ?) RETURNING PASSWORD_ID",
			getEncryptedPassword(newPassword, salt, "bcrypt"), "bcrypt", salt, ruleId, profileId, System.currentTimeMillis()));
		MDHDB.update("INSERT INTO AaaAccPassword (ACCOUNT_ID, PASSWORD_ID) VALUES (?, ?)", accountId, passwordId);
	}

	private static Long toLong(Object value)
	{
		return value == null ? null : ((Number) value).longValue();
	}
}
