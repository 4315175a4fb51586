/*
 * Exercises the department entity over HTTP through SDTestServer, directly through the handler
 * EntityLocator returns, and through the SDPAPIUtil entry points. The setup recreates three
 * RestDept departments on site 2 as the fixed data for list assertions. Departments made by tests
 * use the RestH prefix, which the setup also deletes, so each run starts from the same rows. User
 * and helpdesk 1 are set on MDHThreadLocal in setup for the in-process calls. Adds over HTTP and
 * through invokeAddAPI get 4002, while direct handler calls do add, update and delete.
 */
package com.calvodex.sdpod.v3api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.test.SDTestServer;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The department entity of the v3 API: over HTTP through the dispatcher, behind the licence check
 * through DepartmentEntityHandler, and in process through SDPAPIUtil.
 */
public class DepartmentApiTest
{
	private static final String KEY = "department-api-key";

	@BeforeClass
	public static void setUp() throws Exception
	{
		SDTestServer.start();
		sql("INSERT INTO TechnicianKeyDefinition (TECHNICIANID, TECHNICIAN_KEY, STATUS, CREATEDTIME, EXPIRYTIME) VALUES (1, ?, 'active', 0, -1) ON CONFLICT DO NOTHING", KEY);
		// Deleting first keeps exactly three RestDept rows, which the counts, paging and sort
		// assertions below depend on.
		sql("DELETE FROM DepartmentDefinition WHERE DEPTNAME LIKE 'RestDept%' OR DEPTNAME LIKE 'RestH%'");
		for (String name : new String[]{"RestDept Alpha", "RestDept Beta", "RestDept Gamma"})
		{
			// All three are on site 2 and not deleted, so every list test can see them.
			sql("INSERT INTO DepartmentDefinition (DEPTNAME, SITEID, ISDELETED) VALUES (?, 2, FALSE)", name);
		}
		MDHThreadLocal.setUserId(1L);
		MDHThreadLocal.setHelpdeskId(1L);
	}

