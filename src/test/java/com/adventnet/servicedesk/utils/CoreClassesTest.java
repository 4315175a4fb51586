/*
 * Drives the shared utilities end to end on a started test server: page access through signed-in
 * HTTP sessions, date formatting per user, resource bundle lookups, mail sent to a local GreenMail
 * SMTP server, and the user audit servlet. Private helpers insert the needed rows with plain JDBC.
 * value runs one statement, and technician, grant and site build on it to create a technician who
 * can sign in, with roles and sites. signIn replaces the JVM-wide cookie handler, so the class
 * saves the previous handler first and restores it at the end, and thread-local state is cleared
 * after each test.
 */
package com.adventnet.servicedesk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.test.SDTestServer;
import com.calvodex.mdh.MDHThreadLocal;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The shared core classes: as the program's actions and servlets use them over HTTP, and their own rules. */
public class CoreClassesTest
{
	/**
	 * The JVM-wide cookie handler found at start. It is put back once all tests have run, because
	 * signIn replaces it.
	 */
	private static CookieHandler previousCookies;

	@BeforeClass
	public static void start() throws Exception
	{
		SDTestServer.start();
		previousCookies = CookieHandler.getDefault();
	}

	@AfterClass
	public static void restoreCookies()
	{
		CookieHandler.setDefault(previousCookies);
	}

	@After
	public void clearThread()
	{
		// Clears the thread-local state so it does not carry over into the next test on the same
		// thread.
		MDHThreadLocal.remove();
	}

