/*
 * Drives the asset pages of the .do dispatcher as the administrator. It covers scan settings and
 * scan now, the remote-session prompt, static and dynamic groups, workstation details, chart
 * drill-downs, barcodes and label sheets, loans and the software tab. Class setup starts the test
 * server and signs in once for all tests. get and post send requests through it and fail unless
 * the status is 200, and forward reads the forward name a page reports. Most tests create their
 * own workstations through workstation, use names made unique with System.nanoTime, and check both
 * the page and the rows it wrote.
 */
package com.adventnet.servicedesk.asset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.servicedesk.test.SDTestServer;
import com.adventnet.servicedesk.utils.CoreDB;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.asset.util.BarcodeUtil;

import java.net.URLEncoder;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** Asset pages of the *.do dispatcher (scans, remote-session prompt, groups, details), as the administrator uses them. */
public class AssetPagesTest
{
	@BeforeClass
	public static void startProgram() throws Exception
	{
		SDTestServer.start();
		SDTestServer.signIn("administrator");
	}

	/**
	 * request returns the status at index 0 and the body at index 1; the body becomes the failure
	 * message when the status is not 200.
	 */
	private static String get(String path) throws Exception
	{
		String[] r = SDTestServer.request("GET", path, null, null);
		assertEquals(r[1], "200", r[0]);
		return r[1];
	}

	private static String post(String path, String body) throws Exception
	{
		String[] r = SDTestServer.request("POST", path, body, "application/x-www-form-urlencoded");
		assertEquals(r[1], "200", r[0]);
		return r[1];
	}

	/**
	 * Pages show the chosen forward as the text of an element with id forward; the closing '<'
	 * keeps a name from matching a longer one, such as dynamicGroup inside dynamicGroup1.
	 */
	private static boolean forward(String page, String name)
	{
		return page.contains("id=\"forward\">" + name + "<");
	}

	/**
	 * Creates a Resources row in state 1 and a SystemInfo row with the same id and name, and
	 * returns that id.
	 */
	private static Long workstation(String name)
	{
		Long id = CoreDB.insert("INSERT INTO Resources (RESOURCENAME, RESOURCESTATEID) VALUES (?, 1) RETURNING RESOURCEID", name);
		CoreDB.update("INSERT INTO SystemInfo (WORKSTATIONID, WORKSTATIONNAME) VALUES (?, ?)", id, name);
		return id;
	}

	/** The remote-session prompt is switched off for several workstations at once, with or without an agent row. */
	@Test
	public void remoteSessionPromptForSeveralWorkstations() throws Exception
	{
		Long withAgent = workstation("rds-a");
		Long without = workstation("rds-b");
		// Only the first workstation has an agent row; the count of two below means the save also
		// wrote a row for the second.
		CoreDB.update("INSERT INTO AgentInfo (WORKSTATIONID, IS_RDS_PROMPT) VALUES (?, TRUE)", withAgent);
		// resourceIds takes several ids separated by semicolons.
		String page = post("/ChangeRDSSettings.do", "action=Save&prompt=false&resourceIds=" + withAgent + ";" + without);
		assertTrue(page, forward(page, "promptconfig"));
		assertEquals(2L, (long) CoreDB.longValue("SELECT COUNT(*) FROM AgentInfo WHERE WORKSTATIONID IN (?, ?) AND IS_RDS_PROMPT = FALSE", withAgent, without));
		// getstatus shows the saved prompt setting in the form-prompt element.
		assertTrue(get("/ChangeRDSSettings.do?action=getstatus&wsId=" + withAgent).contains("id=\"form-prompt\">false<"));
	}

	/** Scan settings opened from CIs take the assets of those CIs. */
	@Test
	public void scanSettingsOfCIsTakeTheirAssets() throws Exception
	{
		Long ws = workstation("ci-ws");
		// The page is opened with the CI id only and must name the workstation behind it in
		// attr-wsId.
		CoreDB.update("UPDATE Resources SET CIID = ? WHERE RESOURCEID = ?", ws + 700000, ws);
		String page = get("/WsScanSettings.do?isFromCMDB=true&ciId=" + (ws + 700000));
		assertTrue(page, forward(page, "showWsScanSettings"));
		assertTrue(page, page.contains("id=\"attr-wsId\">" + ws + "<"));
	}

