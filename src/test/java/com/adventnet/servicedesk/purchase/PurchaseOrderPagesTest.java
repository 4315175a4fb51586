/*
 * Drives the purchase order list and notify pages over HTTP against a started test server, logged
 * in once as administrator, and checks both the attributes the pages render and the rows they
 * change. Each test seeds its own rows through CoreDB and reads the outcome back with SQL.
 * Settings a test changes, the module switches and the SMTP server, are undone in finally blocks
 * so that later tests see the defaults. The notify test runs a local GreenMail SMTP server to
 * catch the mail the page sends.
 */
package com.adventnet.servicedesk.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.servicedesk.test.SDTestServer;
import com.adventnet.servicedesk.utils.CoreDB;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.net.CookieHandler;
import java.net.CookieManager;

import org.junit.BeforeClass;
import org.junit.Test;

/** The purchase order pages: the order list (/PurchaseOrderList.do) and the notify page (/PONotify.do). */
public class PurchaseOrderPagesTest
{
	/**
	 * Runs once before the tests of this class; every request they make relies on the login done
	 * here.
	 */
	@BeforeClass
	public static void startProgram() throws Exception
	{
		SDTestServer.start();
		// The default cookie store must be installed before the login request, so that the session
		// the login creates is kept for the requests that follow.
		CookieHandler.setDefault(new CookieManager());
		String[] response = SDTestServer.request("POST", "/j_security_check", "j_username=administrator&j_password=administrator", "application/x-www-form-urlencoded");
		// request returns the status in [0] and the body in [1], and the body serves as the
		// failure message; a successful form login answers with a 302 redirect.
		assertEquals(response[1], "302", response[0]);
	}

	/** The order list keeps its status filter; with purchase requests and orders both switched off it is refused. */
	@Test
	public void listKeepsItsFilterAndIsRefusedWithBothModulesOff() throws Exception
	{
		// The filter is checked first, while both modules are still on and the list is allowed.
		String[] r = SDTestServer.request("GET", "/PurchaseOrderList.do?task=list&status=POPendingApproval", null, null);
		assertEquals(r[1], "200", r[0]);
		assertTrue(r[1], r[1].contains("id=\"forward\">purchaseOrderListView<") && r[1].contains("id=\"attr-homePageFilterRequest\">POPendingApproval<"));
		// These two MODULE_ENABLED rows switch both modules off; the finally block deletes exactly
		// these rows, so the other tests find the modules on again.
		CoreDB.update("INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('MODULE_ENABLED', 'PurchaseRequest', 'false'), ('MODULE_ENABLED', 'PurchaseOrder', 'false')");
		try
		{
			r = SDTestServer.request("GET", "/PurchaseOrderList.do?task=list", null, null);
			assertTrue(r[1], r[1].contains("AuthError"));
		}
		finally
		{
			CoreDB.update("DELETE FROM GlobalConfig WHERE CATEGORY = 'MODULE_ENABLED' AND PARAMETER IN ('PurchaseRequest', 'PurchaseOrder')");
		}
	}

	/** Notifying the vendor of an order marks it Ordered and mails the message with the order's print preview (its items) below it. */
	@Test
	public void notifyAsOrderedMarksTheOrderOrderedAndMailsIt() throws Exception
	{
		// The order starts as Approved, with the status looked up by name, and the insert returns
		// the new order's id.
		Long po = CoreDB.insert("INSERT INTO PurchaseOrder (PONAME, STATUSID) VALUES ('notified order', (SELECT STATUSID FROM POStatus WHERE STATUSNAME = 'Approved')) RETURNING PURCHASEORDERID");
		// One item, 4 at 30, which the mail must show with two decimals as 30.00.
		CoreDB.update("INSERT INTO PurchaseOrderItem (PURCHASEORDERID, ITEMNAME, QUANTITYORDERED, PRICE) VALUES (?, 'Toner', 4, 30)", po);
		// Port 0 is requested here, and the port the started server reports is written into the
		// SMTP settings below.
		GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		try
		{
			GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("SMTP_SERVER", "MAIL", "127.0.0.1");
			GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("SMTP_PORT", "MAIL", String.valueOf(smtp.getSmtp().getPort()));
			String[] r = SDTestServer.request("POST", "/PONotify.do", "notifyModule=PurchaseOrder&notifyTo=Ordered&enableNotify=true&submit=Send&id=" + po
				+ "&to=vendor@example.com&subject=Order&desc=Please+deliver&module=PurchaseOrder", "application/x-www-form-urlencoded");
			assertEquals(r[1], "200", r[0]);
			assertTrue(r[1], r[1].contains("id=\"attr-postatuschange\">success<") && r[1].contains("id=\"attr-StatusMessage\">The mail has been sent.<") && !r[1].contains("id=\"attr-status\">failed<"));
			// Index 0 throws when no mail arrived, so a missing mail fails the test here.
			String mail = GreenMailUtil.getBody(smtp.getReceivedMessages()[0]);
			assertTrue(mail, mail.contains("Please deliver") && mail.contains("notified order") && mail.contains("<td>Toner</td><td>4</td><td>30.00</td>"));
		}
		finally
		{
			// Stops the server and clears the SMTP server setting even when an assertion above
			// fails.
			smtp.stop();
			GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("SMTP_SERVER", "MAIL", "");
		}
		// The new status is read from the database, after the mail server is torn down.
		assertEquals("Ordered", CoreDB.value("SELECT s.STATUSNAME FROM PurchaseOrder p JOIN POStatus s ON s.STATUSID = p.STATUSID WHERE p.PURCHASEORDERID = ?", po));
	}

	/** Marking an order Ordered without notifying the vendor changes its status and reports no mail failure. */
	@Test
	public void orderedWithoutNotifyReportsNoMailFailure() throws Exception
	{
		Long po = CoreDB.insert("INSERT INTO PurchaseOrder (PONAME, STATUSID) VALUES ('unnotified order', (SELECT STATUSID FROM POStatus WHERE STATUSNAME = 'Approved')) RETURNING PURCHASEORDERID");
		// No enableNotify, recipient, subject or body is sent, so no mail is expected; the page
		// must still not report failed.
		String[] r = SDTestServer.request("POST", "/PONotify.do", "notifyModule=PurchaseOrder&notifyTo=Ordered&submit=Send&id=" + po + "&module=PurchaseOrder", "application/x-www-form-urlencoded");
		assertTrue(r[1], r[1].contains("id=\"attr-postatuschange\">success<") && !r[1].contains("id=\"attr-status\">failed<"));
		assertEquals("Ordered", CoreDB.value("SELECT s.STATUSNAME FROM PurchaseOrder p JOIN POStatus s ON s.STATUSID = p.STATUSID WHERE p.PURCHASEORDERID = ?", po));
	}

	/** Without module or task the list counts the orders (an aggregate read from the row): with an order it shows the list, not the home page. */
	@Test
	public void listWithoutTaskCountsTheOrders() throws Exception
	{
		// Inserted without a status, so that at least one order exists for the list to count.
		CoreDB.insert("INSERT INTO PurchaseOrder (PONAME) VALUES ('counted order') RETURNING PURCHASEORDERID");
		String[] r = SDTestServer.request("GET", "/PurchaseOrderList.do", null, null);
		assertEquals(r[1], "200", r[0]);
		assertTrue(r[1], r[1].contains("id=\"forward\">purchaseOrderListView<") && !r[1].contains("attr-failureMessages"));
	}
}
