package com.adventnet.servicedesk.setup.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.servicedesk.test.SDTestServer;
import com.adventnet.servicedesk.utils.CoreDB;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

/** Sites at /SiteDef.do. (Adding and renaming as an admin need request.isUserInRole from the sign-in stand-in.) */
public class SiteDefActionTest
{
	private static final String NO_ROLES = "&roleDetails=" + URLEncoder.encode("{\"orgroles\":[{\"role_details\":[]}]}", StandardCharsets.UTF_8);

	@BeforeClass
	public static void startProgram() throws Exception
	{
		SDTestServer.start();
	}


	private static String post(String body) throws Exception
	{
		return SDTestServer.request("POST", "/SiteDef.do", body, "application/x-www-form-urlencoded")[1];
	}

	private static Long siteCount(String name)
	{
		return CoreDB.longValue("SELECT COUNT(*) FROM SDOrganization o JOIN SiteDefinition s ON s.SITEID = o.ORG_ID WHERE o.NAME = ?", name);
	}

	@Test
	public void requestersMayNotChangeSites() throws Exception
	{
		SDTestServer.signIn("guest");
		assertTrue(post("mode=add&siteName=Guest+Site" + NO_ROLES).contains("Not permitted"));
		assertEquals(Long.valueOf(0), siteCount("Guest Site"));
	}

	@Test
	public void administratorAddsASite() throws Exception
	{
		SDTestServer.signIn("administrator");
		post("mode=add&siteName=Admin+Site" + NO_ROLES);
		assertEquals(Long.valueOf(1), siteCount("Admin Site"));
	}
}