	/** Scan now asks for credentials when the asset has none, and goes on when it has. */
	@Test
	public void scanNowAsksForMissingCredentials() throws Exception
	{
		Long ws = workstation("inv-ws");
		// Without a DiscoveryDetails row, scan now forwards to getCredentials.
		assertTrue(forward(get("/WSInvokeScan.do?wsId=" + ws + "&wsName=inv-ws"), "getCredentials"));
		// A DiscoveryDetails row with credential 1 lets the scan go on to the list, which names
		// the workstation.
		CoreDB.update("INSERT INTO DiscoveryDetails (RESOURCEID, CREDENTIALID) VALUES (?, 1)", ws);
		String page = get("/WSInvokeScan.do?wsId=" + ws + "&wsName=inv-ws");
		assertTrue(page, forward(page, "showlist") && page.contains("id=\"attr-wsIdStr\">" + ws + "<"));
	}

	/** Scan now of an asset that does not answer audits a failed scan; an excluded asset is not scanned. */
	@Test
	public void scanNowAuditsAnUnreachableAsset() throws Exception
	{
		// The .invalid top-level domain is reserved and never resolves, so this scan cannot reach
		// the host.
		Long ws = workstation("host-" + System.nanoTime() + ".invalid");
		assertTrue(forward(get("/WS.do?action=scan&wsId=" + ws), "showlist"));
		// The failed scan is audited under the discovery type named 'Scan now'.
		assertEquals("FAILED", CoreDB.value("SELECT h.AUDITSTATUS FROM AuditHistory h JOIN DiscoveryTypeConstants t ON t.TYPEID = h.DISCOVERYTYPEID"
				+ " WHERE h.WORKSTATIONID = ? AND t.TYPENAME = 'Scan now'", ws));
		String name = "skip-" + System.nanoTime();
		Long excluded = workstation(name);
		// The exclusion is stored upper-cased while the workstation name is lower-case, and it
		// still keeps the asset from being scanned.
		CoreDB.update("INSERT INTO ExcludeDevice (DEVICENAME, EXCLUDEDTIME) VALUES (?, 0)", name.toUpperCase());
		get("/WS.do?action=scan&wsId=" + excluded);
		// No audit row at all shows the excluded asset was not scanned.
		assertEquals(0L, (long) CoreDB.longValue("SELECT COUNT(*) FROM AuditHistory WHERE WORKSTATIONID = ?", excluded));
	}

	/** The details page of a workstation and its print view (with the virtual machines it hosts); an unknown id leads back to the list. */
	@Test
	public void workstationDetailsAndPrintView() throws Exception
	{
		Long ws = workstation("detail-ws");
		Long vm = workstation("detail-vm");
		Long otherVm = workstation("other-host-vm");
		// The first VM, with a memory limit of 2048, runs on this host; the second, with -1, runs
		// on another host and must not show up.
		CoreDB.update("INSERT INTO VMInfo (WORKSTATIONID, HOSTID, MEMORYLIMIT) VALUES (?, ?, 2048), (?, ?, -1)", vm, ws, otherVm, workstation("other-host"));
		CoreDB.update("INSERT INTO OsInfo (WORKSTATIONID, OSNAME) VALUES (?, 'Guest Linux')", vm);
		assertTrue(forward(get("/ViewWSDetails.do?wsId=" + ws), "wsDetails"));
		String print = get("/ViewWSDetails.do?wsId=" + ws + "&wsMode=printWS");
		// The print view carries extra attributes beyond the details page: cleanup days, state
		// history and the resource costs map.
		assertTrue(print, forward(print, "printWS") && print.contains("id=\"attr-webremote_cleanup_days\">") && print.contains("id=\"attr-State_history\">") && print.contains("id=\"attr-Resource_costs_hashmap\">"));
		// Cuts the VMs attribute text off at the next '<', so the checks below see only that
		// attribute.
		String vms = print.substring(print.indexOf("id=\"attr-VMs\">"));
		vms = vms.substring(0, vms.indexOf('<'));
		assertTrue(vms, vms.contains("MEMORYLIMIT=2048") && vms.contains("RESOURCENAME=detail-vm") && vms.contains("OSNAME=Guest Linux") && !vms.contains("other-host-vm"));
		// A negative id matches no workstation and leads back to the list view.
		assertTrue(forward(get("/ViewWSDetails.do?wsId=-5"), "workstationListView"));
	}

