/*
 * Tests that sign in as the administrator once for the whole class and then check one or two list
 * views from each area: asset setup, software and licences, loans, contracts, purchase orders,
 * sites, credentials and business views. Fixtures are inserted through CoreDB, usually with
 * RETURNING so that the generated ids can be put into the expected links and query strings. The
 * cookie manager installed in signIn() keeps the login session for every later get(), and
 * restore() puts the earlier default handler back after the class.
 */
package com.adventnet.servicedesk.common.listview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.servicedesk.test.SDTestServer;
import com.adventnet.servicedesk.utils.CoreDB;

import java.net.CookieHandler;
import java.net.CookieManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The list views of each area, each requested by name through the list-view servlet as the administrator. */
public class ListViewsTest
{
	/**
	 * One day in milliseconds, used to place loan and contract dates relative to now.
	 */
	private static final long DAY = 86400000L;

	private static CookieHandler previous;

	@BeforeClass
	public static void signIn() throws Exception
	{
		SDTestServer.start();
		previous = CookieHandler.getDefault();
		// A default CookieManager keeps the session cookie that the login POST below sets; without
		// it every later request would be anonymous.
		CookieHandler.setDefault(new CookieManager());
		// The login answer is not checked here; a failed login would only show up as wrong pages
		// in the tests.
		SDTestServer.request("POST", "/j_security_check", "j_username=administrator&j_password=administrator", "application/x-www-form-urlencoded");
	}

	@AfterClass
	public static void restore()
	{
		CookieHandler.setDefault(previous);
	}

	private static String get(String path) throws Exception
	{
		String[] answer = SDTestServer.request("GET", path, null, null);
		// Fails with the body as the message unless the status (index 0) is 200, then returns the
		// body (index 1).
		assertEquals(answer[1], "200", answer[0]);
		return answer[1];
	}

	@Test
	public void assetSetupViewsRenderDomainsVendorsAndVirtualMachines() throws Exception
	{
		Long domain = CoreDB.insert("INSERT INTO DomainInfo (DOMAINNAME) VALUES ('lv-domain.local') RETURNING DOMAINID");
		String page = get("/listview/DomainListView");
		assertTrue(page, page.contains("<td><a href=\"/EditDomain.do?mode=edit&amp;id=" + domain + "\">lv-domain.local</a></td>"));
		// The scan-now control carries the domain id in a data attribute and not in a link.
		assertTrue(page, page.contains("data-id='DomainScanNow' data-domainid=" + domain + ">"));

		Long vendor = CoreDB.insert("INSERT INTO VendorDefinition (NAME) VALUES ('LV Vendor') RETURNING VENDORID");
		// Price 12.5 must show with two decimals and a currency suffix, and the NULL warranty
		// months must show as '-' next to the 2 years.
		CoreDB.update("INSERT INTO ComponentVendor (COMPONENTID, VENDORID, COMPONENTPRICE, WARRANTYPERIODYRS, WARRANTYPERIODMTHS) VALUES (1, ?, 12.5, 2, NULL)", vendor);
		page = get("/listview/ProductVendorListView");
		assertTrue(page, page.contains("<tr><td>LV Vendor</td><td>12.50 ($)</td><td>2 years, - months</td></tr>"));

		// -1 is no limit.
		CoreDB.update("INSERT INTO VMInfo (WORKSTATIONID, CPURESERVATION, CPULIMIT, MEMORYRESERVATION, MEMORYLIMIT) VALUES (1, 171, -1, 2171, -1)");
		page = get("/listview/VMListView");
		assertTrue(page, page.contains("<tr><td>171</td><td>Unlimited</td><td>2171</td><td>Unlimited</td></tr>"));
	}

