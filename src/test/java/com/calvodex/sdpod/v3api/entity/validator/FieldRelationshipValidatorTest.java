/*
 * Adds field relationships of a data-sync rule as sub-requests of a request on that rule, and
 * checks what the field_relationship handler refuses and what it stores. setUp builds a cmdb
 * parent type with server and switch children, an installation module, an association type, a
 * module relationship from server to switch, and a sync rule from installations to servers. It
 * keeps the rule and type ids in static fields that every test reads. add wraps each record in
 * that parent request and runs it.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import static com.calvodex.sdpod.v3api.handlerimpl.HandlerTestSupport.code;
import static com.calvodex.sdpod.v3api.handlerimpl.HandlerTestSupport.result;
import static com.calvodex.sdpod.v3api.handlerimpl.HandlerTestSupport.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.handlerimpl.HandlerTestSupport;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The relationships a data-sync rule makes, as FieldRelationshipValidator checks and completes
 * them (a sub-request of the rule).
 */
public class FieldRelationshipValidatorTest
{
	/**
	 * Fixed ids, so that the seeded rows are found again on later runs; ROOT is the parent of
	 * SERVER and SWITCH.
	 */
	private static final long CATEGORY = 997000L, ROOT = 997001L, SERVER = 997002L, SWITCH = 997003L, INSTALLATIONS = 997201L, RELATIONSHIP = 997210L;

	/**
	 * Set once in setUp; both come from RETURNING, so each run uses a fresh association type and a
	 * fresh rule.
	 */
	private static long rule, type;

	@BeforeClass
	public static void setUp() throws Exception
	{
		HandlerTestSupport.start();
		sql("INSERT INTO EntityCategories (CATEGORY_ID, NAME) VALUES (?, 'cmdb') ON CONFLICT DO NOTHING", CATEGORY);
		// The id is read back by name, because the cmdb category may already exist under another
		// id, in which case the insert above did nothing.
		long cmdb = sql("SELECT CATEGORY_ID FROM EntityCategories WHERE NAME = 'cmdb'");
		sql("INSERT INTO EntityDefinition (ENTITY_ID, API_NAME, API_PLURAL_NAME, DISPLAY_NAME, CATEGORY_ID, PARENT_ID) VALUES (?, 'test_device', 'test_devices', 'Test Device', ?, NULL), "
			+ "(?, 'test_server', 'test_servers', 'Test Server', ?, ?), (?, 'test_switch', 'test_switches', 'Test Switch', ?, ?), (?, 'software_installation', 'software_installations', 'Installation', NULL, NULL) ON CONFLICT DO NOTHING",
			ROOT, cmdb, SERVER, cmdb, ROOT, SWITCH, cmdb, ROOT, INSTALLATIONS);
		type = sql("INSERT INTO AssociationType (TYPE_NAME, INVERSE_TYPE_NAME) VALUES ('Test connects to', 'Test connected from') RETURNING ASSOCIATION_TYPEID");
		// On a rerun, the existing relationship is repointed at this run's association type, which
		// the stored-row check in the last test compares against.
		sql("INSERT INTO ModuleRelationship (ENTITY_ID, SOURCE_MODULEID, DESTINATION_MODULEID, ASSOCIATION_TYPEID) VALUES (?, ?, ?, ?) ON CONFLICT (ENTITY_ID) DO UPDATE SET ASSOCIATION_TYPEID = EXCLUDED.ASSOCIATION_TYPEID", RELATIONSHIP, SERVER, SWITCH, type);
		rule = sql("INSERT INTO DataSync (NAME, SOURCE_ENTITY_ID, DESTINATION_ENTITY_ID) VALUES ('Installations to servers', ?, ?) RETURNING DATASYNC_ID", INSTALLATIONS, SERVER);
	}

	private static APIRequest add(JSONObject relationship) throws Exception
	{
		Entity rules = Entity.getByName("sync_rule");
		JSONObject syncRule = new JSONObject().put("id", rule).put("source_module", new JSONObject().put("id", INSTALLATIONS)).put("destination_module", new JSONObject().put("id", SERVER));
		// The parent request is an update of the seeded rule carrying its id, and its current bean
		// is built from the same rule record.
		APIRequest parent = APIRequest.getInstance(new InputData(new JSONObject().put("sync_rule", syncRule), rules, rule), null, false, EntityOperation.UPDATE, false, 1L);
		parent.inputData.setCurrentBeanObject(EntityBeanObject.getNewBeanObject(rules, syncRule));
		// The operation is switched to ADD before the sub-request is added, so the sub-request
		// sits under a parent whose operation is ADD.
		parent.operation = EntityOperation.ADD;
		Entity relationships = Entity.getByName("field_relationship");
		APIRequest sub = parent.addSubRequest(null, new InputData(new JSONObject().put("field_relationship", relationship), relationships, null), true);
		EntityLocator.getEntityHandler(relationships).handleAPICall(sub);
		return sub;
	}

	private static JSONObject ref(long id)
	{
		return new JSONObject().put("id", id);
	}

	@Test
	public void theSourceFieldMustReferToRecordsThatCanBeRelated() throws Exception
	{
		// An unknown source field and the field software are both refused with 4001 when the
		// relationship is given.
		assertEquals(4001, code(add(new JSONObject().put("source_field", "no_such_field").put("relationship", ref(RELATIONSHIP))), EntityOperation.ADD));
		assertEquals(4001, code(add(new JSONObject().put("source_field", "software").put("relationship", ref(RELATIONSHIP))), EntityOperation.ADD));
	}

	@Test
	public void aRelationshipOrATypeWithADestinationIsNeeded() throws Exception
	{
		// With neither a relationship nor a type, the add is refused with 4012; a type alone gives
		// 4001, and a type with ROOT as destination gives 4012 again.
		assertEquals(4012, code(add(new JSONObject().put("source_field", "workstation")), EntityOperation.ADD));
		assertEquals(4001, code(add(new JSONObject().put("source_field", "workstation").put("relationship_type", ref(type))), EntityOperation.ADD));
		assertEquals(4012, code(add(new JSONObject().put("source_field", "workstation").put("relationship_type", ref(type)).put("destination_module", ref(ROOT))), EntityOperation.ADD));
	}

	@Test
	public void aModuleRelationshipGivesTheTypeDestinationAndDirection() throws Exception
	{
		// Only the relationship is given; the stored row must take its type and its destination
		// SWITCH from that relationship, and its rule id from the parent.
		APIRequest added = add(new JSONObject().put("source_field", "workstation").put("relationship", ref(RELATIONSHIP)));
		assertTrue(result(added, EntityOperation.ADD).toString(), SDPAPIUtil.isAPICallSuccessfull(added));
		long id = result(added, EntityOperation.ADD).getJSONObject("field_relationship").getLong("id");
		// SERVER is both the rule's destination and the relationship's source, and the row is
		// expected with IS_INVERSE false.
		assertEquals(1, sql("SELECT COUNT(*) FROM DataSync_FieldRelationship WHERE ID = ? AND ASSOCIATION_TYPEID = ? AND DESTINATION_MODULEID = ? AND IS_INVERSE = FALSE AND DATASYNC_ID = ?", id, type, SWITCH, rule));
	}
}