	/** A static group is made, given members, listed (its member view linking each to its details), cut down and deleted. */
	@Test
	public void staticGroupFromCreationToDeletion() throws Exception
	{
		Long a = workstation("grp-a");
		Long b = workstation("grp-b");
		String name = "grp-" + System.nanoTime();
		// Creating a static group forwards to the page for picking its resources.
		String made = post("/GroupResourcesDef.do?mode=add", "createGroup=Create&groupName=" + name + "&groupType=StaticGroup");
		assertTrue(made, forward(made, "pickResources"));
		// The group id is read back by its unique name and the static flag.
		Long group = CoreDB.longValue("SELECT GROUPID FROM ResourceGroup WHERE GROUPNAME = ? AND ISSTATICGROUP", name);
		// Repeated checkbox fields add several resources in one post.
		post("/GroupResourcesDef.do?mode=saveOrSearch", "addResources=Add&groupId=" + group + "&checkbox=" + a + "&checkbox=" + b);
		assertEquals(2L, (long) CoreDB.longValue("SELECT COUNT(*) FROM StaticGroup WHERE GROUPID = ?", group));

		String members = get("/listview/GroupDisplayListView?GROUPID=" + group);
		assertTrue(members, members.contains("/ViewWSDetails.do?wsId=" + a) && members.contains("grp-b"));
		String list = get("/GroupListView.do?mode=get&Group=" + group);
		assertTrue(list, forward(list, "groupListView"));
		post("/GroupListView.do?Group=" + group, "delete=Delete&checkbox=" + a);
		// After a is deleted only b remains in the group.
		assertEquals(java.util.Arrays.asList(b), CoreDB.column("SELECT RESOURCEID FROM StaticGroup WHERE GROUPID = ?", group));

		// Deleting a real group returns to group management; an unknown id of -1 gives AuthError.
		assertTrue(forward(get("/ManageGroups.do?mode=delete&delete=true&groupId=" + group), "viewManageGroups"));
		assertNull(CoreDB.value("SELECT GROUPNAME FROM ResourceGroup WHERE GROUPID = ?", group));
		assertTrue(forward(get("/ManageGroups.do?mode=delete&delete=true&groupId=-1"), "AuthError"));
	}

	/** A chart slice of workstations opens the workstation list narrowed to the slice's column (an alias or Table.COLUMN of the list). */
	@Test
	public void chartDrillDownOpensTheWorkstationList() throws Exception
	{
		String name = "slice-" + System.nanoTime();
		workstation(name + "-a");
		workstation(name + "-b");
		// The filter value is the shared prefix of both names, and both workstations are listed.
		String page = get("/SWDrillDown.do?filterColumn=RESOURCENAME&filterValue=" + name);
		// Splitting on the row opening gives one more piece than there are rows, so n rows give n
		// + 1.
		assertEquals(page, 2, page.split("<tr><td>").length - 1);
		// The column may also be given as Table.COLUMN; the value "-b" now narrows the list to one
		// workstation.
		page = get("/SWDrillDown.do?filterColumn=Resources.RESOURCENAME&filterValue=" + name + "-b");
		assertTrue(page, page.contains(name + "-b") && !page.contains(name + "-a"));
	}

	/** Add to group on the asset list puts the selected assets in the static group. */
	@Test
	public void assetListAddsTheSelectedAssetsToAGroup() throws Exception
	{
		Long a = workstation("add-a");
		Long b = workstation("add-b");
		Long group = CoreDB.insert("INSERT INTO ResourceGroup (GROUPNAME, ISSTATICGROUP) VALUES (?, TRUE) RETURNING GROUPID", "add-" + System.nanoTime());
		// selectedList repeats once per selected asset.
		String page = post("/AssetListView.do", "addToGroup=Add&group=" + group + "&selectedList=" + a + "&selectedList=" + b);
		assertTrue(page, forward(page, "assetListView") && page.contains("Asset added to group successfully"));
		assertEquals(java.util.Arrays.asList(a, b), CoreDB.column("SELECT RESOURCEID FROM StaticGroup WHERE GROUPID = ? ORDER BY RESOURCEID", group));
	}

