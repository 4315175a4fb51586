/*
 * Checks two product-type handlers in process, using the call, refusal and delete helpers of
 * AssetModuleHandlerTest. setUp makes sure the asset, consumable and cmdb categories exist. It
 * registers one module in each category as an EntityDefinition row and a ComponentType row sharing
 * one id, invalidates the meta cache so the new definitions are seen, and calls
 * keysPastProductTypes. product_type must list the asset and consumable types but not the cmdb
 * one, refuse add and delete, and answer over HTTP with a technician key. consumable_module must
 * add a type under a parent with its category, description and hierarchy row, delete it, and
 * refuse to delete a type that still has products.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static com.calvodex.sdpod.v3api.handlerimpl.AssetModuleHandlerTest.call;
import static com.calvodex.sdpod.v3api.handlerimpl.AssetModuleHandlerTest.refusal;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.servicedesk.test.SDTestServer;
import com.adventnet.servicedesk.utils.CoreDB;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The product types of all categories (product_type: listed, never written here) and the
 * consumable ones (consumable_module: added below a parent, deleted after their products).
 */
public class ProductTypeHandlersTest
{
	@BeforeClass
	public static void setUp() throws Exception
	{
		SDTestServer.start();
		MDHThreadLocal.setUserId(1L);
		MDHThreadLocal.setHelpdeskId(1L);
		for (String category : new String[]{"asset", "consumable", "cmdb"})
		{
			// Inserted only if absent, so module() always finds the category ids it looks up by
			// name.
			CoreDB.update("INSERT INTO EntityCategories (NAME) VALUES (?) ON CONFLICT DO NOTHING", category);
		}
		module(7320001L, "pt_chairs", "asset", null);
		module(7320002L, "pt_ci_racks", "cmdb", null);
		module(7320003L, "pt_toners", "consumable", null);
		CustomModuleUtil.invalidateEntityMetaCache();
		AssetModuleHandlerTest.keysPastProductTypes();
	}

	/**
	 * The category id comes from a SELECT by name, so an unknown category inserts no definition.
	 * The plural is the name plus "s": module(7320003L, "pt_toners", "consumable", null) stores
	 * API_PLURAL_NAME "pt_tonerss". The ComponentType row reuses the same id as COMPONENTTYPEID.
	 */
	static void module(long id, String name, String category, Long parent)
	{
		CoreDB.update("INSERT INTO EntityDefinition (ENTITY_ID, API_NAME, API_PLURAL_NAME, DISPLAY_NAME, PARENT_ID, CATEGORY_ID) SELECT ?, ?, ?, ?, ?, CATEGORY_ID FROM EntityCategories WHERE NAME = ? ON CONFLICT DO NOTHING", id, name, name + "s", name, parent, category);
		CoreDB.update("INSERT INTO ComponentType (COMPONENTTYPEID, COMPONENTTYPENAME, IS_CHILD_ALLOWED) VALUES (?, ?, TRUE) ON CONFLICT DO NOTHING", id, name);
	}

