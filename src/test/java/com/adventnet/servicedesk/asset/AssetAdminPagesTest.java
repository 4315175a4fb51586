/*
 * Drives the asset admin pages and the DC bundling thread of a running test server, signed in as
 * administrator, and checks each result in the database through CoreDB. Page tests go through the
 * get helper, which returns the body only after asserting a 200 status. The sync and download
 * tests run DCBundlingThread tasks directly on the test thread. Several tests upsert the shared
 * 'UEM Products' IntegrationService row to point at a local HttpServer on a free port, or at port
 * 1, and record what the program sends there. The DCBundlingUtil status, the UEMMetaDataUtil flags
 * and the database rows carry over between tests, so tests that change them put the saved values
 * back in finally blocks.
 */
package com.adventnet.servicedesk.asset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.adventnet.servicedesk.test.SDTestServer;
import com.adventnet.servicedesk.utils.CoreDB;
import com.calvodex.servicedesk.asset.thread.DCBundlingThread;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.helpdesk.util.UEMMetaDataUtil;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** Admin pages of the asset settings and the endpoint-management set-up thread. */
public class AssetAdminPagesTest
{
	/**
	 * Runs once before any test method: the server is started, then the administrator is signed
	 * in, and every page request below relies on both.
	 */
	@BeforeClass
	public static void startProgram() throws Exception
	{
		SDTestServer.start();
		SDTestServer.signIn("administrator");
	}

	/**
	 * SDTestServer.request answers with the status code in r[0] and the body in r[1]; the body is
	 * passed as the assertion message, so a failing status shows the page that came back.
	 */
	private static String get(String path) throws Exception
	{
		String[] r = SDTestServer.request("GET", path, null, null);
		assertEquals(r[1], "200", r[0]);
		return r[1];
	}

	/** A remote-control method is switched off and on again; an id that is no number fails. */
	@Test
	public void remoteControlMethodIsSwitchedOffAndOn() throws Exception
	{
		// The RdsMethods id is looked up by name rather than fixed, so the test holds whatever id
		// the seeded 'Web Remote' row has.
		Long webRemote = CoreDB.longValue("SELECT RDSID FROM RdsMethods WHERE NAME = 'Web Remote'");
		String view = get("/RCSettings.do");
		// The viewed page must carry the viewRCSettings forward and the method name with its
		// quotes HTML-escaped as &quot;.
		assertTrue(view, view.contains("id=\"forward\">viewRCSettings<") && view.contains("NAME=&quot;Web Remote&quot;"));
		JSONObject off = new JSONObject(get("/RCSettings.do?action=changeStatus&changeStatus=false&rdsId=" + webRemote));
		assertEquals("SUCCESS", off.getString("STATUS"));
		assertEquals(Boolean.FALSE, CoreDB.value("SELECT ISENABLED FROM RdsMethods WHERE RDSID = ?", webRemote));
		get("/RCSettings.do?action=changeStatus&changeStatus=true&rdsId=" + webRemote);
		assertEquals(Boolean.TRUE, CoreDB.value("SELECT ISENABLED FROM RdsMethods WHERE RDSID = ?", webRemote));
		// A non-numeric rdsId still comes back with HTTP 200, because get asserts that, and the
		// failure is reported only in the STATUS field.
		assertEquals("FAILED", new JSONObject(get("/RCSettings.do?action=changeStatus&changeStatus=true&rdsId=x")).getString("STATUS"));
	}