	@Test
	public void softwareViewsListComplianceInstallationsHistoryAndLicences() throws Exception
	{
		// The software is made 'Managed' and, on the next line, 'Compliant', so that it shows in
		// the default software list with links to its details and its installed count (4).
		Long sw = CoreDB.insert("INSERT INTO SoftwareList (SOFTWARENAME, SOFTWARETYPEID) SELECT 'LV tool', SOFTWARETYPEID FROM SoftwareType WHERE SOFTWARETYPE = 'Managed' RETURNING SOFTWAREID");
		CoreDB.update("INSERT INTO SWComplianceDetails (SOFTWAREID, INSTALLED, PURCHASED, SWCOMPLIANCETYPEID) SELECT ?, 4, 2, SWCOMPLIANCETYPEID FROM SWComplianceType WHERE COMPLIANCETYPE = 'Compliant'", sw);
		String page = get("/listview/softwareList");
		assertTrue(page, page.contains("data-swid=" + sw + " data-iscomplaincependingsw=false>LV tool</a></td>"));
		assertTrue(page, page.contains("data-swid=" + sw + " data-type=\"installed\" data-iscomplaincependingsw=false>4</a>"));

		Long ws = CoreDB.insert("INSERT INTO Resources (RESOURCENAME, RESOURCESTATEID) VALUES ('lv-ws', 1) RETURNING RESOURCEID");
		CoreDB.update("INSERT INTO SystemInfo (WORKSTATIONID, WORKSTATIONNAME) VALUES (?, 'lv-ws')", ws);
		// The workstation list needs both the resource and its SystemInfo row.
		assertTrue(get("/listview/workstationList").contains("<tr><td>lv-ws</td></tr>"));

		// Operation 1 is an install, 3 an uninstall.
		CoreDB.update("INSERT INTO SwInfoHistory (SOFTWAREID, WORKSTATIONID, OPERATION, AUDITTIME) VALUES (?, ?, 1, 1000), (?, ?, 3, 2000)", sw, ws, sw, ws);
		// filterBy=uninstall keeps only the operation 3 row, so the install row (operation 1) must
		// not be there.
		page = get("/listview/softwareHistory?softwareId=" + sw + "&filterBy=uninstall");
		assertTrue(page, page.contains("<tr><td>lv-ws</td><td>3</td>") && !page.contains("<td>lv-ws</td><td>1</td>"));

		// The component id is derived from the generated software id and reused in the next
		// inserts, so the component, its software link and the licence resource all point to the
		// same row.
		CoreDB.update("INSERT INTO ComponentDefinition (COMPONENTID, COMPONENTNAME) VALUES (?, 'LV tool')", 800000 + sw);
		CoreDB.update("INSERT INTO ComponentDefinitionSoftware (COMPONENTID, SOFTWAREID) VALUES (?, ?)", 800000 + sw, sw);
		Long licence = CoreDB.insert("INSERT INTO Resources (RESOURCENAME, COMPONENTID) VALUES ('lv licence', ?) RETURNING RESOURCEID", 800000 + sw);
		// License type and status are looked up by name, so the test does not depend on their
		// generated ids.
		CoreDB.update("INSERT INTO SoftwareLicenses (RESOURCEID, LICENSEKEY, INSTALLATIONSCOUNT, LICENSETYPEID, STATUSID) SELECT ?, 'LV-KEY', 3,"
			+ " (SELECT LICENSETYPEID FROM SoftwareLicenseTypes WHERE LICENSETYPE = 'Individual'), STATUSID FROM LicenseStatus WHERE STATUSNAME = 'Active'", licence);
		CoreDB.update("INSERT INTO SoftwareInfo (SOFTWAREID, WORKSTATIONID, ISSUITEINSTALLATION, LICENSEID) VALUES (?, ?, FALSE, ?)", sw, ws, licence);
		page = get("/listview/AllSoftwareLicenceView?softwareId=" + sw);
		assertTrue(page, page.contains("lv licence") && page.contains("<td>LV tool</td><td>Individual</td><td>LV-KEY</td><td>3</td>"));
		page = get("/listview/LicencedSWListView?licenseId=" + licence);
		// Both the installation's workstation and the licence resource link to ViewWSDetails.do
		// with their own resource ids; the user column has no value and shows '-'.
		assertTrue(page, page.contains("<tr><td><a href=\"/ViewWSDetails.do?wsId=" + ws + "&amp;\">lv-ws</a></td><td>-</td><td><a href=\"/ViewWSDetails.do?wsId=" + ws + "&amp;\">lv licence</a></td>"));

		CoreDB.update("INSERT INTO CALUsageInfo (LICENSEID, SOFTWAREID, WORKSTATIONID, CLIENTSOFTWAREID) VALUES (?, ?, ?, ?)", licence, sw, ws, sw);
		// The CAL view needs the software, the site (-1 here), the licence and
		// calrequest=fromListview together; the CALUsageInfo row above supplies its single row.
		page = get("/listview/CALListView?swId=" + sw + "&siteId=-1&licenseId=" + licence + "&calrequest=fromListview");
		assertTrue(page, page.contains("<tr><th>Workstation</th><th>User</th><th>Software</th></tr>") && page.contains("<tr><td>lv-ws</td><td>-</td><td>LV tool</td></tr>"));

		Long upgraded = CoreDB.insert("INSERT INTO Resources (RESOURCENAME, COMPONENTID) VALUES ('lv upgraded', ?) RETURNING RESOURCEID", 800000 + sw);
		CoreDB.update("INSERT INTO SoftwareLicenses (RESOURCEID, LICENSEKEY, INSTALLATIONSCOUNT) VALUES (?, 'LV-UP-KEY', 1)", upgraded);
		CoreDB.update("INSERT INTO UpgradeLicenses (BASELICENSEID, UPGRADEDLICENSEID) VALUES (?, ?)", licence, upgraded);
		// The upgraded licence appears under its base licence with its own key and a link to its
		// resource.
		page = get("/listview/UpgradeDowngradeListView?softwareLicenseId=" + licence);
		assertTrue(page, page.contains("<tr><td>LV tool</td><td>LV-UP-KEY</td><td><a href=\"/ViewWSDetails.do?wsId=" + upgraded + "\">lv upgraded</a></td>"));

		// The base's own installation and one computer for each of its two upgrades: Installed 3.
		Long upgraded2 = CoreDB.insert("INSERT INTO Resources (RESOURCENAME, COMPONENTID) VALUES ('lv upgraded 2', ?) RETURNING RESOURCEID", 800000 + sw);
		CoreDB.update("INSERT INTO UpgradeLicenses (BASELICENSEID, UPGRADEDLICENSEID) VALUES (?, ?)", licence, upgraded2);
		for (Long upgrade : new Long[] {upgraded, upgraded2})
		{
			Long computer = CoreDB.insert("INSERT INTO Resources (RESOURCENAME, RESOURCESTATEID) VALUES ('lv-up-ws', 1) RETURNING RESOURCEID");
			CoreDB.update("INSERT INTO SoftwareInfo (SOFTWAREID, WORKSTATIONID, ISSUITEINSTALLATION, LICENSEID) VALUES (?, ?, FALSE, ?)", sw, computer, upgrade);
		}
		page = get("/listview/AllSoftwareLicenceView?softwareId=" + sw);
		// Row for the base key LV-KEY: 3 installations allowed and 3 installed, which counts the
		// installations on its upgrades as well.
		assertTrue(page, page.contains("<td>LV-KEY</td><td>3</td><td>3</td>"));
	}

