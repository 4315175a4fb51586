/*
 * Checks the listeners around modules. Some are driven through an entity handler's UPDATE. Others
 * get events built by hand with event(), which wraps an empty ADD request, and are called in the
 * order beforeDBEvent, then afterDBEvent. Each test inserts metadata rows with fixed ids in the
 * 9927xx range and invalidates the entity metadata cache after direct inserts and deletes, so that
 * Entity lookups see them. setUp makes sure that the shared category row exists.
 */
package com.calvodex.sdpod.v3api.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.servicedesk.test.SDTestServer;
import com.adventnet.servicedesk.utils.CoreDB;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The listeners of modules and what hangs off them: a module's report module follows its name, a
 * product type's name goes to its ComponentType, a relationship gets its table and end fields, a
 * sub-entity its mapping table.
 */
public class ModuleListenersTest
{
	@BeforeClass
	public static void setUp() throws Exception
	{
		SDTestServer.start();
		MDHThreadLocal.setUserId(1L);
		MDHThreadLocal.setHelpdeskId(1L);
		CoreDB.update("INSERT INTO EntityCategories (CATEGORY_ID, NAME) VALUES (992700, 'lst_module_cat') ON CONFLICT DO NOTHING");
	}

	/**
	 * Package prefix that listenerOf adds to a simple class name, to compare it with a listener's
	 * full class name.
	 */
	private static final String LISTENERS = "com.calvodex.sdpod.v3api.listener.";

	/** The listener named in the entity's metadata (named by class: it joins the build with the pom's next exclude list). */
	private static EntityListener listenerOf(String entity, String listener) throws Exception
	{
		// Returns the first listener registered on the entity whose class name matches. It fails
		// with an AssertionError naming both when none does.
		for (EntityListener l : Entity.getByName(entity).getListeners())
		{
			if (l.getClass().getName().equals(LISTENERS + listener))
			{
				return l;
			}
		}
		throw new AssertionError(entity + " does not name " + listener);
	}

	/**
	 * Runs an UPDATE of the record with the given fields through the entity's handler as user 1.
	 * It fails the test if the call did not succeed and returns the request for further checks.
	 */
	private static APIRequest update(String entityName, Long id, JSONObject fields) throws Exception
	{
		Entity entity = Entity.getByName(entityName);
		APIRequest request = APIRequest.getInstance(new InputData(new JSONObject().put(entityName, fields), entity, id), null, true, EntityOperation.UPDATE, false, 1L);
		request.entityId = id;
		EntityLocator.getEntityHandler(entity).handleAPICall(request);
		assertTrue(request.result.getResultJSON(EntityOperation.UPDATE).toString(), SDPAPIUtil.isAPICallSuccessfull(request));
		return request;
	}

