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
	@BeforeClass
	public static void startProgram() throws Exception
	{
		SDTestServer.start();
		CookieHandler.setDefault(new CookieManager());
		String[] response = SDTestServer.request("POST", "/j_security_check", "j_username=administrator&j_password=administrator", "application/x-www-form-urlencoded");
		assertEquals(response[1], "302", response[0]);
	}

	private static JSONObject addPR(String request) throws Exception
	{
		String[] r = SDTestServer.request("POST", "/PurchaseRequest.do", "task=addPR&input_data=" + URLEncoder.encode(request, StandardCharsets.UTF_8), "application/x-www-form-urlencoded");
		assertEquals(r[1], "200", r[0]);
		return new JSONObject(r[1]);
	}

	/** A request for two laptops is stored open with its item and its history. */
	@Test
	public void requestWithItemIsAddedOpen() throws Exception
	{
		JSONObject result = addPR("{\"purchaserequests\": {\"subject\": \"Laptops for the new team\", \"date_required\": \"2030-01-31\","
			+ " \"requested_items\": [{\"item_name\": \"Laptop\", \"quantity\": 2, \"estimated_cost\": 900}]}}");
		assertEquals(result.toString(), "200", result.getString("status"));
		Long id = Long.valueOf(result.getString("request_id"));
		assertEquals("Open Laptops for the new team", CoreDB.value("SELECT s.STATUSNAME || ' ' || r.SUBJECT FROM PurchaseRequest r JOIN POStatus s ON s.STATUSID = r.STATUSID WHERE r.REQUESTID = ?", id));
		assertEquals("Laptop 2", CoreDB.value("SELECT ITEMNAME || ' ' || QUANTITY FROM PRRequestedItems WHERE REQUESTID = ?", id));
		assertTrue(CoreDB.longValue("SELECT COUNT(*) FROM PRHistory WHERE REQUESTID = ?", id) > 0);
	}

	/** A new request without items is refused (NO_DATA_FOUND) and nothing is stored. */
	@Test
	public void requestWithoutItemsIsRefused() throws Exception
	{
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
		assertTrue(r[1], r[1].contains("id=\"forward\">AuthError<"));
		assertEquals(0L, (long) CoreDB.longValue("SELECT COUNT(*) FROM WOToPurchaseRequests WHERE REQUESTID = ?", id));

		MDHThreadLocal.setUserId(1L);
		MDHThreadLocal.setHelpdeskId(1L);
		Long[] srs = {wo};
		assertEquals("success", new PurchaseRequestFactory().associateServiceRequestsToPR(id, srs).message);
		assertEquals(wo, CoreDB.longValue("SELECT WORKORDERID FROM WOToPurchaseRequests WHERE REQUESTID = ?", id));
		assertTrue(!"success".equals(new PurchaseRequestFactory().associateServiceRequestsToPR(id, srs).message));
		assertEquals(1L, (long) CoreDB.longValue("SELECT COUNT(*) FROM WOToPurchaseRequests WHERE REQUESTID = ?", id));
		assertEquals("success", new PurchaseRequestFactory().dissociateSRsFromPR(id, srs).message);
		assertEquals(0L, (long) CoreDB.longValue("SELECT COUNT(*) FROM WOToPurchaseRequests WHERE REQUESTID = ?", id));
	}
}
