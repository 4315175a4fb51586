/*
 * Tests the asset booking entities at two levels. Over HTTP with a technician key, list and get of
 * bookings, items and booked assets answer 403 with code 4002, while asset_booking_statuses still
 * lists. Through call, which invokes the entity handler directly, the tests cover list filters,
 * add, update and delete with history rows, and the availability checks. booking seeds a fresh
 * booking, item and booked asset for each test, so tests never rely on each other's rows; the
 * value sql returns serves as the RETURNING id or the count.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.calvodex.sdpod.v3api.handlerimpl.HandlerTestSupport.sql;

import com.adventnet.servicedesk.test.SDTestServer;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * The asset booking entities (asset_booking, booking_item, booked_asset): over HTTP they stop at the
 * handlers' own build check; behind it, through handleAPICall, their operations.
 */
public class AssetBookingTest
{
	/**
	 * Auth token for the HTTP test, inserted for technician 1 with ON CONFLICT DO NOTHING so
	 * reruns reuse it.
	 */
	static final String KEY = "booking-http-key";

	/** A booking of the administrator (from 0 to 1), with one item and one booked asset: {booking, item, booked asset}. */
	static long[] booking(String status) throws Exception
	{
		SDTestServer.start();
		// The status id is looked up by INTERNAL_NAME; with a name not in AssetBookingStatus, the
		// INSERT ... SELECT inserts nothing.
		long booking = sql("INSERT INTO AssetBooking (USERID, STATUSID, STARTTIME, ENDTIME, CREATEDON, COMMENTS) SELECT 1, STATUSID, 0, 1, 0, 'booking test' FROM AssetBookingStatus WHERE INTERNAL_NAME = ? RETURNING BOOKINGID", status);
		long item = sql("INSERT INTO BookingItem (BOOKINGID, COUNT, STATUSID) SELECT ?, 1, STATUSID FROM AssetBookingStatus WHERE INTERNAL_NAME = ? RETURNING ITEMID", booking, status);
		// A new loanable asset with no ENTITY_ID is created on every call, so booked-asset rows
		// never share an asset across tests.
		long asset = sql("INSERT INTO Resources (RESOURCENAME, ISLOANABLE) VALUES ('booking-test-asset', TRUE) RETURNING RESOURCEID");
		long booked = sql("INSERT INTO BookedAssets (BOOKINGID, ITEMID, ASSETID) VALUES (?, ?, ?) RETURNING BOOKEDASSETID", booking, item, asset);
		// Index 0 is the booking, 1 the item and 2 the booked asset, the same order as the plurals
		// array in the HTTP test, so ids[i] pairs with plurals[i].
		return new long[] {booking, item, booked};
	}

	/** The call through the entity's handler, behind the authorisation check. */
	static JSONObject call(String entityName, EntityOperation op, Long id, String convenienceOp, JSONObject input) throws Exception
	{
		// Starting the server and setting the thread-local ids on every call lets any test call
		// this first, without setup of its own.
		SDTestServer.start();
		MDHThreadLocal.setUserId(1L);
		MDHThreadLocal.setHelpdeskId(1L);
		Entity entity = Entity.getByName(entityName);
		// A null input builds InputData with no body, as the plain GET by id uses; otherwise the
		// body is bound to the entity and the id.
		InputData data = input == null ? new InputData(entity, (JSONObject) null) : new InputData(input, entity, id);
		APIRequest request = APIRequest.getInstance(data, null, true, op, false, 1L);
		request.entityId = id;
		request.convenienceOperationName = convenienceOp;
		EntityLocator.getEntityHandler(entity).handleAPICall(request);
		// Returns the success result when the handler set one and the error result otherwise, so
		// callers read response_status the same way either way.
		return request.result != null ? request.result.getResultJSON(request.operation) : request.er.getResultJSON(request.operation);
	}

	static String status(JSONObject result)
	{
		// optString gives an empty string when the response carries no status.
		return result.getJSONObject("response_status").optString("status");
	}

	static int code(JSONObject result)
	{
		// Only the first message's code is read; getJSONArray throws if the response has no
		// messages array.
		return result.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code");
	}