	@Test
	public void renamedModuleRenamesItsReportModuleAndProductTypeItsComponentType() throws Exception
	{
		// The listeners are only looked up here. Their return value is unused, so the test fails
		// early if the metadata no longer registers them.
		listenerOf("custom_module", "ModuleListener");
		listenerOf("product_type", "CTSyncListener");
		// Removes definitions left by a failed run before inserting them again with the same ids.
		CoreDB.update("DELETE FROM EntityDefinition WHERE ENTITY_ID IN (992701, 992702)");
		CoreDB.update("INSERT INTO EntityDefinition (ENTITY_ID, API_NAME, API_PLURAL_NAME, DISPLAY_NAME, ENTITY_TYPE, CATEGORY_ID) VALUES (992701, 'lst_mod', 'lst_mods', 'Lst Module', 'CUSTOM_MODULE', 992700),"
			+ " (992702, 'lst_pt', 'lst_pts', 'Lst Type', NULL, NULL)");
		Long report = CoreDB.insert("INSERT INTO Report_Modules (MODULE_NAME, ENTITY_NAME) VALUES ('Lst Module', 'lst_mod') RETURNING MODULE_ID");
		// the link as ModuleListener writes it when it makes the module
		CoreDB.update("INSERT INTO EntityReportModule (ENTITY_ID, REPORT_ID) VALUES (992701, ?)", report);
		CoreDB.update("INSERT INTO ModuleConfiguration (ENTITY_ID, CONFIG_KEY, CONFIG_VALUE) VALUES (992701, 'report_enabled', 'true') ON CONFLICT DO NOTHING");
		CoreDB.update("INSERT INTO ComponentType (COMPONENTTYPEID, COMPONENTTYPENAME) VALUES (992702, 'Lst Type') ON CONFLICT DO NOTHING");
		// The definitions were written straight to the database, so the cache is cleared before
		// the handler looks them up.
		CustomModuleUtil.invalidateEntityMetaCache();
		try
		{
			update("custom_module", 992701L, new JSONObject().put("display_name", "Lst Renamed"));
			// The report module is found through its EntityReportModule link, so its name follows
			// the new display name.
			assertEquals("Lst Renamed", CoreDB.value("SELECT MODULE_NAME FROM Report_Modules WHERE MODULE_ID = ?", report));

			update("product_type", 992702L, new JSONObject().put("display_name", "Lst Type Renamed"));
			assertEquals("Lst Type Renamed", CoreDB.value("SELECT COMPONENTTYPENAME FROM ComponentType WHERE COMPONENTTYPEID = 992702"));
		}
		finally
		{
			// The link row goes before the report module it points to, and the definitions go
			// last. The cache is cleared again so later tests don't see the removed entities.
			CoreDB.update("DELETE FROM EntityReportModule WHERE ENTITY_ID = 992701");
			CoreDB.update("DELETE FROM Report_Modules WHERE MODULE_ID = ?", report);
			CoreDB.update("DELETE FROM ComponentType WHERE COMPONENTTYPEID = 992702");
			CoreDB.update("DELETE FROM EntityDefinition WHERE ENTITY_ID IN (992701, 992702)");
			CustomModuleUtil.invalidateEntityMetaCache();
		}
	}

	/**
	 * Every event wraps an ADD request with empty input. The kind of event is carried only by the
	 * type set on the event, and the old and new beans say which side of the change is present.
	 */
	private static EntityEvent event(EventType type, EntityBeanObject oldBean, EntityBeanObject newBean, NavigationInfo navigation, Entity entity) throws Exception
	{
		APIRequest request = APIRequest.getInstance(new InputData(new JSONObject(), entity, null), navigation, false, EntityOperation.ADD, false, 1L);
		EntityEvent event = new EntityEvent(request, oldBean, newBean, null);
		event.setType(type);
		return event;
	}

	@Test
	public void relationshipGetsItsTableAndEndFieldsAndLosesThemOnDelete() throws Exception
	{
		Entity entity = Entity.getByName("module_relationship");
		CoreDB.update("DROP TABLE IF EXISTS Lst_Rel_Fields");
		// The fixed ids give the relationship, its source module and its destination module. The
		// table name is given, so the listener does not choose one.
		JSONObject input = new JSONObject().put("id", 992711L).put("category", new JSONObject().put("id", 992700L)).put("table_name", "Lst_Rel_Fields")
			.put("source_module", new JSONObject().put("id", 992712L)).put("destination_module", new JSONObject().put("id", 992713L))
			.put("source_api_name", "lst_src").put("source_api_plural_name", "lst_srcs").put("source_display_name", "Lst Source")
			.put("destination_api_name", "lst_dst").put("destination_api_plural_name", "lst_dsts").put("destination_display_name", "Lst Destination");
		EntityBeanObject relationship = EntityBeanObject.getNewBeanObject(entity, input);
		EntityListener listener = listenerOf("module_relationship", "ModuleRelationshipListener");
		EntityEvent add = event(EventType.ADD, null, relationship, null, entity);
		// Both phases are run in turn, as a write would run them. The table and the end fields are
		// checked only after afterDBEvent.
		listener.beforeDBEvent(add);
		listener.afterDBEvent(add);
		assertNotNull(MetaDataUtil.getTableDefinitionByName("Lst_Rel_Fields"));
		assertEquals("Lst_Rel_Fields", CoreDB.value("SELECT CURRENT_TABLE FROM EntityCategoryConfig WHERE ENTITY_ID = 992711"));
		// The end field on the destination module is stored under the column DESTINATION_ID and
		// refers back to the relationship.
		assertEquals("DESTINATION_ID", CoreDB.value("SELECT c.COLUMNNAME FROM ColumnAliases c JOIN EntityFieldMapping m ON m.FIELD_ID = c.COLUMNALIASESID WHERE c.REFERENCE_ENTITY_ID = 992711 AND m.ENTITY_ID = 992713"));

		EntityEvent delete = event(EventType.DELETE, relationship, null, null, entity);
		listener.beforeDBEvent(delete);
		// The request's pre-DB operations run between the two listener calls, where the database
		// step of a write would come.
		delete.request.runPreDBOperations();
		listener.afterDBEvent(delete);
		assertNull(MetaDataUtil.getTableDefinitionByName("Lst_Rel_Fields"));
		assertEquals(Long.valueOf(0), CoreDB.longValue("SELECT COUNT(*) FROM ColumnAliases WHERE REFERENCE_ENTITY_ID = 992711"));
		// The test removes the config row itself, so the next run can record it again.
		CoreDB.update("DELETE FROM EntityCategoryConfig WHERE ENTITY_ID = 992711");
	}

