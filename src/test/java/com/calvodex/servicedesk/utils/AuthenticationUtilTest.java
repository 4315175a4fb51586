/*
 * Exercises the sign-in helpers against a started server: API keys issued and removed per device,
 * password-reset tokens, and the OAuth code answer check. user creates a full login for a fresh
 * name, with the password secret. request builds a servlet request from java.lang.reflect.Proxy
 * objects, because the tests need only headers, a session, attributes and a remote address. Each
 * test makes its own user, so no test depends on another.
 */
package com.calvodex.servicedesk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.servicedesk.test.SDTestServer;
import com.calvodex.mdh.MDHDB;
import com.calvodex.servicedesk.authentication.oauth.util.OauthState;
import com.calvodex.servicedesk.authentication.oauth.util.OauthUtil;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** The sign-in API's rules: API keys per device and their logout, reset-link tokens, the OAuth answer check. */
public class AuthenticationUtilTest
{
	@BeforeClass
	public static void startProgram() throws Exception
	{
		SDTestServer.start();
	}

	private static long user(String name) throws Exception
	{
		// The rows chain user to login to account. AaaAccPassword then links the account to the
		// hashed password that authenticateUser checks against secret.
		long userId = MDHDB.<Number>value("INSERT INTO AaaUser (FIRST_NAME) VALUES (?) RETURNING USER_ID", name).longValue();
		long loginId = MDHDB.<Number>value("INSERT INTO AaaLogin (USER_ID, NAME, DOMAINNAME) VALUES (?, ?, '-') RETURNING LOGIN_ID", userId, name).longValue();
		long accountId = MDHDB.<Number>value("INSERT INTO AaaAccount (LOGIN_ID, SERVICE_ID) VALUES (?, 1) RETURNING ACCOUNT_ID", loginId).longValue();
		long passwordId = MDHDB.<Number>value("INSERT INTO AaaPassword (PASSWORD, SALT, ALGORITHM, CREATEDTIME) VALUES (?, 's', 'SHA-512', 0) RETURNING PASSWORD_ID",
			AuthUtil.getEncryptedPassword("secret", "s", "SHA-512")).longValue();
		MDHDB.update("INSERT INTO AaaAccPassword (ACCOUNT_ID, PASSWORD_ID) VALUES (?, ?)", accountId, passwordId);
		return userId;
	}