	@Test
	public void eachBookingEntityStopsAtTheBuildCheckOverHttp() throws Exception
	{
		long[] ids = booking("Open");
		sql("INSERT INTO TechnicianKeyDefinition (TECHNICIANID, TECHNICIAN_KEY, STATUS, CREATEDTIME, EXPIRYTIME) VALUES (1, ?, 'active', 0, -1) ON CONFLICT DO NOTHING", KEY);
		// input_data travels as URL-encoded JSON; row_count 10 caps each list.
		String listInfo = URLEncoder.encode("{\"list_info\":{\"row_count\":10}}", "UTF-8");
		String[] plurals = {"asset_bookings", "booking_items", "booked_assets"};
		for (int i = 0; i < plurals.length; i++)
		{
			String[] list = SDTestServer.request("GET", "/api/v3/" + plurals[i] + "?authtoken=" + KEY + "&input_data=" + listInfo, null, null);
			// Both the list and the get by id must answer HTTP 403 with code 4002 for each of the
			// three entities.
			assertEquals(plurals[i] + " " + list[1], "403", list[0]);
			assertEquals(4002, code(new JSONObject(list[1])));
			String[] one = SDTestServer.request("GET", "/api/v3/" + plurals[i] + "/" + ids[i] + "?authtoken=" + KEY, null, null);
			assertEquals(plurals[i] + " " + one[1], "403", one[0]);
			assertEquals(4002, code(new JSONObject(one[1])));
		}
		// The statuses entity uses the same key but must answer 200, and its body must hold the
		// 'Ready For Pickup' status.
		String[] statuses = SDTestServer.request("GET", "/api/v3/asset_booking_statuses?authtoken=" + KEY + "&input_data=" + listInfo, null, null);
		assertEquals(statuses[1], "200", statuses[0]);
		assertTrue(statuses[1], statuses[1].contains("\"internal_name\":\"Ready For Pickup\""));
	}

	/**
	 * Asks for up to 100 rows sorted by id descending, so the newest seeded rows come first; a
	 * non-null filter is sent as filter_by name. Returns the whole result as text, so tests search
	 * it for "\"id\":N,".
	 */
	static String list(String entityName, String filter) throws Exception
	{
		JSONObject listInfo = new JSONObject().put("row_count", 100).put("sort_field", "id").put("sort_order", "desc");
		if (filter != null)
		{
			listInfo.put("filter_by", new JSONObject().put("name", filter));
		}
		return call(entityName, EntityOperation.GET, null, null, new JSONObject().put("list_info", listInfo)).toString();
	}

	static JSONObject time(long value)
	{
		return new JSONObject().put("value", String.valueOf(value));
	}

	@Test
	public void pendingBookingsLeaveOutCanceledOnes() throws Exception
	{
		long[] open = booking("Open");
		long[] canceled = booking("Canceled");
		String pending = list("asset_booking", "pending");
		// The trailing comma in the match keeps booking 12 from matching a listed id 123.
		assertTrue(pending, pending.contains("\"id\":" + open[0] + ","));
		assertFalse(pending, pending.contains("\"id\":" + canceled[0] + ","));
		// The 'all' filter still lists the canceled booking that 'pending' leaves out.
		assertTrue(list("asset_booking", "all").contains("\"id\":" + canceled[0] + ","));
	}

	@Test
	public void aBookingIsReadAddedChangedAndDeletedWithHistory() throws Exception
	{
		long[] ids = booking("Open");
		assertEquals("booking test", call("asset_booking", EntityOperation.GET, ids[0], null, null).getJSONObject("asset_booking").getString("comments"));
		JSONObject meta = call("asset_booking", EntityOperation.GET, null, "metainfo", new JSONObject());
		assertTrue(meta.toString(), meta.getJSONObject("metainfo").getJSONObject("fields").getJSONObject("product_type").getBoolean("searchable"));
		JSONObject added = call("asset_booking", EntityOperation.ADD, null, null, new JSONObject().put("asset_booking", new JSONObject().put("booked_by", new JSONObject().put("id", 1))
			.put("start_time", time(1000)).put("end_time", time(2000)).put("created_on", time(500)).put("comments", "booked")));
		long id = added.getJSONObject("asset_booking").getLong("id");
		// Adding writes exactly one history row with OPERATION 'add' and the comments as
		// DESCRIPTION; the update below must add one 'edit' row carrying the new comments.
		assertEquals(1, sql("SELECT COUNT(*) FROM AssetBookingHistory WHERE BOOKINGID = ? AND OPERATION = 'add' AND DESCRIPTION = 'booked'", id));
		call("asset_booking", EntityOperation.UPDATE, id, null, new JSONObject().put("asset_booking", new JSONObject().put("comments", "moved")));
		assertEquals(1, sql("SELECT COUNT(*) FROM AssetBookingHistory WHERE BOOKINGID = ? AND OPERATION = 'edit' AND DESCRIPTION = 'moved'", id));
		assertEquals("success", status(call("asset_booking", EntityOperation.DELETE, id, null, new JSONObject())));
		assertEquals(0, sql("SELECT COUNT(*) FROM AssetBooking WHERE BOOKINGID = ?", id));
	}