	/** The dynamic-group pop-up offers the product types below the top level as a choice, the shipped ones among them. */
	@Test
	public void dynamicGroupPopUpOffersProductTypes() throws Exception
	{
		String page = get("/DynamicGroupPopUp.do?selVal=1");
		assertTrue(page, page.contains("criteria=Product Type"));
		// Precondition on the seeded data: no component type that has an internal name and an
		// entity definition may lack a hierarchy level.
		assertEquals(Long.valueOf(0), CoreDB.longValue("SELECT COUNT(*) FROM ComponentType c WHERE INTERNALNAME IS NOT NULL AND HIERARCHY_LEVEL IS NULL AND EXISTS (SELECT 1 FROM EntityDefinition e WHERE e.ENTITY_ID = c.COMPONENTTYPEID)"));
		// Counts "isVipUser=" occurrences in the page: split with limit -1 keeps trailing empty
		// pieces, so n occurrences give n+1 pieces, e.g. 4 occurrences give 5 pieces, hence 4. In
		// SQL, HIERARCHY_LEVEL <> 1 leaves out NULL levels as well as level 1.
		assertEquals(CoreDB.longValue("SELECT COUNT(*) FROM ComponentType WHERE HIERARCHY_LEVEL <> 1"), Long.valueOf(page.split("isVipUser=", -1).length - 1));
		// A non-numeric selVal yields a page without any criteria entry.
		assertFalse(get("/DynamicGroupPopUp.do?selVal=x").contains("criteria="));
	}

	/** Without an answering endpoint-management server its menu is refused with a failure. */
	@Test
	public void endpointManagerMenuFailsWithoutTheServer() throws Exception
	{
		// The upsert keeps the test repeatable whether or not another test has already created the
		// row; port 1 on localhost is where the program is sent to look for the server.
		CoreDB.update("INSERT INTO IntegrationService (NAME, IS_INTEGRATED, CONFIGURATION) VALUES ('UEM Products', TRUE, ?)"
				+ " ON CONFLICT (NAME) DO UPDATE SET IS_INTEGRATED = TRUE, CONFIGURATION = EXCLUDED.CONFIGURATION", "{\"protocol\":\"http\",\"server\":\"localhost\",\"port\":1}");
		// The body is trimmed before parsing, and the failure is read from response_status.status.
		JSONObject answer = new JSONObject(get("/DCHomePage.do?operation=loadDCdropdown").trim());
		assertEquals("failure", answer.getJSONObject("response_status").getString("status"));
	}

	/** Editing a product in use asks to confirm, naming whether purchase orders, requests or both hold it. */
	@Test
	public void productEditConfirmationNamesItsPurchases() throws Exception
	{
		// The new product starts without any purchase order or request, so the first call must
		// answer without a message.
		Long product = CoreDB.insert("INSERT INTO ComponentDefinition (COMPONENTNAME) VALUES ('ah-bought') RETURNING COMPONENTID");
		String path = "/servlet/AdminApiServlet?action=get_product_po_pr_associations&id=" + product
				+ "&old_product_name=a&new_product_name=b&old_producttype_id=1&new_producttype_id=1";
		assertFalse(new JSONObject(get(path)).has("message"));
		Long po = CoreDB.insert("INSERT INTO PurchaseOrder DEFAULT VALUES RETURNING PURCHASEORDERID");
		CoreDB.update("INSERT INTO PurchaseOrderItem (PURCHASEORDERID, COMPONENTID) VALUES (?, ?)", po, product);
		// After the purchase-order link a message must appear; its wording is not checked, only
		// that it differs from the one with both links.
		String poOnly = new JSONObject(get(path)).getString("message");
		Long pr = CoreDB.insert("INSERT INTO PurchaseRequest DEFAULT VALUES RETURNING REQUESTID");
		CoreDB.update("INSERT INTO PRRequestedItems (REQUESTID, COMPONENTID) VALUES (?, ?)", pr, product);
		String both = new JSONObject(get(path)).getString("message");
		assertFalse(poOnly + " / " + both, poOnly.equals(both));
	}