	/** A request with the headers given and a session of its own. */
	private static HttpServletRequest request(Map<String, String> headers)
	{
		Map<String, Object> attributes = new HashMap<>();
		// The session keeps its attributes in the map. hashCode and equals use identity; any other
		// method returns null, so a session method with a primitive result would fail on unboxing.
		HttpSession session = (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(), new Class<?>[] {HttpSession.class}, (p, m, a) -> {
			switch (m.getName())
			{
				case "getAttribute":
					return attributes.get(a[0]);
				case "setAttribute":
					return attributes.put((String) a[0], a[1]);
				case "removeAttribute":
					return attributes.remove(a[0]);
				default:
					return m.getName().equals("hashCode") ? System.identityHashCode(p) : m.getName().equals("equals") ? p == a[0] : null;
			}
		});
		// Request attributes share the session's map under a request. prefix, so they never
		// collide with session attributes; getRemoteAddr is fixed to the loopback address.
		return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class}, (p, m, a) -> {
			switch (m.getName())
			{
				case "getHeader":
					return headers.get(a[0]);
				case "getSession":
					return session;
				case "getRemoteAddr":
					return "127.0.0.1";
				default:
					return m.getName().equals("getAttribute") ? attributes.get("request." + a[0]) : m.getName().equals("setAttribute") ? attributes.put("request." + a[0], a[1]) : null;
			}
		});
	}

	@Test
	public void eachDeviceGetsItsOwnKeyAndItsLogoutEndsOnlyThat() throws Exception
	{
		String name = "authapi" + System.nanoTime();
		long userId = user(name);
		HttpServletRequest web = request(new HashMap<>());
		AuthenticationUtil.authenticateUser(new JSONObject().put("username", name).put("password", "secret").put("domain", "Not in Domain"), web);
		String webKey = AuthenticationUtil.populateKeyAndRoles(name, null, false, web).getString("technician_key");
		// A second call for the same web request must return the same key, not a fresh one.
		assertEquals("the web shares the user's key", webKey, AuthenticationUtil.populateKeyAndRoles(name, null, false, web).getString("technician_key"));

		// The device-uid header alone is what makes this request count as from the mobile app.
		HttpServletRequest phone = request(Map.of("device-uid", "phone-1"));
		assertTrue(AuthenticationUtil.isRequestFromMobileApp(phone));
		JSONObject result = AuthenticationUtil.populateKeyAndRoles(name, null, true, phone);
		String phoneKey = result.getString("technician_key");
		assertNotEquals(webKey, phoneKey);
		assertEquals(userId, result.getJSONObject("user").getLong("id"));
		// Removing a device key needs the uid it was issued for. phone-2 fails and phone-1
		// succeeds, after which only the web key's row remains.
		assertFalse("another device cannot end the key", MobileAuthKeyUtil.removeMobileAuthKey(phoneKey, "phone-2"));
		assertTrue(MobileAuthKeyUtil.removeMobileAuthKey(phoneKey, "phone-1"));
		assertEquals(0L, MDHDB.<Number>value("SELECT COUNT(*) FROM TechnicianKeyDefinition WHERE TECHNICIAN_KEY = ?", phoneKey).longValue());
		assertEquals(1L, MDHDB.<Number>value("SELECT COUNT(*) FROM TechnicianKeyDefinition WHERE TECHNICIAN_KEY = ?", webKey).longValue());
	}

	@Test
	public void aResetTokenIsTheUsersLatestAndLastsADay() throws Exception
	{
		long userId = user("reset" + System.nanoTime());
		String first = AuthenticationUtil.generateUuid();
		// Each assignUuid for the same user leaves only the latest token valid, as the check of
		// first below shows.
		AuthenticationUtil.assignUuid(userId, first);
		assertTrue(AuthenticationUtil.isUuidValid(first));
		assertEquals(Long.valueOf(userId), AuthenticationUtil.getUserId(first));
		String second = AuthenticationUtil.generateUuid();
		AuthenticationUtil.assignUuid(userId, second);
		assertFalse("a new link ends the earlier one", AuthenticationUtil.isUuidValid(first));
		// Backdates the token by 25 hours, that is 90,000,000 ms, one hour past its day, so it
		// must now be invalid.
		MDHDB.update("UPDATE PasswordResetToken SET CREATEDTIME = ? WHERE TOKEN = ?", System.currentTimeMillis() - 25L * 60 * 60 * 1000, second);
		assertFalse(AuthenticationUtil.isUuidValid(second));
		// A null token is simply invalid, not an error.
		assertFalse(AuthenticationUtil.isUuidValid(null));
	}

	@Test
	public void theOAuthAnswerMustCarryTheStateSent() throws Exception
	{
		OauthState sent = new OauthState(Map.of("module", "mobile_pre_auth"));
		OauthUtil util = OauthUtil.getInstance();
		// Parameters come as String arrays, as in a servlet parameter map; when the state matches
		// the one sent, the code is returned.
		assertEquals("abc", util.parseCodeResponse(Map.of("code", new String[] {"abc"}, "state", new String[] {sent.toString()}), sent).getValue());
		OauthState other = new OauthState(Map.of("module", "mobile_pre_auth"));
		// Two answers must throw IllegalStateException: a code with a different state, and an
		// error answer even with the right state.
		for (Map<String, String[]> answer : java.util.List.of(Map.of("code", new String[] {"abc"}, "state", new String[] {other.toString()}),
			Map.of("error", new String[] {"access_denied"}, "state", new String[] {sent.toString()})))
		{
			try
			{
				util.parseCodeResponse(answer, sent);
				fail("answer accepted: " + answer.keySet());
			}
			catch (IllegalStateException e)
			{
				// refused
			}
		}
	}
}
