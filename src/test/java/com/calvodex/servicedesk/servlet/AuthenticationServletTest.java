/*
 * Exercises AuthenticationServlet and related API endpoints against the started server. Most calls
 * go over HTTP; the private handlePostMfaCall is called directly with proxied servlet objects.
 * Users are created by inserting login rows by hand. Mail is caught by a local GreenMail SMTP
 * server, whose address and port are written into the global mail settings while a test runs.
 * Audit checks compare counts in the current year's UserAuditLog table before and after an action,
 * so they hold even when earlier tests have written rows.
 */
package com.calvodex.servicedesk.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.servicedesk.test.SDTestServer;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHDB;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sign-in of the started program: through the API a wrong password is refused and the right one
 * hands out an API key, a bad reset token is refused; a forgotten password is mailed its reset link,
 * whose token reads the password policy; an unsigned SAML answer is refused and audited.
 */
public class AuthenticationServletTest
{
	@BeforeClass
	public static void startProgram() throws Exception
	{
		SDTestServer.start();
	}

	/**
	 * Sends the credentials as JSON in the URL-encoded input_data form field of the v3
	 * authenticate endpoint.
	 */
	private static String[] authenticate(String name, String password) throws Exception
	{
		String input = new JSONObject().put("username", name).put("password", password).toString();
		return SDTestServer.request("POST", "/api/v3/app_resources/authenticate", "input_data=" + URLEncoder.encode(input, StandardCharsets.UTF_8), "application/x-www-form-urlencoded");
	}