	/**
	 * A dynamic group of a "model begins with" rule lists the computers of that model by name, product
	 * and state; its edit page shows the rule again as it was saved.
	 */
	@Test
	public void dynamicGroupListsTheComputersItsRuleMatches() throws Exception
	{
		// A unique model prefix: two workstations get models beginning with it and the third gets
		// "Other".
		String model = "Model" + System.nanoTime();
		// All three share one product of the Workstation type, which the member list shows next to
		// each name.
		Long product = CoreDB.insert("INSERT INTO ComponentDefinition (COMPONENTNAME, COMPONENTTYPEID) SELECT 'dyn-product', COMPONENTTYPEID FROM ComponentType WHERE COMPONENTTYPENAME = 'Workstation' RETURNING COMPONENTID");
		for (String name : new String[] {"dyn-a", "dyn-b", "dyn-other"})
		{
			Long ws = workstation(name);
			CoreDB.update("UPDATE SystemInfo SET MODEL = ? WHERE WORKSTATIONID = ?", name.equals("dyn-other") ? "Other" : model + " " + name, ws);
			CoreDB.update("UPDATE Resources SET COMPONENTID = ? WHERE RESOURCEID = ?", product, ws);
		}
		String name = "dyn-" + System.nanoTime();
		assertTrue(forward(post("/GroupResourcesDef.do?mode=add", "createGroup=Create&groupName=" + name + "&groupType=DynamicGroup"), "dynamicGroup"));
		Long group = CoreDB.longValue("SELECT GROUPID FROM ResourceGroup WHERE GROUPNAME = ?", name);
		// rowVal1 holds a code and the model separated by a comma; rowCondVal1 is 5, and the edit
		// page later shows it along with "begins with".
		String saved = post("/GroupResourcesDef.do?mode=saveDynamicGroup", "addDynamicGroup=Save&groupId=" + group + "&andor=and&rowVal1=9," + model + "&rowCondVal1=5");
		assertTrue(saved, forward(saved, "dynamicGroup1"));

		String members = get("/listview/GroupDisplayListView?GROUPID=" + group);
		// Only the two models beginning with the prefix match; dyn-other is left out.
		assertEquals(members, 2, members.split("<tr><td>").length - 1);
		// Each member row shows the linked name, the product and the state In Use.
		assertTrue(members, members.contains(">dyn-a</a></td><td>dyn-product</td><td>In Use</td>") && members.contains(">dyn-b<"));
		String edit = get("/GroupResourcesDef.do?mode=showeditpage&isEdit=true&groupId=" + group);
		// The edit page shows the rule as saved: the model in rowName1 and the condition 5.
		assertTrue(edit, edit.contains("id=\"form-rowName1\">" + model + "<") && edit.contains("id=\"form-rowCondVal1\">5<") && edit.contains("begins with"));
	}

	/** Scan from the scan settings of a computer with the agent goes straight to the scan, unless new credentials are asked for. */
	@Test
	public void agentComputerIsScannedWithoutCredentials() throws Exception
	{
		Long ws = workstation("agent-ws");
		CoreDB.update("UPDATE SystemInfo SET ISAGENTINSTALLED = TRUE WHERE WORKSTATIONID = ?", ws);
		// With the agent flag set, scan goes straight to scanWorkstation; changecred=true sends it
		// to the settings page instead.
		assertTrue(forward(get("/WsScanSettings.do?action=scan&wsId=" + ws), "scanWorkstation"));
		assertTrue(forward(get("/WsScanSettings.do?action=scan&changecred=true&wsId=" + ws), "showWsScanSettings"));
	}

