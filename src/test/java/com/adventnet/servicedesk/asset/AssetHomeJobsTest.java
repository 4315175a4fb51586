/*
 * Integration tests for the asset home page, the inventory summary and ClientUtilServlet, run
 * against the started server as administrator. Pages expose their values in elements with ids of
 * the form attr-<name>, which attr pulls out, and the forward element names the view the action
 * chose. Tests add rows through CoreDB and compare counts before and after, so rows left by other
 * tests do not change the outcome. When no asset_computer module exists, addComputer creates it
 * and the class removes it again after all tests.
 */
package com.adventnet.servicedesk.asset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.servicedesk.test.SDTestServer;
import com.adventnet.servicedesk.utils.CoreDB;
import com.calvodex.servicedesk.utils.CustomModuleUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The asset home, the inventory summary and the servlets beside them, as a signed-in administrator reaches them. */
public class AssetHomeJobsTest
{
	@BeforeClass
	public static void startProgram() throws Exception
	{
		SDTestServer.start();
		SDTestServer.signIn("administrator");
	}

	private static String get(String path) throws Exception
	{
		String[] r = SDTestServer.request("GET", path, null, null);
		assertEquals(r[1], "200", r[0]);
		return r[1];
	}

	/**
	 * Returns the text of the first element whose id is attr- plus the name, or null when there is
	 * none. Pattern.quote makes any regex characters in the name match literally.
	 */
	static String attr(String page, String name)
	{
		Matcher m = Pattern.compile("id=\"attr-" + Pattern.quote(name) + "\">([^<]*)<").matcher(page);
		return m.find() ? m.group(1) : null;
	}

	/** The computers module when this test had to add it (removed again afterwards, for the tests of the module tree). */
	private static Long addedModule;

	/**
	 * Deletes the module only when addComputer inserted it, then clears the entity metadata cache
	 * so later lookups do not see the deleted definition.
	 */
	@AfterClass
	public static void removeAddedModule()
	{
		if (addedModule != null)
		{
			CoreDB.update("DELETE FROM EntityDefinition WHERE ENTITY_ID = ?", addedModule);
			CustomModuleUtil.invalidateEntityMetaCache();
		}
	}

	/** A computer (module asset_computer) in the state, with its last scan failed or done at the time (s). */
	static Long addComputer(String name, Long stateId, boolean failedScan, Long lastSuccess)
	{
		// MIN yields one module id when several definitions share the name, and null when none
		// exists.
		Long module = CoreDB.longValue("SELECT MIN(ENTITY_ID) FROM EntityDefinition WHERE API_NAME = 'asset_computer'");
		if (module == null)
		{
			// Creates the module and remembers it in addedModule for removal after the class.
			module = addedModule = CoreDB.insert("INSERT INTO EntityDefinition (API_NAME, API_PLURAL_NAME, DISPLAY_NAME) VALUES ('asset_computer', 'asset_computers', 'Computer') RETURNING ENTITY_ID");
		}
		Long id = CoreDB.insert("INSERT INTO Resources (RESOURCENAME, ENTITY_ID, RESOURCESTATEID) VALUES (?, ?, ?) RETURNING RESOURCEID", name, module, stateId);
		// Scan status is looked up by name: ERROR for a failed last scan, COMPLETE otherwise.
		// LAST_SCAN_SUCCESS_TIME is in seconds, and null means the computer never had a successful
		// scan.
		CoreDB.update("INSERT INTO AssetActivityField (RESOURCEID, SCAN_STATUS_ID, LAST_SCAN_SUCCESS_TIME) VALUES (?, (SELECT STATUS_ID FROM OperationStatus WHERE NAME = ?), ?)",
				id, failedScan ? "ERROR" : "COMPLETE", lastSuccess);
		return id;
	}

	/** The inventory summary counts computers whose last scan failed, but not those in a state where scanning is off. */
	@Test
	public void inventorySummaryCountsFailedScansInScannableStates() throws Exception
	{
		// Baselines are read before any rows are added, so the assertions check the change, not
		// absolute counts.
		long failed = Long.parseLong(attr(get("/InventoryHome.do"), "FailedWSCount"));
		long scanned = Long.parseLong(attr(get("/InventoryHome.do"), "WSScannedSuccessfully"));
		// A state with ISSCANENABLED false, for the failed computer that must not be counted.
		Long noScan = CoreDB.insert("INSERT INTO ResourceState (STATEDESC, DISPLAYSTATE, ISSCANENABLED) VALUES ('ah-noscan', 'ah-noscan', FALSE) RETURNING RESOURCESTATEID");
		addComputer("ah-failed", 1L, true, null);
		addComputer("ah-failed-off", noScan, true, null);
		// The current time in seconds, the unit the success time column holds.
		addComputer("ah-scanned", 1L, false, System.currentTimeMillis() / 1000);

		String page = get("/InventoryHome.do");
		assertTrue(page, page.contains("id=\"forward\">success<"));
		// Only ah-failed adds to the failed count, because ah-failed-off is in the state with
		// scanning off; ah-scanned adds one to the successful count.
		assertEquals(String.valueOf(failed + 1), attr(page, "FailedWSCount"));
		assertEquals(String.valueOf(scanned + 1), attr(page, "WSScannedSuccessfully"));
		// The same count through the servlet the asset pages poll: computers without a success in 7 days.
		String unscanned = get("/servlet/ClientUtilServlet?mode=getScanFailedWS&scanFailedWS=7").trim();
		// A computer with no success time, so it must raise the 7-day count by one.
		addComputer("ah-never", 1L, false, null);
		assertEquals(Long.parseLong(unscanned) + 1, Long.parseLong(get("/servlet/ClientUtilServlet?mode=getScanFailedWS&scanFailedWS=7").trim()));
	}