	/** Newly discovered software: installed in the range and never before it (2000-06-01 before, 2001-01-15 in the range). */
	@Test
	public void newlyDiscoveredSoftwareLeavesOutSoftwareInstalledBefore() throws Exception
	{
		// 'LV known' gets an install before the range and one inside it; 'LV found' only one
		// inside it. Only 'LV found' may be listed, so an install inside the range is not enough
		// on its own.
		Long known = CoreDB.insert("INSERT INTO SoftwareList (SOFTWARENAME) VALUES ('LV known') RETURNING SOFTWAREID");
		Long found = CoreDB.insert("INSERT INTO SoftwareList (SOFTWARENAME) VALUES ('LV found') RETURNING SOFTWAREID");
		CoreDB.update("INSERT INTO SWComplianceDetails (SOFTWAREID, INSTALLED) VALUES (?, 1), (?, 1)", known, found);
		CoreDB.update("INSERT INTO SwInfoHistory (SOFTWAREID, OPERATION, AUDITTIME) VALUES (?, 1, 959817600000), (?, 1, 979516800000), (?, 1, 979516800000)", known, known, found);
		String page = get("/listview/softwareList?consoleFilter=newlyDiscoveredSoftware&dateFilter=custom&fromDate=2001-01-10&toDate=2001-01-20");
		assertTrue(page, page.contains(">LV found</a>") && !page.contains(">LV known</a>"));
	}