	@Test
	public void subEntityGetsAMappingTableAndOneProductDefinedIsNotRemoved() throws Exception
	{
		Entity entity = Entity.getByName("sub_entity");
		CoreDB.update("DELETE FROM EntityDefinition WHERE ENTITY_ID = 992721");
		// the module is one the metadata knows (its records are regions), its sub-entity the sites
		CoreDB.update("INSERT INTO EntityDefinition (ENTITY_ID, API_NAME, DISPLAY_NAME) VALUES (992721, 'region', 'Lst Regions')");
		CustomModuleUtil.invalidateEntityMetaCache();
		NavigationInfo module = new NavigationInfo(Entity.getByName("custom_module"), 992721L, null, null);
		try
		{
			// The bean names its sub-entity 'site'. The mapping column checked below is derived
			// from that name.
			EntityBeanObject subEntity = EntityBeanObject.getNewBeanObject(entity, new JSONObject().put("name", "lst_sites").put("sub_entity", new JSONObject().put("name", "site")));
			EntityListener listener = listenerOf("sub_entity", "SubEntityListener");
			listener.beforeDBEvent(event(EventType.ADD, null, subEntity, module, entity));
			String mapping = subEntity.getString("relational_mapping");
			// relational_mapping is split at its first dot, and the part before it names the
			// mapping table.
			String table = mapping.split("\\.")[0];
			assertNotNull(MetaDataUtil.getTableDefinitionByName(table));
			// One siteid_c_ref column, looked up under the lower-cased table name.
			assertEquals(Long.valueOf(1), CoreDB.longValue("SELECT COUNT(*) FROM information_schema.columns WHERE table_name = ? AND column_name = 'siteid_c_ref'", table.toLowerCase()));

			// A copy of the same sub-entity marked not removable; it must be refused before
			// anything is dropped.
			EntityBeanObject fixed = EntityBeanObject.getNewBeanObject(entity, new JSONObject(subEntity.toString()).put("is_removable", false));
			try
			{
				// Deleting the fixed copy must throw SDPAPIException. fail() runs only if
				// beforeDBEvent returns normally.
				listener.beforeDBEvent(event(EventType.DELETE, fixed, null, module, entity));
				fail();
			}
			catch (SDPAPIException expected)
			{
			}
			// The removable bean's delete goes straight to afterDBEvent, which drops the mapping
			// table.
			listener.afterDBEvent(event(EventType.DELETE, subEntity, null, module, entity));
			assertNull(MetaDataUtil.getTableDefinitionByName(table));
		}
		finally
		{
			CoreDB.update("DELETE FROM EntityDefinition WHERE ENTITY_ID = 992721");
			CustomModuleUtil.invalidateEntityMetaCache();
		}
	}
}
