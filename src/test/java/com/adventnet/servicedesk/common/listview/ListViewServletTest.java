/*
 * Tests that request list views by name through /listview/<view name> without signing in, and
 * check the rendered HTML, the CSV export, the filter data and the 404 for an unknown view. Each
 * test first puts its own rows in place with raw SQL through sql(), then reads the page through
 * get(), which fails unless the status is 200. A class-wide cookie manager carries the session
 * cookie from one request to the next, so view state such as a search set in one request still
 * applies in the next. Fixture inserts use ON CONFLICT DO NOTHING, so reruns keep their rows
 * instead of failing.
 */
package com.adventnet.servicedesk.common.listview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.test.SDTestServer;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ResourceBundle;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** List views served by name through the list-view servlet (/listview/<view name>). */
public class ListViewServletTest
{
	/**
	 * Handler that was the default before this class started; stop() puts it back so later test
	 * classes don't inherit this class's cookie store.
	 */
	private static CookieHandler previous;

	@BeforeClass
	public static void start() throws Exception
	{
		SDTestServer.start();
		// The view state lives in the HTTP session, so the session cookie is kept between requests.
		previous = CookieHandler.getDefault();
		// ACCEPT_ALL with a null store makes the manager use its own in-memory store and keep
		// every cookie the test server sets, including the session cookie.
		CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
	}

	@AfterClass
	public static void stop()
	{
		CookieHandler.setDefault(previous);
	}

