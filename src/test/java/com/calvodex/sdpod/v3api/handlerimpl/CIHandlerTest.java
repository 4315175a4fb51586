/*
 * Exercises CI records of test CI types through direct handler calls: add, read, list, delete,
 * copy, change of type, relationships with their counts and business views, template lookup and
 * the legacy ci shape. setUp builds a root type, test_device, with test_server and test_switch
 * beneath it, all in the cmdb category. It deletes earlier CIs of the two child types and earlier
 * CI templates, so name searches and counts start clean. Every test creates its CIs through add,
 * which posts under test_server and returns the new id. Each test then checks both the API result
 * and the tables.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static com.calvodex.sdpod.v3api.handlerimpl.HandlerTestSupport.call;
import static com.calvodex.sdpod.v3api.handlerimpl.HandlerTestSupport.result;
import static com.calvodex.sdpod.v3api.handlerimpl.HandlerTestSupport.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Configuration items of a CI type through CIHandler, its operations, the legacy shape of
 * CITransformer and the business views that CIRelationshipListener keeps in step.
 */
public class CIHandlerTest
{
	/**
	 * Fixed ids. setUp reads the category id back by name, so an existing cmdb category is used
	 * whatever its id, and CATEGORY only matters when none exists yet.
	 */
	private static final long CATEGORY = 997000L, ROOT = 997001L, SERVER = 997002L, SWITCH = 997003L;

	private static Entity servers;

	@BeforeClass
	public static void setUp() throws Exception
	{
		HandlerTestSupport.start();
		sql("INSERT INTO EntityCategories (CATEGORY_ID, NAME) VALUES (?, 'cmdb') ON CONFLICT DO NOTHING", CATEGORY);
		long cmdb = sql("SELECT CATEGORY_ID FROM EntityCategories WHERE NAME = 'cmdb'");
		// ON CONFLICT DO NOTHING lets reruns keep the definitions. Both children name ROOT as
		// parent, so the server and switch types share one ancestor.
		sql("INSERT INTO EntityDefinition (ENTITY_ID, API_NAME, API_PLURAL_NAME, DISPLAY_NAME, CATEGORY_ID, PARENT_ID) VALUES (?, 'test_device', 'test_devices', 'Test Device', ?, NULL), "
			+ "(?, 'test_server', 'test_servers', 'Test Server', ?, ?), (?, 'test_switch', 'test_switches', 'Test Switch', ?, ?) ON CONFLICT DO NOTHING", ROOT, cmdb, SERVER, cmdb, ROOT, SWITCH, cmdb, ROOT);
		// Only CIs of the two child types are removed; the list assertions expect exactly one
		// match per searched name.
		sql("DELETE FROM CI WHERE ENTITY_ID IN (?, ?)", SERVER, SWITCH);
		sql("DELETE FROM RequestTemplate_List WHERE TEMPLATENAME LIKE 'CI template %'");
		servers = Entity.getByName("test_server");
	}

	/**
	 * module carries the CI type id, and the body is keyed by the entity name test_server.
	 */
	private static long add(String name) throws Exception
	{
		JSONObject ci = new JSONObject().put("name", name).put("module", new JSONObject().put("id", SERVER));
		APIRequest add = call(servers, EntityOperation.ADD, null, null, new JSONObject().put("test_server", ci));
		assertTrue(result(add, EntityOperation.ADD).toString(), SDPAPIUtil.isAPICallSuccessfull(add));
		return result(add, EntityOperation.ADD).getJSONObject("test_server").getLong("id");
	}

	/**
	 * Asserts success first, so a failing call stops the test there rather than on a missing key
	 * further down.
	 */
	private static JSONObject get(Entity entity, long id, String op) throws Exception
	{
		APIRequest get = call(entity, EntityOperation.GET, id, op, null);
		assertTrue(SDPAPIUtil.isAPICallSuccessfull(get));
		return result(get, EntityOperation.GET);
	}

	@Test
	public void aCIIsAddedReadListedAndDeleted() throws Exception
	{
		long id = add("web-01");
		assertEquals("web-01", get(servers, id, null).getJSONObject("test_server").getString("name"));
		JSONObject listInfo = new JSONObject().put("row_count", 10).put("search_fields", new JSONObject().put("name", "web-01"));
		JSONArray listed = result(call(servers, EntityOperation.GET, null, null, new JSONObject().put("list_info", listInfo)), EntityOperation.GET).getJSONArray("test_servers");
		assertEquals(1, listed.length());

		// A CI of another type is not listed under this one, but under the type above both.
		sql("INSERT INTO CI (CINAME, ENTITY_ID) VALUES ('switch-01', ?)", SWITCH);
		listInfo.put("search_fields", new JSONObject().put("name", "switch-01"));
		assertEquals(0, result(call(servers, EntityOperation.GET, null, null, new JSONObject().put("list_info", listInfo)), EntityOperation.GET).getJSONArray("test_servers").length());
		assertEquals(1, result(call(Entity.getByName("test_device"), EntityOperation.GET, null, null, new JSONObject().put("list_info", listInfo)), EntityOperation.GET).getJSONArray("test_devices").length());

		assertTrue(SDPAPIUtil.isAPICallSuccessfull(call(servers, EntityOperation.DELETE, id, null, null)));
		// The delete removes the CI row itself rather than marking it.
		assertEquals(0, sql("SELECT COUNT(*) FROM CI WHERE CIID = ?", id));
	}

