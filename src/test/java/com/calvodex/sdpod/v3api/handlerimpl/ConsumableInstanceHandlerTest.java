/*
 * Drives a consumable product type end to end. The class setup registers the cs_toner module under
 * the consumable category and clears the entity metadata cache so that Entity.getByName can find
 * it. One test adds, renames, reads and deletes a record through handler calls. The other inserts
 * a row by SQL and lists and reads it over HTTP. Both tests depend on the module made in setUp.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static com.calvodex.sdpod.v3api.handlerimpl.AssetModuleHandlerTest.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.servicedesk.test.SDTestServer;
import com.adventnet.servicedesk.utils.CoreDB;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.DynamicEntity;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The records of a consumable product type (a module of the consumable category), served by
 * ConsumableInstanceHandler from the base_consumable_template entity.
 */
public class ConsumableInstanceHandlerTest
{
	/**
	 * The module's id, also used as the ENTITY_ID of the ConsumableInstance rows and as the module
	 * id sent in the add.
	 */
	private static final long TONERS = 7330001L;

	@BeforeClass
	public static void setUp() throws Exception
	{
		SDTestServer.start();
		MDHThreadLocal.setUserId(1L);
		MDHThreadLocal.setHelpdeskId(1L);
		// ON CONFLICT DO NOTHING lets the setup run again on a database that already holds the
		// category.
		CoreDB.update("INSERT INTO EntityCategories (NAME) VALUES ('consumable') ON CONFLICT DO NOTHING");
		ProductTypeHandlersTest.module(TONERS, "cs_toner", "consumable", null);
		// The cache is cleared after the module insert so that the entity lookups in the tests see
		// cs_toner.
		CustomModuleUtil.invalidateEntityMetaCache();
	}

	@Test
	public void aConsumableIsAddedReadRenamedAndDeleted() throws Exception
	{
		Entity toners = Entity.getByName("cs_toner");
		// The type resolves to the consumable template entity, and its handler is a
		// ConsumableInstanceHandler whose module entity is consumable_module.
		assertEquals("base_consumable_template", EntityUtil.getTemplateEntityName((DynamicEntity) toners));
		assertEquals("consumable_module", ((ConsumableInstanceHandler) toners.getHandlerInstance()).getModuleEntity().getName());

		APIRequest add = call("cs_toner", EntityOperation.ADD, null, new JSONObject().put("name", "Black toner").put("module", new JSONObject().put("id", TONERS)), null);
		assertTrue(add.er.getResultJSON(EntityOperation.ADD).toString(), SDPAPIUtil.isAPICallSuccessfull(add));
		// The id is not taken from the add result. MAX(INSTANCE_ID) picks the newest row with that
		// entity and name.
		long id = CoreDB.longValue("SELECT MAX(INSTANCE_ID) FROM ConsumableInstance WHERE ENTITY_ID = ? AND NAME = 'Black toner'", TONERS);

		APIRequest rename = call("cs_toner", EntityOperation.UPDATE, id, new JSONObject().put("name", "Cyan toner"), null);
		assertTrue(rename.er.getResultJSON(EntityOperation.UPDATE).toString(), SDPAPIUtil.isAPICallSuccessfull(rename));
		JSONObject read = call("cs_toner", EntityOperation.GET, id, null, null).result.getResultJSON(EntityOperation.GET).getJSONObject("cs_toner");
		assertEquals("Cyan toner", read.getString("name"));
		assertEquals(TONERS, read.getJSONObject("module").getLong("id"));

		assertTrue(SDPAPIUtil.isAPICallSuccessfull(call("cs_toner", EntityOperation.DELETE, id, null, null)));
		// The delete removes the row itself, so the count for that id is zero.
		assertEquals(Long.valueOf(0), CoreDB.longValue("SELECT COUNT(*) FROM ConsumableInstance WHERE INSTANCE_ID = ?", id));
	}

	@Test
	public void aConsumableIsListedAndReadOverHttp() throws Exception
	{
		// The row is inserted by SQL rather than through the handler. An active key for technician
		// 1 with EXPIRYTIME -1 serves as the authtoken of both requests below.
		long id = CoreDB.longValue("INSERT INTO ConsumableInstance (ENTITY_ID, NAME) VALUES (?, 'Paper A4') RETURNING INSTANCE_ID", TONERS);
		CoreDB.update("INSERT INTO TechnicianKeyDefinition (TECHNICIANID, TECHNICIAN_KEY, STATUS, CREATEDTIME, EXPIRYTIME) VALUES (1, 'cs-http-key', 'active', 0, -1) ON CONFLICT DO NOTHING");
		String[] list = SDTestServer.request("GET", "/api/v3/cs_toners?authtoken=cs-http-key", null, null);
		// SDTestServer.request answers the HTTP status in element 0 and the body in element 1. The
		// body is used as the failure message.
		assertEquals(list[1], "200", list[0]);
		JSONArray records = new JSONObject(list[1]).getJSONArray("cs_toners");
		assertTrue(records.toString(), records.toString().contains("\"id\":" + id));
		String[] one = SDTestServer.request("GET", "/api/v3/cs_toners/" + id + "?authtoken=cs-http-key", null, null);
		assertEquals(one[1], "200", one[0]);
		assertEquals("Paper A4", new JSONObject(one[1]).getJSONObject("cs_toner").getString("name"));
	}
}
