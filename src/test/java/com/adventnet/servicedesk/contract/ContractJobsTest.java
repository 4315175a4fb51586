/*
 * Drives the contract pages and the contract notification task against a running server.
 * startProgram signs in as administrator once, and each test then posts forms or opens list views
 * in that session, seeds its own rows through CoreDB, and reads the outcome from the database or
 * the returned page. The contract helper inserts contracts with millisecond dates, statusOf reads
 * status and main flag as one string, and runTask starts a task by name and waits for its run. One
 * test switches to a guest session and signs the administrator back in a finally block.
 */
package com.adventnet.servicedesk.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.servicedesk.test.SDTestServer;
import com.adventnet.servicedesk.utils.CoreDB;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.Arrays;
import java.util.ResourceBundle;

import org.junit.BeforeClass;
import org.junit.Test;

/** Contracts through /ContractDef.do, and ContractNotificationTask run by name through the task engine. */
public class ContractJobsTest
{
	/**
	 * 86,400,000 ms, matching the millisecond FROMDATE and TODATE values built from the current
	 * time; lead times such as ESCALATEBEFORE are in seconds, hence 7 * 86400L below.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	/**
	 * Every test relies on this session; the cookie manager lets the login's session cookie be
	 * kept, and slot 1 of the answer, the body, is the failure message.
	 */
	@BeforeClass
	public static void startProgram() throws Exception
	{
		SDTestServer.start();
		CookieHandler.setDefault(new CookieManager());
		String[] response = SDTestServer.request("POST", "/j_security_check", "j_username=administrator&j_password=administrator", "application/x-www-form-urlencoded");
		assertEquals(response[1], "302", response[0]);
	}

	private static String[] post(String body) throws Exception
	{
		return SDTestServer.request("POST", "/ContractDef.do", body, "application/x-www-form-urlencoded");
	}

	/** A contract with two assets is added, renewed, and shown. */
	@Test
	public void contractWithTwoAssetsIsAddedRenewedAndShown() throws Exception
	{
		Long vendor = CoreDB.insert("INSERT INTO VendorDefinition (NAME) VALUES ('Contract vendor') RETURNING VENDORID");
		Long a = CoreDB.insert("INSERT INTO Resources (RESOURCENAME) VALUES ('contract-pc-1') RETURNING RESOURCEID");
		Long b = CoreDB.insert("INSERT INTO Resources (RESOURCENAME) VALUES ('contract-pc-2') RETURNING RESOURCEID");
		Long category = CoreDB.longValue("SELECT MIN(CATEGORYID) FROM ContractCategory");
		// The price is sent with a thousands separator and notifyBefore twice, 3 and 30 days, to
		// check how each is stored.
		String[] r = post("contractMode=addContract&addContract=Save&contractName=Support+2020&vendorID=" + vendor + "&categoryID=" + category + "&fromDate=2020-01-01&toDate=2099-12-31&totalPrice=1,200.50"
			+ "&selectedAssets=" + a + "&selectedAssets=" + b + "&checkboxNotify=on&notifyTo=1&notifyBefore=3&notifyBefore=30");
		assertEquals(r[1], "200", r[0]);
		// The page echoes the chosen forward in an element with id forward; viewContract there
		// means the save went through.
		assertTrue(r[1], r[1].contains("id=\"forward\">viewContract<"));
		Long contract = CoreDB.longValue("SELECT CONTRACTID FROM MaintenanceContract WHERE CONTRACTNAME = 'Support 2020'");
		// Traced: the dates span today so the status is Active, 1,200.50 is stored as 1200.5, and
		// ESCALATEBEFORE holds 30 × 86400 = 2592000 seconds, the longer of the two lead times.
		assertEquals("Active 1200.5 2592000", CoreDB.value("SELECT s.STATUSNAME || ' ' || c.TOTALPRICE || ' ' || c.ESCALATEBEFORE FROM MaintenanceContract c JOIN ContractStatus s ON s.STATUSID = c.STATUSID WHERE c.CONTRACTID = ?", contract));
		assertEquals(Arrays.asList(a, b), CoreDB.column("SELECT RESOURCEID FROM ContractDetails WHERE CONTRACTID = ? ORDER BY RESOURCEID", contract));
		// The contract list shows its dates as dates.
		r = SDTestServer.request("GET", "/listview/ContractListView?viewName=All_Contracts", null, null);
		// The list must show the name as a link and a cell ending in the end year 2099, and no
		// cell of twelve or more digits, the form a raw millisecond date would take.
		assertTrue(r[1], r[1].contains(">Support 2020</a>") && r[1].contains("2099</td>") && !r[1].matches("(?s).*<td>\\d{12,}</td>.*"));

		// The renewal names the old contract, keeps only asset a, and dates the new contract in
		// 2100.
		r = post("contractMode=renewedCO&addContract=Save&oldContractID=" + contract + "&contractName=Support+2100&vendorID=" + vendor + "&categoryID=" + category + "&fromDate=2100-01-01&toDate=2100-12-31&renewCheckbox=on&selectedAssets=" + a);
		assertTrue(r[1], r[1].contains("id=\"forward\">viewContract<"));
		// The new contract, found through ContractRenewal, is Yet to be Active because its start
		// lies ahead, and carries the renewed flag.
		assertEquals("Yet to be Active true", CoreDB.value("SELECT s.STATUSNAME || ' ' || c.ISRENEWED FROM ContractRenewal n JOIN MaintenanceContract c ON c.CONTRACTID = n.NEWCONTRACTID JOIN ContractStatus s ON s.STATUSID = c.STATUSID WHERE n.OLDCONTRACTID = ?", contract));

		r = SDTestServer.request("GET", "/ContractDef.do?contractID=" + contract, null, null);
		assertTrue(r[1], r[1].contains("id=\"forward\">viewContract<") && r[1].contains("contract-pc-2"));
		// The edit form lists the contract's assets through the included ContractsView list.
		Long type = CoreDB.insert("INSERT INTO ComponentType (COMPONENTTYPENAME) VALUES ('Contract desktops') RETURNING COMPONENTTYPEID");
		Long product = CoreDB.insert("INSERT INTO ComponentDefinition (COMPONENTNAME, COMPONENTTYPEID) VALUES ('Contract desktop', ?) RETURNING COMPONENTID", type);
		CoreDB.update("UPDATE Resources SET COMPONENTID = ? WHERE RESOURCEID IN (?, ?)", product, a, b);
		r = post("contractMode=editCO&cID=" + contract);
		assertTrue(r[1], r[1].contains("id=\"ContractsView\"") && r[1].contains("contract-pc-1"));
	}

