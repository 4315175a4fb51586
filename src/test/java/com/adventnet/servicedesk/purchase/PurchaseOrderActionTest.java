/*
 * Drives the purchase order action through the signed-in test server and checks its effects in the
 * database. Posts go through post, which insists on a 200 page, and the new order's id is cut out
 * of the returned XML by a regex. The tests cover totals, invoices and payments, and editing after
 * a partial receipt. They also cover receiving items tied to an asset product, with asset creation
 * and workstation reconciliation. The rest cover mandatory custom fields, refused orders, and the
 * print preview and history pages. Each test creates its own vendor and order, so no test depends
 * on another's data.
 */
package com.adventnet.servicedesk.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.servicedesk.test.SDTestServer;
import com.adventnet.servicedesk.utils.CoreDB;
import com.calvodex.sdpod.v3api.utils.PurchaseOrderAPIUtil;

import java.lang.reflect.Proxy;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.BeforeClass;
import org.junit.Test;

/** /PurchaseOrder.do: an order with items, its invoice and its payments; its receipt and the assets of it; a missing mandatory field; an unknown order. */
public class PurchaseOrderActionTest
{
	private static final String FORM = "application/x-www-form-urlencoded";

	@BeforeClass
	public static void startProgram() throws Exception
	{
		SDTestServer.start();
		// The default cookie manager is set before the login so its session cookie can be kept for
		// the requests that follow.
		CookieHandler.setDefault(new CookieManager());
		assertEquals("302", SDTestServer.request("POST", "/j_security_check", "j_username=administrator&j_password=administrator", FORM)[0]);
	}

	private static String post(String body) throws Exception
	{
		// r[0] is the status and r[1] the page; callers that expect a redirect call
		// SDTestServer.request directly instead.
		String[] r = SDTestServer.request("POST", "/PurchaseOrder.do", body, FORM);
		assertEquals(r[1], "200", r[0]);
		return r[1];
	}

	/** The order totals its items; an invoice is kept; payments up to the total mark it Payment Done, beyond it are refused. */
	@Test
	public void orderWithItemsInvoiceAndPayment() throws Exception
	{
		Long vendor = CoreDB.insert("INSERT INTO VendorDefinition (NAME) VALUES ('PO test vendor') RETURNING VENDORID");
		// The repeated itemName, quantity and price parameters pair up by position: 2 laptops at
		// 900 and 1 dock at 200.
		String r = post("module=add_new_po&poName=Laptops&reqName=administrator&vendorID=" + vendor + "&itemName=Laptop&quantity=2&price=900&itemName=Dock&quantity=1&price=200");
		assertTrue(r, r.contains("<status>200</status><operation>add</operation>"));
		// (?s) lets the pattern span lines, and everything but the digits inside poid is replaced.
		// A reply without poid would leave the whole page, which Long.valueOf then rejects.
		String po = r.replaceAll("(?s).*<poid>(\\d+)</poid>.*", "$1");
		// 2 × 900 + 1 × 200 = 2000.
		assertEquals(2000.0, ((Number) CoreDB.value("SELECT TOTALPRICE FROM PurchaseOrder WHERE PURCHASEORDERID = ?", Long.valueOf(po))).doubleValue(), 0.001);
		assertTrue(post("module=add_invoice_details&poID=" + po + "&invoiceid=INV-7&invoicedateid=2026-12-01&notifydays=00").contains("<status>200</status>"));
		assertEquals("INV-7", CoreDB.value("SELECT INVOICEID FROM POInvoiceDetails WHERE PURCHASEORDERID = ?", Long.valueOf(po)));
		// With 1500 of 2000 paid, the order stays Open.
		assertTrue(post("module=add_payment_details&poID=" + po + "&payAmount=1500&paymentDate=2026-12-02").contains("<status>200</status>"));
		assertEquals("Open", CoreDB.value("SELECT s.STATUSNAME FROM PurchaseOrder p JOIN POStatus s ON s.STATUSID = p.STATUSID WHERE p.PURCHASEORDERID = ?", Long.valueOf(po)));
		// 1500 + 600 = 2100 would exceed the 2000 total, so it is refused. 1500 + 500 meets the
		// total exactly and marks the order Payment Done.
		assertTrue(post("module=add_payment_details&poID=" + po + "&payAmount=600").contains("<status>500</status>"));
		assertTrue(post("module=add_payment_details&poID=" + po + "&payAmount=500").contains("<status>200</status>"));
		assertEquals("Payment Done", CoreDB.value("SELECT s.STATUSNAME FROM PurchaseOrder p JOIN POStatus s ON s.STATUSID = p.STATUSID WHERE p.PURCHASEORDERID = ?", Long.valueOf(po)));
		Long payment = CoreDB.longValue("SELECT PAYMENTDETAILSID FROM POPaymentDetails WHERE PURCHASEORDERID = ? AND AMOUNT = 500", Long.valueOf(po));
		// Removing the 500 payment drops the paid sum back below the total, and the status back to
		// Open.
		assertTrue(post("module=delete_payment&poID=" + po + "&paymentDetID=" + payment).contains("<status>200</status>"));
		assertEquals("Open", CoreDB.value("SELECT s.STATUSNAME FROM PurchaseOrder p JOIN POStatus s ON s.STATUSID = p.STATUSID WHERE p.PURCHASEORDERID = ?", Long.valueOf(po)));
		Long invoice = CoreDB.longValue("SELECT INVOICEDETAILSID FROM POInvoiceDetails WHERE PURCHASEORDERID = ?", Long.valueOf(po));
		// invoiceid=+ decodes to a single space, so the blank invoice id is refused and the stored
		// INV-7 stays.
		assertTrue(post("module=update_invoice_details&poID=" + po + "&invoiceDetailsID=" + invoice + "&invoiceid=+&notifydays=00").contains("<status>500</status>"));
		assertEquals("INV-7", CoreDB.value("SELECT INVOICEID FROM POInvoiceDetails WHERE INVOICEDETAILSID = ?", invoice));
	}

