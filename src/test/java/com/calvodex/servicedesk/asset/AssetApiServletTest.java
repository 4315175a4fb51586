/*
 * Checks the asset API servlet over HTTP after a form login, then calls the utilities it uses
 * directly with the thread's user and helpdesk set. Over HTTP the servlet stops at its licence
 * check; the direct calls show what lies behind it: the left navigation with asset groups, the
 * details of two seeded resource states and the values the configurations module reads. Each test
 * starts the server itself, so none relies on a set-up method.
 */
package com.calvodex.servicedesk.asset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.servicedesk.asset.util.WebRemoteUtil;
import com.adventnet.servicedesk.setup.util.ADUtil;
import com.adventnet.servicedesk.setup.util.ResourceStateInfoUtil;
import com.adventnet.servicedesk.test.SDTestServer;
import com.adventnet.servicedesk.utils.CoreDB;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.utils.AssetAPIRequestUtil;
import com.calvodex.sdpod.v3api.utils.AssetLeftNavApiUtil;
import com.calvodex.sdpod.v3api.utils.AssetTableUtil;

import java.net.CookieHandler;
import java.net.CookieManager;

import org.json.JSONObject;
import org.junit.Test;

/**
 * /servlet/AssetApiServlet: the asset entity is not licensed, so it answers error 7001 and nothing
 * more; behind that check its modules answer the left navigation and a state's details.
 */
public class AssetApiServletTest
{
	@Test
	public void unlicensedAssetModuleIsRefused() throws Exception
	{
		SDTestServer.start();
		// The default CookieManager keeps the session cookie the login sets, so the next request
		// is made as the logged-in administrator.
		CookieHandler.setDefault(new CookieManager());
		// A successful form login answers with a 302 redirect.
		assertEquals("302", SDTestServer.request("POST", "/j_security_check", "j_username=administrator&j_password=administrator", "application/x-www-form-urlencoded")[0]);
		String[] r = SDTestServer.request("GET", "/servlet/AssetApiServlet?module=get_configurations", null, null);
		assertEquals(r[1], "200", r[0]);
		// 7001 appears in the body although the HTTP status is 200.
		assertTrue(r[1], r[1].contains("7001"));
		// The configurations key must be absent, so the refusal carries no data from past the
		// check.
		assertFalse(r[1], r[1].contains("configurations\""));
	}

	/** The left navigation of the asset modules (with the asset groups) and the details of the seeded Disposed state (id 5) and In Use, as the servlet answers them past its licence check. */
	@Test
	public void leftNavigationAndStateDetailsBehindTheLicenceCheck() throws Exception
	{
		SDTestServer.start();
		MDHThreadLocal.setUserId(1L);
		MDHThreadLocal.setHelpdeskId(1L);
		// A static group with a unique name, whose id must appear in the navigation's group link.
		Long group = CoreDB.insert("INSERT INTO ResourceGroup (GROUPNAME, ISSTATICGROUP) VALUES (?, TRUE) RETURNING GROUPID", "nav-" + System.nanoTime());
		// Builds the navigation as a GET result without going through the servlet.
		JSONObject nav = AssetLeftNavApiUtil.getInstance().getAssetLeftNav().getResultJSON(EntityOperation.GET);
		assertTrue(nav.toString(), nav.getJSONObject("asset_left_nav").toString().contains("asset_workstations"));
		assertTrue(nav.toString(), nav.getJSONObject("asset_left_nav").toString().contains("/GroupListView.do?mode=get&Group=" + group));
		JSONObject state = ResourceStateInfoUtil.getInstance().getResourceStateDetails(5L);
		assertEquals("Disposed", state.getString("name"));
		assertEquals(5L, state.getLong("id"));
		// Disposed keeps scanning enabled but drops ownership.
		assertTrue(state.getBoolean("is_scan_enabled"));
		assertFalse(state.getBoolean("maintain_ownership"));
		// an owner given to an asset moves it to In Use (id 1), which keeps ownership
		assertTrue(ResourceStateInfoUtil.getInstance().getResourceStateDetails(1L).getBoolean("maintain_ownership"));
	}

	/**
	 * get_configurations past the licence check, read as the servlet reads them (inline in its doGet)
	 * for the administrator of a fresh install: the web-remote clean-up days of the settings, subforms not
	 * reordered, no restriction to sites, and, being an administrator, no directory import yet (a
	 * last import time of 0) and the import page, as no access of his is restricted.
	 */
	@Test
	public void configurationsBehindTheLicenceCheck() throws Exception
	{
		SDTestServer.start();
		MDHThreadLocal.setUserId(1L);
		MDHThreadLocal.setHelpdeskId(1L);
		// The clean-up days returned must equal the WEBREMOTE CLEANUP setting read straight from
		// the table.
		assertEquals(CoreDB.value("SELECT PARAMVALUE FROM GlobalConfig WHERE CATEGORY = 'WEBREMOTE' AND PARAMETER = 'CLEANUP'"), WebRemoteUtil.getInstance().getWebRemoteCleanUpDays());
		assertFalse(AssetTableUtil.getInstance().reorderSubform());
		ServiceDeskUtil util = ServiceDeskUtil.getInstance();
		assertFalse(util.isRestrictedAccess("Assets", AssetAPIRequestUtil.getUserID()));
		assertTrue(util.isUserContainsRole("SDAdmin"));
		// The stored last import time is a string parsed as a long; 0 means no directory import
		// has run.
		assertEquals(0L, (long) Long.valueOf(ADUtil.getInstance().getADConfigDetails().get("LAST_IMPORTED_AT")));
		// The form without arguments checks the current user's overall restriction.
		assertFalse(util.isRestrictedAccess());
	}
}
