/*
 * Seeds a category, two custom modules and one record of the second module, then drives a record
 * of the first module through add, get, list, a refused get by another user and delete. Every call
 * goes through HandlerTestSupport.call, and every answer is read with HandlerTestSupport.result.
 * HandlerTestSupport.start runs first in setUp because the seeding statements and the entity
 * lookup need the started server. The test relies on the fixed ids and seed rows that setUp leaves
 * behind.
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

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Records of a custom module through InstanceHandler.
 */
public class InstanceHandlerTest
{
	/**
	 * Fixed ids let the seeding inserts run again on every run, because ON CONFLICT DO NOTHING
	 * skips rows that are already there instead of failing.
	 */
	private static final long CATEGORY = 997100L, VISITORS = 997101L, GUESTS = 997102L;

	private static Entity visitors;

	@BeforeClass
	public static void setUp() throws Exception
	{
		HandlerTestSupport.start();
		sql("INSERT INTO EntityCategories (CATEGORY_ID, NAME) VALUES (?, 'cm_base') ON CONFLICT DO NOTHING", CATEGORY);
		// A cm_base category may already exist under another id, and then the insert above is
		// skipped, so the id actually in use is read back by name rather than taken from CATEGORY.
		long category = sql("SELECT CATEGORY_ID FROM EntityCategories WHERE NAME = 'cm_base'");
		sql("INSERT INTO EntityDefinition (ENTITY_ID, API_NAME, API_PLURAL_NAME, DISPLAY_NAME, CATEGORY_ID, ENTITY_TYPE) VALUES (?, 'test_visitor', 'test_visitors', 'Test Visitor', ?, 'web_tab'), "
			+ "(?, 'test_guest', 'test_guests', 'Test Guest', ?, 'web_tab') ON CONFLICT DO NOTHING", VISITORS, category, GUESTS, category);
		sql("INSERT INTO ModuleConfiguration (ENTITY_ID, CONFIG_KEY, CONFIG_VALUE) VALUES (?, 'created_by', '1'), (?, 'allowed_users', 'All') ON CONFLICT DO NOTHING", VISITORS, VISITORS);
		// Clears records left by earlier runs, so the visitors listing holds exactly the one
		// record that the test adds.
		sql("DELETE FROM CustomModuleInstance WHERE ENTITY_ID IN (?, ?)", VISITORS, GUESTS);
		// This one guest record lets the test show that the visitors listing leaves it out while
		// the cm_base listing includes it.
		sql("INSERT INTO CustomModuleInstance (TITLE, ENTITY_ID) VALUES ('Mr Guest', ?)", GUESTS);
		visitors = Entity.getByName("test_visitor");
	}

	@Test
	public void aRecordIsAddedReadListedAndDeleted() throws Exception
	{
		JSONObject visitor = new JSONObject().put("title", "Ms Smith").put("module", new JSONObject().put("id", VISITORS));
		APIRequest add = call(visitors, EntityOperation.ADD, null, null, new JSONObject().put("test_visitor", visitor));
		// The added record comes back under the entity's singular API name, test_visitor, and its
		// id drives every later call.
		long id = result(add, EntityOperation.ADD).getJSONObject("test_visitor").getLong("id");
		assertEquals("Ms Smith", result(call(visitors, EntityOperation.GET, id, null, null), EntityOperation.GET).getJSONObject("test_visitor").getString("title"));
		APIRequest list = call(visitors, EntityOperation.GET, null, null, new JSONObject().put("list_info", new JSONObject().put("row_count", 10)));
		// Only the module's own records are listed, not another module's.
		assertEquals(1, result(list, EntityOperation.GET).getJSONArray("test_visitors").length());
		// The single listed record must be the one just added, not a record left over from setup.
		assertEquals(id, result(list, EntityOperation.GET).getJSONArray("test_visitors").getJSONObject(0).getLong("id"));
		// The base of the custom modules lists the records of both.
		APIRequest all = call(Entity.getByName("cm_base"), EntityOperation.GET, null, null, new JSONObject().put("list_info", new JSONObject().put("row_count", 100)));
		assertTrue(result(all, EntityOperation.GET).toString(), result(all, EntityOperation.GET).getJSONArray("cm_base").toString().contains("Mr Guest"));

		// Another user without a role, who did not make the module, may not read its records.
		assertFalse(SDPAPIUtil.isAPICallSuccessfull(call(visitors, EntityOperation.GET, id, null, null, 2L)));

		// The delete runs as the default user of call, and the row count below checks the table
		// directly rather than trusting the response.
		assertTrue(SDPAPIUtil.isAPICallSuccessfull(call(visitors, EntityOperation.DELETE, id, null, null)));
		assertEquals(0, sql("SELECT COUNT(*) FROM CustomModuleInstance WHERE INSTANCE_ID = ?", id));
	}
}
