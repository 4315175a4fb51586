/*
 * Creates a user with two stored passwords, signs in as that user, and asks the server to judge
 * candidate passwords through check. check encrypts each candidate with the server's public RSA
 * key before sending it. The helper password writes a hashed password row and links it to the
 * account. The account and its passwords must exist, and the user must be signed in, before check
 * is called.
 */
package com.calvodex.servicedesk.setup.util;

import static org.junit.Assert.assertEquals;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.servicedesk.test.SDTestServer;
import com.calvodex.mdh.MDHDB;
import com.calvodex.servicedesk.security.SecurityUtil;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

import org.json.JSONObject;
import org.junit.Test;

/** The password rule of the security settings at /servlet/AuthenticationServlet?action=checkNewPwd: a profile remembering old passwords refuses them and the current one. */
public class PasswordPolicyTest
{
	private static String check(String password) throws Exception
	{
		// The public key arrives Base64-encoded in X.509 form, which X509EncodedKeySpec turns into
		// an RSA key.
		byte[] key = Base64.getDecoder().decode(SecurityUtil.getInstance().getRSAPublicKey());
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key)));
		// The ciphertext is Base64-encoded and put under newPwd. The JSON is URL-encoded below
		// because it travels as the input_data query parameter.
		String input = new JSONObject().put("newPwd", Base64.getEncoder().encodeToString(cipher.doFinal(password.getBytes(StandardCharsets.UTF_8)))).toString();
		String[] r = SDTestServer.request("GET", "/servlet/AuthenticationServlet?action=checkNewPwd&input_data=" + URLEncoder.encode(input, StandardCharsets.UTF_8), null, null);
		// r[0] is the HTTP status and r[1] the body; the body is the failure message, so a refusal
		// shows what the server answered.
		assertEquals(r[1], "200", r[0]);
		return new JSONObject(r[1]).getString("status");
	}

	private static void password(long accountId, String password, long created) throws Exception
	{
		// Every password is hashed with the fixed salt s and SHA-512 through AuthUtil. The test
		// treats the row created at 2 (the name) as current and the row at 1 as remembered.
		long passwordId = MDHDB.<Number>value("INSERT INTO AaaPassword (PASSWORD, SALT, ALGORITHM, CREATEDTIME, PASSWDPROFILE_ID) VALUES (?, 's', 'SHA-512', ?, 2) RETURNING PASSWORD_ID",
			AuthUtil.getEncryptedPassword(password, "s", "SHA-512"), created).longValue();
		MDHDB.update("INSERT INTO AaaAccPassword (ACCOUNT_ID, PASSWORD_ID) VALUES (?, ?)", accountId, passwordId);
	}

	@Test
	public void currentAndRememberedPasswordsAreRefusedAndANewOneAccepted() throws Exception
	{
		// nanoTime keeps the login name unique across runs, and the name doubles as the current
		// password.
		String name = "pwpolicy" + System.nanoTime();
		long userId = MDHDB.<Number>value("INSERT INTO AaaUser (FIRST_NAME) VALUES (?) RETURNING USER_ID", name).longValue();
		long loginId = MDHDB.<Number>value("INSERT INTO AaaLogin (USER_ID, NAME, DOMAINNAME) VALUES (?, ?, '-') RETURNING LOGIN_ID", userId, name).longValue();
		long accountId = MDHDB.<Number>value("INSERT INTO AaaAccount (LOGIN_ID, SERVICE_ID) VALUES (?, 1) RETURNING ACCOUNT_ID", loginId).longValue();
		password(accountId, "Old#Secret1", 1);
		password(accountId, name, 2);
		SDTestServer.signIn(name);
		assertEquals("Failure", check(name));
		assertEquals("Failure", check("Old#Secret1"));
		assertEquals("Success", check("An0ther#Secret"));
	}
}