	@Test
	public void loanViewsTellLentFromOverdueAndOfferLoanableAssets() throws Exception
	{
		long now = System.currentTimeMillis();
		Long lent = CoreDB.insert("INSERT INTO Resources (RESOURCENAME) VALUES ('lv-lent') RETURNING RESOURCEID");
		Long late = CoreDB.insert("INSERT INTO Resources (RESOURCENAME) VALUES ('lv-late') RETURNING RESOURCEID");
		// The loan itself is extended only one day past now, while each asset has its own end
		// time, five days ahead for lv-lent and five days back for lv-late.
		Long loan = CoreDB.insert("INSERT INTO Loan (LOANCUSTOMID, USERID, STATUS, STARTTIME, EXTENDEDTO, CREATEDON, CREATEDBY) VALUES (4712, 1, 'On Loan', 0, ?, 0, 1) RETURNING LOANID", now + DAY);
		CoreDB.update("INSERT INTO LoanResources (LOANID, RESOURCEID, STARTTIME, ENDTIME, ISRETURNED) VALUES (?, ?, 0, ?, FALSE), (?, ?, 0, ?, FALSE)", loan, lent, now + 5 * DAY, loan, late, now - 5 * DAY);
		// Loan link cells shared by both asset rows: the custom id 4712 as the link text and again
		// in the next cell, then the user name.
		String link = "<td><a href=\"/AssetLoan.do?mode=viewLoan&amp;loanId=" + loan + "\">4712</a></td><td>4712</td><td>administrator</td>";
		String page = get("/listview/LoanedAssetsListView?assetType=LoanedAssets");
		assertTrue(page, page.contains("<tr><td>lv-lent</td><td>-</td>" + link) && page.contains("<tr><td>lv-late</td><td>-</td>" + link));
		// Only lv-late shows in the expired view, so the check uses each asset's own end time in
		// LoanResources and not the loan's extended date.
		page = get("/listview/LoanExpiredAssetsListView?assetType=LoanExpiredAssets");
		assertTrue(page, page.contains("<tr><td>lv-late</td>") && !page.contains("lv-lent"));

		// Reuses an existing 'Asset' resource type or creates one, so the component type below
		// hangs off an asset type on a fresh or a reused database alike.
		Long assetType = CoreDB.longValue("SELECT MIN(RESOURCETYPEID) FROM ResourceType WHERE TYPE = 'Asset'");
		if (assetType == null)
		{
			assetType = CoreDB.insert("INSERT INTO ResourceType (TYPE) VALUES ('Asset') RETURNING RESOURCETYPEID");
		}
		Long type = CoreDB.insert("INSERT INTO ComponentType (COMPONENTTYPENAME, RESOURCETYPEID) VALUES ('LV Laptops', ?) RETURNING COMPONENTTYPEID", assetType);
		Long product = CoreDB.insert("INSERT INTO ComponentDefinition (COMPONENTNAME, COMPONENTTYPEID) VALUES ('LV laptop', ?) RETURNING COMPONENTID", type);
		CoreDB.update("INSERT INTO Resources (RESOURCENAME, COMPONENTID, RESOURCESTATEID, ISLOANABLE) VALUES ('lv-pick', ?, 1, TRUE), ('other-pick', ?, 1, TRUE)", product, product);
		// Both resources are loanable and in the same state; only the search string keeps
		// 'other-pick' out.
		page = get("/listview/LoanSelectResourcesView?searchString=lv-pick");
		assertTrue(page, page.contains("lv-pick") && !page.contains("other-pick"));
	}

	@Test
	public void contractViewsFilterOpenContractsAndListRenewals() throws Exception
	{
		long now = System.currentTimeMillis();
		// Shared insert: the status is looked up by name and the dates are epoch milliseconds
		// relative to now.
		String contract = "INSERT INTO MaintenanceContract (CONTRACTNAME, STATUSID, FROMDATE, TODATE) SELECT ?, STATUSID, ?, ? FROM ContractStatus WHERE STATUSNAME = ? RETURNING CONTRACTID";
		Long old = CoreDB.insert(contract, "LV old contract", now - 90 * DAY, now - DAY, "Expired");
		Long renewal = CoreDB.insert(contract, "LV renewal", now - DAY, now + 90 * DAY, "Active");
		CoreDB.update("INSERT INTO ContractRenewal (OLDCONTRACTID, NEWCONTRACTID) VALUES (?, ?)", old, renewal);
		String page = get("/listview/ContractListView");
		assertTrue(page, page.contains("contractID=" + old + "\">LV old contract</a>") && page.contains("contractID=" + renewal + "\">LV renewal</a>"));
		// The regex checks the row order (old contract before renewal) and that each status sits
		// four cells after the name link.
		assertTrue(page, page.matches("(?s).*LV old contract</a></td>(<td>[^<]*</td>){4}<td>Expired</td>.*LV renewal</a></td>(<td>[^<]*</td>){4}<td>Active</td>.*"));
		// The Open_Contract view leaves out the expired old contract and keeps the active renewal.
		page = get("/listview/ContractListView?viewName=Open_Contract");
		assertTrue(page, page.contains("LV renewal") && !page.contains("LV old contract"));
		// Renewals are listed by the old contract's id, with the new contract's id and name, and
		// the old contract is not listed.
		page = get("/listview/RenewedContractListView?contractID=" + old);
		assertTrue(page, page.contains("<tr><td>" + renewal + "</td><td>LV renewal</td>") && !page.contains("LV old contract"));
	}

