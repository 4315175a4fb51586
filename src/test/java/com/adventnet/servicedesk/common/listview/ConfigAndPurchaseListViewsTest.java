/*
 * Checks several list view pages by inserting rows straight into the database and then looking for
 * their text in the HTML that the administrator's session receives. The class installs a fresh
 * cookie manager so the sign-in cookie goes with its requests. Afterwards it restores the earlier
 * JVM-wide handler, so other test classes keep theirs. get fails the test on any status other than
 * 200 and uses the page body as the message.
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

/** The config-model, network-scan and purchase/service request list views, requested as the administrator. */
public class ConfigAndPurchaseListViewsTest
{
	/**
	 * Holds the JVM-wide handler that was in place before this class ran, so restore can put it
	 * back.
	 */
	private static CookieHandler previous;

	@BeforeClass
	public static void signIn() throws Exception
	{
		SDTestServer.start();
		previous = CookieHandler.getDefault();
		CookieHandler.setDefault(new CookieManager());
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
		assertEquals(answer[1], "200", answer[0]);
		return answer[1];
	}

	@Test
	public void configModelListsServicesImpactsAndStages() throws Exception
	{
		Long ci = CoreDB.insert("INSERT INTO CI (CINAME) VALUES ('lv-svc') RETURNING CIID");
		CoreDB.update("INSERT INTO ServiceDefinition (NAME, DESCRIPTION, CIID) VALUES ('lv-svc', 'Mail service', ?)", ci);
		// The default list shows services. forwardTo=impact and forwardTo=stage switch to impacts
		// and change stages, and each page leaves out the other kinds' rows.
		String page = get("/listview/AECommonListView");
		assertTrue(page, page.contains("lv-svc") && page.contains("Mail service"));

		CoreDB.update("INSERT INTO ImpactDefinition (NAME, DESCRIPTION) VALUES ('lv-impact', 'Whole site')");
		page = get("/listview/AECommonListView?forwardTo=impact");
		// Each impact name links to the setup wizard's impact page.
		assertTrue(page, page.contains("<a href=\"/SetUpWizard.do?forwardTo=impact\">lv-impact</a>") && page.contains("Whole site"));
		assertFalse(page, page.contains("lv-svc"));

		Long stageCi = CoreDB.insert("INSERT INTO CI (CINAME) VALUES ('lv-stage') RETURNING CIID");
		CoreDB.update("INSERT INTO Change_StageDefinition (NAME, DESCRIPTION, CIID) VALUES ('lv-stage', 'Review', ?)", stageCi);
		page = get("/listview/AECommonListView?forwardTo=stage");
		assertTrue(page, page.contains("lv-stage") && page.contains("Review"));
		assertFalse(page, page.contains("lv-impact"));
	}

	@Test
	public void networkListShowsScanNetworksWithTheirLastScanStatus() throws Exception
	{
		Long token = CoreDB.insert("INSERT INTO AuditTokens (AUDITTOKEN, DISCOVERY_STATUS) VALUES ('lv-net-token', 'IN_PROGRESS') RETURNING TOKENID");
		// The network refers to its last scan by token id, and the page carries both ids as data
		// attributes.
		Long net = CoreDB.insert("INSERT INTO Network (NETWORKADDRESS, LASTAUDITTOKENID) VALUES ('10.9.8.0', ?) RETURNING NETWORKID", token);
		String page = get("/listview/NetworkListView");
		assertTrue(page, page.contains("data-id=\"editnetworkname\" data-networkid=" + net + ">10.9.8.0</a>"));
		assertTrue(page, page.contains("data-networkid=" + net + " data-audittokenid=" + token + ">"));
	}

	@Test
	public void purchaseRequestListFiltersActiveAndUnorderedRequests() throws Exception
	{
		// Status ids are looked up by name because the database assigns them.
		Long open = CoreDB.longValue("SELECT STATUSID FROM POStatus WHERE STATUSNAME = 'Open'");
		Long closed = CoreDB.longValue("SELECT STATUSID FROM POStatus WHERE STATUSNAME = 'Closed'");
		// A DATEREQUIRED of 1000 ms after the epoch is long past, so this open request is overdue.
		CoreDB.update("INSERT INTO PurchaseRequest (SUBJECT, STATUSID, DATEREQUIRED) VALUES ('lv-pr-late', ?, 1000)", open);
		CoreDB.update("INSERT INTO PurchaseRequest (SUBJECT, STATUSID) VALUES ('lv-pr-closed', ?)", closed);
		CoreDB.update("INSERT INTO PurchaseRequest (SUBJECT, STATUSID) VALUES ('lv-pr-undated', ?)", open);
		Long ordered = CoreDB.insert("INSERT INTO PurchaseRequest (SUBJECT, STATUSID) VALUES ('lv-pr-ordered', ?) RETURNING REQUESTID", open);
		Long po = CoreDB.insert("INSERT INTO PurchaseOrder (POCUSTOMID) VALUES ('lv-po') RETURNING PURCHASEORDERID");
		// Linking the request to an order through PRPOAssociation takes it out of the active list,
		// even though its status is still Open.
		CoreDB.update("INSERT INTO PRPOAssociation (REQUESTID, PURCHASEORDERID) VALUES (?, ?)", ordered, po);

		String page = get("/listview/purchaseRequestList?filterBy=allActivePRs");
		assertTrue(page, page.contains("lv-pr-late") && page.contains("lv-pr-undated"));
		// allActivePRs keeps open requests with or without a required date and drops the closed
		// and the ordered ones.
		assertFalse(page, page.contains("lv-pr-closed") || page.contains("lv-pr-ordered"));
		page = get("/listview/purchaseRequestList?filterBy=overduePRs");
		// Only the overdue icon is checked; lv-pr-late is the one row given a past date.
		assertTrue(page, page.contains("task-overdue-icon"));
	}

	@Test
	public void serviceRequestListIsEmptyWithoutTheUnassociatedTask() throws Exception
	{
		// The work order gets a status with ISPENDING set and IS_CATALOG_TEMPLATE true before the
		// unassociated list is asked for it.
		Long pending = CoreDB.insert("INSERT INTO StatusDefinition (STATUSNAME, ISPENDING) VALUES ('lv-open', TRUE) RETURNING STATUSID");
		Long wo = CoreDB.insert("INSERT INTO WorkOrder (TITLE, IS_CATALOG_TEMPLATE) VALUES ('lv-sr', TRUE) RETURNING WORKORDERID");
		CoreDB.update("INSERT INTO WorkOrderStates (WORKORDERID, STATUSID) VALUES (?, ?)", wo, pending);
		Long pr = CoreDB.insert("INSERT INTO PurchaseRequest (SUBJECT) VALUES ('lv-pr-sr') RETURNING REQUESTID");
		assertTrue(get("/listview/serviceRequestList?task=showUnAssociatedSRs&requestId=" + pr).contains("lv-sr"));
		// Without the showUnAssociatedSRs task, the list leaves lv-sr out.
		assertFalse(get("/listview/serviceRequestList").contains("lv-sr"));
		// Once linked to this purchase request, the work order is no longer unassociated and drops
		// out of that list.
		CoreDB.update("INSERT INTO WOToPurchaseRequests (WORKORDERID, REQUESTID) VALUES (?, ?)", wo, pr);
		assertFalse(get("/listview/serviceRequestList?task=showUnAssociatedSRs&requestId=" + pr).contains("lv-sr"));
	}
}