	/** Editing an order after part of it was received keeps the items that stay with what was received of them; the others are replaced. */
	@Test
	public void orderEditedAfterPartialReceiptKeepsWhatWasReceived() throws Exception
	{
		Long vendor = CoreDB.insert("INSERT INTO VendorDefinition (NAME, PHONE) VALUES ('Receipt vendor', '555-0199') RETURNING VENDORID");
		String po = post("module=add_new_po&poName=Partly+received&reqName=administrator&vendorID=" + vendor + "&itemName=Laptop&quantity=3&price=900&itemName=Dock&quantity=1&price=200")
			.replaceAll("(?s).*<poid>(\\d+)</poid>.*", "$1");
		Long laptop = CoreDB.longValue("SELECT PURCHASEORDERITEMID FROM PurchaseOrderItem WHERE PURCHASEORDERID = ? AND ITEMNAME = 'Laptop'", Long.valueOf(po));
		// Receiving 2 of the 3 laptops, with the dock untouched, makes the order Partially
		// Received.
		assertTrue(post("module=received_items&poID=" + po + "&itemID=" + laptop + "&quantityReceived=2").contains("<mstatus>Partially Received</mstatus>"));
		// The edit keeps the laptop at a new price of 950, drops the dock and adds two mice at 20.
		assertTrue(post("module=update_po&po_id=" + po + "&poName=Partly+received&reqName=administrator&vendorID=" + vendor + "&itemName=Laptop&quantity=3&price=950&itemName=Mouse&quantity=2&price=20")
			.contains("<status>200</status>"));
		// The LEFT JOIN with COALESCE gives 0 for items without lots, and SUM adds up several lots
		// of one item. The laptop keeps its 2 received units, the mouse has none, and the dock is
		// gone.
		assertEquals("[Laptop 3 950 2, Mouse 2 20 0]", CoreDB.column("SELECT i.ITEMNAME || ' ' || i.QUANTITYORDERED || ' ' || i.PRICE || ' ' || COALESCE(SUM(l.QUANTITYRECEIVED), 0) FROM PurchaseOrderItem i"
			+ " LEFT JOIN PurchaseLot l ON l.PURCHASEORDERITEMID = i.PURCHASEORDERITEMID WHERE i.PURCHASEORDERID = ? GROUP BY i.PURCHASEORDERITEMID ORDER BY i.ITEMNAME", Long.valueOf(po)).toString());
		// The received state is read through POUtil; the test expects 1 for this partly received
		// order.
		assertEquals(1, new com.adventnet.servicedesk.purchase.util.POUtil().getPOReceivedState(Long.valueOf(po)));
		String vendorDetails = SDTestServer.request("GET", "/PurchaseOrder.do?module=get_vendor_details&vendorid=" + vendor, null, null)[1];
		assertTrue(vendorDetails, vendorDetails.contains("\"name\":\"Receipt vendor\"") && vendorDetails.contains("\"phone\":\"555-0199\""));
		// A large row_count is asked for so this order is among the listed rows, alongside those
		// of other tests.
		String list = SDTestServer.request("POST", "/PurchaseOrder.do", "module=fetchPOsummaryList&input_data=" + java.net.URLEncoder.encode("{\"list_info\": {\"row_count\": 1000}}", "UTF-8"), FORM)[1];
		assertTrue(list, list.contains("\"name\":\"Partly received\"") && list.contains("\"status_code\":\"200\""));
	}