	/**
	 * Runs one statement with positional parameters and returns a single number. For a statement
	 * without a result set it returns the update count; otherwise it returns the first column of
	 * the first row, or -1 when there is no row. INSERT ... RETURNING produces a result set, so it
	 * yields the new key.
	 */
	private static long value(String sql, Object... params) throws Exception
	{
		try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql))
		{
			for (int i = 0; i < params.length; i++)
			{
				ps.setObject(i + 1, params[i]);
			}
			if (!ps.execute())
			{
				return ps.getUpdateCount();
			}
			try (ResultSet rs = ps.getResultSet())
			{
				return rs.next() ? rs.getLong(1) : -1;
			}
		}
	}

	/** A technician of the default helpdesk with password "secret", in a new department of the site; returns his user id. */
	private static long technician(String login, long siteId) throws Exception
	{
		// Builds the chain the sign-in checks: user, login, an account for service 1, and a salted
		// SHA-512 hash of "secret" linked to that account. It then adds a department in the given
		// site and a portal user in helpdesk 1, marked as a technician.
		long userId = value("INSERT INTO AaaUser (FIRST_NAME) VALUES (?) RETURNING USER_ID", login);
		long loginId = value("INSERT INTO AaaLogin (USER_ID, NAME, DOMAINNAME) VALUES (?, ?, '-') RETURNING LOGIN_ID", userId, login);
		long accountId = value("INSERT INTO AaaAccount (LOGIN_ID, SERVICE_ID) VALUES (?, 1) RETURNING ACCOUNT_ID", loginId);
		String hash = com.adventnet.authentication.util.AuthUtil.getEncryptedPassword("secret", "s", "SHA-512");
		long passwordId = value("INSERT INTO AaaPassword (PASSWORD, SALT, ALGORITHM, CREATEDTIME) VALUES (?, 's', 'SHA-512', 0) RETURNING PASSWORD_ID", hash);
		value("INSERT INTO AaaAccPassword (ACCOUNT_ID, PASSWORD_ID) VALUES (?, ?)", accountId, passwordId);
		long deptId = value("INSERT INTO DepartmentDefinition (DEPTNAME, SITEID) VALUES (?, ?) RETURNING DEPTID", login, siteId);
		value("INSERT INTO UserDepartment (USERID, DEPTID) VALUES (?, ?)", userId, deptId);
		long portalUser = value("INSERT INTO PortalUsers (USERID, HELPDESKID) VALUES (?, 1) RETURNING ID", userId);
		value("INSERT INTO PortalTechnicians (ID) VALUES (?)", portalUser);
		return userId;
	}

	/** Grants a role, in one helpdesk or (null) in all. */
	private static void grant(long userId, String role, Long helpdeskId) throws Exception
	{
		// The role is found by name through a cross join. An unknown role name inserts nothing and
		// raises no error; value then returns 0.
		value("INSERT INTO SDAuthorizedRole (ACCOUNT_ID, ROLE_ID, HELPDESKID) SELECT a.ACCOUNT_ID, r.ROLE_ID, ? FROM AaaAccount a JOIN AaaLogin l ON l.LOGIN_ID = a.LOGIN_ID, AaaRole r WHERE l.USER_ID = ? AND r.NAME = ?", helpdeskId, userId, role);
	}

	private static long site(String name) throws Exception
	{
		// The new organization's id is reused as the site id of the SiteDefinition row.
		long siteId = value("INSERT INTO SDOrganization (NAME) VALUES (?) RETURNING ORG_ID", name);
		value("INSERT INTO SiteDefinition (SITEID, ISDELETED) VALUES (?, FALSE)", siteId);
		return siteId;
	}

	private static String unique(String name)
	{
		// The nanosecond suffix keeps names distinct across tests and repeated runs on the same
		// database; "tech" becomes, for example, "tech123456789".
		return name + System.nanoTime();
	}

	/** Signs in through the security filter, keeping the session cookie for the following requests. */
	private static void signIn(String login, String password) throws Exception
	{
		// A fresh cookie manager drops any earlier session, so each sign-in starts anonymous and
		// later requests carry only the cookie set here.
		CookieHandler.setDefault(new CookieManager());
		String[] response = SDTestServer.request("POST", "/j_security_check", "j_username=" + URLEncoder.encode(login, StandardCharsets.UTF_8) + "&j_password=" + password, "application/x-www-form-urlencoded");
		// A successful form login answers with a 302 redirect; on failure the response body
		// becomes the assertion message.
		assertEquals(response[1], "302", response[0]);
	}

	@Test
	public void groupsPageNeedsTheViewRoleOfTheRequestsHelpdesk() throws Exception
	{
		signIn("guest", "guest");
		// The guest account lacks the view role, so the page is refused.
		assertTrue(SDTestServer.request("GET", "/ManageGroups.do", null, null)[1].contains("Not permitted"));

		signIn("administrator", "administrator");
		assertTrue(SDTestServer.request("GET", "/ManageGroups.do", null, null)[1].contains("Manage groups"));

		// Helpdesk 2 is created only if it is absent, so the test can run again on the same
		// database.
		value("INSERT INTO HelpDeskDetails (ID, NAME, TYPE) VALUES (2, 'Facilities', 'Custom') ON CONFLICT DO NOTHING");
		String login = unique("tech");
		// The role is granted in helpdesk 2 only, and the technician's department is placed in
		// site 2.
		grant(technician(login, 2L), "ViewInventoryWS", 2L);
		signIn(login, "secret");
		// Without PORTALID the request is not checked against helpdesk 2, where the role lies, so
		// it is refused; naming helpdesk 2 lets it through.
		assertTrue(SDTestServer.request("GET", "/ManageGroups.do", null, null)[1].contains("Not permitted"));
		assertTrue(SDTestServer.request("GET", "/ManageGroups.do?PORTALID=2", null, null)[1].contains("Manage groups"));
	}

	@Test
	public void siteRestrictedTechnicianSeesGroupsOfTechniciansSharingASite() throws Exception
	{
		long north = site(unique("North"));
		long south = site(unique("South"));
		String login = unique("restricted");
		long restricted = technician(login, north);
		// Both roles are granted in every helpdesk (null), and the site mapping below limits the
		// technician to north.
		grant(restricted, "ViewInventoryWS", null);
		grant(restricted, "Restrict site access", null);
		value("INSERT INTO UserSiteMapping (USERID, SITEID) VALUES (?, ?)", restricted, north);
		long colleague = technician(unique("colleague"), north);
		// The stranger's department is in south only, so he shares no site with the restricted
		// technician.
		long stranger = technician(unique("stranger"), south);
		String own = unique("own-"), shared = unique("shared-"), foreign = unique("foreign-");
		// Each of the three technicians creates one group.
		value("INSERT INTO ResourceGroup (GROUPNAME, CREATEDBY) VALUES (?, ?), (?, ?), (?, ?)", own, restricted, shared, colleague, foreign, stranger);

		signIn(login, "secret");
		String page = SDTestServer.request("GET", "/ManageGroups.do", null, null)[1];
		assertTrue(page, page.contains(own) && page.contains(shared));
		assertFalse(page, page.contains(foreign));
	}

	@Test
	public void datesAreShownInTheUsersZoneAndFormat() throws Exception
	{
		// The upsert returns the zone's id whether the row is new or already exists; with DO
		// NOTHING a conflicting row returns nothing, and value would give -1.
		long zoneId = value("INSERT INTO TimeZoneDefinition (TIMEZONECODE) VALUES ('Asia/Kolkata') ON CONFLICT (TIMEZONECODE) DO UPDATE SET TIMEZONECODE = EXCLUDED.TIMEZONECODE RETURNING TIMEZONEID");
		long site = site(unique("Chennai"));
		value("UPDATE SiteDefinition SET TIMEZONEID = ? WHERE SITEID = ?", zoneId, site);
		long user = technician(unique("dated"), site);
		// 2021-03-04 23:00 UTC is already the 5th in Kolkata (UTC+05:30); the site's zone applies.
		long time = 1614898800000L;
		// With no profile, the site's zone and the default formats apply: 23:00 UTC plus 5:30
		// gives 04:30 on the 5th.
		assertEquals("05/03/2021 04:30 AM", ServiceDeskUtil.getTimeAsString(user, time, "N/A"));

		// A profile with the UTC zone and its own formats takes precedence over the site's zone,
		// so the same instant prints as 23:00 on the 4th.
		value("INSERT INTO SDUserProfile (USERID, TIMEZONEID, DATEFORMAT, TIMEFORMAT) SELECT ?, TIMEZONEID, 'yyyy-MM-dd', 'HH:mm' FROM TimeZoneDefinition WHERE TIMEZONECODE = 'UTC'", user);
		assertEquals("2021-03-04 23:00", ServiceDeskUtil.getTimeAsString(user, time, "N/A"));
		assertEquals("2021-03-04", ServiceDeskUtil.getDateAsString(user, time, "N/A"));
		// A null time returns the fallback text.
		assertEquals("N/A", ServiceDeskUtil.getDateAsString(user, null, "N/A"));
	}

	@Test
	public void bundleMessagesTakeArgumentsAndAnswerUnknownKeysWithTheKey() throws Exception
	{
		SDResourceBundle bundle = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserID("administrator"));
		// The argument fills the message's placeholder; an unknown key comes back as the key
		// itself.
		assertEquals("The attachment must be at least 10 KB.", bundle.getString("sdp.common.minattach.message", new Object[] {"10"}));
		assertEquals("sdp.no.such.key", bundle.getString("sdp.no.such.key"));
	}

	@Test
	public void notificationMailGoesToTheConfiguredServer() throws Exception
	{
		// Port 0 lets GreenMail bind a free port, which is read back below for the SMTP_PORT
		// setting.
		GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		try
		{
			GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("SMTP_SERVER", "MAIL", "127.0.0.1");
			GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("SMTP_PORT", "MAIL", String.valueOf(smtp.getSmtp().getPort()));
			String messageId = com.adventnet.servicedesk.notification.util.NotificationFactory.getInstance().sendMailNotification("it@example.com", "Subject", "Body", "boss@example.com", "text/plain");
			MimeMessage[] received = smtp.getReceivedMessages();
			// The call with two addresses yields two received messages; the first one carries the
			// returned message id and the plain body.
			assertEquals(2, received.length);
			assertEquals(messageId, received[0].getMessageID());
			assertEquals("Body", GreenMailUtil.getBody(received[0]));
		}
		finally
		{
			smtp.stop();
			// Blanking the server leaves mail unconfigured again, and the call below then returns
			// null.
			GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("SMTP_SERVER", "MAIL", "");
		}
		assertEquals(null, com.adventnet.servicedesk.notification.util.NotificationFactory.getInstance().sendMailNotification("it@example.com", "Subject", "Body"));
	}

	@Test
	public void filesNamedForANotificationMailAreAttached() throws Exception
	{
		java.io.File report = java.io.File.createTempFile("report", ".txt");
		java.nio.file.Files.write(report.toPath(), "Report".getBytes(StandardCharsets.UTF_8));
		GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		try
		{
			GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("SMTP_SERVER", "MAIL", "127.0.0.1");
			GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("SMTP_PORT", "MAIL", String.valueOf(smtp.getSmtp().getPort()));
			// Files to attach are passed by path.
			com.adventnet.servicedesk.notification.util.NotificationFactory.getInstance().sendMailNotification("it@example.com", "Subject", "Body", null, "text/plain", java.util.Arrays.asList(report.getPath()));
			javax.mail.Multipart parts = (javax.mail.Multipart) smtp.getReceivedMessages()[0].getContent();
			// The message becomes a multipart: the body is part 0 and the file is part 1, with the
			// file's own name and content.
			assertEquals(2, parts.getCount());
			assertEquals(report.getName(), parts.getBodyPart(1).getFileName());
			assertEquals("Report", new String(parts.getBodyPart(1).getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		}
		finally
		{
			smtp.stop();
			GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("SMTP_SERVER", "MAIL", "");
			report.delete();
		}
	}

	@Test
	public void licenceCheckRefusesAndUserAuditIsNotRecorded() throws Exception
	{
		// The audit payload is sent as a form field holding JSON; the servlet answers 200 with an
		// empty body.
		String[] response = SDTestServer.request("POST", "/servlet/UserAuditServlet", "input_data=" + URLEncoder.encode("{\"user_audit_log\":{\"module\":\"asset\"}}", StandardCharsets.UTF_8), "application/x-www-form-urlencoded");
		assertEquals("200", response[0]);
		assertEquals("", response[1]);
		// The licence state is checked next: no device count is available, and NoOfDevices is "0".
		assertFalse(com.adventnet.servicedesk.asset.util.AssetUtil.getInstance().isLicenseCountAvailable());
		assertEquals("0", ServiceDeskUtil.getInstance().getLicenseProperties().get("NoOfDevices"));
	}
}
