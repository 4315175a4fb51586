/*
 * Exercises purchase requests end to end through /PurchaseRequest.do and /PurchaseOrder.do, with a
 * few calls made straight on PurchaseRequestFactory. Requests are created by posting JSON through
 * addPR, and the helpers post and request wrap the common form posts and assert a 200. Each test
 * then checks the stored rows with CoreDB: request status and items, history diffs, and links to
 * orders and service requests. Tests share one login and one database, so counts are taken as
 * deltas or filtered by rows the test inserted itself, such as its own vendor or subject.
 */
package com.adventnet.servicedesk.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.servicedesk.test.SDTestServer;
import com.adventnet.servicedesk.utils.CoreDB;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.purchase.core.PurchaseRequestFactory;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** Purchase requests added through /PurchaseRequest.do?task=addPR (PurchaseRequestFactory.addPurchaseRequest). */
public class PurchaseRequestTest
{
	/**
	 * Runs once for the class; the cookie store must be in place before the login so the session
	 * is kept for every later request.
	 */
	@BeforeClass
	public static void startProgram() throws Exception
	{
		SDTestServer.start();
		CookieHandler.setDefault(new CookieManager());
		String[] response = SDTestServer.request("POST", "/j_security_check", "j_username=administrator&j_password=administrator", "application/x-www-form-urlencoded");
		assertEquals(response[1], "302", response[0]);
	}

	/**
	 * URL-encodes the JSON as the input_data form field, asserts a 200 and parses the body as
	 * JSON; a body that is not JSON throws here.
	 */
	private static JSONObject addPR(String request) throws Exception
	{
		String[] r = SDTestServer.request("POST", "/PurchaseRequest.do", "task=addPR&input_data=" + URLEncoder.encode(request, StandardCharsets.UTF_8), "application/x-www-form-urlencoded");
		assertEquals(r[1], "200", r[0]);
		return new JSONObject(r[1]);
	}

	/** A request for two laptops is stored open with its item and its history (the request's id). */
	@Test
	public void requestWithItemIsAddedOpen() throws Exception
	{
		// No vendor or site is given; the request must still be stored with status Open.
		JSONObject result = addPR("{\"purchaserequests\": {\"subject\": \"Laptops for the new team\", \"date_required\": \"2030-01-31\","
			+ " \"requested_items\": [{\"item_name\": \"Laptop\", \"quantity\": 2, \"estimated_cost\": 900}]}}");
		// The add response carries status as a string, so it is read with getString.
		assertEquals(result.toString(), "200", result.getString("status"));
		Long id = Long.valueOf(result.getString("request_id"));
		assertEquals("Open Laptops for the new team", CoreDB.value("SELECT s.STATUSNAME || ' ' || r.SUBJECT FROM PurchaseRequest r JOIN POStatus s ON s.STATUSID = r.STATUSID WHERE r.REQUESTID = ?", id));
		assertEquals("Laptop 2", CoreDB.value("SELECT ITEMNAME || ' ' || QUANTITY FROM PRRequestedItems WHERE REQUESTID = ?", id));
		// The history records the creation as a diff whose REQUESTID column holds the new id as
		// its current value.
		assertEquals(String.valueOf(id), CoreDB.value("SELECT d.CURRENT_VALUE FROM PRHistoryDiff d JOIN PRHistory h ON h.HISTORYID = d.HISTORYID WHERE h.REQUESTID = ? AND d.COLUMNNAME = 'REQUESTID'", id));
		String page = SDTestServer.request("GET", "/PurchaseRequest.do?task=viewPR&requestId=" + id, null, null)[1];
		// The page embeds JSON HTML-escaped, hence the &quot; around the comment raised for the
		// administrator.
		assertTrue(page, page.contains("comments&quot;:&quot;Raised by administrator."));
	}

	/**
	 * Posts a form body, asserts a 200 and returns the raw body, which callers trim and compare to
	 * plain answers such as success.
	 */
	private static String post(String body) throws Exception
	{
		String[] r = SDTestServer.request("POST", "/PurchaseRequest.do", body, "application/x-www-form-urlencoded");
		assertEquals(r[1], "200", r[0]);
		return r[1];
	}

