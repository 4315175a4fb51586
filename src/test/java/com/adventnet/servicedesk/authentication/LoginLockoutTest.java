/*
 * Checks account lockout through real sign-ins on the test server. login writes a user with a
 * known password straight into the database, and signIn posts the credentials with no cookies kept
 * from an earlier attempt. One test counts failures around the limit and then backdates the
 * bad-login record. The other turns the global locking flag off and always turns it back on,
 * because that setting is shared with the lockout test.
 */
package com.adventnet.servicedesk.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.servicedesk.test.SDTestServer;
import com.calvodex.mdh.MDHDB;

import java.net.CookieHandler;
import java.net.CookieManager;

import org.junit.BeforeClass;
import org.junit.Test;

/** Bad sign-ins on /j_security_check up to the profile's limit lock the account until the unlock interval passes. */
public class LoginLockoutTest
{
	@BeforeClass
	public static void startProgram() throws Exception
	{
		SDTestServer.start();
	}

	private static long login(String name) throws Exception
	{
		// Builds user, login, account on service 1, salted SHA-512 password and the
		// account-password link in that order, because each insert needs the key the previous one
		// returned. The account id is returned because the lock tables are keyed by it.
		long userId = MDHDB.<Number>value("INSERT INTO AaaUser (FIRST_NAME) VALUES (?) RETURNING USER_ID", name).longValue();
		long loginId = MDHDB.<Number>value("INSERT INTO AaaLogin (USER_ID, NAME, DOMAINNAME) VALUES (?, ?, '-') RETURNING LOGIN_ID", userId, name).longValue();
		long accountId = MDHDB.<Number>value("INSERT INTO AaaAccount (LOGIN_ID, SERVICE_ID) VALUES (?, 1) RETURNING ACCOUNT_ID", loginId).longValue();
		long passwordId = MDHDB.<Number>value("INSERT INTO AaaPassword (PASSWORD, SALT, ALGORITHM, CREATEDTIME) VALUES (?, 's', 'SHA-512', 0) RETURNING PASSWORD_ID",
			AuthUtil.getEncryptedPassword("secret", "s", "SHA-512")).longValue();
		MDHDB.update("INSERT INTO AaaAccPassword (ACCOUNT_ID, PASSWORD_ID) VALUES (?, ?)", accountId, passwordId);
		return accountId;
	}

	private static String[] signIn(String name, String password) throws Exception
	{
		// Sets a fresh JVM-wide cookie manager for each attempt, so no session from an earlier
		// successful sign-in is sent along.
		CookieHandler.setDefault(new CookieManager());
		return SDTestServer.request("POST", "/j_security_check", "j_username=" + name + "&j_password=" + password, "application/x-www-form-urlencoded");
	}

	@Test
	public void fiveBadPasswordsLockUntilTheIntervalPasses() throws Exception
	{
		// The nanoTime suffix gives each run a user name that no earlier run's rows use.
		String name = "lockme" + System.nanoTime();
		long accountId = login(name);
		for (int i = 0; i < 4; i++)
		{
			assertEquals("401", signIn(name, "wrong")[0]);
		}
		// Four failures stay under the limit of five. The good sign-in resets the count, so the
		// next five failures start from zero and the fifth reaches the limit.
		assertEquals("a good sign-in below the limit clears the count", "302", signIn(name, "secret")[0]);
		for (int i = 0; i < 5; i++)
		{
			assertEquals("401", signIn(name, "wrong")[0]);
		}
		String[] locked = signIn(name, "secret");
		assertEquals("401", locked[0]);
		assertTrue(locked[1], locked[1].contains("Account locked"));
		assertEquals(1L, MDHDB.<Number>value("SELECT COUNT(*) FROM LockedAccountDetails WHERE ACCOUNT_ID = ? AND IS_ACCOUNT_LOCKED", accountId).longValue());

		// Moves the last bad-login time 31 minutes (1,860,000 ms) into the past, one minute beyond
		// the interval, rather than waiting it out.
		MDHDB.update("UPDATE AaaAccBadLoginStatus SET UPDATEDTIME = ? WHERE ACCOUNT_ID = ?", System.currentTimeMillis() - 31 * 60000L, accountId);
		assertEquals("the 30-minute unlock interval has passed", "302", signIn(name, "secret")[0]);
		assertEquals(0L, MDHDB.<Number>value("SELECT COUNT(*) FROM LockedAccountDetails WHERE ACCOUNT_ID = ?", accountId).longValue());
	}

	@Test
	public void noLockWhileBadLoginLockingIsOff() throws Exception
	{
		String name = "nolock" + System.nanoTime();
		login(name);
		MDHDB.update("UPDATE GlobalConfig SET PARAMVALUE = 'false' WHERE CATEGORY = 'SECURITY_SETTINGS' AND PARAMETER = 'IS_BAD_LOGIN_CONFIGURED'");
		try
		{
			for (int i = 0; i < 6; i++)
			{
				assertEquals("401", signIn(name, "wrong")[0]);
			}
			assertEquals("302", signIn(name, "secret")[0]);
		}
		finally
		{
			// Runs in finally so that a failed assertion still leaves locking on for the lockout
			// test, whose run order is not fixed.
			MDHDB.update("UPDATE GlobalConfig SET PARAMVALUE = 'true' WHERE CATEGORY = 'SECURITY_SETTINGS' AND PARAMETER = 'IS_BAD_LOGIN_CONFIGURED'");
		}
	}
}