	/**
	 * The backlog sync hands each waiting technician to the server and empties the backlog; while
	 * the server does not answer, the technician stays in it.
	 */
	@Test
	public void technicianBacklogSyncFollowsTheServer() throws Exception
	{
		// The list is filled by the server's handler thread and read only after server.stop, once
		// the sync has returned.
		List<String> received = new ArrayList<>();
		// Port 0 lets the system pick a free port, read back through getAddress when the
		// configuration is written.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/api/1.4/sdp/technicians", exchange -> {
			received.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			byte[] bytes = "{\"status\":\"success\",\"message_response\":{}}".getBytes(StandardCharsets.UTF_8);
			// The fixed length given to sendResponseHeaders must match the bytes written next, or
			// the exchange is cut short.
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		CoreDB.update("INSERT INTO IntegrationService (NAME, IS_INTEGRATED, CONFIGURATION) VALUES ('UEM Products', TRUE, ?)"
				+ " ON CONFLICT (NAME) DO UPDATE SET IS_INTEGRATED = TRUE, CONFIGURATION = EXCLUDED.CONFIGURATION",
				"{\"protocol\":\"http\",\"server\":\"localhost\",\"port\":" + server.getAddress().getPort() + "}");
		DCBundlingUtil.getInstance().setDCParameter("API_KEY", "ah-key");
		// DO NOTHING keeps the insert harmless when user 1 is already waiting; user 1 is expected
		// to be the administrator, as the userName check below shows.
		CoreDB.update("INSERT INTO SDPDCTechnicianSyncBacklog (USERID) VALUES (1) ON CONFLICT DO NOTHING");
		try
		{
			// run is called directly, not started as a thread, so the backlog is processed before
			// the next line.
			new DCBundlingThread(DCBundlingThread.SYNCBACKLOG).run();
		}
		finally
		{
			// Stopping in finally frees the port even when the sync throws; it also leaves nothing
			// listening for the second pass below.
			server.stop(0);
		}
		assertEquals(1, received.size());
		JSONObject user = new JSONObject(received.get(0));
		assertEquals("Save", user.getString("action"));
		assertEquals("administrator", user.getString("userName"));
		assertEquals(0L, (long) CoreDB.longValue("SELECT COUNT(*) FROM SDPDCTechnicianSyncBacklog WHERE USERID = 1"));

		// Second pass with the server stopped: the configured port no longer answers, so the row
		// inserted here must survive the sync.
		CoreDB.update("INSERT INTO SDPDCTechnicianSyncBacklog (USERID) VALUES (1)");
		new DCBundlingThread(DCBundlingThread.SYNCBACKLOG).run();
		assertEquals(1L, (long) CoreDB.longValue("SELECT COUNT(*) FROM SDPDCTechnicianSyncBacklog WHERE USERID = 1"));
		// Removes the row that stayed behind so later runs start with an empty backlog for user 1.
		CoreDB.update("DELETE FROM SDPDCTechnicianSyncBacklog WHERE USERID = 1");
	}

	/** The initial sync hands every technician with an inventory role to the server and records its completion. */
	@Test
	public void technicianFullSyncHandsEachTechnicianToTheServer() throws Exception
	{
		List<String> received = new ArrayList<>();
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/api/1.4/sdp/technicians", exchange -> {
			received.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			byte[] bytes = "{\"status\":\"success\",\"message_response\":{}}".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		CoreDB.update("INSERT INTO IntegrationService (NAME, IS_INTEGRATED, CONFIGURATION) VALUES ('UEM Products', TRUE, ?)"
				+ " ON CONFLICT (NAME) DO UPDATE SET IS_INTEGRATED = TRUE, CONFIGURATION = EXCLUDED.CONFIGURATION",
				"{\"protocol\":\"http\",\"server\":\"localhost\",\"port\":" + server.getAddress().getPort() + "}");
		DCBundlingUtil dc = DCBundlingUtil.getInstance();
		dc.setDCParameter("API_KEY", "ah-key");
		// The status and compatibility flag are saved here to be put back in the finally block.
		String status = dc.getDCStatus();
		boolean compatible = UEMMetaDataUtil.isUEMCompatible();
		// COALESCE gives 0 on an empty ErrorLog, so the count below sees only rows written during
		// this test.
		Long lastLog = CoreDB.longValue("SELECT COALESCE(MAX(ERRORLOGID), 0) FROM ErrorLog");
		try
		{
			// The build check takes the build number, product code and edition as JSON and must
			// pass before the initial sync is run.
			assertTrue(DCCommonUtil.getInstance().checkDCBuildCompatability(new JSONObject().put("buildNumber", "110000").put("productCode", "DCEE").put("productEdition", "Enterprise")));
			new DCBundlingThread(DCBundlingThread.INITIALSYNC).run();
		}
		finally
		{
			// the server is gone again: it counts as not reachable, with the compatibility and status it had
			server.stop(0);
			UEMMetaDataUtil.setIsConfigured(false);
			UEMMetaDataUtil.setUEMCompatibility(compatible);
			dc.setDCStatus(status);
		}
		// anyMatch is used because the full sync may send several technicians; the administrator
		// must be among them.
		assertTrue(received.toString(), received.stream().anyMatch(body -> "administrator".equals(new JSONObject(body).getString("userName"))));
		// Exactly one completion entry may be logged after the saved id.
		assertEquals(1L, (long) CoreDB.longValue("SELECT COUNT(*) FROM ErrorLog WHERE ERRORLOGID > ? AND MESSAGE = 'Technician full sync completed.'", lastLog));
	}