	/**
	 * Binds args in order to 1-based placeholders on a connection of its own, closed at the end of
	 * the block.
	 */
	private static void sql(String statement, Object... args) throws Exception
	{
		try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(statement))
		{
			for (int i = 0; i < args.length; i++)
			{
				ps.setObject(i + 1, args[i]);
			}
			ps.execute();
		}
	}

	/**
	 * Returns null when no department has that name, which lets tests assert that a refused write
	 * stored nothing.
	 */
	private static Long deptId(String name) throws Exception
	{
		try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement("SELECT DEPTID FROM DepartmentDefinition WHERE DEPTNAME = ?"))
		{
			ps.setString(1, name);
			ResultSet rs = ps.executeQuery();
			return rs.next() ? rs.getLong(1) : null;
		}
	}

	/**
	 * Returns the HTTP status as a string in [0] and the body in [1], with the optional input
	 * URL-encoded as input_data.
	 */
	private static String[] api(String method, String path, JSONObject inputData) throws Exception
	{
		String query = "?authtoken=" + KEY + (inputData != null ? "&input_data=" + URLEncoder.encode(inputData.toString(), StandardCharsets.UTF_8.name()) : "");
		return SDTestServer.request(method, "/api/v3/" + path + query, null, null);
	}

	@Test
	public void dispatcherListsPagesSearchesAndReadsAndRefusesWritesAtTheLicenceCheck() throws Exception
	{
		// row_count 2 against three matches gives a partial page: has_more_rows is true and, with
		// get_total_count, total_count is 3. The lowercase "restdept" still matches the mixed-case
		// names.
		JSONObject listInfo = new JSONObject().put("row_count", 2).put("sort_field", "name").put("get_total_count", true)
			.put("search_fields", new JSONObject().put("name", "restdept"));
		String[] page = api("GET", "departments", new JSONObject().put("list_info", listInfo));
		assertEquals(page[1], "200", page[0]);
		JSONObject body = new JSONObject(page[1]);
		JSONArray departments = body.getJSONArray("departments");
		assertEquals(2, departments.length());
		assertEquals("RestDept Alpha", departments.getJSONObject(0).getString("name"));
		assertTrue(body.getJSONObject("list_info").getBoolean("has_more_rows"));
		assertEquals(3, body.getJSONObject("list_info").getInt("total_count"));
		// put changes listInfo in place and returns it. start_index 3 over the name-sorted rows
		// Alpha, Beta, Gamma starts at the third row, Gamma.
		String[] second = api("GET", "departments", new JSONObject().put("list_info", listInfo.put("start_index", 3)));
		assertEquals("RestDept Gamma", new JSONObject(second[1]).getJSONArray("departments").getJSONObject(0).getString("name"));

		Long id = deptId("RestDept Beta");
		String[] one = api("GET", "departments/" + id, null);
		assertEquals(one[1], "200", one[0]);
		JSONObject dept = new JSONObject(one[1]).getJSONObject("department");
		assertEquals("RestDept Beta", dept.getString("name"));
		assertEquals(2L, dept.getJSONObject("site").getLong("id"));

		assertEquals("404", api("GET", "departments/987654321", null)[0]);
		// The /site sub-path returns the department's site as a one-element "sites" array.
		JSONArray site = new JSONObject(api("GET", "departments/" + id + "/site", null)[1]).getJSONArray("sites");
		assertEquals(1, site.length());
		assertEquals("Base Site", site.getJSONObject(0).getString("name"));

		String[] add = api("POST", "departments", new JSONObject().put("department", new JSONObject().put("name", "RestH Refused")));
		assertEquals(add[1], "403", add[0]);
		JSONObject refusal = new JSONObject(add[1]).getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
		assertEquals(4002, refusal.getInt("status_code"));
		// The expected message is taken from the same i18n key, so the check follows the bundle
		// text rather than a fixed string.
		assertEquals(SDPAPIUtil.getI18NString("sdp.api.retiredportal"), refusal.getString("message"));
		assertNull(deptId("RestH Refused"));
	}

	private static int firstCode(String body)
	{
		return new JSONObject(body).getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code");
	}

	@Test
	public void listInfoAndPathRulesAreEnforced() throws Exception
	{
		// A row_count of 101 is refused with HTTP 400 and code 4001.
		String[] tooMany = api("GET", "departments", new JSONObject().put("list_info", new JSONObject().put("row_count", 101)));
		assertEquals("400", tooMany[0]);
		assertEquals(4001, firstCode(tooMany[1]));
		// A search field the entity does not have is refused with 4001 as well.
		String[] unknownField = api("GET", "departments", new JSONObject().put("list_info", new JSONObject().put("search_fields", new JSONObject().put("colour", "red"))));
		assertEquals(4001, firstCode(unknownField[1]));
		assertEquals("404", api("GET", "nosuchthings", null)[0]);

		// The parent keeps names that start with RestDept, and the AND child drops Beta. That
		// leaves Alpha and Gamma, which descending name order lists as Gamma then Alpha.
		JSONObject rule = new JSONObject().put("field", "name").put("condition", "starts with").put("value", "RestDept")
			.put("children", new JSONArray().put(new JSONObject().put("field", "name").put("condition", "is not").put("value", "RestDept Beta").put("logical_operator", "AND")));
		JSONObject listInfo = new JSONObject().put("search_criteria", rule).put("sort_field", "name").put("sort_order", "desc");
		JSONArray found = new JSONObject(api("GET", "departments", new JSONObject().put("list_info", listInfo))[1]).getJSONArray("departments");
		assertEquals(2, found.length());
		assertEquals("RestDept Gamma", found.getJSONObject(0).getString("name"));
		assertEquals("RestDept Alpha", found.getJSONObject(1).getString("name"));

		// a single value of values is a list of one, "is not" of several values is "not in", and start_index 0 is the first row
		JSONObject others = new JSONObject().put("field", "name").put("condition", "is not").put("values", new JSONArray().put("RestDept Alpha").put("RestDept Gamma")).put("logical_operator", "AND");
		listInfo = new JSONObject().put("start_index", 0).put("search_criteria", new JSONObject().put("field", "name").put("condition", "starts with").put("values", "RestDept").put("children", new JSONArray().put(others)));
		found = new JSONObject(api("GET", "departments", new JSONObject().put("list_info", listInfo))[1]).getJSONArray("departments");
		assertEquals(1, found.length());
		assertEquals("RestDept Beta", found.getJSONObject(0).getString("name"));
		// listInfo is reused with start_index -1, which must be refused with 4001.
		assertEquals(4001, firstCode(api("GET", "departments", new JSONObject().put("list_info", listInfo.put("start_index", -1)))[1]));
		// in process, the values of a caller's Java array are a list too
		others.put("values", new String[]{"RestDept Alpha", "RestDept Gamma"});
		// others is nested in listInfo's children, so replacing its values above changes this
		// criteria in place. start_index is reset to 1 so the single match, Beta, is on the page.
		found = SDPAPIUtil.invokeListAPICall("department", listInfo.put("start_index", 1), null, 1L, true, false).result.getResultJSON(EntityOperation.GET).getJSONArray("departments");
		assertEquals(1, found.length());
		assertEquals("RestDept Beta", found.getJSONObject(0).getString("name"));
	}

	/**
	 * A non-null record is passed bare, not wrapped under a department key as in the HTTP calls. A
	 * null record builds input with no JSON, as DELETE needs. The id is set both on InputData and
	 * on the request.
	 */
	private static APIRequest call(EntityOperation op, Long id, JSONObject record) throws Exception
	{
		Entity dept = Entity.getByName("department");
		APIHandler handler = EntityLocator.getEntityHandler(dept);
		InputData data = record != null ? new InputData(record, dept, id) : new InputData(dept, (JSONObject) null);
		data.setEntityId(id);
		APIRequest request = APIRequest.getInstance(data, null, false, op, false, 1L);
		request.entityId = id;
		handler.handleAPICall(request);
		return request;
	}

	@Test
	public void handlerAddsUpdatesAndDeletesThroughValidatorAndListener() throws Exception
	{
		// In this direct handler call the add succeeds, with the site given by id only.
		APIRequest add = call(EntityOperation.ADD, null, new JSONObject().put("name", "RestH Added").put("site", new JSONObject().put("id", 2)));
		assertTrue(add.er.getResultJSON(EntityOperation.ADD).toString(), SDPAPIUtil.isAPICallSuccessfull(add));
		Long id = deptId("RestH Added");
		// The data the add returns carries the id of the row now in the database.
		assertEquals(id, ((JSONObject) add.er.getData()).get("id"));
		// The ErrorLog row shows that the department listener ran during the add.
		try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement("SELECT COUNT(*) FROM ErrorLog WHERE MESSAGE = 'Adding department RestH Added'"))
		{
			ResultSet rs = ps.executeQuery();
			rs.next();
			assertTrue("the department listener logs the add", rs.getInt(1) > 0);
		}

		APIRequest update = call(EntityOperation.UPDATE, id, new JSONObject().put("name", "RestH Renamed"));
		assertTrue(update.er.getResultJSON(EntityOperation.UPDATE).toString(), SDPAPIUtil.isAPICallSuccessfull(update));
		assertEquals(id, deptId("RestH Renamed"));

		// A name of one space counts as empty and is refused with 4001 and that exact message.
		APIRequest empty = call(EntityOperation.UPDATE, id, new JSONObject().put("name", " "));
		assertFalse(SDPAPIUtil.isAPICallSuccessfull(empty));
		JSONObject message = empty.er.getResultJSON(EntityOperation.UPDATE).getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
		assertEquals(4001, message.getInt("status_code"));
		assertEquals("Empty Name is not acceptable", message.getString("message"));

		APIRequest delete = call(EntityOperation.DELETE, id, null);
		assertTrue(delete.er.getResultJSON(EntityOperation.DELETE).toString(), SDPAPIUtil.isAPICallSuccessfull(delete));
		// deptId does not filter on ISDELETED, so finding no row by name means the delete removed
		// the row itself.
		assertNull(deptId("RestH Renamed"));
	}

	@Test
	public void generalFieldRulesRefuseReadOnlyUnknownAndOverlongValues() throws Exception
	{
		// Builds a 251-character name of 'x': new char[] is filled with '\0', which replace turns
		// into 'x'.
		String tooLong = new String(new char[251]).replace('\0', 'x');
		// In order, the cases are: a read-only field (4014), an unknown field, an overlong name,
		// and a site id with no site (each 4001).
		JSONObject[] bad = {new JSONObject().put("name", "RestH ReadOnly").put("deleted", true), new JSONObject().put("name", "RestH Unknown").put("colour", "red"),
			new JSONObject().put("name", tooLong), new JSONObject().put("name", "RestH BadSite").put("site", new JSONObject().put("id", 987654321))};
		int[] codes = {4014, 4001, 4001, 4001};
		for (int i = 0; i < bad.length; i++)
		{
			APIRequest add = call(EntityOperation.ADD, null, bad[i]);
			assertFalse(bad[i].toString(), SDPAPIUtil.isAPICallSuccessfull(add));
			assertEquals(bad[i].toString(), codes[i], firstCode(add.er.getResultJSON(EntityOperation.ADD).toString()));
		}
		// Only the read-only case is checked for a stored row.
		assertNull(deptId("RestH ReadOnly"));
	}

	@Test
	public void inProcessCallsServeThroughTheSamePipeline() throws Exception
	{
		// "is" is an exact match, so only Gamma is returned.
		JSONObject listInfo = new JSONObject().put("search_criteria", new JSONObject().put("field", "name").put("condition", "is").put("value", "RestDept Gamma"));
		APIRequest list = SDPAPIUtil.invokeListAPICall("department", listInfo, null, 1L, false, false);
		JSONArray found = list.result.getResultJSON(EntityOperation.GET).getJSONArray("departments");
		assertEquals(1, found.length());
		assertEquals(deptId("RestDept Gamma"), found.getJSONObject(0).get("id"));

		// Unlike the direct handler call, this add gets 4002 and leaves no row.
		APIRequest add = SDPAPIUtil.invokeAddAPI("department", null, new JSONObject().put("name", "RestH InProcess"), 1L, false, false, false, false, null, false, false);
		assertEquals(4002, firstCode(add.result.getResultJSON(EntityOperation.ADD).toString()));
		assertNull(deptId("RestH InProcess"));
	}
}