	/**
	 * Runs the statements in order on one statement object; the first one that fails throws and
	 * the rest are skipped. The connection and statement are closed by try-with-resources either
	 * way.
	 */
	private static void sql(String... statements) throws Exception
	{
		try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement())
		{
			for (String s : statements)
			{
				st.execute(s);
			}
		}
	}

	private static String get(String path) throws Exception
	{
		// The answer is read as a pair: index 0 is the HTTP status and index 1 the body, as the
		// assertions below use it.
		String[] answer = SDTestServer.request("GET", path, null, null);
		// On a status other than 200 the body becomes the failure message, so the server's error
		// page shows up in the test report.
		assertEquals(answer[1], "200", answer[0]);
		return answer[1];
	}

	/**
	 * Pushed rows come in the wrong order on purpose: 'second push' (date 2000) is inserted before
	 * 'first push' (date 1000), so seeing 'first push' first proves the view sorts by push date
	 * ascending and not by insert order.
	 */
	@Test
	public void remoteDataViewListsRowsByPushDateAndKeepsItsSpotSearch() throws Exception
	{
		sql("DELETE FROM RemoteDataInfo",
				"INSERT INTO RemoteDataInfo (DATAPUSHEDDATE, DATAPUSHSTATUS, DATAPUSHCOMMENTS) VALUES (2000, 'Success', 'second push')",
				"INSERT INTO RemoteDataInfo (DATAPUSHEDDATE, DATAPUSHSTATUS, DATAPUSHCOMMENTS) VALUES (1000, 'Failed', 'first push')");
		String page = get("/listview/RemoteDataListView");
		// indexOf(...) > 0 also checks that 'first push' is present at all, because indexOf
		// returns -1 when it is missing.
		assertTrue(page, page.indexOf("first push") > 0 && page.indexOf("first push") < page.indexOf("second push"));
		assertTrue(page, page.contains("data-total=\"2\""));

		// 'fail' matches the stored 'Failed', so the search matches part of the value and ignores
		// case.
		page = get("/listview/RemoteDataListView?SEARCH_COLUMN=STATUS&SEARCH_VALUE=fail");
		assertTrue(page, page.contains("Failed") && !page.contains("Success"));
		// The search is view state: the next request of the view without it is still filtered.
		page = get("/listview/RemoteDataListView");
		assertTrue(page, page.contains("Failed") && !page.contains("Success"));
		// Sending the search with an empty value is what clears the filter that was kept in the
		// session.
		page = get("/listview/RemoteDataListView?SEARCH_COLUMN=STATUS&SEARCH_VALUE=");
		assertTrue(page, page.contains("Failed") && page.contains("Success"));

		// fromIndex and toIndex are one-based and inclusive: 2 to 2 is exactly the second row by
		// push date, 'second push'. That is why 'first' must be absent and the data-from/data-to
		// attributes must echo 2 and 2.
		page = get("/listview/RemoteDataListView?fromIndex=2&toIndex=2");
		assertTrue(page, page.contains("second push") && !page.contains("first") && page.contains("data-from=\"2\" data-to=\"2\""));
	}

	@Test
	public void centralImportViewShowsEachImportWithItsSiteAndDates() throws Exception
	{
		// Received 2023-11-14 12:00 UTC; not imported yet.
		sql("DELETE FROM CentralDataInfo",
				"INSERT INTO SDOrganization (ORG_ID, NAME) VALUES (990001, 'Listview Site') ON CONFLICT DO NOTHING",
				"INSERT INTO CentralDataInfo (SITEID, DATA, RECEIVEDTIME, IMPORTSTATUS) VALUES (990001, 'site1.zip', 1699963200000, 'Received')");
		// RECEIVEDTIME is epoch milliseconds, shown as a day/month/year date. The site name comes
		// from SDOrganization through SITEID, and the columns that have no value yet are rendered
		// as '-'.
		String page = get("/listview/ExportImportCentralView");
		assertTrue(page, page.contains("<td>site1.zip</td><td>Listview Site</td><td>14/11/2023</td><td>-</td><td>Received</td><td>-</td>"));
	}

	@Test
	public void workstationViewRendersThroughItsPreProcessorAndExports() throws Exception
	{
		sql("DELETE FROM Resources WHERE RESOURCEID = 990001",
				"INSERT INTO ResourceState (RESOURCESTATEID, DISPLAYSTATE) VALUES (990001, 'In Use') ON CONFLICT DO NOTHING",
				"INSERT INTO Resources (RESOURCEID, RESOURCENAME, RESOURCESTATEID) VALUES (990001, 'ws-<listview>', 990001)");
		// The resource name contains angle brackets so the test can check that the HTML table
		// escapes them while the CSV export below keeps them raw.
		String page = get("/listview/assetWorkstationList");
		assertTrue(page, page.contains("<td>ws-&lt;listview&gt;</td><td>In Use</td>"));
		// The key column is selected but not shown.
		assertFalse(page, page.contains("<td>990001</td>"));

		// request is called directly here because the export answer is CSV and not a page; the
		// checks test the quoted header row, its CRLF line end, and the unescaped name.
		String[] csv = SDTestServer.request("GET", "/listview/assetWorkstationList?export=csv", null, null);
		assertEquals("200", csv[0]);
		assertTrue(csv[1], csv[1].startsWith("\"Workstation\",\"State\",\"Site\"\r\n") && csv[1].contains("\"ws-<listview>\",\"In Use\","));
	}

	/** The workstation list's filters ask its pre-processor for their data: the sites and the vendors, each with its id. */
	@Test
	public void workstationViewFiltersGetTheirDataFromThePreProcessor() throws Exception
	{
		// SiteDefinition and VendorDefinition rows are what the two filter queries return. The
		// same id 990003 is used for the site and the vendor so that each answer is checked by its
		// name and not by its id.
		sql("INSERT INTO SDOrganization (ORG_ID, NAME) VALUES (990003, 'Filter Site') ON CONFLICT DO NOTHING",
				"INSERT INTO SiteDefinition (SITEID) VALUES (990003) ON CONFLICT DO NOTHING",
				"INSERT INTO VendorDefinition (VENDORID, NAME) VALUES (990003, 'Filter Vendor') ON CONFLICT DO NOTHING");
		// fetchData picks which pre-processor data set to return, and column names the filter
		// column it feeds; the answer is a table with the display NAME followed by the id.
		String sites = get("/listview/assetWorkstationList?fetchData=siteDetails&column=SITEID");
		assertTrue(sites, sites.contains("<th>NAME</th><th>ORG_ID</th>") && sites.contains("<tr><td>Filter Site</td><td>990003</td></tr>"));
		String vendors = get("/listview/assetWorkstationList?fetchData=vendorDetails&column=VENDORID");
		// The vendor answer must not contain the site row, so each fetchData key selects its own
		// data set.
		assertTrue(vendors, vendors.contains("<tr><td>Filter Vendor</td><td>990003</td></tr>") && !vendors.contains("Filter Site"));
	}

	@Test
	public void softwareViewRendersCheckBoxesAndDetailLinks() throws Exception
	{
		sql("INSERT INTO SoftwareList (SOFTWAREID, SOFTWARENAME) VALUES (990001, 'Listview Editor') ON CONFLICT DO NOTHING",
				"INSERT INTO SWComplianceDetails (SOFTWAREID, INSTALLED) VALUES (990001, 3) ON CONFLICT DO NOTHING");
		String page = get("/listview/SoftwareView");
		// The header cell holds the select-all box and each row a 'swcheckbox' whose value is the
		// software id. The detail link's '&' comes out as '&amp;' in the HTML.
		assertTrue(page, page.contains("<th><input type='checkbox' name='checkbox25' id='selectAllBox'></th>"));
		assertTrue(page, page.contains("<tr><td><input type='checkbox' name='swcheckbox' value='990001'></td><td><a href=\"/ViewSWDetails.do?swId=990001&amp;\">Listview Editor</a></td>"));
	}

	@Test
	public void licenseAgreementViewCountsDaysToExpiry() throws Exception
	{
		// Day length in milliseconds.
		long day = 24L * 60 * 60 * 1000;
		long now = System.currentTimeMillis();
		// Expiry dates sit half a day off a whole day, so the few moments between this insert and
		// the rendering can't move the count across a day boundary. +10.5 days shows as 10 days
		// left, and -2.5 days shows as 3 days ago in red, which fits a floor of the difference
		// (floor(-2.5) = -3). 'LV-none' has no expiry date and gets '-' in both computed cells.
		sql("DELETE FROM LicenseAgreement WHERE AGREEMENTNUMBER LIKE 'LV-%'",
				"INSERT INTO LicenseAgreement (AGREEMENTNUMBER, EXPIRYDATE) VALUES ('LV-future', " + (now + 10 * day + day / 2) + ")",
				"INSERT INTO LicenseAgreement (AGREEMENTNUMBER, EXPIRYDATE) VALUES ('LV-past', " + (now - 2 * day - day / 2) + ")",
				"INSERT INTO LicenseAgreement (AGREEMENTNUMBER) VALUES ('LV-none')");
		// The expected unit words come from the same ApplicationResources bundle the page renders
		// with, so the test does not depend on the wording in that bundle.
		ResourceBundle rb = ResourceBundle.getBundle("ApplicationResources");
		String page = get("/listview/LicenseAgreementListView");
		assertTrue(page, page.contains("<td>10 " + rb.getString("sdp.contract.printView.day") + "</td>"));
		assertTrue(page, page.contains("<td><span style='color: rgb(255, 0, 0);' >3 " + rb.getString("sdp.software.licenseagreement.expires.ndaysago") + "</span></td>"));
		assertTrue(page, page.contains("<td>LV-none</td><td>-</td><td>-</td>"));
	}

	@Test
	public void siteViewShowsNamesWithoutEditingToUsersWhoAreNoAdministrators() throws Exception
	{
		sql("INSERT INTO SDOrganization (ORG_ID, NAME) VALUES (990002, 'Site <A>') ON CONFLICT DO NOTHING",
				"INSERT INTO SiteDefinition (SITEID) VALUES (990002) ON CONFLICT DO NOTHING");
		// This class never signs in, so the page must offer no SiteDef.do edit link. The name
		// 'Site <A>' must come out HTML-escaped.
		String page = get("/listview/SiteListView");
		assertTrue(page, page.contains("<tr><td>Site &lt;A&gt;</td><td>-</td></tr>"));
		assertFalse(page, page.contains("SiteDef.do"));
	}

	@Test
	public void unknownViewIsAnErrorPage() throws Exception
	{
		// Called without get(), because get() would fail on the expected 404; the body must still
		// name the missing view.
		String[] answer = SDTestServer.request("GET", "/listview/NoSuchListView", null, null);
		assertEquals("404", answer[0]);
		assertTrue(answer[1], answer[1].contains("NoSuchListView"));
	}
}