	/**
	 * Barcodes: the limit of one generation comes from the settings, a larger one is refused; a
	 * generation through the asset API meets its licence check, each barcode failing with it, and is
	 * kept in the history; label sheets are added and listed, a name used twice or more than 100
	 * columns refused; the fields existing assets take their barcodes from.
	 */
	@Test
	public void barcodeLimitHistoryAndLabelSheets() throws Exception
	{
		// loadBarcode answers JSON; the settings allow 1000 barcodes per generation.
		org.json.JSONObject home = new org.json.JSONObject(get("/BarcodeScanAction.do?method=loadBarcode&isAssoBarcode=true").trim());
		assertEquals(1000, home.getInt("allowedBarcodesCount"));
		assertTrue(home.toString(), home.getJSONObject("mappingFields").toString().contains("Serial number"));
		Long type = CoreDB.longValue("SELECT COMPONENTTYPEID FROM ComponentType WHERE COMPONENTTYPENAME = 'Workstation'");
		Long product = CoreDB.insert("INSERT INTO ComponentDefinition (COMPONENTNAME, COMPONENTTYPEID) VALUES ('bc-product', ?) RETURNING COMPONENTID", type);
		String generate = "/BarcodeScanAction.do?method=createOwnBarcode&mode=generateBarcodes";
		// The part of the data JSON all requests share, left open so each request appends its own
		// fields and the closing brace.
		String data = "{\"productType\":" + type + ",\"product\":" + product + ",\"site\":\"-1\",\"comments\":\"\",\"location\":\"\",\"isServiceTag\":false,";
		// A count of 1001 is one over the limit of 1000, so the request is refused with
		// isCountExceeded and no history is made.
		org.json.JSONObject over = new org.json.JSONObject(post(generate, "data=" + java.net.URLEncoder.encode(data + "\"isSequence\":true,\"prefix\":\"X\",\"sufix\":\"\",\"from\":\"1\",\"count\":1001}", "UTF-8")).trim());
		assertTrue(over.toString(), over.getBoolean("isCountExceeded") && !over.has("historyId"));
		String barcode = "VB-" + System.nanoTime();
		// Two manual barcodes in one comma-separated string.
		org.json.JSONObject added = new org.json.JSONObject(post(generate, "data=" + java.net.URLEncoder.encode(data + "\"isSequence\":false,\"barcodes\":\"" + barcode + "," + barcode + "-2\"}", "UTF-8")).trim());
		// Both barcodes fail on the licence; the second failure is the one checked.
		assertTrue(added.toString(), added.getJSONArray("failureBarcodes").getJSONObject(1).getString("reason").contains("licence"));
		// The history row gives type code128, generation type Manual and 2 failures; with barcodes
		// sorted, the first row holds the plain barcode, which sorts before its -2 variant.
		assertEquals(java.util.Arrays.asList("code128", "Manual", 2L, barcode), java.util.Arrays.asList(CoreDB.rows("SELECT t.BARCODETYPE, g.TYPE, h.FAILURECOUNT, m.BARCODE FROM BarcodeHistory h"
				+ " JOIN BarcodeTypes t ON t.BARCODETYPEID = h.BARCODETYPEID JOIN BarcodeGenerationTypes g ON g.GENERATIONTYPEID = h.GENERATEDTYPE"
				+ " JOIN BarcodeHistoryMapping m ON m.HISTORYID = h.HISTORYID WHERE h.HISTORYID = ? ORDER BY m.BARCODE", added.getLong("historyId")).get(0)));

		String sheet = "sheet-" + System.nanoTime();
		String label = "/BarcodeScanAction.do?method=createLabelProperty&mode=add";
		// The sheet JSON is left open at columns, so each request supplies the column count and
		// the closing brace.
		String property = "{\"propertyName\":\"" + sheet + "\",\"width\":1.5,\"height\":1,\"dpi\":203,\"gap\":\"0.1\",\"description\":\"\",\"labelSite\":-1,\"columns\":";
		org.json.JSONObject sheetAdded = new org.json.JSONObject(post(label, "data=" + java.net.URLEncoder.encode(property + "3}", "UTF-8")).trim());
		// allProperties maps each sheet id, as a string, to its name.
		assertEquals(sheet, sheetAdded.getJSONObject("allProperties").getString(String.valueOf(sheetAdded.getLong("addedId"))));
		// The same name a second time is refused.
		assertTrue(post(label, "data=" + java.net.URLEncoder.encode(property + "3}", "UTF-8")).contains("already exists"));
		// A new name with 101 columns is refused for the 100-column cap rather than for the name.
		assertTrue(post(label, "data=" + java.net.URLEncoder.encode(property.replace(sheet, sheet + "-wide") + "101}", "UTF-8")).contains("at most 100 columns"));
	}

