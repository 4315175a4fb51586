/*
 * Logs in inside the test itself, opens the new-service pop-up for a freshly inserted vendor and
 * checks that the forward and the service type iterator attribute are set. It then reads every
 * service type name from VendorServicesUtil and requires the same list, in the same order, as the
 * ServiceType table sorted by name.
 */
package com.adventnet.servicedesk.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.VendorServicesUtil;
import com.adventnet.servicedesk.test.SDTestServer;
import com.adventnet.servicedesk.utils.CoreDB;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

/** /PurchaseOrder.do?module=add_new_service_page: the new-service pop-up gets the service types, by name. */
public class VendorServicePopUpTest
{
	@Test
	public void popUpListsServiceTypes() throws Exception
	{
		SDTestServer.start();
		CookieHandler.setDefault(new CookieManager());
		assertEquals("302", SDTestServer.request("POST", "/j_security_check", "j_username=administrator&j_password=administrator", "application/x-www-form-urlencoded")[0]);
		Long vendor = CoreDB.insert("INSERT INTO VendorDefinition (NAME) VALUES ('Service pop-up vendor') RETURNING VENDORID");
		String page = SDTestServer.request("GET", "/PurchaseOrder.do?module=add_new_service_page&index=0&vendorId=" + vendor, null, null)[1];
		assertTrue(page, page.contains("id=\"forward\">servicePopUpPage<") && page.contains("id=\"attr-serviceTypeItr\""));
		List<Object> names = new ArrayList<>();
		for (Iterator<?> it = new VendorServicesUtil().getAllVendorServicesTypeItr(); it.hasNext();)
		{
			// Each element is a Row; only its SERVICETYPENAME column is kept.
			names.add(((Row) it.next()).get("SERVICETYPENAME"));
		}
		// Comparing lists checks order and duplicates as well as membership, so the utility must
		// return every type sorted by name.
		assertEquals(CoreDB.column("SELECT SERVICETYPENAME FROM ServiceType ORDER BY SERVICETYPENAME"), names);
		assertTrue(names.contains("Maintenance"));
	}
}
