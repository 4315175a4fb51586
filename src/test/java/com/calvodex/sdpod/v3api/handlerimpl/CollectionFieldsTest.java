/*
 * Checks that reading one record by id fills its collection fields with child records: a booking's
 * items and an asset scan's jobs. The booking comes from AssetBookingTest.booking, which the test
 * reads as the booking id followed by its item id. The scan and its two jobs are inserted directly
 * with SQL and linked through the new token's id, then read back through the asset_scan handler.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static com.calvodex.sdpod.v3api.handlerimpl.AssetBookingTest.booking;
import static com.calvodex.sdpod.v3api.handlerimpl.AssetBookingTest.call;
import static com.calvodex.sdpod.v3api.handlerimpl.HandlerTestSupport.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.adventnet.servicedesk.test.SDTestServer;
import com.calvodex.sdpod.v3api.EntityOperation;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * Collection fields of a record read by id hold the child records, as the child's handler lists
 * them under the record.
 */
public class CollectionFieldsTest
{
	@Test
	public void aBookingReadByIdCarriesItsItems() throws Exception
	{
		// The test reads ids[0] as the booking and ids[1] as its single item.
		long[] ids = booking("Open");
		JSONArray items = call("asset_booking", EntityOperation.GET, ids[0], null, null).getJSONObject("asset_booking").getJSONArray("booking_items");
		assertEquals(items.toString(), 1, items.length());
		assertEquals(ids[1], items.getJSONObject(0).getLong("id"));
	}

	@Test
	public void aScanReadByIdGivesItsFailedJobsTheDiscoveryError() throws Exception
	{
		SDTestServer.start();
		// System.nanoTime gives each run a distinct token name. RETURNING hands back the new
		// TOKENID, which both job rows then point at.
		long scan = sql("INSERT INTO AuditTokens (AUDITTOKEN, TOTALCOUNT) VALUES (?, 2) RETURNING TOKENID", "collections-" + System.nanoTime());
		long failed = sql("INSERT INTO SDPJobsInfo (RESOURCENAME, AUDITTOKENID, STATUSID) VALUES ('failed-pc', ?, 3) RETURNING SDPJOBID", scan);
		sql("INSERT INTO SDPJobsInfo (RESOURCENAME, AUDITTOKENID, STATUSID) VALUES ('scanned-pc', ?, 2)", scan);
		JSONArray jobs = call("asset_scan", EntityOperation.GET, scan, null, null).getJSONObject("asset_scan").getJSONArray("jobs");
		assertEquals(jobs.toString(), 2, jobs.length());
		// The order of the jobs in the array is not assumed. The job inserted with STATUSID 3 is
		// found by its id, and the other job is whichever remains.
		JSONObject first = jobs.getJSONObject(0).getLong("id") == failed ? jobs.getJSONObject(0) : jobs.getJSONObject(1);
		JSONObject second = first == jobs.getJSONObject(0) ? jobs.getJSONObject(1) : jobs.getJSONObject(0);
		assertEquals("/asset/Inventory_TroubleShooting.jsp#ER_DISCOVERY_FAILURE", first.getString("error_link"));
		assertFalse(second.toString(), second.has("error_link"));
	}
}