	/**
	 * Vendor barcodes and our own sequence for new projectors (a non-IT type, which the asset count leaves
	 * out): through the pages the asset API refuses both on the licence; behind the check (an organisation
	 * admin's operation adding sample entries) each stores two projectors In Store holding their barcodes
	 * and a history of 2 made, 0 failed with those barcodes, and the sequence goes on after its last.
	 */
	@Test
	public void vendorAndOwnBarcodesAreStoredOnTwoAssetsBehindTheLicenceCheck() throws Exception
	{
		// The new asset module and product type share this id and are set up as a Non-IT asset
		// type.
		Long type = 7420001L;
		CoreDB.update("INSERT INTO EntityDefinition (ENTITY_ID, API_NAME, API_PLURAL_NAME, DISPLAY_NAME, PARENT_ID, CATEGORY_ID) SELECT ?, 'bc_projector', 'bc_projectors', 'Projector', 1, CATEGORY_ID"
				+ " FROM EntityCategories WHERE NAME = 'asset'", type);
		CoreDB.update("INSERT INTO ComponentType (COMPONENTTYPEID, COMPONENTTYPENAME, RESOURCECATEGORYID, RESOURCETYPEID, HIERARCHY_LEVEL) SELECT ?, 'Projector',"
				+ " (SELECT RESOURCECATEGORYID FROM ResourceCategory WHERE CATEGORY = 'Non-IT'), (SELECT RESOURCETYPEID FROM ResourceType WHERE TYPE = 'Asset'), 2", type);
		Long product = CoreDB.insert("INSERT INTO ComponentDefinition (COMPONENTNAME, COMPONENTTYPEID) VALUES ('bc-beamer', ?) RETURNING COMPONENTID", type);
		String vendor = "VB-" + System.nanoTime();
		String prefix = "OB-" + System.nanoTime() + "-";
		String data = "{\"productType\":" + type + ",\"product\":" + product + ",\"site\":\"-1\",\"comments\":\"\",\"location\":\"Hall 2\",\"isServiceTag\":false,";
		// The sequence variant adds a prefix unique to this test, an empty suffix and the sequence
		// flag to the shared data.
		String sequence = data + "\"prefix\":\"" + prefix + "\",\"sufix\":\"\",\"isSequence\":true,";
		JSONObject vendorAdd = new JSONObject(post("/BarcodeScanAction.do?method=createVendorBarcode", "data=" + URLEncoder.encode(data + "\"barcodes\":\"" + vendor + "\"}", "UTF-8")).trim());
		// A sequence from "01" with a count of 1, sent through the page.
		JSONObject ownAdd = new JSONObject(post("/BarcodeScanAction.do?method=createOwnBarcode&mode=generateBarcodes", "data="
				+ URLEncoder.encode(sequence + "\"from\":\"01\",\"count\":1}", "UTF-8")).trim());
		for (JSONObject refused : new JSONObject[] {vendorAdd, ownAdd})
		{
			// Both page requests create nothing and fail on the licence.
			assertTrue(refused.toString(), refused.getInt("successCount") == 0 && refused.getJSONArray("failureBarcodes").getJSONObject(0).getString("reason").contains("licence"));
		}

		// User, helpdesk, an organisation admin operation and SAMPLE_ENTRIES are set on the thread
		// for the direct calls; the finally block resets the last two, so later tests run without
		// them.
		MDHThreadLocal.setUserId(1L);
		MDHThreadLocal.setHelpdeskId(1L);
		MDHThreadLocal.setOrgAdminOperation(true);
		MDHThreadLocal.setAdditionalInfo("SAMPLE_ENTRIES", "true");
		JSONObject manual, own;
		try
		{
			// Two vendor barcodes, the vendor code with -a and with -b.
			manual = BarcodeUtil.getInstance().addAssetsByManulBarcodes(new JSONObject(data + "\"barcodes\":\"" + vendor + "-a," + vendor + "-b\"}"));
			// A sequence from "02" with a count of 2 gives prefix02 and prefix03, keeping the
			// two-digit width of from.
			own = BarcodeUtil.getInstance().addAssetsBySequentialBarcodes(new JSONObject(sequence + "\"from\":\"02\",\"count\":2}"));
		}
		finally
		{
			MDHThreadLocal.setOrgAdminOperation(false);
			MDHThreadLocal.removeAdditionalInfo("SAMPLE_ENTRIES");
		}
		// Each history row is summed up as made, failed and its barcodes in sort order; the manual
		// history comes first because its id is lower.
		assertEquals(manual + " " + own, Arrays.asList("2 made, 0 failed: " + vendor + "-a," + vendor + "-b", "2 made, 0 failed: " + prefix + "02," + prefix + "03"), CoreDB.column("SELECT h.SUCCESSCOUNT"
				+ " || ' made, ' || h.FAILURECOUNT || ' failed: ' || string_agg(m.BARCODE, ',' ORDER BY m.BARCODE) FROM BarcodeHistory h JOIN BarcodeHistoryMapping m ON m.HISTORYID = h.HISTORYID"
				+ " WHERE h.HISTORYID IN (?, ?) GROUP BY h.HISTORYID ORDER BY h.HISTORYID", manual.getLong("historyId"), own.getLong("historyId")));
		// Four assets, each named after its barcode and stored In Store at Hall 2, sorted by
		// barcode, so the OB sequence sorts before the VB vendor codes.
		assertEquals(Arrays.asList(prefix + "02 In Store Hall 2", prefix + "03 In Store Hall 2", vendor + "-a In Store Hall 2", vendor + "-b In Store Hall 2"),
				CoreDB.column("SELECT b.BARCODE || ' ' || s.STATEDESC || ' ' || r.LOCATION FROM Resources r JOIN Barcodes b ON b.BARCODEID = r.BARCODEID"
				+ " JOIN ResourceState s ON s.RESOURCESTATEID = r.RESOURCESTATEID WHERE r.RESOURCENAME = b.BARCODE AND r.ENTITY_ID = ? AND r.COMPONENTID = ? ORDER BY b.BARCODE", type, product));
		// After 02 and 03 the type's next sequence start is 4; the refused request from "01" left
		// no trace in it.
		assertEquals(4L, (long) CoreDB.longValue("SELECT NEXTSEQUENCESTART FROM BarcodeSequences WHERE COMPONENTTYPEID = ?", type));
	}

