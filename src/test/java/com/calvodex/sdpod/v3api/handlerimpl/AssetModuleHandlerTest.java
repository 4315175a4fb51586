/*
 * Exercises product types of the asset category end to end through the handler that EntityLocator
 * finds for asset_module. setUp starts the test server, finds or makes the category and type rows,
 * inserts two fixed types (a root and a level-2 child) and moves the EntityDefinition key sequence
 * past them. Each test then goes through call, which builds an APIRequest, runs handleAPICall and
 * returns the request so that its result or error can be read. refusal and delete turn a failed
 * request into "status field" or "status message" strings for comparison, and all tests share the
 * database rows that setUp leaves.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.servicedesk.test.SDTestServer;
import com.adventnet.servicedesk.utils.CoreDB;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Asset product types (asset_module) through their handler, validator and report listener: a new
 * type takes its place below its parent, names that clash are refused, a type with children
 * cannot be deleted, a trashed type comes back.
 */
public class AssetModuleHandlerTest
{
	/**
	 * Ids filled once by setUp and read by every test; root is the level-1 parent and laptops its
	 * level-2 child, both in the Non-IT category.
	 */
	static long nonIT, it, assetType, root, laptops;

	@BeforeClass
	public static void setUp() throws Exception
	{
		// The server and the thread-local user and helpdesk must be in place before any CoreDB or
		// handler call below.
		SDTestServer.start();
		MDHThreadLocal.setUserId(1L);
		MDHThreadLocal.setHelpdeskId(1L);
		// Each lookUp returns the lowest existing id for the name, or inserts one, so reruns on
		// the same database reuse the rows.
		nonIT = lookUp("ResourceCategory", "RESOURCECATEGORYID", "CATEGORY", "Non-IT");
		it = lookUp("ResourceCategory", "RESOURCECATEGORYID", "CATEGORY", "IT");
		assetType = lookUp("ResourceType", "RESOURCETYPEID", "TYPE", "Asset");
		// module inserts its EntityDefinition row through a SELECT on this category, so without
		// the 'asset' row it would insert nothing.
		CoreDB.update("INSERT INTO EntityCategories (NAME) VALUES ('asset') ON CONFLICT DO NOTHING");
		// Must run after assetType is known, because module writes it into ComponentType; the
		// fixed ids make reruns hit ON CONFLICT and keep the first rows.
		root = module(7310001L, "am_root", null, 1, nonIT);
		laptops = module(7310002L, "am_laptop", root, 2, nonIT);
		// Called after the direct inserts and before any handler reads entity metadata, so that
		// the new types can be resolved.
		CustomModuleUtil.invalidateEntityMetaCache();
		// Must follow the fixed-id inserts so that ids handed out by later adds lie past 7310002.
		keysPastProductTypes();
	}

	/**
	 * A new product type's ComponentType row takes the id of its EntityDefinition row: the ids the
	 * latter hands out next lie beyond those of product types made by others without one.
	 */
	static void keysPastProductTypes()
	{
		// Sets the sequence to the larger of the two maxima, so nextval returns one more: with a
		// maximum ENTITY_ID of 50 and a maximum COMPONENTTYPEID of 80, the next entity gets 81 and
		// its ComponentType id cannot collide.
		CoreDB.value("SELECT setval(pg_get_serial_sequence('entitydefinition', 'entity_id'), GREATEST((SELECT MAX(ENTITY_ID) FROM EntityDefinition), (SELECT MAX(COMPONENTTYPEID) FROM ComponentType)))");
	}

	static long lookUp(String table, String id, String column, String value)
	{
		// MIN returns null when no row matches, which is the case that leads to the insert.
		Long found = CoreDB.longValue("SELECT MIN(" + id + ") FROM " + table + " WHERE " + column + " = ?", value);
		// The insert's RETURNING clause yields the new key, so the caller gets an id on both
		// paths.
		return found != null ? found : CoreDB.insert("INSERT INTO " + table + " (" + column + ") VALUES (?) RETURNING " + id, value);
	}

	/** A product type (EntityDefinition and ComponentType rows) of the asset category. */
	static long module(long id, String name, Long parent, int level, long category)
	{
		// parent is null for a root type; with a clashing ENTITY_ID nothing changes and the given
		// id is still returned.
		CoreDB.update("INSERT INTO EntityDefinition (ENTITY_ID, API_NAME, API_PLURAL_NAME, DISPLAY_NAME, PARENT_ID, CATEGORY_ID) SELECT ?, ?, ?, ?, ?, CATEGORY_ID FROM EntityCategories WHERE NAME = 'asset' ON CONFLICT DO NOTHING", id, name, name + "s", name, parent);
		// IS_CHILD_ALLOWED is always TRUE here, so any of these types may receive children in the
		// tests.
		CoreDB.update("INSERT INTO ComponentType (COMPONENTTYPEID, COMPONENTTYPENAME, RESOURCECATEGORYID, RESOURCETYPEID, HIERARCHY_LEVEL, IS_CHILD_ALLOWED) VALUES (?, ?, ?, ?, ?, TRUE) ON CONFLICT DO NOTHING", id, name, category, assetType, level);
		return id;
	}