	@Test
	public void itemsOfABookingHideCanceledOnesAndAreAddedChangedAndDeleted() throws Exception
	{
		long[] ids = booking("Open");
		// A second item on the same booking, this one canceled, so the default list can be checked
		// for hiding it.
		long canceled = sql("INSERT INTO BookingItem (BOOKINGID, COUNT, STATUSID) SELECT ?, 1, STATUSID FROM AssetBookingStatus WHERE INTERNAL_NAME = 'Canceled' RETURNING ITEMID", ids[0]);
		String active = list("booking_item", null);
		assertTrue(active, active.contains("\"id\":" + ids[1] + ","));
		assertFalse(active, active.contains("\"id\":" + canceled + ","));
		assertTrue(list("booking_item", "canceled").contains("\"id\":" + canceled + ","));
		// filter_by 'Open' on items yields code 4001 instead of a list.
		assertEquals(4001, code(new JSONObject(list("booking_item", "Open"))));

		// An id far above the sequences, so that no other test's product type or component type holds it.
		long type = 9990001L;
		// The product type needs an asset-category EntityDefinition and a ComponentType row under
		// the same id; ON CONFLICT DO NOTHING lets reruns reuse both.
		sql("INSERT INTO EntityCategories (NAME) VALUES ('asset') ON CONFLICT DO NOTHING");
		sql("INSERT INTO EntityDefinition (ENTITY_ID, API_NAME, API_PLURAL_NAME, DISPLAY_NAME, CATEGORY_ID) SELECT ?, 'booking_test_type', 'booking_test_types', 'Booking Test Type', CATEGORY_ID FROM EntityCategories WHERE NAME = 'asset' ON CONFLICT DO NOTHING", type);
		// Invalidated so the new entity definition is seen by the add below.
		com.calvodex.servicedesk.utils.CustomModuleUtil.invalidateEntityMetaCache();
		sql("INSERT INTO ComponentType (COMPONENTTYPEID, COMPONENTTYPENAME) VALUES (?, 'Booking Test Type') ON CONFLICT DO NOTHING", type);
		JSONObject added = call("booking_item", EntityOperation.ADD, null, null, new JSONObject().put("booking_item", new JSONObject().put("booking", new JSONObject().put("id", ids[0]))
			.put("product_type", new JSONObject().put("id", type)).put("count", 2)));
		assertTrue(added.toString(), added.has("booking_item"));
		long item = added.getJSONObject("booking_item").getLong("id");
		// A single query checks the count, booking and product type at once: if any of them is
		// wrong it matches no row.
		assertEquals(2, sql("SELECT COUNT FROM BookingItem WHERE ITEMID = ? AND BOOKINGID = ? AND PRODUCTTYPEID = ?", item, ids[0], type));
		call("booking_item", EntityOperation.UPDATE, item, null, new JSONObject().put("booking_item", new JSONObject().put("count", 3)));
		assertEquals(3, sql("SELECT COUNT FROM BookingItem WHERE ITEMID = ?", item));
		assertEquals("success", status(call("booking_item", EntityOperation.DELETE, item, null, new JSONObject())));
		assertEquals(0, sql("SELECT COUNT(*) FROM BookingItem WHERE ITEMID = ?", item));
	}