	@Test
	public void signInThroughTheApi() throws Exception
	{
		// The nanoTime suffix keeps the login name unique across runs against the same database.
		String name = "apisignin" + System.nanoTime();
		long userId = MDHDB.<Number>value("INSERT INTO AaaUser (FIRST_NAME) VALUES (?) RETURNING USER_ID", name).longValue();
		// Each insert uses the generated key of the one before: the user, then a login under
		// domain '-', then an account for service 1.
		long loginId = MDHDB.<Number>value("INSERT INTO AaaLogin (USER_ID, NAME, DOMAINNAME) VALUES (?, ?, '-') RETURNING LOGIN_ID", userId, name).longValue();
		long accountId = MDHDB.<Number>value("INSERT INTO AaaAccount (LOGIN_ID, SERVICE_ID) VALUES (?, 1) RETURNING ACCOUNT_ID", loginId).longValue();
		// The hash is computed by AuthUtil with the same salt and algorithm stored in the row, so
		// "secret" matches it and "wrong" does not.
		long passwordId = MDHDB.<Number>value("INSERT INTO AaaPassword (PASSWORD, SALT, ALGORITHM, CREATEDTIME) VALUES (?, 's', 'SHA-512', 0) RETURNING PASSWORD_ID",
			AuthUtil.getEncryptedPassword("secret", "s", "SHA-512")).longValue();
		// Links the account to its password row.
		MDHDB.update("INSERT INTO AaaAccPassword (ACCOUNT_ID, PASSWORD_ID) VALUES (?, ?)", accountId, passwordId);

		String[] refused = authenticate(name, "wrong");
		assertEquals("401", refused[0]);
		// The refusal carries status_code 4002 in the first message of response_status.
		assertEquals(4002, new JSONObject(refused[1]).getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"));

		String[] signedIn = authenticate(name, "secret");
		assertEquals(signedIn[1], "200", signedIn[0]);
		String key = new JSONObject(signedIn[1]).getString("technician_key");
		// The returned key must be registered to the new user's id in TechnicianKeyDefinition.
		assertEquals(userId, MDHDB.<Number>value("SELECT TECHNICIANID FROM TechnicianKeyDefinition WHERE TECHNICIAN_KEY = ?", key).longValue());

		// An unknown token must be refused with 400 before any policy is read.
		String[] policy = SDTestServer.request("GET", "/servlet/AuthenticationServlet?action=getPwdPolicy&token=nosuchtoken", null, null);
		assertEquals("400", policy[0]);
		assertTrue(policy[1].contains("The token is not valid"));
		String[] started = SDTestServer.request("GET", "/servlet/AuthenticationServlet?action=isServiceStarted", null, null);
		assertTrue(started[1], new JSONObject(started[1]).getBoolean("is_service_started"));
	}

	/**
	 * The link goes to the administrator's address, and its token reads the policy of password
	 * profile 2. Resetting stops at the user API's licence check; behind it the task mails the notice.
	 */
	@Test
	public void aForgottenPasswordIsMailedItsResetLinkWhoseTokenReadsThePolicy() throws Exception
	{
		// The SMTP server listens on the loopback address; its port is copied into SMTP_PORT
		// below.
		GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("SMTP_SERVER", "MAIL", "127.0.0.1");
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("SMTP_PORT", "MAIL", String.valueOf(smtp.getSmtp().getPort()));
		try
		{
			String[] sent = SDTestServer.request("POST", "/servlet/AuthenticationServlet?action=sendPasswordResetLink", "username=administrator&domain=Not+in+Domain", "application/x-www-form-urlencoded");
			assertEquals("If the account exists, a link to reset the password has been sent to its e-mail address.", new JSONObject(sent[1]).getString("message"));
			// Waits up to ten seconds for the first message.
			assertTrue(smtp.waitForIncomingEmail(10000, 1));
			String body = GreenMailUtil.getBody(smtp.getReceivedMessages()[0]);
			assertEquals("administrator@localhost", smtp.getReceivedMessages()[0].getAllRecipients()[0].toString());
			// The token is taken from the link in the mail body: the word characters and hyphens
			// after /ResetPassword?token=.
			java.util.regex.Matcher token = java.util.regex.Pattern.compile("/ResetPassword\\?token=([\\w-]+)").matcher(body);
			assertTrue(body, token.find());

			// the link leads to the page that posts the new password with its token
			assertEquals("302", SDTestServer.request("GET", "/ResetPassword?token=" + token.group(1), null, null)[0]);
			String page = SDTestServer.request("GET", "/jsp/ForgotPassword.jsp?token=" + token.group(1), null, null)[1];
			assertTrue(page, page.contains("name=\"token\" value=\"" + token.group(1) + "\"") && page.contains("value=\"resetPassword\""));
			// The same token that the form carries must also read the password policy.
			String[] policy = SDTestServer.request("GET", "/servlet/AuthenticationServlet?action=getPwdPolicy&token=" + token.group(1), null, null);
			assertEquals(policy[1], "200", policy[0]);
			JSONObject json = new JSONObject(policy[1]);
			// password_age -1 and forcePasswordReset false are the values expected from profile 2.
			assertEquals(-1, json.getInt("password_age"));
			assertEquals(false, json.getBoolean("forcePasswordReset"));

			// Reset%2342x decodes to Reset#42x, sent as both the new and the confirmed password.
			String[] reset = SDTestServer.request("POST", "/servlet/AuthenticationServlet?action=resetPassword", "token=" + token.group(1) + "&newPwd=Reset%2342x&confirmNewPwd=Reset%2342x", "application/x-www-form-urlencoded");
			// The reset answers status_code 4004, so the notice mail has to come from running its
			// task by hand below.
			assertEquals(4004, new JSONObject(reset[1]).getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"));
			JSONObject done = new JSONObject().put("from", "success_mail").put("userId", 1L).put("username", "administrator").put("email", "administrator@localhost");
			// Runs the PasswordResetNotificationTemplate task asynchronously with the JSON done as
			// its input; that task sends the second message.
			ResourcesUtil.getInstance().getTaskEngine().executeAsynchronously(ResourcesUtil.getInstance().getTaskClassName("PasswordResetNotificationTemplate"), 0L, null, null, -1, done, null);
			assertTrue(smtp.waitForIncomingEmail(10000, 2));
			assertEquals("Your password was reset", smtp.getReceivedMessages()[1].getSubject());
		}
		finally
		{
			// Runs even when an assertion fails, so later tests do not mail to this stopped
			// server.
			GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("SMTP_SERVER", "MAIL", "");
			smtp.stop();
		}
	}

	/** A mobile app's logout ends its key and is audited; the same logout again fails and is audited so. */
	@Test
	public void mobileLogoutIsAudited() throws Exception
	{
		String input = new JSONObject().put("username", "administrator").put("password", "administrator").toString();
		// The device-uid ties the key to this device, and the logout below names the device again.
		String[] signedIn = SDTestServer.request("POST", "/api/v3/app_resources/authenticate", "device-uid=phone-out&input_data=" + URLEncoder.encode(input, StandardCharsets.UTF_8), "application/x-www-form-urlencoded");
		String key = new JSONObject(signedIn[1]).getString("technician_key");
		// Audit rows are kept in a table per year; SUB_MODULE holds the outcome code: 200 for a
		// logout that worked, 500 for one that did not.
		String audited = "SELECT COUNT(*) FROM UserAuditLog_" + java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) + " WHERE ACTION = 'logout' AND SUB_MODULE = ?";
		// Counts are taken before the logouts, so only the increase of one each is asserted.
		long done = count(audited, "200");
		long failed = count(audited, "500");
		String logout = "device-uid=phone-out&AUTHTOKEN=" + key;
		assertEquals("success", new JSONObject(SDTestServer.request("POST", "/api/v3/app_resources/logout", logout, "application/x-www-form-urlencoded")[1]).getString("logout_status"));
		// The key was already ended by the first logout, so this one fails.
		assertEquals("failure", new JSONObject(SDTestServer.request("POST", "/api/v3/app_resources/logout", logout, "application/x-www-form-urlencoded")[1]).getString("logout_status"));
		assertEquals(done + 1, count(audited, "200"));
		assertEquals(failed + 1, count(audited, "500"));
	}

	/**
	 * Behind the two-factor layer (a plain stand-in that sets no POST_AUTHN_DATA): a passed second
	 * factor of a sign-in gives the app a key of its device; a failed one is answered with its data.
	 */
	@Test
	public void postMfaGivesTheKeyOfAPassedSecondFactor() throws Exception
	{
		// user_id 1 is the user the key is issued to, and the proxied device-uid header phone-mfa
		// is recorded with it.
		String[] passed = postMfa(new JSONObject().put("authn_result", "success").put("module_name", "Login").put("user_id", 1L));
		assertEquals(passed[1], "200", passed[0]);
		String key = new JSONObject(passed[1]).getString("technician_key");
		assertEquals("phone-mfa", MDHDB.value("SELECT DEVICE_UID FROM MobileAuthKey WHERE TECHNICIAN_KEY = ? AND USER_ID = 1", key));
		// Without a user_id, the failed result is passed back to the caller as its own data.
		String[] failed = postMfa(new JSONObject().put("authn_result", "failed").put("module_name", "Login"));
		assertEquals("400", failed[0]);
		assertEquals("failed", new JSONObject(failed[1]).getString("authn_result"));
	}

	private static String[] postMfa(JSONObject postAuthnData) throws Exception
	{
		StringWriter body = new StringWriter();
		PrintWriter writer = new PrintWriter(body);
		// A one-element array lets the lambda below record the status set on the response.
		int[] status = {200};
		// The request answers only the POST_AUTHN_DATA attribute and the device-uid header; every
		// other call gets null, or false or 0 for primitive types through proxy.
		HttpServletRequest request = proxy(HttpServletRequest.class, (name, args) -> "getAttribute".equals(name) && "POST_AUTHN_DATA".equals(args[0]) ? postAuthnData
			: "getHeader".equals(name) && "device-uid".equals(args[0]) ? "phone-mfa" : null);
		HttpServletResponse response = proxy(HttpServletResponse.class, (name, args) -> {
			if ("setStatus".equals(name))
			{
				status[0] = (Integer) args[0];
			}
			// Every write goes to one PrintWriter over a StringWriter, so the body can be read
			// back afterwards.
			return "getWriter".equals(name) ? writer : null;
		});
		// handlePostMfaCall is private, so it is reached by reflection on a fresh servlet
		// instance.
		Method handler = AuthenticationServlet.class.getDeclaredMethod("handlePostMfaCall", HttpServletRequest.class, HttpServletResponse.class);
		handler.setAccessible(true);
		handler.invoke(new AuthenticationServlet(), request, response);
		writer.flush();
		return new String[] {String.valueOf(status[0]), body.toString()};
	}

	/**
	 * Builds a dynamic proxy of one interface; every call is answered by the function, given the
	 * method name and arguments.
	 */
	private static <T> T proxy(Class<T> type, java.util.function.BiFunction<String, Object[], Object> answer)
	{
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
			Object value = answer.apply(m.getName(), a);
			// A null returned for a primitive type would fail on unboxing, so boolean methods get
			// false and others 0; isSecure, for example, answers false.
			return value != null || !m.getReturnType().isPrimitive() ? value : m.getReturnType() == boolean.class ? (Object) false : (Object) 0;
		}));
	}

	@Test
	public void anUnsignedSamlAnswerIsRefusedAndAudited() throws Exception
	{
		String table = "UserAuditLog_" + java.util.Calendar.getInstance().get(java.util.Calendar.YEAR);
		String audited = "SELECT COUNT(*) FROM " + table + " WHERE MODE = 'SAML' AND ACTION = 'login'";
		long before = count(audited);
		// A Response with no signature and no assertion; it is base64-encoded, then URL-encoded as
		// the SAMLResponse form field.
		String xml = "<samlp:Response xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" ID=\"r1\"/>";
		String[] answer = SDTestServer.request("POST", "/SamlResponseServlet", "SAMLResponse=" + URLEncoder.encode(java.util.Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8),
			"application/x-www-form-urlencoded");
		// The refusal is still a redirect, so the outcome is checked through the audit table.
		assertEquals("302", answer[0]);
		// the record is written after the redirect has been sent
		for (int i = 0; i < 50 && count(audited) == before; i++)
		{
			Thread.sleep(100);
		}
		assertEquals(before + 1, count(audited));
	}

	/**
	 * Treats an IllegalStateException from the query as zero rows, so a before-count can start at
	 * 0 and the next audit row counts as one more.
	 */
	private static long count(String sql, Object... params)
	{
		try
		{
			return MDHDB.<Number>value(sql, params).longValue();
		}
		catch (IllegalStateException noTableYet)
		{
			return 0;
		}
	}
}