	/** A request of the vendor for the item, and its id. */
	private static Long request(String subject, Long vendor, String item, int quantity, double cost) throws Exception
	{
		// The JSON is built by concatenation, so subject and item must contain no quotes or
		// backslashes; a cost of 150 is sent as 150.0.
		JSONObject result = addPR("{\"purchaserequests\": {\"subject\": \"" + subject + "\", \"vendor\": {\"id\": " + vendor + "}, \"requested_items\": [{\"item_name\": \"" + item
			+ "\", \"quantity\": " + quantity + ", \"estimated_cost\": " + cost + "}]}}");
		assertEquals(result.toString(), "200", result.getString("status"));
		return Long.valueOf(result.getString("request_id"));
	}

	/**
	 * Two requests for the same item are found similar (same vendor, same item: two more groups of
	 * similar requests); added to an order
	 * they become one item line of their summed quantity and count as ordered (no longer similar,
	 * refused a second time); removed again, the line and the links are gone; an order deleted
	 * takes its links with it.
	 */
	@Test
	public void twoRequestsAreAddedToAnOrderAndRemovedAgain() throws Exception
	{
		Long vendor = CoreDB.insert("INSERT INTO VendorDefinition (NAME) VALUES ('PR order vendor') RETURNING VENDORID");
		// The number of similar-request groups is read before adding, since other tests share the
		// database; only the change of 2 is asserted.
		int groups = Integer.parseInt(post("task=similarrequest").trim());
		Long first = request("Scanners for floor 1", vendor, "Scanner X1", 2, 150);
		Long second = request("Scanners for floor 2", vendor, "Scanner X1", 3, 150);
		assertEquals(groups + 2, Integer.parseInt(post("task=similarrequest").trim()));
		String similar = SDTestServer.request("GET", "/PurchaseRequest.do?task=getSimilarPurchaseRequest&requestId=" + first, null, null)[1];
		assertTrue(similar, similar.contains("\"item_name\":\"Scanner X1\"") && similar.contains("\"vendor_name\":\"PR order vendor\""));
		String items = post("task=getRequestRaisedForItem&itemNames=Scanner+X1");
		// The [,}] after each id stops a shorter id from matching as a prefix of a longer one, for
		// example 12 inside 123.
		assertTrue(items, items.matches("(?s).*\"request_id\":" + first + "[,}].*") && items.matches("(?s).*\"request_id\":" + second + "[,}].*"));

		String po = SDTestServer.request("POST", "/PurchaseOrder.do", "module=add_new_po&poName=Scanners&reqName=administrator&vendorID=" + vendor + "&itemName=Cable&quantity=1&price=10",
			"application/x-www-form-urlencoded")[1].replaceAll("(?s).*<poid>(\\d+)</poid>.*", "$1");
		// requestIds repeats once per request, adding both to the order in one call.
		assertEquals("success", post("task=addRequestsToPO&purchaseOrderId=" + po + "&requestIds=" + first + "&requestIds=" + second).trim());
		assertEquals(2L, (long) CoreDB.longValue("SELECT COUNT(*) FROM PRPOAssociation WHERE PURCHASEORDERID = ?", Long.valueOf(po)));
		String history = SDTestServer.request("POST", "/PurchaseOrder.do", "module=show_history&poID=" + po, "application/x-www-form-urlencoded")[1];
		// Each history line must name the user who acted, never null.
		assertTrue(history, history.contains("<li>administrator on ") && !history.contains("null by"));
		// Quantities sum to 2 + 3 = 5 at the shared price 150, as one item line.
		assertEquals("5 150", CoreDB.value("SELECT QUANTITYORDERED || ' ' || PRICE FROM PurchaseOrderItem WHERE PURCHASEORDERID = ? AND ITEMNAME = 'Scanner X1'", Long.valueOf(po)));
		assertEquals(760.0, ((Number) CoreDB.value("SELECT TOTALPRICE FROM PurchaseOrder WHERE PURCHASEORDERID = ?", Long.valueOf(po))).doubleValue(), 0.001);
		assertTrue(!SDTestServer.request("GET", "/PurchaseRequest.do?task=getSimilarPurchaseRequest&requestId=" + first, null, null)[1].contains("Scanner X1"));
		// A request already on an order is refused a second time.
		assertTrue(!"success".equals(post("task=addRequestsToPO&purchaseOrderId=" + po + "&requestIds=" + first).trim()));

		assertEquals("success", post("task=removeRequestsFromPO&purchaseOrderId=" + po + "&requestIds=" + first + "&requestIds=" + second).trim());
		assertEquals(0L, (long) CoreDB.longValue("SELECT COUNT(*) FROM PRPOAssociation WHERE PURCHASEORDERID = ?", Long.valueOf(po)));
		// Only the line the order was created with remains once both requests are removed.
		assertEquals(CoreDB.column("SELECT ITEMNAME FROM PurchaseOrderItem WHERE PURCHASEORDERID = ?", Long.valueOf(po)).toString(), "[Cable]");
		// The first request is added back, so that deleting the order below has a link to take
		// away.
		assertEquals("success", post("task=addRequestsToPO&purchaseOrderId=" + po + "&requestIds=" + first).trim());
		SDTestServer.request("POST", "/PurchaseOrder.do", "module=delete_po&checkbox=" + po, "application/x-www-form-urlencoded");
		// Counted by request id, since the order row itself is gone.
		assertEquals(0L, (long) CoreDB.longValue("SELECT COUNT(*) FROM PRPOAssociation WHERE REQUESTID = ?", first));
	}

