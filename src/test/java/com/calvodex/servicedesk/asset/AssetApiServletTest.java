package com.calvodex.servicedesk.asset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.servicedesk.test.SDTestServer;

import java.net.CookieHandler;
import java.net.CookieManager;

import org.junit.Test;

/** /servlet/AssetApiServlet: the asset entity is not licensed, so it answers error 7001 and nothing more. */
public class AssetApiServletTest
{
	@Test
	public void unlicensedAssetModuleIsRefused() throws Exception
	{
		SDTestServer.start();
		CookieHandler.setDefault(new CookieManager());
		assertEquals("302", SDTestServer.request("POST", "/j_security_check", "j_username=administrator&j_password=administrator", "application/x-www-form-urlencoded")[0]);
		String[] r = SDTestServer.request("GET", "/servlet/AssetApiServlet?module=get_configurations", null, null);
		assertEquals(r[1], "200", r[0]);
		assertTrue(r[1], r[1].contains("7001"));
		assertFalse(r[1], r[1].contains("configurations\""));
	}
}