	@Test
	public void copyAndChangeOfType() throws Exception
	{
		long id = add("db-01");
		// copy is an ADD that carries the source id. Only the new name is given, and the stored
		// type is expected to come from the source CI.
		APIRequest copy = call(servers, EntityOperation.ADD, id, "copy", new JSONObject().put("test_server", new JSONObject().put("name", "db-02")));
		long copyId = result(copy, EntityOperation.ADD).getJSONObject("test_server").getLong("id");
		assertEquals(SERVER, sql("SELECT ENTITY_ID FROM CI WHERE CIID = ? AND CINAME = 'db-02'", copyId));

		JSONObject toSwitch = new JSONObject().put("test_server", new JSONObject().put("module", new JSONObject().put("id", SWITCH)));
		// modify_ci_type is an UPDATE whose body names the target type under module.
		assertTrue(SDPAPIUtil.isAPICallSuccessfull(call(servers, EntityOperation.UPDATE, id, "modify_ci_type", toSwitch)));
		assertEquals(SWITCH, sql("SELECT ENTITY_ID FROM CI WHERE CIID = ?", id));
	}

	@Test
	public void relationshipsAreCountedListedAndTheirBusinessViewsFollow() throws Exception
	{
		long web = add("app-01"), db = add("app-db");
		Entity relationships = Entity.getByName("association_ci_relationship");
		JSONObject link = new JSONObject().put("source", new JSONObject().put("id", web)).put("destination", new JSONObject().put("id", db));
		APIRequest added = call(relationships, EntityOperation.ADD, null, null, new JSONObject().put("association_ci_relationship", link));
		long rel = result(added, EntityOperation.ADD).getJSONObject("association_ci_relationship").getLong("id");

		// The single link from web is counted as one relationship.
		assertEquals(1, get(servers, web, "ci_association_count").getJSONObject("ci_association_count").getInt("relationships"));
		// get_all_relationships groups by direction and then by type id, so the keys 0_forward and
		// SERVER lead to the destination CI, db.
		assertEquals(db, get(servers, web, "get_all_relationships").getJSONObject("get_all_relationships").getJSONObject("0_forward").getJSONObject(String.valueOf(SERVER)).getJSONArray("ci_name").getJSONObject(0).getLong("id"));
		// The generic ci entity returns the same link with db as child_ci.
		assertEquals(db, get(Entity.getByName("ci"), web, "ci_relationships").getJSONArray("ci_relationships").getJSONObject(0).getJSONObject("child_ci").getLong("id"));

		// A business view based on web that holds the link's row. Deleting the relationship is
		// expected to empty the view data and set LASTEDITEDAT.
		long view = sql("INSERT INTO RelationshipView (NAME, BASECIID) VALUES ('app view', ?) RETURNING ID", web);
		sql("INSERT INTO RelationshipViewData (VIEWID, CIID, PARENTCIID, RELATIONSHIPID) VALUES (?, ?, ?, ?)", view, db, web, rel);
		assertTrue(SDPAPIUtil.isAPICallSuccessfull(call(relationships, EntityOperation.DELETE, rel, null, null)));
		assertEquals(0, sql("SELECT COUNT(*) FROM RelationshipViewData WHERE VIEWID = ?", view));
		assertTrue(sql("SELECT LASTEDITEDAT FROM RelationshipView WHERE ID = ?", view) > 0);
	}

	@Test
	public void onlyTemplatesWithAFieldOfTheTypeAreNamed() throws Exception
	{
		long id = add("server-01");
		// The layout's only field refers to test_server. The second template's layout has no
		// sections, so only the first is expected back.
		String withCI = new JSONObject().put("sections", new JSONArray().put(new JSONObject().put("fields", new JSONArray()
			.put(new JSONObject().put("name", "udf_server").put("ref_entity", "test_server"))))).toString();
		sql("INSERT INTO RequestTemplate_List (TEMPLATENAME, LAYOUT) VALUES ('CI template with server', ?), ('CI template without', '{\"sections\":[]}')", withCI);
		JSONArray templates = get(servers, id, "get_request_templates_with_ci_field").getJSONArray("request_templates");
		assertEquals(1, templates.length());
		assertEquals("CI template with server", templates.getJSONObject(0).getString("name"));
		// No problem template refers to the type, so the problem list is empty.
		assertEquals(0, get(servers, id, "get_problem_templates_with_ci_field").getJSONArray("problem_templates").length());
	}

	@Test
	public void theLegacyPathShowsTheOldShape() throws Exception
	{
		long id = add("legacy-01");
		// Read through the generic ci entity, the same CI comes back with its type's display name
		// under ci_type and without the module and inactive keys.
		JSONObject legacy = get(Entity.getByName("ci"), id, null).getJSONObject("ci");
		assertEquals("Test Server", legacy.getJSONObject("ci_type").getString("name"));
		assertFalse(legacy.has("module"));
		assertFalse(legacy.has("inactive"));
	}
}