	/** A contract needs a name and a category, and its end may not come before its start; nothing is saved then. */
	@Test
	public void contractWithoutNameOrCategoryOrWithEndBeforeStartIsRefused() throws Exception
	{
		Long vendor = CoreDB.insert("INSERT INTO VendorDefinition (NAME) VALUES ('Refused vendor') RETURNING VENDORID");
		Long category = CoreDB.longValue("SELECT MIN(CATEGORYID) FROM ContractCategory");
		// Empty name; a refused save answers with forward success rather than viewContract.
		String[] r = post("contractMode=addContract&addContract=Save&contractName=&vendorID=" + vendor + "&categoryID=" + category + "&fromDate=2020-01-01&toDate=2020-12-31");
		assertTrue(r[1], r[1].contains("id=\"forward\">success<"));
		// Here the start, 2021-01-01, comes after the end, 2020-12-31.
		r = post("contractMode=addContract&addContract=Save&contractName=Backwards&vendorID=" + vendor + "&categoryID=" + category + "&fromDate=2021-01-01&toDate=2020-12-31");
		assertTrue(r[1], r[1].contains("id=\"forward\">success<"));
		// No categoryID at all; the expected message is read from the ApplicationResources bundle
		// by key, so the check follows the bundle's wording.
		r = post("contractMode=addContract&addContract=Save&contractName=Uncategorised&vendorID=" + vendor + "&fromDate=2020-01-01&toDate=2020-12-31");
		assertTrue(r[1], r[1].contains("id=\"forward\">success<") && r[1].contains(ResourceBundle.getBundle("ApplicationResources").getString("sdp.contract.conAct.categoryRequired")));
		// The vendor is new to this test, so a zero count by vendor shows that none of the three
		// forms saved a contract.
		assertEquals(0L, (long) CoreDB.longValue("SELECT COUNT(*) FROM MaintenanceContract WHERE MAINTENANCEVENDOR = ?", vendor));
	}