	/** The asset home lists its built-in widgets with their slices and the layout; the summary graph counts assets per product type. */
	@Test
	public void assetHomeWidgetsAndSummaryGraph() throws Exception
	{
		String home = get("/AssetHomePage.do");
		assertTrue(home, home.contains("id=\"forward\">success<"));
		// The attribute holds HTML-escaped JSON. &quot; is undone before &amp; so that an escaped
		// &amp;quot; ends as the text &quot; rather than a quote.
		JSONArray widgets = new JSONObject(attr(home, "widgetdetails").replace("&quot;", "\"").replace("&amp;", "&")).getJSONArray("default_widgets");
		// There must be eight built-in widgets, each with a slices entry, and the layout config
		// must mention bgColor.
		assertEquals(8, widgets.length());
		for (int i = 0; i < widgets.length(); i++)
		{
			assertTrue(widgets.get(i).toString(), widgets.getJSONObject(i).has("slices"));
		}
		assertTrue(home, attr(home, "widgetconfig").contains("bgColor"));

		// Adds the Asset resource type only when it is missing, so reruns keep a single one.
		CoreDB.update("INSERT INTO ResourceType (TYPE) SELECT 'Asset' WHERE NOT EXISTS (SELECT 1 FROM ResourceType WHERE TYPE = 'Asset')");
		String typeName = "ah-type-" + System.nanoTime();
		// A new component type with a unique name under Asset, and one product of that type.
		Long type = CoreDB.insert("INSERT INTO ComponentType (COMPONENTTYPENAME, RESOURCETYPEID) SELECT ?, MIN(RESOURCETYPEID) FROM ResourceType WHERE TYPE = 'Asset' RETURNING COMPONENTTYPEID", typeName);
		Long product = CoreDB.insert("INSERT INTO ComponentDefinition (COMPONENTNAME, COMPONENTTYPEID) VALUES (?, ?) RETURNING COMPONENTID", typeName, type);
		// Two assets in state 1 and one in state 5. The graph must count 2, so the state 5 asset
		// is left out.
		CoreDB.update("INSERT INTO Resources (RESOURCENAME, COMPONENTID, RESOURCESTATEID) VALUES ('ah-a1', ?, 1), ('ah-a2', ?, 1), ('ah-gone', ?, 5)", product, product, product);
		String graph = get("/AssetHomePage.do?requiredGraph=AssetSummary&frame=1");
		assertTrue(graph, graph.contains("id=\"forward\">graphInDialog<"));
		assertTrue(graph, attr(graph, "Non-ITAssets").contains(typeName + "=2"));
	}

	/** The guest, who may not see the inventory, is refused the summary graph. */
	@Test
	public void summaryGraphNeedsTheInventoryRole() throws Exception
	{
		SDTestServer.signIn("guest");
		try
		{
			// The guest session must get status 401.
			assertEquals("401", SDTestServer.request("GET", "/AssetHomePage.do?requiredGraph=AssetSummary", null, null)[0]);
		}
		finally
		{
			// Signs back in as administrator even when the assertion fails, so later tests keep
			// administrator rights.
			SDTestServer.signIn("administrator");
		}
	}

	/** A standalone scan file is not imported while the licence has no asset count left. */
	@Test
	public void windowsScanImportStopsAtTheLicence() throws Exception
	{
		// The import request must come back with the scan-script view and license_failed set to
		// true.
		String page = get("/ImportWindowsWS.do?checkSubmit=true");
		assertTrue(page, page.contains("id=\"forward\">WMIScanScript<"));
		assertEquals("true", attr(page, "license_failed"));
	}

	/** The resource-group name check answers whether a group has the name, in any case. */
	@Test
	public void groupNameCheck() throws Exception
	{
		String name = "ah-group-" + System.nanoTime();
		// The name is new, so the check answers false. After the group is inserted, the same name
		// in upper case must answer true.
		assertEquals("false", get("/servlet/ClientUtilServlet?mode=checkGroupName&groupName=" + name).trim());
		CoreDB.update("INSERT INTO ResourceGroup (GROUPNAME) VALUES (?)", name);
		assertEquals("true", get("/servlet/ClientUtilServlet?mode=checkGroupName&groupName=" + name.toUpperCase()).trim());
	}
}