	static APIRequest call(String entityName, EntityOperation op, Long id, JSONObject record, String operation) throws Exception
	{
		Entity entity = Entity.getByName(entityName);
		// The record, entity and id travel in the InputData; the fields set below are also
		// assigned directly on the request.
		APIRequest request = APIRequest.getInstance(new InputData(record, entity, id), null, false, op, false, 1L);
		// A null convenience operation means the plain operation; a name such as "activate" or
		// "get_dependencies_count" selects that action.
		request.entityId = id;
		request.convenienceOperationName = operation;
		// The handler writes into the request itself (result on success, er on failure), which is
		// why the request is returned.
		EntityLocator.getEntityHandler(entity).handleAPICall(request);
		return request;
	}

	/** The status code and field of the refusal. */
	static String refusal(APIRequest request, EntityOperation op)
	{
		assertFalse(SDPAPIUtil.isAPICallSuccessfull(request));
		// Only the first message is read, so a refusal with several messages is compared by its
		// first one.
		JSONObject message = request.er.getResultJSON(op).getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
		// optString gives "" when no field is present; a refusal without a field therefore reads
		// as "4001 ".
		return message.getInt("status_code") + " " + message.optString("field");
	}

	static JSONObject type(String name, String plural, long parent, long category)
	{
		// display_name is the upper-cased name, so "am_tablet" becomes "AM_TABLET", which the add
		// test expects as COMPONENTTYPENAME.
		return new JSONObject().put("name", name).put("api_plural_name", plural).put("display_name", name.toUpperCase()).put("description", "d " + name)
			.put("parent", new JSONObject().put("id", parent)).put("asset_category", new JSONObject().put("id", category)).put("asset_type", new JSONObject().put("id", assetType));
	}

	@Test
	public void addPlacesTheTypeBelowItsParentAndOffersItToReportsTillItsDelete() throws Exception
	{
		APIRequest add = call("asset_module", EntityOperation.ADD, null, type("am_tablet", "am_tablets", root, nonIT), null);
		assertTrue(add.er.getResultJSON(EntityOperation.ADD).toString(), SDPAPIUtil.isAPICallSuccessfull(add));
		// The new id is read back by API name because the add assigns it from the sequence that
		// keysPastProductTypes moved.
		long id = CoreDB.longValue("SELECT ENTITY_ID FROM EntityDefinition WHERE API_NAME = 'am_tablet'");
		assertEquals("AM_TABLET", CoreDB.value("SELECT COMPONENTTYPENAME FROM ComponentType WHERE COMPONENTTYPEID = ?", id));
		// root sits at level 1, so a type placed directly under it is expected at level 2.
		assertEquals(Long.valueOf(2), CoreDB.longValue("SELECT HIERARCHY_LEVEL FROM ComponentType WHERE COMPONENTTYPEID = ?", id));
		// A direct parent-child pair is expected to be stored with HIERARCHY 1.
		assertEquals(Long.valueOf(1), CoreDB.longValue("SELECT HIERARCHY FROM ProductTypeHierarchy WHERE PARENT_ID = ? AND CHILD_ID = ?", root, id));
		// Exactly one report module should exist for the new type, linked to its entity id.
		assertEquals(Long.valueOf(1), CoreDB.longValue("SELECT COUNT(*) FROM Report_Modules r JOIN EntityReportModule e ON e.REPORT_ID = r.MODULE_ID WHERE r.ENTITY_NAME = 'am_tablet' AND e.ENTITY_ID = ?", id));

		// No resource uses a freshly added type, so its dependency count is 0.
		JSONObject counts = call("asset_module", EntityOperation.GET, id, null, "get_dependencies_count").result.er.getResultJSON(EntityOperation.GET).getJSONObject("dependencies_count");
		assertEquals(0, counts.getInt("resource_count"));

		// its report module follows a new name, and goes with the type
		APIRequest rename = call("asset_module", EntityOperation.UPDATE, id, new JSONObject().put("display_name", "AM Slate"), null);
		assertTrue(rename.er.getResultJSON(EntityOperation.UPDATE).toString(), SDPAPIUtil.isAPICallSuccessfull(rename));
		assertEquals("AM Slate", CoreDB.value("SELECT r.MODULE_NAME FROM Report_Modules r JOIN EntityReportModule e ON e.REPORT_ID = r.MODULE_ID WHERE e.ENTITY_ID = ?", id));
		// The delete runs through the full pipeline, which is expected to remove the report module
		// as well.
		assertEquals("deleted", delete("asset_module", id));
		assertEquals(Long.valueOf(0), CoreDB.longValue("SELECT COUNT(*) FROM Report_Modules WHERE ENTITY_NAME = 'am_tablet'"));
	}