	/**
	 * The task notifies a contract nearing its end and moves on to its next lead time; it notifies a
	 * contract that ended before its notice went and expires it; it expires a renewed contract that
	 * has ended (no longer main, its child expired too) and starts one whose start has come.
	 */
	@Test
	public void notificationTaskNotifiesExpiresAndActivates() throws Exception
	{
		long now = System.currentTimeMillis();
		Long helpdesk = CoreDB.longValue("SELECT MIN(ID) FROM HelpDeskDetails");
		Long active = status("Active");
		// Started 10 days ago and ending in 5, with a lead of 7 × 86400 = 604800 seconds and
		// unsent 7- and 3-day notices; 5 days left falls inside the 7-day notice.
		Long ending = contract("ending", active, now - 10 * DAY, now + 5 * DAY, 7 * 86400L, helpdesk);
		CoreDB.update("INSERT INTO ContractNotificationSettings (CONTRACTID, DAYS, ISSENT) VALUES (?, 7, FALSE), (?, 3, FALSE)", ending, ending);
		// An ended main contract with a renewal that started yesterday but is still Yet to be
		// Active, and a child running 100 more days; both links are inserted below.
		Long expired = contract("renewed and ended", active, now - 400 * DAY, now - DAY, 0L, helpdesk);
		Long renewal = contract("renewal", status("Yet to be Active"), now - DAY, now + 300 * DAY, 0L, helpdesk);
		Long child = contract("child", active, now - 400 * DAY, now + 100 * DAY, 0L, helpdesk);
		CoreDB.update("INSERT INTO ContractRenewal (OLDCONTRACTID, NEWCONTRACTID) VALUES (?, ?)", expired, renewal);
		CoreDB.update("INSERT INTO SubContract (PARENTCONTRACTID, CHILDCONTRACTID) VALUES (?, ?)", expired, child);
		// Ended 2 days ago while its 7-day notice was never sent.
		Long ended = contract("ended before notified", active, now - 40 * DAY, now - 2 * DAY, 7 * 86400L, helpdesk);
		CoreDB.update("INSERT INTO ContractNotificationSettings (CONTRACTID, DAYS, ISSENT) VALUES (?, 7, FALSE)", ended);

		// Port 0 lets the mail server take a free port on start; the real port is known only
		// afterwards, which is why the SMTP settings are written after start.
		GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		try
		{
			GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("SMTP_SERVER", "MAIL", "127.0.0.1");
			GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("SMTP_PORT", "MAIL", String.valueOf(smtp.getSmtp().getPort()));
			runTask("ContractNotificationTask");
			// At least one received mail body must mention the contract that ended before its
			// notice.
			assertTrue(Arrays.stream(smtp.getReceivedMessages()).anyMatch(m -> GreenMailUtil.getBody(m).contains("ended before notified with")));
		}
		finally
		{
			// Stops the mail server even on failure and blanks SMTP_SERVER so the configuration no
			// longer names the stopped server.
			smtp.stop();
			GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("SMTP_SERVER", "MAIL", "");
		}

		assertEquals("Expired true", CoreDB.value("SELECT s.STATUSNAME || ' ' || c.ISESCALATED FROM MaintenanceContract c JOIN ContractStatus s ON s.STATUSID = c.STATUSID WHERE c.CONTRACTID = ?", ended));
		// The notice is still recorded for the ended contract, linked through Notify_MC to a
		// Notification with this title.
		assertEquals("Contract ended before notified is ending", CoreDB.value("SELECT n.TITLE FROM Notify_MC m JOIN Notification n ON n.NOTIFICATIONID = m.NOTIFICATIONID WHERE m.CONTRACTID = ?", ended));

		// After the 7-day notice the lead moves to the next setting, 3 × 86400 = 259200 seconds,
		// the escalated flag stays false, and only the 7-day row is marked sent.
		assertEquals("259200 false", CoreDB.value("SELECT ESCALATEBEFORE || ' ' || ISESCALATED FROM MaintenanceContract WHERE CONTRACTID = ?", ending));
		assertEquals(Arrays.asList(7L), CoreDB.column("SELECT DAYS FROM ContractNotificationSettings WHERE CONTRACTID = ? AND ISSENT", ending));
		// The ended contract and its child are Expired and no longer main, while the renewal whose
		// start has come is Active and main.
		assertEquals("Expired false", statusOf(expired));
		assertEquals("Expired false", statusOf(child));
		assertEquals("Active true", statusOf(renewal));
		// Null means the ending contract has no status other than Active, so it stayed Active.
		assertNull(CoreDB.value("SELECT CONTRACTID FROM MaintenanceContract WHERE CONTRACTID = ? AND STATUSID <> ?", ending, active));
	}