	/**
	 * A request is updated (its date required as the end of that day, its site, an item changed and
	 * one added; all items removed is refused) and edited (the
	 * site as an object); its history lists the changes; an unknown request is not found; two
	 * requests are deleted together.
	 */
	@Test
	public void requestIsUpdatedEditedWithItsHistoryAndDeleted() throws Exception
	{
		Long vendor = CoreDB.insert("INSERT INTO VendorDefinition (NAME) VALUES ('PR update vendor') RETURNING VENDORID");
		Long id = Long.valueOf(addPR("{\"purchaserequests\": {\"subject\": \"Phones\", \"vendor\": {\"id\": " + vendor + "}, \"requested_items\": [{\"item_name\": \"Phone P2\", \"quantity\": 1}]}}").getString("request_id"));
		// Takes the lowest site id, so at least one site must exist.
		Long site = CoreDB.longValue("SELECT SITEID FROM SiteDefinition ORDER BY SITEID LIMIT 1");
		// The new request has exactly one item, whose id the update names to change its quantity.
		Long item = CoreDB.longValue("SELECT ITEMID FROM PRRequestedItems WHERE REQUESTID = ?", id);
		JSONObject result = new JSONObject(post("task=updatePR&requestId=" + id + "&input_data=" + URLEncoder.encode("{\"purchaserequests\": {\"subject\": \"Phones for sales\", \"date_required\": \"2030-03-01\","
			+ " \"site\": {\"id\": " + site + "}, \"approval_details\": [], \"requested_items\": [{\"item_id\": " + item + ", \"quantity\": 3},"
			+ " {\"item_name\": \"Phone case\", \"quantity\": 3, \"estimated_cost\": 12}]}}", StandardCharsets.UTF_8)));
		// The update response carries status as a number, unlike addPR's string.
		assertEquals(result.toString(), 200, result.getInt("status"));
		assertEquals("Phones for sales", CoreDB.value("SELECT SUBJECT FROM PurchaseRequest WHERE REQUESTID = ?", id));
		// The kept item Phone P2 had no cost, so it reads 0 at quantity 3; the added case is 3 at
		// 12.
		assertEquals("[Phone P2 3 0, Phone case 3 12]", CoreDB.column("SELECT ITEMNAME || ' ' || QUANTITY || ' ' || ESTIMATED_COST FROM PRRequestedItems WHERE REQUESTID = ? ORDER BY ITEMID", id).toString());
		// An update whose requested_items is empty is refused with 4004.
		result = new JSONObject(post("task=updatePR&requestId=" + id + "&input_data=" + URLEncoder.encode("{\"purchaserequests\": {\"approval_details\": [], \"requested_items\": []}}", StandardCharsets.UTF_8)));
		assertEquals(result.toString(), 4004, result.getInt("status"));
		// DATEREQUIRED holds epoch milliseconds; the day sent as 2030-03-01 is stored as its last
		// second in the default time zone.
		Long required = CoreDB.longValue("SELECT DATEREQUIRED FROM PurchaseRequest WHERE REQUESTID = ?", id);
		assertEquals("2030-03-01 23:59:59", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date(required)));

		String page = SDTestServer.request("GET", "/PurchaseRequest.do?task=editPR&requestId=" + id, null, null)[1];
		assertTrue(page, page.contains("id=\"forward\">editPR<") && page.contains("id=\"attr-siteId\">" + site + "<"));
		JSONObject history = new JSONObject(SDTestServer.request("GET", "/PurchaseRequest.do?task=showHistory&requestId=" + id, null, null)[1]);
		// Among the first history entry's details is the subject before the update.
		assertTrue(history.toString(), history.getJSONArray("purchaseHistory").getJSONObject(0).getJSONArray("history_details").toString().contains("\"previous_value\":\"Phones\""));
		// An id no request can have forwards to the not-found page instead of failing.
		page = SDTestServer.request("GET", "/PurchaseRequest.do?task=viewPR&requestId=-7", null, null)[1];
		assertTrue(page, page.contains("id=\"forward\">norequestfound<"));