	/** A chart slice of software narrows the software list to the slice. */
	@Test
	public void chartDrillDownNarrowsTheSoftwareList() throws Exception
	{
		String name = "drill-" + System.nanoTime();
		String other = "undrilled-" + System.nanoTime();
		for (String sw : new String[] {name, other})
		{
			// Both software titles get an installed count of 1, so both would appear in an
			// unnarrowed list.
			Long id = CoreDB.insert("INSERT INTO SoftwareList (SOFTWARENAME) VALUES (?) RETURNING SOFTWAREID", sw);
			CoreDB.update("INSERT INTO SWComplianceDetails (SOFTWAREID, INSTALLED) VALUES (?, 1)", id);
		}
		get("/SWDrillDown.do?columnNames=Software&columnValues=" + name);
		// The drill-down request just made narrows this next list request to the drilled name.
		String list = get("/listview/SoftwareView");
		assertTrue(list, list.contains(">" + name + "<") && !list.contains(other));
		get("/listview/SoftwareView?SEARCH_COLUMN=&SEARCH_VALUE=");
	}

	/** The loan dialog turns a typed date into the start or the end of that day; a loan's own dialog opens by its mode. */
	@Test
	public void loanDialogDatesAndView() throws Exception
	{
		java.util.Calendar end = new java.util.GregorianCalendar(2026, java.util.Calendar.DECEMBER, 25, 23, 59, 59);
		// The end-time form gives 23:59:59 of the typed day in the JVM's default zone, which the
		// GregorianCalendar above reproduces.
		assertEquals(String.valueOf(end.getTimeInMillis()), get("/AssetLoan.do?mode=getDateTime&date_format=dd/MM/yyyy&date_string=25/12/2026&is_endtime=true").trim());
		java.util.Calendar start = new java.util.GregorianCalendar(2026, java.util.Calendar.DECEMBER, 25);
		// The start-time form gives midnight of the same day.
		assertEquals(String.valueOf(start.getTimeInMillis()), get("/AssetLoan.do?mode=getDateTime&date_format=dd/MM/yyyy&date_string=25/12/2026&is_endtime=false").trim());
		Long loan = CoreDB.insert("INSERT INTO Loan (LOANCUSTOMID, USERID, STATUS, STARTTIME, EXTENDEDTO, CREATEDON, CREATEDBY) VALUES (4712, 1, 'On Loan', 0, 1, 0, 1) RETURNING LOANID");
		// The administrator can open the loan's own dialog with mode viewLoan.
		assertTrue(forward(get("/AssetLoan.do?mode=viewLoan&loanId=" + loan), "viewLoan"));
		// As guest the same loan view gives AuthError; the finally block signs back in as
		// administrator, which later tests in this class rely on.
		SDTestServer.signIn("guest");
		try
		{
			assertTrue(forward(get("/AssetLoan.do?mode=viewLoan&loanId=" + loan), "AuthError"));
		}
		finally
		{
			SDTestServer.signIn("administrator");
		}
	}