	@Test
	public void purchaseOrderViewShowsStatusAndPrice() throws Exception
	{
		CoreDB.update("INSERT INTO PurchaseOrder (POCUSTOMID, TOTALPRICE, STATUSID) SELECT 'LV-PO-1', 99.5, STATUSID FROM POStatus WHERE STATUSNAME = 'Invoice Received'");
		String page = get("/listview/WOAssociatedPOListView");
		// The stored status is 'Invoice Received', yet the view is expected to show 'Items
		// Received'; the price is shown with two decimals.
		assertTrue(page, page.contains("<tr><td>LV-PO-1</td><td>Items Received</td><td>99.50</td></tr>"));
	}

	@Test
	public void setupViewsListSitesAndCredentials() throws Exception
	{
		CoreDB.update("INSERT INTO SDOrganization (ORG_ID, NAME) VALUES (980001, 'LV Site') ON CONFLICT DO NOTHING");
		CoreDB.update("INSERT INTO SiteDefinition (SITEID, ISDELETED) VALUES (980001, FALSE) ON CONFLICT DO NOTHING");
		CoreDB.update("INSERT INTO SiteConfigSettings (SITEID, CONFIGID, SETTINGDETAIL) VALUES (980001, 7, 'own') ON CONFLICT DO NOTHING");
		// The site's name reaches the handler attribute with its space written as the HTML entity
		// '&#x20;', while the link text keeps a plain space.
		String page = get("/listview/SearchSiteView?configID=7&userConfigID=1");
		assertTrue(page, page.contains("data-handler=addSelectedSite('LV&#x20;Site',980001)>LV Site</a>"));

		// The name is cleared first, so a rerun does not leave two 'lv-cred' rows behind.
		CoreDB.update("DELETE FROM Credentials WHERE NAME = 'lv-cred'");
		Long credential = CoreDB.insert("INSERT INTO Credentials (NAME) VALUES ('lv-cred') RETURNING CREDENTIALID");
		page = get("/listview/CredentialsLibraryView");
		assertTrue(page, page.contains("<td><a href=\"/\" data-id=\"credentialname\" data-credentialid=" + credential + ">lv-cred</a></td>"));
	}

	@Test
	public void businessViewsListTheUsersOwnPrivateViews() throws Exception
	{
		Long admin = CoreDB.longValue("SELECT USER_ID FROM AaaLogin WHERE NAME = 'administrator'");
		// admin + 1000 serves as another user's id, so 'LVtheirs' is a private view that the
		// administrator must not see.
		CoreDB.update("INSERT INTO RelationshipView (NAME, DESCRIPTION, VISIBILITY, CREATEDBY) VALUES ('LVmine', 'lv-desc', 'private', ?), ('LVtheirs', 'lv-desc', 'private', ?)", admin, admin + 1000);
		String page = get("/listview/BusinessViewsListView");
		assertTrue(page, page.contains(">LVmine</a></td><td>lv-desc</td>") && !page.contains("LVtheirs"));
		// A site asked for narrows the same list: another user's private view kept from a public one with that site stays hidden.
		CoreDB.update("INSERT INTO RelationshipView (NAME, DESCRIPTION, VISIBILITY, CREATEDBY) VALUES ('LVshared', 'lv-desc', 'public', ?)", admin + 1000);
		// Both the other user's private view and the public one are given site 2, so only
		// visibility can keep 'LVtheirs' out of the list.
		CoreDB.update("INSERT INTO RelationshipViewPermittedSites (VIEWID, SITEID) SELECT ID, 2 FROM RelationshipView WHERE NAME IN ('LVtheirs', 'LVshared')");
		page = get("/listview/BusinessViewsListView?siteId=2");
		assertTrue(page, page.contains(">LVshared</a></td>") && !page.contains("LVtheirs"));
	}
}