	/** The contract page's lists: a parent's child contracts, and the assets to pick with those already in the contract marked. */
	@Test
	public void childContractAndContractAssetListViews() throws Exception
	{
		long now = System.currentTimeMillis();
		Long parent = contract("parent list", status("Active"), now - DAY, now + 90 * DAY, 0L, null);
		Long child = contract("child in list", status("Active"), now - DAY, now + 30 * DAY, 0L, null);
		contract("not a child", status("Active"), now - DAY, now + 30 * DAY, 0L, null);
		CoreDB.update("INSERT INTO SubContract (PARENTCONTRACTID, CHILDCONTRACTID) VALUES (?, ?)", parent, child);
		// The child list must hold the linked child and not the unlinked contract with the same
		// dates.
		String[] r = SDTestServer.request("GET", "/listview/ChildContractListView?contractID=" + parent, null, null);
		assertTrue(r[1], r[1].contains("child in list") && !r[1].contains("not a child"));

		Long in = CoreDB.insert("INSERT INTO Resources (RESOURCENAME) VALUES ('list-asset-in') RETURNING RESOURCEID");
		CoreDB.insert("INSERT INTO Resources (RESOURCENAME) VALUES ('list-asset-out') RETURNING RESOURCEID");
		CoreDB.update("INSERT INTO ContractDetails (CONTRACTID, RESOURCEID) VALUES (?, ?)", parent, in);
		// fromPage carries the contract id and searchString narrows the list to the two seeded
		// assets; (?s) lets the patterns span lines, with Yes after the asset in the contract and
		// No after the one outside it.
		r = SDTestServer.request("GET", "/listview/ContractAssetsListView?fromPage=" + parent + "&searchString=list-asset", null, null);
		assertTrue(r[1], r[1].matches("(?s).*list-asset-in.*Yes.*") && r[1].matches("(?s).*list-asset-out.*No.*"));
	}

	/** The asset picker of a new contract lists every asset, with those already selected marked. */
	@Test
	public void newContractAssetPickerMarksTheSelectedAssets() throws Exception
	{
		Long picked = CoreDB.insert("INSERT INTO Resources (RESOURCENAME) VALUES ('picker-picked') RETURNING RESOURCEID");
		CoreDB.insert("INSERT INTO Resources (RESOURCENAME) VALUES ('picker-other') RETURNING RESOURCEID");
		String[] r = SDTestServer.request("GET", "/listview/ContractAssetsListView?selectedAssets=" + picked + "&searchString=picker-", null, null);
		// Each pattern requires the name cell, one more cell, then the Yes or No cell, so each
		// asset's mark is checked in its own column.
		assertTrue(r[1], r[1].matches("(?s).*picker-picked</td><td>[^<]*</td><td>Yes<.*") && r[1].matches("(?s).*picker-other</td><td>[^<]*</td><td>No<.*"));
	}