	/**
	 * An order raised from a purchase request keeps the product of its requested asset item (a
	 * free-text item is of Others). Units received of that product meet the asset licence count,
	 * which refuses them: the items stay received (lots, status) and no asset is added; a negative
	 * quantity receives nothing, not even the other items. Just behind the count they become assets
	 * In Store of their lot, and the page is offered their pairing with the scanned workstations,
	 * which reconcilews merges into one of them, inventory and name included.
	 */
	@Test
	public void receivedUnitsOfAnAssetProductBecomeAssetsOfTheirLot() throws Exception
	{
		Long vendor = CoreDB.insert("INSERT INTO VendorDefinition (NAME) VALUES ('Asset receipt vendor') RETURNING VENDORID");
		// A product of the Workstation type; the item tied to it later falls under Assets.
		Long product = CoreDB.insert("INSERT INTO ComponentDefinition (COMPONENTNAME, COMPONENTTYPEID) SELECT 'Desk PC 40', COMPONENTTYPEID FROM ComponentType WHERE INTERNALNAME = 'Workstation' RETURNING COMPONENTID");
		// The purchase request has one requested item tied to the product and one free-text item;
		// its id is cut from the JSON reply by a regex.
		String pr = SDTestServer.request("POST", "/PurchaseRequest.do", "task=addPR&input_data=" + java.net.URLEncoder.encode("{\"purchaserequests\": {\"subject\": \"Workstations\", \"vendor\": {\"id\": " + vendor
			+ "}, \"requested_items\": [{\"item_name\": \"Desk PC\", \"product\": {\"id\": " + product + "}, \"quantity\": 2}, {\"item_name\": \"Cable\", \"quantity\": 3}]}}", "UTF-8"), FORM)[1]
			.replaceAll("(?s).*\"request_id\" : \"(\\d+)\".*", "$1");
		// requestIds ties the new order to that request, and through it the Desk PC item gets the
		// product.
		Long po = Long.valueOf(post("module=add_new_po&poName=Workstations&reqName=administrator&vendorID=" + vendor + "&requestIds=" + pr + "&itemName=Desk+PC&quantity=2&itemName=Cable&quantity=3")
			.replaceAll("(?s).*<poid>(\\d+)</poid>.*", "$1"));
		// COALESCE shows the free-text Cable's missing component as -, and that item falls under
		// Others; Desk PC falls under Assets with the product's id.
		assertEquals("[Cable Others -, Desk PC Assets " + product + "]", CoreDB.column("SELECT i.ITEMNAME || ' ' || c.CATEGORYNAME || ' ' || COALESCE(CAST(i.COMPONENTID AS VARCHAR), '-') FROM PurchaseOrderItem i"
			+ " JOIN PurchaseCategory c ON c.CATEGORYID = i.CATEGORYID WHERE i.PURCHASEORDERID = ? ORDER BY i.ITEMNAME", po).toString());
		Long pc = CoreDB.longValue("SELECT PURCHASEORDERITEMID FROM PurchaseOrderItem WHERE PURCHASEORDERID = ? AND ITEMNAME = 'Desk PC'", po);
		Long cable = CoreDB.longValue("SELECT PURCHASEORDERITEMID FROM PurchaseOrderItem WHERE PURCHASEORDERID = ? AND ITEMNAME = 'Cable'", po);
		String lots = "SELECT i.ITEMNAME || ' ' || l.QUANTITYRECEIVED FROM PurchaseLot l JOIN PurchaseOrderItem i ON i.PURCHASEORDERITEMID = l.PURCHASEORDERITEMID WHERE i.PURCHASEORDERID = ? ORDER BY i.ITEMNAME";
		// One bad entry, the negative Desk PC quantity, refuses the whole post, so not even the
		// valid cable unit gets a lot.
		assertTrue(post("module=received_items&poID=" + po + "&itemID=" + cable + "&quantityReceived=1&itemID=" + pc + "&quantityReceived=-1").contains("<status>500</status><error>Not an item of the order or a negative quantity"));
		assertEquals("[]", CoreDB.column(lots, po).toString());

		// Two PCs and one of the three cables are received. The lots and the Partially Received
		// status are kept although the reply is an error, and no Resources row exists for the
		// product.
		String r = post("module=received_items&poID=" + po + "&itemID=" + pc + "&quantityReceived=2&itemID=" + cable + "&quantityReceived=1");
		assertTrue(r, r.contains("<status>500</status><error>The items are received, but the licensed number of assets has been reached"));
		assertEquals("[Cable 1, Desk PC 2]", CoreDB.column(lots, po).toString());
		assertEquals("Partially Received", CoreDB.value("SELECT s.STATUSNAME FROM PurchaseOrder p JOIN POStatus s ON s.STATUSID = p.STATUSID WHERE p.PURCHASEORDERID = ?", po));
		assertEquals(Long.valueOf(0), CoreDB.longValue("SELECT COUNT(*) FROM Resources WHERE COMPONENTID = ?", product));

		// A scanned workstation with system and OS rows, named so it can be paired with a new
		// asset.
		Long scanned = CoreDB.insert("INSERT INTO Resources (RESOURCENAME) VALUES ('pc-scanned-40') RETURNING RESOURCEID");
		CoreDB.update("INSERT INTO SystemInfo (WORKSTATIONID, WORKSTATIONNAME) VALUES (?, 'pc-scanned-40')", scanned);
		CoreDB.update("INSERT INTO OsInfo (WORKSTATIONID, OSNAME) VALUES (?, 'Debian 12')", scanned);
		Map<String, Object> attributes = new HashMap<>();
		// A proxy HttpServletRequest records every setAttribute call in attributes and returns
		// null from every other method, so what addAssets hands to the page can be read back.
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
			(p, m, a) -> m.getName().equals("setAttribute") ? attributes.put((String) a[0], a[1]) : null);
		// Called directly with the PC lot's id; this creates the assets that the receipt above did
		// not.
		new PurchaseOrderAPIUtil().addAssets(request, List.of(CoreDB.longValue("SELECT PURCHASELOTID FROM PurchaseLot WHERE PURCHASEORDERITEMID = ?", pc)));
		List<Object[]> assets = CoreDB.rows("SELECT r.RESOURCEID, r.RESOURCENAME || ' ' || s.STATEDESC || ' ' || i.ITEMNAME || ' ' || r.ENTITY_ID FROM Resources r JOIN ResourceState s ON s.RESOURCESTATEID = r.RESOURCESTATEID"
			+ " JOIN PurchaseLot l ON l.PURCHASELOTID = r.PURCHASELOTID JOIN PurchaseOrderItem i ON i.PURCHASEORDERITEMID = l.PURCHASEORDERITEMID WHERE r.COMPONENTID = ? ORDER BY r.RESOURCEID", product);
		assertEquals(2, assets.size());
		// The assets are named after the product with -1 and -2 appended, start In Store, and
		// point to the Desk PC item through their lot.
		assertEquals("Desk PC 40-1 In Store Desk PC 18", assets.get(0)[1]);
		assertEquals("Desk PC 40-2 In Store Desk PC 18", assets.get(1)[1]);
		// openReconcileWindow holds the new asset ids joined by a comma in resource id order.
		// countOfConflictWS must be positive now that a scanned workstation exists.
		assertEquals(assets.get(0)[0] + "," + assets.get(1)[0], attributes.get("openReconcileWindow"));
		assertTrue(attributes.toString(), (Integer) attributes.get("countOfConflictWS") > 0);