	@Test
	public void productTypesListTheProductCategoriesOnlyAndAreReadOnly() throws Exception
	{
		// A list of up to 100 rows, sorted by id descending, whose JSON text is searched for the
		// seeded names.
		APIRequest list = call("product_type", EntityOperation.GET, null, new JSONObject().put("list_info", new JSONObject().put("row_count", 100).put("sort_field", "id").put("sort_order", "desc")), null);
		JSONArray rows = list.er.getResultJSON(EntityOperation.GET).getJSONArray("product_types");
		String names = rows.toString();
		assertTrue(names, names.contains("pt_chairs") && names.contains("pt_toners"));
		// The cmdb module is not a product category and must not appear.
		assertFalse(names, names.contains("pt_ci_racks"));

		// The refusal helper returns the status code and message. ADD gives 4020 with an empty
		// message, while delete gives 4020 with "Restricted operation".
		assertEquals("4020 ", refusal(call("product_type", EntityOperation.ADD, null, new JSONObject().put("name", "pt_new").put("display_name", "PT New"), null), EntityOperation.ADD));
		assertEquals("4020 Restricted operation", AssetModuleHandlerTest.delete("product_type", 7320001L));
		// The refused delete left the definition in place.
		assertEquals(Long.valueOf(1), CoreDB.longValue("SELECT COUNT(*) FROM EntityDefinition WHERE ENTITY_ID = 7320001"));

		// no licence binds them: they answer over HTTP
		CoreDB.update("INSERT INTO TechnicianKeyDefinition (TECHNICIANID, TECHNICIAN_KEY, STATUS, CREATEDTIME, EXPIRYTIME) VALUES (1, 'pt-http-key', 'active', 0, -1) ON CONFLICT DO NOTHING");
		// The answer is [status, body]. The body is passed as the assertion message so a failure
		// shows it.
		String[] one = SDTestServer.request("GET", "/api/v3/product_types/7320003?authtoken=pt-http-key", null, null);
		assertEquals(one[1], "200", one[0]);
		assertEquals("pt_toners", new JSONObject(one[1]).getJSONObject("product_type").getString("name"));
	}

	@Test
	public void consumableTypeIsAddedBelowItsParentAndDeletedAfterItsProducts() throws Exception
	{
		// The parent is pt_toners, the consumable module registered in setUp.
		JSONObject input = new JSONObject().put("name", "pt_ink").put("api_plural_name", "pt_inks").put("display_name", "PT Ink").put("description", "Ink cartridges")
			.put("parent", new JSONObject().put("id", 7320003L));
		APIRequest add = call("consumable_module", EntityOperation.ADD, null, input, null);
		assertTrue(add.er.getResultJSON(EntityOperation.ADD).toString(), SDPAPIUtil.isAPICallSuccessfull(add));
		long id = CoreDB.longValue("SELECT ENTITY_ID FROM EntityDefinition WHERE API_NAME = 'pt_ink'");
		assertEquals("consumable", CoreDB.value("SELECT c.NAME FROM EntityDefinition e JOIN EntityCategories c ON c.CATEGORY_ID = e.CATEGORY_ID WHERE e.ENTITY_ID = ?", id));
		assertEquals("Ink cartridges", CoreDB.value("SELECT DESCRIPTION FROM ComponentType WHERE COMPONENTTYPEID = ? AND COMPONENTTYPENAME = 'PT Ink'", id));
		// The direct parent-child link is stored with HIERARCHY 1.
		assertEquals(Long.valueOf(1), CoreDB.longValue("SELECT HIERARCHY FROM ProductTypeHierarchy WHERE PARENT_ID = 7320003 AND CHILD_ID = ?", id));

		APIRequest delete = call("consumable_module", EntityOperation.DELETE, id, null, null);
		assertTrue(delete.er.getResultJSON(EntityOperation.DELETE).toString(), SDPAPIUtil.isAPICallSuccessfull(delete));
		assertEquals(Long.valueOf(0), CoreDB.longValue("SELECT COUNT(*) FROM EntityDefinition WHERE ENTITY_ID = ?", id));

		// the products of a type go first, through the API, which stops at the expired portal licence
		module(7320004L, "pt_paper", "consumable", 7320003L);
		// A product of type 7320004 blocks the delete. The refusal must be 4001 with an empty
		// message, and the product row must remain.
		CoreDB.update("INSERT INTO ComponentDefinition (COMPONENTNAME, COMPONENTTYPEID) VALUES ('PT Paper A4', 7320004)");
		assertEquals("4001 ", refusal(call("consumable_module", EntityOperation.DELETE, 7320004L, null, null), EntityOperation.DELETE));
		assertEquals(Long.valueOf(1), CoreDB.longValue("SELECT COUNT(*) FROM ComponentDefinition WHERE COMPONENTTYPEID = 7320004"));
	}
}