	/** A contract's page takes an eligible child contract (a child can't take one), offers as parents only contracts that are no one's child, and removes an asset. */
	@Test
	public void contractPageTakesChildContractsAndRemovesAssets() throws Exception
	{
		long now = System.currentTimeMillis();
		Long parent = contract("page parent", status("Active"), now - DAY, now + 90 * DAY, 0L, null);
		Long child = contract("page child", status("Active"), now - DAY, now + 30 * DAY, 0L, null);
		Long other = contract("page other", status("Active"), now - DAY, now + 30 * DAY, 0L, null);
		// singleCheckbox names the contract to link under the parent.
		assertTrue(post("contractID=" + parent + "&contractMode=addSubContract&singleCheckbox=" + child)[1].contains("id=\"forward\">viewContract<"));
		assertEquals(Arrays.asList(child), CoreDB.column("SELECT CHILDCONTRACTID FROM SubContract WHERE PARENTCONTRACTID = ?", parent));
		// The child now tries to take a child of its own; the answer is not checked, only that
		// other gained no parent.
		post("contractID=" + child + "&contractMode=addSubContract&singleCheckbox=" + other);
		assertEquals(0L, (long) CoreDB.longValue("SELECT COUNT(*) FROM SubContract WHERE CHILDCONTRACTID = ?", other));
		// other's possible parents list the parent but not the child, since the child already
		// belongs to a parent.
		String parents = post("contractMode=get_parent_contract&contractID=" + other)[1];
		assertTrue(parents, parents.contains("page parent") && !parents.contains("page child"));

		Long asset = CoreDB.insert("INSERT INTO Resources (RESOURCENAME) VALUES ('removed-pc') RETURNING RESOURCEID");
		CoreDB.update("INSERT INTO ContractDetails (CONTRACTID, RESOURCEID) VALUES (?, ?)", parent, asset);
		// deleteAsset with the asset as checkbox removes its ContractDetails row, leaving the
		// contract with none.
		assertTrue(post("contractID=" + parent + "&contractMode=deleteAsset&checkbox=" + asset)[1].contains("id=\"forward\">viewContract<"));
		assertEquals(0L, (long) CoreDB.longValue("SELECT COUNT(*) FROM ContractDetails WHERE CONTRACTID = ?", parent));
	}

	/** The contract list page opens the new-contract form and moves child contracts to the vendor set for them, by a user who may modify contracts. */
	@Test
	public void contractListPageOpensTheFormAndSetsChildVendors() throws Exception
	{
		String[] r = SDTestServer.request("GET", "/ContractView.do?newContract=New", null, null);
		assertTrue(r[1], r[1].contains("id=\"forward\">newContract<"));
		long now = System.currentTimeMillis();
		Long child = contract("child to move", status("Active"), now - DAY, now + 30 * DAY, 0L, null);
		Long vendor = CoreDB.insert("INSERT INTO VendorDefinition (NAME) VALUES ('Child vendor') RETURNING VENDORID");
		// configureContract takes a JSON array of contract and vendor id pairs in the data field,
		// sent unencoded in the form body.
		r = SDTestServer.request("POST", "/ContractView.do", "contractMode=configureContract&data=[{\"CONTRACTID\":" + child + ",\"VENDORID\":" + vendor + "}]", "application/x-www-form-urlencoded");
		assertTrue(r[1], r[1].contains("id=\"forward\">contractListView<"));
		assertEquals(vendor, CoreDB.longValue("SELECT MAINTENANCEVENDOR FROM MaintenanceContract WHERE CONTRACTID = ?", child));

		// a user without the right to modify contracts sets no vendor
		Long other = CoreDB.insert("INSERT INTO VendorDefinition (NAME) VALUES ('Guest vendor') RETURNING VENDORID");
		// The finally block signs the administrator back in so later tests keep the
		// administrator's session even if this part fails.
		SDTestServer.signIn("guest");
		try
		{
			r = SDTestServer.request("POST", "/ContractView.do", "contractMode=configureContract&data=[{\"CONTRACTID\":" + child + ",\"VENDORID\":" + other + "}]", "application/x-www-form-urlencoded");
			assertTrue(r[1], r[1].contains("id=\"forward\">contractListView<"));
			// The guest's post still answers with contractListView, but the vendor stays the one
			// the administrator set.
			assertEquals(vendor, CoreDB.longValue("SELECT MAINTENANCEVENDOR FROM MaintenanceContract WHERE CONTRACTID = ?", child));
		}
		finally
		{
			SDTestServer.signIn("administrator");
		}
	}