		// The resourceid value pairs the first new asset's id with the scanned workstation's name.
		assertTrue(post("module=reconcilews&resourceid=" + assets.get(0)[0] + ",pc-scanned-40").contains("<status>200</status>"));
		// After the merge the asset carries the scanned name, its system info and its OS, and the
		// scanned resource row is gone.
		assertEquals("pc-scanned-40 pc-scanned-40 Debian 12", CoreDB.value("SELECT r.RESOURCENAME || ' ' || s.WORKSTATIONNAME || ' ' || o.OSNAME FROM Resources r JOIN SystemInfo s ON s.WORKSTATIONID = r.RESOURCEID"
			+ " JOIN OsInfo o ON o.WORKSTATIONID = s.WORKSTATIONID WHERE r.RESOURCEID = ?", assets.get(0)[0]));
		assertEquals(Long.valueOf(0), CoreDB.longValue("SELECT COUNT(*) FROM Resources WHERE RESOURCEID = ?", scanned));
	}

	/** A mandatory field of the order given a value that is not a number is refused and nothing is saved; valid values are saved. */
	@Test
	public void mandatoryFieldsAreSavedOnlyWhenAllAreValid() throws Exception
	{
		// IF NOT EXISTS and ON CONFLICT DO NOTHING let this setup run again on a database where an
		// earlier run left the columns or the markers.
		CoreDB.update("ALTER TABLE PurchaseOrder_Fields ADD COLUMN IF NOT EXISTS UDF_CHAR1 VARCHAR(250), ADD COLUMN IF NOT EXISTS UDF_LONG1 BIGINT");
		CoreDB.update("INSERT INTO POCloseMandatoryFields (COLUMNNAME) VALUES ('UDF_CHAR1'), ('UDF_LONG1') ON CONFLICT DO NOTHING");
		try
		{
			Long vendor = CoreDB.insert("INSERT INTO VendorDefinition (NAME) VALUES ('Mandatory vendor') RETURNING VENDORID");
			String po = post("module=add_new_po&poName=Closing&reqName=administrator&vendorID=" + vendor + "&itemName=Pen").replaceAll("(?s).*<poid>(\\d+)</poid>.*", "$1");
			// The char_ and long_ prefixes give each field's type, and twelve is not a number for
			// the long field.
			String page = post("module=updateMandatory&poID=" + po + "&char_UDF_CHAR1=GL-7&long_UDF_LONG1=twelve");
			assertTrue(page, page.contains("id=\"forward\">updateMandatory<") && page.contains("attr-failureMessages"));
			// Nothing is stored when one field fails, not even the valid char value.
			assertEquals(0L, (long) CoreDB.longValue("SELECT COUNT(*) FROM PurchaseOrder_Fields WHERE PURCHASEORDERID = ?", Long.valueOf(po)));
			// Called directly because success answers with a redirect, which post would reject as
			// not 200.
			String[] r = SDTestServer.request("POST", "/PurchaseOrder.do", "module=updateMandatory&poID=" + po + "&char_UDF_CHAR1=GL-7&long_UDF_LONG1=12", FORM);
			assertEquals(r[1], "302", r[0]);
			assertEquals("GL-7 12", CoreDB.value("SELECT UDF_CHAR1 || ' ' || UDF_LONG1 FROM PurchaseOrder_Fields WHERE PURCHASEORDERID = ?", Long.valueOf(po)));
		}
		finally
		{
			// Removes the mandatory markers even when an assertion fails, so later orders are not
			// held to these fields; the added columns stay.
			CoreDB.update("DELETE FROM POCloseMandatoryFields WHERE COLUMNNAME IN ('UDF_CHAR1', 'UDF_LONG1')");
		}
	}

	/** An order without a name or with an unknown requester is refused and not stored; an unknown order id shows the not-found page. */
	@Test
	public void missingNameIsRefusedAndUnknownOrderIsNotFound() throws Exception
	{
		Long before = CoreDB.longValue("SELECT COUNT(*) FROM PurchaseOrder");
		// Without poName the order is refused with 501, and the order count does not change.
		String r = post("module=add_new_po&reqName=administrator&vendorID=1&itemName=Pen");
		assertTrue(r, r.contains("<status>501</status>"));
		assertEquals(before, CoreDB.longValue("SELECT COUNT(*) FROM PurchaseOrder"));
		assertTrue(post("module=add_new_po&poName=Pens&reqName=no-such-requester&vendorID=1&itemName=Pen").contains("<status>500</status><error>The requester does not exist.</error>"));
		// No order has a negative id, so the view forwards to nopurchaseorderfound.
		r = SDTestServer.request("GET", "/PurchaseOrder.do?module=view&poID=-9", null, null)[1];
		assertTrue(r, r.contains("id=\"forward\">nopurchaseorderfound<"));
	}

	/** The print preview shows the order with its items and total; the history lists what was done; an unknown order has no preview. */
	@Test
	public void printPreviewAndHistoryOfAnOrder() throws Exception
	{
		Long vendor = CoreDB.insert("INSERT INTO VendorDefinition (NAME) VALUES ('Print vendor') RETURNING VENDORID");
		String po = post("module=add_new_po&poName=Printed+order&reqName=administrator&vendorID=" + vendor + "&itemName=Monitor&quantity=3&price=150").replaceAll("(?s).*<poid>(\\d+)</poid>.*", "$1");
		String page = post("module=print_preview&poID=" + po);
		// Three monitors at 150 give 450.00. The page must also contain no dollar sign followed by
		// a capital letter anywhere.
		assertTrue(page, page.contains("Printed order") && page.contains("<td>Monitor</td><td>3</td><td>150.00</td>") && page.contains("450.00") && !page.matches("(?s).*\\$[A-Z].*"));
		page = post("module=show_history&poID=" + po);
		assertTrue(page, page.contains("Printed order") && page.contains("<li>"));
		// An unknown id yields an error that names it, not an empty preview.
		page = post("module=print_preview&poID=-9");
		assertTrue(page, page.contains("-9 does not exist"));
	}
}
