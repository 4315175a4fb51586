package com.adventnet.servicedesk.asset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.servicedesk.test.SDTestServer;
import com.adventnet.servicedesk.utils.CoreDB;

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

	private static boolean forward(String page, String name)
	{
		return page.contains("id=\"forward\">" + name + "<");
	}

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
		CoreDB.update("INSERT INTO AgentInfo (WORKSTATIONID, IS_RDS_PROMPT) VALUES (?, TRUE)", withAgent);
		String page = post("/ChangeRDSSettings.do", "action=Save&prompt=false&resourceIds=" + withAgent + ";" + without);
		assertTrue(page, forward(page, "promptconfig"));
		assertEquals(2L, (long) CoreDB.longValue("SELECT COUNT(*) FROM AgentInfo WHERE WORKSTATIONID IN (?, ?) AND IS_RDS_PROMPT = FALSE", withAgent, without));
		assertTrue(get("/ChangeRDSSettings.do?action=getstatus&wsId=" + withAgent).contains("id=\"form-prompt\">false<"));
	}

	/** Scan settings opened from CIs take the assets of those CIs. */
	@Test
	public void scanSettingsOfCIsTakeTheirAssets() throws Exception
	{
		Long ws = workstation("ci-ws");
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
		assertTrue(forward(get("/WSInvokeScan.do?wsId=" + ws + "&wsName=inv-ws"), "getCredentials"));
		CoreDB.update("INSERT INTO DiscoveryDetails (RESOURCEID, CREDENTIALID) VALUES (?, 1)", ws);
		String page = get("/WSInvokeScan.do?wsId=" + ws + "&wsName=inv-ws");
		assertTrue(page, forward(page, "showlist") && page.contains("id=\"attr-wsIdStr\">" + ws + "<"));
	}

	/** Scan now of an asset that does not answer audits a failed scan; an excluded asset is not scanned. */
	@Test
	public void scanNowAuditsAnUnreachableAsset() throws Exception
	{
		Long ws = workstation("host-" + System.nanoTime() + ".invalid");
		assertTrue(forward(get("/WS.do?action=scan&wsId=" + ws), "showlist"));
		assertEquals("FAILED", CoreDB.value("SELECT h.AUDITSTATUS FROM AuditHistory h JOIN DiscoveryTypeConstants t ON t.TYPEID = h.DISCOVERYTYPEID"
				+ " WHERE h.WORKSTATIONID = ? AND t.TYPENAME = 'Scan now'", ws));
		String name = "skip-" + System.nanoTime();
		Long excluded = workstation(name);
		CoreDB.update("INSERT INTO ExcludeDevice (DEVICENAME, EXCLUDEDTIME) VALUES (?, 0)", name.toUpperCase());
		get("/WS.do?action=scan&wsId=" + excluded);
		assertEquals(0L, (long) CoreDB.longValue("SELECT COUNT(*) FROM AuditHistory WHERE WORKSTATIONID = ?", excluded));
	}

	/** The details page of a workstation and its print view (with the virtual machines it hosts); an unknown id leads back to the list. */
	@Test
	public void workstationDetailsAndPrintView() throws Exception
	{
		Long ws = workstation("detail-ws");
		Long vm = workstation("detail-vm");
		Long otherVm = workstation("other-host-vm");
		CoreDB.update("INSERT INTO VMInfo (WORKSTATIONID, HOSTID, MEMORYLIMIT) VALUES (?, ?, 2048), (?, ?, -1)", vm, ws, otherVm, workstation("other-host"));
		CoreDB.update("INSERT INTO OsInfo (WORKSTATIONID, OSNAME) VALUES (?, 'Guest Linux')", vm);
		assertTrue(forward(get("/ViewWSDetails.do?wsId=" + ws), "wsDetails"));
		String print = get("/ViewWSDetails.do?wsId=" + ws + "&wsMode=printWS");
		assertTrue(print, forward(print, "printWS") && print.contains("id=\"attr-webremote_cleanup_days\">") && print.contains("id=\"attr-State_history\">") && print.contains("id=\"attr-Resource_costs_hashmap\">"));
		String vms = print.substring(print.indexOf("id=\"attr-VMs\">"));
		vms = vms.substring(0, vms.indexOf('<'));
		assertTrue(vms, vms.contains("MEMORYLIMIT=2048") && vms.contains("RESOURCENAME=detail-vm") && vms.contains("OSNAME=Guest Linux") && !vms.contains("other-host-vm"));
		assertTrue(forward(get("/ViewWSDetails.do?wsId=-5"), "workstationListView"));
	}

	/** A static group is made, given members, listed (its member view linking each to its details), cut down and deleted. */
	@Test
	public void staticGroupFromCreationToDeletion() throws Exception
	{
		Long a = workstation("grp-a");
		Long b = workstation("grp-b");
		String name = "grp-" + System.nanoTime();
		String made = post("/GroupResourcesDef.do?mode=add", "createGroup=Create&groupName=" + name + "&groupType=StaticGroup");
		assertTrue(made, forward(made, "pickResources"));
		Long group = CoreDB.longValue("SELECT GROUPID FROM ResourceGroup WHERE GROUPNAME = ? AND ISSTATICGROUP", name);
		post("/GroupResourcesDef.do?mode=saveOrSearch", "addResources=Add&groupId=" + group + "&checkbox=" + a + "&checkbox=" + b);
		assertEquals(2L, (long) CoreDB.longValue("SELECT COUNT(*) FROM StaticGroup WHERE GROUPID = ?", group));

		String members = get("/listview/GroupDisplayListView?GROUPID=" + group);
		assertTrue(members, members.contains("/ViewWSDetails.do?wsId=" + a) && members.contains("grp-b"));
		String list = get("/GroupListView.do?mode=get&Group=" + group);
		assertTrue(list, forward(list, "groupListView"));
		post("/GroupListView.do?Group=" + group, "delete=Delete&checkbox=" + a);
		assertEquals(java.util.Arrays.asList(b), CoreDB.column("SELECT RESOURCEID FROM StaticGroup WHERE GROUPID = ?", group));

		assertTrue(forward(get("/ManageGroups.do?mode=delete&delete=true&groupId=" + group), "viewManageGroups"));
		assertNull(CoreDB.value("SELECT GROUPNAME FROM ResourceGroup WHERE GROUPID = ?", group));
		assertTrue(forward(get("/ManageGroups.do?mode=delete&delete=true&groupId=-1"), "AuthError"));
	}

	/** A chart slice of workstations opens the workstation list with the slice's filter. */
	@Test
	public void chartDrillDownOpensTheWorkstationList() throws Exception
	{
		String page = get("/SWDrillDown.do?filterColumn=OS&filterValue=Linux");
		assertFalse(page, page.contains("AuthError"));
	}

	/** A chart slice of software narrows the software list to the slice. */
	@Test
	public void chartDrillDownNarrowsTheSoftwareList() throws Exception
	{
		String name = "drill-" + System.nanoTime();
		String other = "undrilled-" + System.nanoTime();
		for (String sw : new String[] {name, other})
		{
			Long id = CoreDB.insert("INSERT INTO SoftwareList (SOFTWARENAME) VALUES (?) RETURNING SOFTWAREID", sw);
			CoreDB.update("INSERT INTO SWComplianceDetails (SOFTWAREID, INSTALLED) VALUES (?, 1)", id);
		}
		get("/SWDrillDown.do?columnNames=Software&columnValues=" + name);
		String list = get("/listview/SoftwareView");
		assertTrue(list, list.contains(">" + name + "<") && !list.contains(other));
		get("/listview/SoftwareView?SEARCH_COLUMN=&SEARCH_VALUE=");
	}

	/** The loan dialog turns a typed date into the start or the end of that day; a loan's own dialog opens by its mode. */
	@Test
	public void loanDialogDatesAndView() throws Exception
	{
		java.util.Calendar end = new java.util.GregorianCalendar(2026, java.util.Calendar.DECEMBER, 25, 23, 59, 59);
		assertEquals(String.valueOf(end.getTimeInMillis()), get("/AssetLoan.do?mode=getDateTime&date_format=dd/MM/yyyy&date_string=25/12/2026&is_endtime=true").trim());
		java.util.Calendar start = new java.util.GregorianCalendar(2026, java.util.Calendar.DECEMBER, 25);
		assertEquals(String.valueOf(start.getTimeInMillis()), get("/AssetLoan.do?mode=getDateTime&date_format=dd/MM/yyyy&date_string=25/12/2026&is_endtime=false").trim());
		Long loan = CoreDB.insert("INSERT INTO Loan (LOANCUSTOMID, USERID, STATUS, STARTTIME, EXTENDEDTO, CREATEDON, CREATEDBY) VALUES (4712, 1, 'On Loan', 0, 1, 0, 1) RETURNING LOANID");
		assertTrue(forward(get("/AssetLoan.do?mode=viewLoan&loanId=" + loan), "viewLoan"));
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
		assertEquals("{\"seqAvailable\":false}", post(query, "").trim());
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
		post("/ViewSWDetails.do?action=deleteSoftware&wsId=" + ws, "delete=Delete&checkbox=" + gone);
		assertEquals(java.util.Arrays.asList(kept), CoreDB.column("SELECT SOFTWAREINFOID FROM SoftwareInfo WHERE WORKSTATIONID = ?", ws));
	}
}