	/** The barcode home, and the sequence a product type's next barcodes continue. */
	@Test
	public void barcodeHomeAndSequence() throws Exception
	{
		assertTrue(forward(get("/BarcodeScanAction.do?method=showHome"), "showHome"));
		Long type = CoreDB.insert("INSERT INTO ComponentType (COMPONENTTYPENAME) VALUES ('bc-type') RETURNING COMPONENTTYPEID");
		String query = "/BarcodeScanAction.do?method=createOwnBarcode&mode=getSequence&isAssoBarcode=false&site=-1&productType=" + type;
		// A new product type has no sequence yet.
		assertEquals("{\"seqAvailable\":false}", post(query, "").trim());
		// With a sequence row of next start 101 and prefix LAP-, getSequence answers from 101 with
		// that prefix.
		CoreDB.update("INSERT INTO BarcodeSequences (COMPONENTTYPEID, NEXTSEQUENCESTART, PREFIX, SUFFIX) VALUES (?, 101, 'LAP-', '')", type);
		org.json.JSONObject sequence = new org.json.JSONObject(post(query, "").trim());
		assertEquals(101L, sequence.getLong("from"));
		assertEquals("LAP-", sequence.getString("prefix"));
	}

	/** Software checked on a workstation's software tab is removed from it, and the details page shown again. */
	@Test
	public void softwareTabDeletesCheckedInstallations() throws Exception
	{
		Long ws = workstation("sw-ws");
		Long sw = CoreDB.insert("INSERT INTO SoftwareList (SOFTWARENAME) VALUES ('tab-sw') RETURNING SOFTWAREID");
		Long gone = CoreDB.insert("INSERT INTO SoftwareInfo (SOFTWAREID, WORKSTATIONID) VALUES (?, ?) RETURNING SOFTWAREINFOID", sw, ws);
		Long kept = CoreDB.insert("INSERT INTO SoftwareInfo (SOFTWAREID, WORKSTATIONID) VALUES (?, ?) RETURNING SOFTWAREINFOID", sw, ws);
		// Two installations of the same software; only the checked one is deleted and the other
		// stays.
		post("/ViewSWDetails.do?action=deleteSoftware&wsId=" + ws, "delete=Delete&checkbox=" + gone);
		assertEquals(java.util.Arrays.asList(kept), CoreDB.column("SELECT SOFTWAREINFOID FROM SoftwareInfo WHERE WORKSTATIONID = ?", ws));
	}
}