	@Test
	public void aBookedAssetIsReadWithItsAssetAddedChangedAndDeleted() throws Exception
	{
		long[] ids = booking("Open");
		// GET by id with null input; the booked asset must carry the seeded item's id under
		// booking_item and an asset object.
		JSONObject got = call("booked_asset", EntityOperation.GET, ids[2], null, null).getJSONObject("booked_asset");
		assertEquals(ids[1], got.getJSONObject("booking_item").getLong("id"));
		assertTrue(got.toString(), got.has("asset"));
		// The new booked asset names only its booking and item; the check after the update
		// confirms is_loaned was set and the item kept.
		JSONObject added = call("booked_asset", EntityOperation.ADD, null, null, new JSONObject().put("booked_asset", new JSONObject().put("asset_booking", new JSONObject().put("id", ids[0]))
			.put("booking_item", new JSONObject().put("id", ids[1]))));
		long booked = added.getJSONObject("booked_asset").getLong("id");
		call("booked_asset", EntityOperation.UPDATE, booked, null, new JSONObject().put("booked_asset", new JSONObject().put("is_loaned", true)));
		assertEquals(1, sql("SELECT COUNT(*) FROM BookedAssets WHERE BOOKEDASSETID = ? AND ISLOANED AND ITEMID = ?", booked, ids[1]));
		assertEquals("success", status(call("booked_asset", EntityOperation.DELETE, booked, null, new JSONObject())));
		assertEquals(0, sql("SELECT COUNT(*) FROM BookedAssets WHERE BOOKEDASSETID = ?", booked));
	}

	@Test
	public void theAvailabilityCheckRefusesWindowsAndCountsOutsideTheSettings() throws Exception
	{
		// Times are epoch milliseconds, so day is 86,400,000.
		long day = 24L * 3600 * 1000, now = System.currentTimeMillis();
		JSONArray items = new JSONArray().put(new JSONObject().put("product_type", new JSONObject().put("name", "no such booking type")).put("required_count", 1));
		// Five refused inputs, paired by index with fields: no end time, a nine-day window, a
		// window already over, a required_count of 101 with no product type, and an unknown
		// product type name in an otherwise valid one-day window.
		JSONObject[] refused = {
			new JSONObject().put("booking_items", items).put("start_time", time(now + day)),
			new JSONObject().put("booking_items", items).put("start_time", time(now + day)).put("end_time", time(now + 9 * day)),
			new JSONObject().put("booking_items", items).put("start_time", time(now - day)).put("end_time", time(now)),
			new JSONObject().put("booking_items", new JSONArray().put(new JSONObject().put("required_count", 101))).put("start_time", time(now + day)).put("end_time", time(now + 2 * day)),
			new JSONObject().put("booking_items", items).put("start_time", time(now + day)).put("end_time", time(now + 2 * day))};
		String[] fields = {"end_time", "end_time", "start_time", "booking_item", "product_type"};
		for (int i = 0; i < refused.length; i++)
		{
			// get_asset_availability runs as a GET convenience operation on booked_asset; every
			// case must fail with 4001 and name the field listed for it.
			JSONObject result = call("booked_asset", EntityOperation.GET, null, "get_asset_availability", refused[i]);
			assertEquals(result.toString(), 4001, code(result));
			assertEquals(fields[i], result.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("field"));
		}
	}

	@Test
	public void rescheduleSummaryCancelAndReadyStopAtTheBuildCheck() throws Exception
	{
		long[] ids = booking("Open");
		// Through the handler, these four convenience operations also answer 4002.
		assertEquals(4002, code(call("asset_booking", EntityOperation.UPDATE, ids[0], "reschedule", new JSONObject())));
		assertEquals(4002, code(call("asset_booking", EntityOperation.GET, null, "get_asset_summary", new JSONObject())));
		assertEquals(4002, code(call("booking_item", EntityOperation.UPDATE, ids[1], "cancel", new JSONObject())));
		assertEquals(4002, code(call("booking_item", EntityOperation.UPDATE, ids[1], "mark_as_ready", new JSONObject())));
		// Neither cancel nor mark_as_ready removed the item's booked asset; the one seeded row
		// remains.
		assertEquals(1, sql("SELECT COUNT(*) FROM BookedAssets WHERE ITEMID = ?", ids[1]));
	}
}