	/** Assets are attached to a main contract and named by id; a contract that is no longer main takes none. */
	@Test
	public void assetsAreAttachedToMainContractsOnly() throws Exception
	{
		long now = System.currentTimeMillis();
		Long main = contract("takes assets", status("Active"), now - DAY, now + 30 * DAY, 0L, null);
		Long a = CoreDB.insert("INSERT INTO Resources (RESOURCENAME) VALUES ('attached-pc-1') RETURNING RESOURCEID");
		Long b = CoreDB.insert("INSERT INTO Resources (RESOURCENAME) VALUES ('attached-pc-2') RETURNING RESOURCEID");
		// resourceIDs is comma-separated; both assets must land in ContractDetails.
		String[] r = SDTestServer.request("GET", "/ContractResources.do?contractID=" + main + "&resourceIDs=" + a + "," + b, null, null);
		assertTrue(r[1], r[1].contains("id=\"forward\">viewSelectResources<"));
		assertEquals(Arrays.asList(a, b), CoreDB.column("SELECT RESOURCEID FROM ContractDetails WHERE CONTRACTID = ? ORDER BY RESOURCEID", main));
		r = SDTestServer.request("GET", "/ContractResources.do?mode=getResourceName&resourceID=" + a + "," + b, null, null);
		// getResourceName answers in XML under result, each asset as a RESOURCES element of id,
		// colon and name.
		assertTrue(r[1], r[1].startsWith("<result>") && r[1].contains("<RESOURCES>" + b + ":attached-pc-2</RESOURCES>"));

		// The main flag is cleared directly in the database to make this a contract that is no
		// longer main.
		CoreDB.update("UPDATE MaintenanceContract SET ISMAINCONTRACT = FALSE WHERE CONTRACTID = ?", main);
		Long c = CoreDB.insert("INSERT INTO Resources (RESOURCENAME) VALUES ('refused-pc') RETURNING RESOURCEID");
		r = SDTestServer.request("GET", "/ContractResources.do?contractID=" + main + "&resourceIDs=" + c, null, null);
		// The refusal comes back as status 400, and no ContractDetails row is made for the new
		// asset.
		assertEquals(r[1], "400", r[0]);
		assertEquals(0L, (long) CoreDB.longValue("SELECT COUNT(*) FROM ContractDetails WHERE RESOURCEID = ?", c));
	}

	/**
	 * Finds a ContractStatus id by name, so tests can ask for Active, Yet to be Active or Expired.
	 */
	private static Long status(String name)
	{
		return CoreDB.longValue("SELECT STATUSID FROM ContractStatus WHERE STATUSNAME = ?", name);
	}

	/**
	 * Returns the status name and ISMAINCONTRACT joined by a space, for example Expired false.
	 */
	private static String statusOf(Long contract)
	{
		return CoreDB.value("SELECT s.STATUSNAME || ' ' || c.ISMAINCONTRACT FROM MaintenanceContract c JOIN ContractStatus s ON s.STATUSID = c.STATUSID WHERE c.CONTRACTID = ?", contract);
	}

	/**
	 * Inserts directly into MaintenanceContract with millisecond from and to dates, a lead time in
	 * seconds and ESCALATETOID 1, returning the new CONTRACTID; several tests pass a null
	 * helpdesk.
	 */
	private static Long contract(String name, Long status, long from, long to, long escalateBefore, Long helpdesk)
	{
		return CoreDB.insert("INSERT INTO MaintenanceContract (CONTRACTNAME, STATUSID, FROMDATE, TODATE, ESCALATETOID, ESCALATEBEFORE, HELPDESKID) VALUES (?, ?, ?, ?, 1, ?, ?) RETURNING CONTRACTID",
			name, status, from, to, escalateBefore, helpdesk);
	}

	/**
	 * Resolves the task's class from its name and remembers the highest RUN_ID so far, 0 on an
	 * empty table through COALESCE, so only runs started afterwards count.
	 */
	private static void runTask(String taskName) throws Exception
	{
		String className = ResourcesUtil.getInstance().getTaskClassName(taskName);
		Long lastRun = CoreDB.longValue("SELECT COALESCE(MAX(RUN_ID), 0) FROM TaskEngine_Run");
		ResourcesUtil.getInstance().getTaskEngine().executeAsynchronously(className, 0L, null, null, -1, null, null);
		String state = null;
		// Polls every 100 ms up to 600 times, about a minute, for the first run of this class
		// after the remembered id; state stays null until that row appears, and the loop stops
		// early on SUCCEEDED or FAILED.
		for (int i = 0; i < 600 && !"SUCCEEDED".equals(state) && !"FAILED".equals(state); i++)
		{
			Thread.sleep(100);
			state = CoreDB.value("SELECT STATUS FROM TaskEngine_Run WHERE CLASS_NAME = ? AND RUN_ID > ? ORDER BY RUN_ID LIMIT 1", className, lastRun);
		}
		// A run that failed, never appeared, or was still going after the wait leaves a state
		// other than SUCCEEDED and fails here.
		assertEquals("SUCCEEDED", state);
	}
}