	/** Synchronising all sites hands the server each site's name in a request of its own. */
	@Test
	public void allSitesSyncSendsEachSiteOnItsOwn() throws Exception
	{
		List<String> received = new ArrayList<>();
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/servlets/DCPluginServelet", exchange -> {
			// Each call is recorded by its query string, which carries the action and the site
			// name.
			received.add(exchange.getRequestURI().getQuery());
			byte[] bytes = "<DCResponse><DCStatus status=\"success\"/></DCResponse>".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		// This test also sets ISENABLED, which the finally block turns off again.
		CoreDB.update("INSERT INTO IntegrationService (NAME, IS_INTEGRATED, ISENABLED, CONFIGURATION) VALUES ('UEM Products', TRUE, TRUE, ?)"
				+ " ON CONFLICT (NAME) DO UPDATE SET IS_INTEGRATED = TRUE, ISENABLED = TRUE, CONFIGURATION = EXCLUDED.CONFIGURATION",
				"{\"protocol\":\"http\",\"server\":\"localhost\",\"port\":" + server.getAddress().getPort() + "}");
		DCBundlingUtil dc = DCBundlingUtil.getInstance();
		String status = dc.getDCStatus();
		boolean compatible = UEMMetaDataUtil.isUEMCompatible();
		try
		{
			assertTrue(DCCommonUtil.getInstance().syncronizeAllSitestoDC(null));
		}
		finally
		{
			server.stop(0);
			CoreDB.update("UPDATE IntegrationService SET ISENABLED = FALSE WHERE NAME = 'UEM Products'");
			UEMMetaDataUtil.setIsConfigured(false);
			UEMMetaDataUtil.setUEMCompatibility(compatible);
			dc.setDCStatus(status);
		}
		// contains compares whole strings, so the query must match exactly, trailing '&' included,
		// with the space in the site name encoded as '+'.
		assertTrue(received.toString(), received.contains("action=addRemoteOffice&remoteOfficeName=Base+Site&"));
		// One request per SiteDefinition row: the request count must equal the site count.
		assertEquals(received.toString(), (long) CoreDB.longValue("SELECT COUNT(*) FROM SiteDefinition"), received.size());
	}

	/** The server is not downloaded while a port it needs is taken; the taken port is recorded. */
	@Test
	public void endpointManagerDownloadWaitsForItsPorts() throws Exception
	{
		DCBundlingUtil dc = DCBundlingUtil.getInstance();
		// The socket holds an ephemeral port for the whole block, so the port is busy while the
		// thread checks it; try-with-resources frees it afterwards.
		try (ServerSocket busy = new ServerSocket(0))
		{
			// REQUIRED_PORTS is set to this single busy port, written as a decimal string.
			dc.setDCParameter("REQUIRED_PORTS", String.valueOf(busy.getLocalPort()));
			new DCBundlingThread(DCBundlingThread.DOWNLOAD).run();
			assertEquals("false", dc.getDCParameter("ARE_PORTS_AVAILABLE"));
			assertEquals(String.valueOf(busy.getLocalPort()), dc.getDCParameter("PORTS_NOT_AVAILABLE"));
			// A busy port leaves the status at yet-to-download instead of starting the download.
			assertEquals(DCBundlingUtil.DC_STATUS_YET_TO_DOWNLOAD, dc.getDCStatus());
		}
	}
}