		Long other = request("Headsets", vendor, "Headset H1", 4, 30);
		// Both ids go in one deletePR call, and both rows must be gone.
		assertEquals("success", post("task=deletePR&requestIds=" + id + "&requestIds=" + other).trim());
		assertEquals(0L, (long) CoreDB.longValue("SELECT COUNT(*) FROM PurchaseRequest WHERE REQUESTID IN (?, ?)", id, other));
	}

	/** A purchase request is linked to an open service request from the service request's side, once; the service request lists it. */
	@Test
	public void serviceRequestListsTheRequestLinkedToIt() throws Exception
	{
		Long id = Long.valueOf(addPR("{\"purchaserequests\": {\"subject\": \"Desk for a new starter\", \"requested_items\": [{\"item_name\": \"Desk\", \"quantity\": 1}]}}").getString("request_id"));
		// A status flagged pending and a catalog-template work order in that status make an open
		// service request for the link.
		Long pending = CoreDB.insert("INSERT INTO StatusDefinition (STATUSNAME, ISPENDING) VALUES ('pr-sr-open', TRUE) RETURNING STATUSID");
		Long wo = CoreDB.insert("INSERT INTO WorkOrder (TITLE, IS_CATALOG_TEMPLATE) VALUES ('Desk request', TRUE) RETURNING WORKORDERID");
		CoreDB.update("INSERT INTO WorkOrderStates (WORKORDERID, STATUSID) VALUES (?, ?)", wo, pending);
		assertEquals("success", post("task=associatePRsToSR&serviceRequestId=" + wo + "&requestIds=" + id).trim());
		// The service request lists exactly the one linked request id.
		assertEquals(String.valueOf(id), post("task=getAssociatedPrsForSR&serviceRequestId=" + wo).trim());
		// Linking the same pair again is refused and leaves the single row counted below.
		assertTrue(!"success".equals(post("task=associatePRsToSR&serviceRequestId=" + wo + "&requestIds=" + id).trim()));
		assertEquals(1L, (long) CoreDB.longValue("SELECT COUNT(*) FROM WOToPurchaseRequests WHERE WORKORDERID = ?", wo));
	}

	/**
	 * An item of no known product is offered as unknown; made an asset product it takes the
	 * product's type and the Assets category, and the requests of the vendor then open a new order
	 * with the item's summed quantity.
	 */
	@Test
	public void unknownItemBecomesAProductAndTheRequestsOpenANewOrder() throws Exception
	{
		Long vendor = CoreDB.insert("INSERT INTO VendorDefinition (NAME) VALUES ('PR product vendor') RETURNING VENDORID");
		Long first = request("Tablets", vendor, "Tablet T9", 2, 300);
		Long second = request("More tablets", vendor, "Tablet T9", 1, 300);
		// The item matches no product, so the check forwards to the unknown-product page.
		assertTrue(post("task=check_for_newly_added_products&requestIds=" + first).contains("id=\"forward\">unknown_product_page<"));
		// The Computer component type must already exist; its id is what the item takes.
		Long type = CoreDB.longValue("SELECT COMPONENTTYPEID FROM ComponentType WHERE COMPONENTTYPENAME = 'Computer'");
		// noOfInput=2 covers the indexed fields _0 and _1, one per request, both naming the same
		// item.
		String r = post("task=create_product&noOfInput=2&itemName_0=Tablet+T9&oldItemName_0=Tablet+T9&itemRequestId_0=" + first + "&unknownItemCategory_0=Assets&componentTypeSelect_0=" + type
			+ "&itemName_1=Tablet+T9&oldItemName_1=Tablet+T9&itemRequestId_1=" + second + "&unknownItemCategory_1=Assets&componentTypeSelect_1=" + type);
		assertTrue(r, r.contains("<status>200</status>"));
		// Two inputs of the same name create one product, not two.
		assertEquals(1L, (long) CoreDB.longValue("SELECT COUNT(*) FROM ComponentDefinition WHERE COMPONENTNAME = 'Tablet T9'"));
		assertEquals("Assets " + type, CoreDB.value("SELECT c.CATEGORYNAME || ' ' || i.COMPONENTTYPEID FROM PRRequestedItems i JOIN PurchaseCategory c ON c.CATEGORYID = i.CATEGORYID WHERE i.REQUESTID = ?", first));
		String page = SDTestServer.request("GET", "/PurchaseOrder.do?module=newPO&requestIds=" + first + "&requestIds=" + second, null, null)[1];
		// The new order page sums the item over both requests, 2 + 1 = 3.0, and takes the
		// requests' vendor.
		assertTrue(page, page.contains("id=\"attr-selected_vendorItems\">{Tablet T9=3.0}<") && page.contains("id=\"attr-vendorName\">PR product vendor<") && !page.contains("attr-failureMessages"));
	}

	/** A new request's page and the page of requests to add to an order are shown. */
	@Test
	public void newRequestAndAssociateRequestsPagesAreShown() throws Exception
	{
		// Each task only forwards to its page; the forward name is checked.
		assertTrue(post("task=newPR").contains("id=\"forward\">newPR<"));
		assertTrue(post("task=associate_requests").contains("id=\"forward\">associate_requests<"));
	}

	/** A new request without items is refused (NO_DATA_FOUND) and nothing is stored. */
	@Test
	public void requestWithoutItemsIsRefused() throws Exception
	{
		// No requested_items at all; the add fails with 4004 and the subject is then searched to
		// show no row was kept.
		JSONObject result = addPR("{\"purchaserequests\": {\"subject\": \"Nothing to buy\"}}");
		assertEquals(result.toString(), "4004", result.getString("status"));
		assertEquals(0L, (long) CoreDB.longValue("SELECT COUNT(*) FROM PurchaseRequest WHERE SUBJECT = 'Nothing to buy'"));
	}

	/**
	 * Linking a purchase request to a service request stops at the service catalog licence. Behind
	 * the check, a purchase request is linked to an open service request once (linking it again is
	 * refused) and detached from it.
	 */
	@Test
	public void requestIsLinkedToAServiceRequest() throws Exception
	{
		Long id = Long.valueOf(addPR("{\"purchaserequests\": {\"subject\": \"Monitor for a new starter\", \"requested_items\": [{\"item_name\": \"Monitor\", \"quantity\": 1}]}}").getString("request_id"));
		Long pending = CoreDB.insert("INSERT INTO StatusDefinition (STATUSNAME, ISPENDING) VALUES ('pr-link-open', TRUE) RETURNING STATUSID");
		Long wo = CoreDB.insert("INSERT INTO WorkOrder (TITLE, IS_CATALOG_TEMPLATE) VALUES ('New starter', TRUE) RETURNING WORKORDERID");
		CoreDB.update("INSERT INTO WorkOrderStates (WORKORDERID, STATUSID) VALUES (?, ?)", wo, pending);
		String[] r = SDTestServer.request("POST", "/PurchaseRequest.do", "task=associateSRsToPR&requestId=" + id + "&serviceRequestIds=" + wo, "application/x-www-form-urlencoded");
		// Over HTTP the link stops at AuthError and no row is written.
		assertTrue(r[1], r[1].contains("id=\"forward\">AuthError<"));
		assertEquals(0L, (long) CoreDB.longValue("SELECT COUNT(*) FROM WOToPurchaseRequests WHERE REQUESTID = ?", id));

		// User and helpdesk ids are set on the test thread before the factory is called directly,
		// outside the refused web request.
		MDHThreadLocal.setUserId(1L);
		MDHThreadLocal.setHelpdeskId(1L);
		Long[] srs = {wo};
		assertEquals("success", new PurchaseRequestFactory().associateServiceRequestsToPR(id, srs).message);
		assertEquals(wo, CoreDB.longValue("SELECT WORKORDERID FROM WOToPurchaseRequests WHERE REQUESTID = ?", id));
		// The second link of the same pair is refused and the row count stays at 1.
		assertTrue(!"success".equals(new PurchaseRequestFactory().associateServiceRequestsToPR(id, srs).message));
		assertEquals(1L, (long) CoreDB.longValue("SELECT COUNT(*) FROM WOToPurchaseRequests WHERE REQUESTID = ?", id));
		// Detaching removes the only link, leaving no row for the request.
		assertEquals("success", new PurchaseRequestFactory().dissociateSRsFromPR(id, srs).message);
		assertEquals(0L, (long) CoreDB.longValue("SELECT COUNT(*) FROM WOToPurchaseRequests WHERE REQUESTID = ?", id));
	}
}