	@Test
	public void validatorRefusesClashingNamesAndAForeignCategoryBelowLevelTwo() throws Exception
	{
		// am_laptop was created in setUp, so adding it again clashes on the API name.
		assertEquals("4008 admin.common.apiname", refusal(call("asset_module", EntityOperation.ADD, null, type("am_laptop", "am_laptopx", root, nonIT), null), EntityOperation.ADD));
		// A name equal to its plural is refused, with the name itself reported as the field.
		assertEquals("4001 am_same", refusal(call("asset_module", EntityOperation.ADD, null, type("am_same", "am_same", root, nonIT), null), EntityOperation.ADD));
		// level 3 below a non-IT type may not be IT
		assertEquals("4001 asset_category", refusal(call("asset_module", EntityOperation.ADD, null, type("am_gaming", "am_gamings", laptops, it), null), EntityOperation.ADD));
		// Neither refused add may leave a row; value returns null when the query finds nothing.
		assertEquals(null, CoreDB.value("SELECT ENTITY_ID FROM EntityDefinition WHERE API_NAME IN ('am_same', 'am_gaming')"));
	}

	/** A delete through the whole pipeline (handler, validator and the module listeners). */
	static String delete(String entityName, long id) throws Exception
	{
		APIRequest request = call(entityName, EntityOperation.DELETE, id, null, null);
		// Success short-circuits to "deleted"; otherwise the message text, not the field, is
		// returned, unlike refusal.
		if (SDPAPIUtil.isAPICallSuccessfull(request))
		{
			return "deleted";
		}
		JSONObject message = request.er.getResultJSON(EntityOperation.DELETE).getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
		return message.getInt("status_code") + " " + message.optString("message");
	}

	@Test
	public void deleteAndActivate() throws Exception
	{
		// Fixed ids different from setUp's keep this test's rows apart from the other tests.
		long parent = module(7310011L, "am_del_parent", root, 2, nonIT);
		long child = module(7310012L, "am_del_child", parent, 3, nonIT);
		// The types inserted directly above need the metadata cache dropped again before the
		// handler can see them.
		CustomModuleUtil.invalidateEntityMetaCache();
		// A type that still has a child is refused, and the message carries the error key.
		assertEquals("4001 product.type.delete.with.child.error", delete("asset_module", parent));
		// With the child gone, its EntityDefinition row must be removed too.
		assertEquals("deleted", delete("asset_module", child));
		assertEquals(null, CoreDB.value("SELECT API_NAME FROM EntityDefinition WHERE ENTITY_ID = ?", child));
		// AssetModuleListener: the replenishment levels of a shipped type go with it, the others stay
		long shipped = module(7310013L, "am_del_shipped", root, 2, nonIT);
		// IS_DEFAULT marks this type as shipped, which is the case the module listener treats
		// differently for replenishments.
		CoreDB.update("UPDATE EntityDefinition SET IS_DEFAULT = TRUE WHERE ENTITY_ID = ?", shipped);
		CoreDB.update("INSERT INTO AssetReplenishments (PRODUCTTYPEID, THRESHOLDCOUNT) VALUES (?, 4), (?, 4)", shipped, parent);
		// Both types have a replenishment row; only the deleted shipped type's row is expected to
		// go, while parent's stays.
		assertEquals("deleted", delete("asset_module", shipped));
		assertEquals(Long.valueOf(0), CoreDB.longValue("SELECT COUNT(*) FROM AssetReplenishments WHERE PRODUCTTYPEID = ?", shipped));
		assertEquals(Long.valueOf(1), CoreDB.longValue("SELECT COUNT(*) FROM AssetReplenishments WHERE PRODUCTTYPEID = ?", parent));

		// The type is made inactive by direct update so that "activate" has something to restore.
		CoreDB.update("UPDATE ComponentType SET INACTIVE = TRUE WHERE COMPONENTTYPEID = ?", parent);
		// With no input record, the convenience operation alone selects the action.
		assertTrue(SDPAPIUtil.isAPICallSuccessfull(call("asset_module", EntityOperation.UPDATE, parent, null, "activate")));
		assertEquals(Boolean.FALSE, CoreDB.value("SELECT INACTIVE FROM ComponentType WHERE COMPONENTTYPEID = ?", parent));
		// not in the trash
		assertEquals("4001 id", refusal(call("asset_module", EntityOperation.UPDATE, parent, null, "activate"), EntityOperation.UPDATE));
	}

	@Test
	public void theApiStopsAtTheAssetLicence() throws Exception
	{
		Entity entity = Entity.getByName("asset_module");
		APIRequest request = APIRequest.getInstance(new InputData(entity, new JSONObject()), null, false, EntityOperation.GET, false, 1L);
		// The handler itself is expected to deny the API under the test server's licence; the
		// input record is empty because only the licence is checked.
		assertFalse(((AssetModuleHandler) EntityLocator.getEntityHandler(entity)).isApiAllowedForCurrentLicense(request));
	}
}
