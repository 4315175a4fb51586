/*
 * Drives the asset set-up entities over real HTTP: for each one it makes a row directly in the
 * database, asks for the list and then for the single record with a technician key, and checks
 * that the answer contains that row's id or fails with the expected status. answer reduces each
 * reply to "200" or to "status code", and the test gathers every mismatch so that one run reports
 * all of them. The table gives, per entity, the SQL that yields the row's id and the expected list
 * and get answers, with optional path and result-key overrides.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.Assert.assertEquals;
import static com.calvodex.sdpod.v3api.handlerimpl.HandlerTestSupport.sql;

import com.adventnet.servicedesk.test.SDTestServer;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * The asset set-up entities answer a list and a get over HTTP on rows made for them, or stop at the
 * handler's own refusal (7001 asset licence, 4002 build check).
 */
public class AssetSetupEntitiesHttpTest
{
	/**
	 * Stored for technician 1 with expiry -1 and passed as authtoken on every request.
	 */
	private static final String KEY = "asset-setup-http-key";

	/** "200" when the answer carries the record (in the list or as the one), else the refusal's status code. */
	private static String answer(String path, String key, long id) throws Exception
	{
		// reply[0] is read as the HTTP status and reply[1] as the body.
		String[] reply = SDTestServer.request("GET", path, null, null);
		JSONObject json = new JSONObject(reply[1]);
		// A non-200 status or a body without the entity key counts as a refusal, for example "400
		// 7001".
		if (!"200".equals(reply[0]) || !json.has(key))
		{
			// The first message's status code is used when the body has response_status; otherwise
			// the raw body is shown.
			return reply[0] + " " + (json.has("response_status") ? json.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).optInt("status_code") : reply[1]);
		}
		Object found = json.get(key);
		// A single record is wrapped in an array, so the list and get answers go through the same
		// search loop.
		JSONArray records = found instanceof JSONArray ? (JSONArray) found : new JSONArray().put(found);
		for (int i = 0; i < records.length(); i++)
		{
			// optLong returns -1 for a record without an id, which never matches a real id.
			if (records.getJSONObject(i).optLong("id", -1) == id)
			{
				return "200";
			}
		}
		// The body is kept so that a failure shows what came back instead.
		return "200 without " + id + ": " + reply[1];
	}

	@Test
	public void eachEntityAnswersAListAndAGet() throws Exception
	{
		SDTestServer.start();
		sql("INSERT INTO TechnicianKeyDefinition (TECHNICIANID, TECHNICIAN_KEY, STATUS, CREATEDTIME, EXPIRYTIME) VALUES (1, ?, 'active', 0, -1) ON CONFLICT DO NOTHING", KEY);
		sql("INSERT INTO EntityCategories (NAME) VALUES ('asset'), ('consumable') ON CONFLICT DO NOTHING");
		sql("INSERT INTO EntityDefinition (ENTITY_ID, API_NAME, API_PLURAL_NAME, DISPLAY_NAME, CATEGORY_ID) SELECT 9980001, 'setup_laptop', 'setup_laptops', 'Setup Laptop', CATEGORY_ID FROM EntityCategories WHERE NAME = 'asset' ON CONFLICT DO NOTHING");
		sql("INSERT INTO EntityDefinition (ENTITY_ID, API_NAME, API_PLURAL_NAME, DISPLAY_NAME, CATEGORY_ID) SELECT 9980002, 'setup_toner', 'setup_toners', 'Setup Toner', CATEGORY_ID FROM EntityCategories WHERE NAME = 'consumable' ON CONFLICT DO NOTHING");
		sql("INSERT INTO ComponentType (COMPONENTTYPEID, COMPONENTTYPENAME, IS_CHILD_ALLOWED) VALUES (9980001, 'Setup Laptop', TRUE), (9980002, 'Setup Toner', FALSE) ON CONFLICT DO NOTHING");
		sql("INSERT INTO Resources (RESOURCEID, RESOURCENAME, ENTITY_ID, RESOURCESTATEID) VALUES (9980011, 'setup-rack', 9980001, 1), (9980012, 'setup-switch', 9980001, 1) ON CONFLICT DO NOTHING");
		// plural, singular, row made for it, list answer, get answer; a get by key gives its path and result key
		String[][] entities = {
			{"product_types", "product_type", "SELECT 9980001", "200", "200"},
			{"consumable_modules", "consumable_module", "SELECT 9980002", "400 7001", "400 7001"},
			{"asset_attachments_all", "asset_attachment", "INSERT INTO ResourceAssociation (RESOURCEID, ASSTTORESOURCEID) VALUES (9980012, 9980011) ON CONFLICT (RESOURCEID, ASSTTORESOURCEID) DO UPDATE SET RESOURCEID = EXCLUDED.RESOURCEID RETURNING ASSOCIATIONID", "200", "200"},
			{"depreciations", "depreciation", "INSERT INTO ResourceDepreciationValue (RESOURCEID, YEAR, MONTH, BOOKVALUE, DEPRECIATIONVALUE) VALUES (9980011, 2026, 1, 900, 100) RETURNING DEPRECIATIONVALUEID", "200", "200"},
			{"booking_fields", "booking_field", "INSERT INTO BookingField (PRODUCTTYPEID, GROUP_NAME, FIELD_NAME) VALUES (9980001, 'asset', 'name') RETURNING BOOKINGFIELDID", "403 4002", "403 4002"},
			{"asset_categories", "asset_category", "WITH i AS (INSERT INTO ResourceCategory (RESOURCECATEGORYID, CATEGORY) VALUES (9980001, 'Setup Category') ON CONFLICT DO NOTHING) SELECT 9980001", "200", "200"},
			{"asset_types", "asset_type", "WITH i AS (INSERT INTO ResourceType (RESOURCETYPEID, TYPE) VALUES (9980001, 'Setup Type') ON CONFLICT DO NOTHING) SELECT 9980001", "200", "200"},
			{"asset_booking_settings", "asset_booking_setting", "WITH i AS (INSERT INTO AssetBookingSettings (SETTINGID, IS_BOOKING_ENABLED, BOOKING_ALLOWED_DAYS) VALUES (9980001, TRUE, 5) ON CONFLICT DO NOTHING) SELECT 9980001", "200", "200"},
			{"workstations", "workstation", "SELECT 9980011", "400 7001", "400 7001"},
			{"personalizations", "personalization", "INSERT INTO UserPersonalize (PERSONALIZEKEY, DATA, CREATEDBY) VALUES ('asset_list_layout', 'wide', 1) RETURNING ID", "400 4012", "200", "?input_data=" + URLEncoder.encode("{\"personalization\":{\"key\":\"asset_list_layout\",\"is_portalspecific\":false}}", "UTF-8") + "&"},
			{"user_personalizations", "user_personalization", "INSERT INTO UserPersonalize (PERSONALIZEKEY, DATA, CREATEDBY) VALUES ('asset_theme', 'dark', 1) RETURNING ID", "200", "200", "/asset_theme?", "asset_theme"}};
		// 100 rows sorted by id descending keep the newest rows, including the ones just made, on
		// the first page.
		String listInfo = URLEncoder.encode("{\"list_info\":{\"row_count\":100,\"sort_field\":\"id\",\"sort_order\":\"desc\"}}", "UTF-8");
		// Mismatches are collected rather than asserted one by one, so every entity is tried.
		List<String> wrong = new ArrayList<String>();
		for (String[] e : entities)
		{
			// Each statement returns one id; the ResourceAssociation upsert uses DO UPDATE because
			// in PostgreSQL DO NOTHING returns no row on conflict, so RETURNING would yield
			// nothing on a rerun.
			long id = sql(e[2]);
			String list = answer("/api/v3/" + e[0] + "?authtoken=" + KEY + "&input_data=" + listInfo, e[0], id);
			// A sixth element replaces "/<id>?" in the path and a seventh replaces the result key:
			// user_personalizations is fetched at
			// /api/v3/user_personalizations/asset_theme?authtoken=... and read under
			// "asset_theme".
			String one = answer("/api/v3/" + e[0] + (e.length > 5 ? e[5] : "/" + id + "?") + "authtoken=" + KEY, e.length > 6 ? e[6] : e[1], id);
			// Both the list answer and the get answer must match the expected values in columns 3
			// and 4.
			if (!e[3].equals(list) || !e[4].equals(one))
			{
				wrong.add(e[0] + " list: " + list + " | get: " + one);
			}
		}
		// The message lists every mismatch, one per line.
		assertEquals(String.join("\n", wrong), 0, wrong.size());
	}
}
