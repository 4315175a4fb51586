/*
 * Exercises the OpManager integration's handlers for device types, unknown types, sync failures
 * and sync rules by calling each entity's handler directly, then replays a device sync step by
 * step. setUp starts the server, sets user and helpdesk 1 on the thread, and reads the OpManager
 * service id that every device type and listing is tied to. handle builds a request for user 1 and
 * hands it to the handler, and call adds a success assertion on top of it. step reaches
 * IntegrationDataSyncUtil's private methods by reflection on its singleton, so the sync's steps
 * run in the order the sync itself calls them.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.adventnet.servicedesk.test.SDTestServer;
import com.adventnet.servicedesk.utils.CoreDB;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.IntegrationSyncRule;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.utils.IntegrationDataSyncUtil;
import com.calvodex.sdpod.v3api.utils.IntegrationSyncRuleConstants;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The device types of a monitoring integration, their unknown marks and sync failures through
 * their handlers, and the device records that the integration servlets hand to
 * IntegrationDataSyncUtil, from just behind the servlets' licence checks.
 */
public class IntegrationHandlersTest
{
	/**
	 * Service id of the OpManager row, read once in setUp and used as the owning service of every
	 * device type, rule listing and relationship call.
	 */
	private static long opm;

	@BeforeClass
	public static void setUp() throws Exception
	{
		SDTestServer.start();
		MDHThreadLocal.setUserId(1L);
		MDHThreadLocal.setHelpdeskId(1L);
		opm = CoreDB.longValue("SELECT SERVICEID FROM IntegrationService WHERE NAME = 'OpManager'");
	}

	/** The operation on the entity as the administrator, past the service's module check (as internal calls are). */
	private static APIRequest handle(String entityName, EntityOperation op, Long id, JSONObject input) throws Exception
	{
		Entity entity = Entity.getByName(entityName);
		// The id goes into InputData, and the request is made for user 1 with true as its third
		// argument, unlike the CI add later.
		APIRequest request = APIRequest.getInstance(new InputData(input, entity, id), null, true, op, false, 1L);
		// Calling the handler directly skips the dispatcher, so the result is left on
		// request.result for the caller to read.
		EntityLocator.getEntityHandler(entity).handleAPICall(request);
		return request;
	}

	private static JSONObject call(String entityName, EntityOperation op, JSONObject input) throws Exception
	{
		APIRequest request = handle(entityName, op, null, input);
		// The result is read before the assertion so that a failed call shows its whole response
		// as the assertion message.
		JSONObject result = request.result.getResultJSON(op);
		assertTrue(result.toString(), SDPAPIUtil.isAPICallSuccessfull(request));
		return result;
	}

	/** A private step of the sync (IntegrationDataSyncUtil), run as the sync runs it. */
	private static Object step(String name, Object... args) throws Exception
	{
		// Methods are matched by name and parameter count only; if two declared methods share
		// both, whichever getDeclaredMethods returns first is used, and that order is not fixed.
		for (Method m : IntegrationDataSyncUtil.class.getDeclaredMethods())
		{
			if (m.getName().equals(name) && m.getParameterCount() == args.length)
			{
				m.setAccessible(true);
				// The step is invoked on the singleton the sync uses, and an exception thrown
				// inside the step arrives wrapped in an InvocationTargetException.
				return m.invoke(IntegrationDataSyncUtil.getInstance(), args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** The meta information of a device type as the integration sends it. */
	private static JSONObject meta(String name)
	{
		// The device type declares only ip_address and dns_name, which is why a mapping from
		// serial is refused and mappings from dns_name and ip_address are accepted.
		return new JSONObject().put("device_type", name).put("name", name).put("fields", new JSONObject().put("ip_address", new JSONObject().put("display_type", "Single Line"))
			.put("dns_name", new JSONObject().put("display_type", "Single Line").put("display_name", "DNS Name")));
	}

	private static long deviceType(String name) throws Exception
	{
		// meta_info is sent as a JSON string, not an object, and the new type's id is read from
		// the add's result.
		JSONObject type = new JSONObject().put("service", new JSONObject().put("id", opm)).put("name", name).put("device_type", name).put("meta_info", meta(name).toString());
		return call("integration_device_type", EntityOperation.ADD, new JSONObject().put("integration_device_type", type)).getJSONObject("integration_device_type").getLong("id");
	}

	@Test
	public void aDeviceTypeIsMarkedUnknownAndItsFailedDevicesAreListedForTheService() throws Exception
	{
		long type = deviceType("RegI Router");
		// The stored SERVICE_ID shows that the service given in the input was kept on the type.
		assertEquals(Long.valueOf(opm), CoreDB.longValue("SELECT SERVICE_ID FROM IntegrationDeviceType WHERE TYPE_ID = ?", type));
		call("integration_unknown_device_type", EntityOperation.ADD, new JSONObject().put("integration_unknown_device_type", new JSONObject().put("device_type", new JSONObject().put("id", type))));
		JSONObject failure = new JSONObject().put("device_type", new JSONObject().put("id", type)).put("device_id", 4711).put("name", "regi-router-1").put("reason", "No rule");
		call("integration_sync_failure", EntityOperation.ADD, new JSONObject().put("integration_sync_failure", failure));

		// One filter by service, with a row count of 100, serves both listings below.
		JSONObject forService = new JSONObject().put("service", new JSONObject().put("id", opm)).put("list_info", new JSONObject().put("row_count", 100));
		JSONArray unknown = call("integration_unknown_device_type", EntityOperation.GET, forService).getJSONArray("integration_unknown_device_types");
		assertTrue(unknown.toString(), unknown.toString().contains("\"id\":" + type));
		JSONArray failures = call("integration_sync_failure", EntityOperation.GET, forService).getJSONArray("integration_sync_failures");
		assertTrue(failures.toString(), failures.toString().contains("regi-router-1"));
	}

	/**
	 * A device of a type whose enabled rule syncs it into a CI type stops at the edition check of
	 * the sync rules' list, so it is linked to nothing. Just behind the checks, the rule with its
	 * field mappings is added through its handler (a mapping of a field the device type does not
	 * send is refused with the rule), listed as the sync asks it, and run by the sync's own steps:
	 * the device becomes a CI of the rule's type that carries the mapped value, linked to the device.
	 * The steps are private and reached only past the rules' list, which the dispatcher refuses
	 * here, and the CI add that the sync sends through the dispatcher is refused as a write on a
	 * licence-expired portal: so they are called by reflection and the CI's add served by its handler.
	 * A relationship that exists between two CIs is named.
	 */
	@Test
	public void aDeviceStopsAtTheSyncRulesEditionCheckAndBehindItBecomesACIWithItsMappedFields() throws Exception
	{
		long type = deviceType("RegI Switch");
		// Fixed entity id of a CI type made for this test; the insert below gives it the id of the
		// cmdb category and is skipped if the row already exists.
		long cmdb = 996700L;
		CoreDB.update("INSERT INTO EntityCategories (NAME) VALUES ('cmdb') ON CONFLICT DO NOTHING");
		CoreDB.update("INSERT INTO EntityDefinition (ENTITY_ID, API_NAME, API_PLURAL_NAME, DISPLAY_NAME, CATEGORY_ID) SELECT ?, 'regi_switch_ci', 'regi_switch_cis', 'RegI Switch CI', CATEGORY_ID"
			+ " FROM EntityCategories WHERE NAME = 'cmdb' ON CONFLICT DO NOTHING", cmdb);
		// the configuration that the servlet's first call makes past its licence check: this probe syncs to the CMDB
		JSONObject probe = new JSONObject().put("id", 1).put("name", "regi-probe").put("request_configs", new JSONObject().put("request_params", new JSONObject()
			.put("url", "http://opm.regi.test").put("sync_to", new JSONObject().put("name", "cmdb")).put("delete_instance", false).put("add_attribute_if_not_exists", false)));
		// The single probe has id 1, which is the OPM_ACTION_ID the CI link is expected to carry
		// later; the column is set back to NULL at the end of the test.
		CoreDB.update("UPDATE IntegrationService SET ACTIONS = ? WHERE SERVICEID = ?", new JSONArray().put(probe).toString(), opm);

		JSONObject rule = new JSONObject().put("source_module", new JSONObject().put("id", type)).put("destination_module", new JSONObject().put("id", cmdb)).put("is_enabled", true);
		JSONObject unknownField = new JSONObject().put("source_field", new JSONObject().put("name", "serial")).put("destination_field", new JSONObject().put("name", "name"));
		// The rule is copied through its string before the bad mapping is put in, so rule itself
		// carries no field_mapping until the valid one is added below.
		JSONObject refused = handle("integration_sync_rule", EntityOperation.ADD, null, new JSONObject().put("integration_sync_rule", new JSONObject(rule.toString()).put("field_mapping", new JSONArray().put(unknownField))))
			.result.getResultJSON(EntityOperation.ADD);
		assertEquals(refused.toString(), "field_mapping", refused.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("field"));
		// Zero rows for the type show that the refused rule was not saved, not even in part.
		assertEquals(Long.valueOf(0), CoreDB.longValue("SELECT COUNT(*) FROM IntegrationDataSync WHERE SOURCE_ENTITY_ID = ?", type));
		JSONObject dnsName = new JSONObject().put("source_field", new JSONObject().put("name", "dns_name")).put("destination_field", new JSONObject().put("name", "name"));
		long ruleId = call("integration_sync_rule", EntityOperation.ADD, new JSONObject().put("integration_sync_rule", rule.put("field_mapping", new JSONArray().put(dnsName))))
			.getJSONObject("integration_sync_rule").getLong("id");
		// One stored mapping, read back as source and destination joined by a space, so dns_name
		// to name reads as dns_name name.
		assertEquals("dns_name name", CoreDB.value("SELECT SOURCE_FIELD || ' ' || DESTINATION_FIELD FROM IntegrationDataFieldMapping WHERE DATASYNC_ID = ?", ruleId));
		// A disabled second rule of the same type, at index 2 and with a different destination,
		// gives the is_enabled filter of the listing below something to leave out, so exactly one
		// rule is expected.
		CoreDB.update("INSERT INTO IntegrationDataSync (NAME, SOURCE_ENTITY_ID, DESTINATION_ENTITY_ID, INDEX, IS_ENABLED) VALUES ('RegI Switch off', ?, 996701, 2, FALSE)", type);

		IntegrationDataSyncUtil sync = IntegrationDataSyncUtil.getInstance();
		sync.initCurrentSyncObject();
		// The probe name and URL match the probe configured in ACTIONS above.
		sync.setProbName("regi-probe");
		sync.setServiceURL("http://opm.regi.test");
		final JSONObject device = new JSONObject().put("device_info", new JSONObject().put("id", "regi-mo-1").put("name", "regi-switch-1").put("dns_name", "sw1.regi.test"))
			.put("meta_info", meta("RegI Switch"));
		// the device gets its device id; its type's sync rules are then listed through the dispatcher, whose edition check
		// (not the service-desk build) refuses them, so the device is linked to nothing
		assertThrows(Exception.class, () -> sync.handleModuleCRUDListener(device, opm));
		// The device id was recorded before the failure, which is why it can be read here and then
		// found to have no association.
		Long deviceId = CoreDB.longValue("SELECT DEVICE_ID FROM OPMMOIdToDeviceIdMapping WHERE MOID = 'regi-mo-1'");
		assertEquals(Long.valueOf(0), CoreDB.longValue("SELECT COUNT(*) FROM IntegrationEntityInstanceAssociation WHERE OPM_INSTANCE_ID = ?", deviceId));

		// just behind that check, the type's enabled rule to a CI type is what the sync lists, with its field mapping
		JSONObject bySource = new JSONObject().put("field", "source_module").put("condition", "is").put("value", type).put("logical_operator", "and");
		// Asks for enabled rules whose source_module is the type, joined by and, sorted by index
		// ascending from the first row: the same listing that stopped at the check above.
		JSONObject listInfo = new JSONObject().put("row_count", 100).put("sort_field", "index").put("sort_order", "asc").put("start_index", 1)
			.put("search_criteria", new JSONObject().put("field", "is_enabled").put("condition", "is").put("value", "true").put("children", new JSONArray().put(bySource)));
		JSONArray rules = call("integration_sync_rule", EntityOperation.GET, new JSONObject().put("list_info", listInfo).put("service", new JSONObject().put("id", opm))).getJSONArray("integration_sync_rules");
		assertEquals(rules.toString(), 1, rules.length());
		// the rule's run: its mappings checked against the device type's fields, the CI's input from the device through
		// the mappings, its add served behind the check as the sync sends it, its link to the device
		IntegrationSyncRule listed = (IntegrationSyncRule) step("updateIntegrationSyncRule", rules.getJSONObject(0));
		assertEquals(ruleId, (long) listed.getId());
		// The CI entity is found by the name of the custom module whose id is the rule's
		// destination, which is the regi_switch_ci definition made above.
		Entity ci = Entity.getByName(CustomModuleUtil.getModuleDetails(listed.getDestinationModuleID()).getName());
		JSONObject deviceInfo = device.getJSONObject("device_info");
		// constructInputData runs first, and its result goes to copyDataForFieldMapping, which
		// fills it from the device info through the rule's mappings, so the dns_name sw1.regi.test
		// becomes the CI's name.
		EntityBeanObject input = (EntityBeanObject) step("copyDataForFieldMapping", step("constructInputData", ci, deviceInfo), ci, deviceInfo, listed);
		// Unlike handle, the CI add is made as the system user and with false as its third
		// argument.
		APIRequest add = APIRequest.getInstance(new InputData(input, ci, null), null, false, EntityOperation.ADD, false, ServiceDeskUtil.getInstance().getSystemUser());
		add.setTransientValue("fromIntegrationRule", "true");
		add.setTransientValue("skip_layout_validation", true);
		add.setTransientValue("data_from", "OpManager");
		EntityLocator.getEntityHandler(ci).handleAPICall(add);
		assertTrue(add.result.getResultJSON(EntityOperation.ADD).toString(), SDPAPIUtil.isAPICallSuccessfull(add));
		EntityBeanObject created = (EntityBeanObject) add.result.getResultJSON(EntityOperation.ADD).getJSONObject(ci.getName());
		// Links the device id to the created CI for this service and device type; the query below
		// finds the CI through that association.
		step("createLink", deviceId, created, opm, type);
		// The CI name equals the device's dns_name, which proves the mapping, and its ENTITY_ID is
		// the CI type; OPM_ACTION_ID 1 is the probe's id.
		assertEquals("sw1.regi.test " + cmdb, CoreDB.value("SELECT c.CINAME || ' ' || c.ENTITY_ID FROM CI c JOIN IntegrationEntityInstanceAssociation a ON a.INSTANCE_ID = c.CIID AND a.ENTITY_ID = c.ENTITY_ID"
			+ " WHERE a.OPM_INSTANCE_ID = ? AND a.OPM_DEVICE_TYPE_ID = ? AND a.OPM_ACTION_ID = 1", deviceId, type));
		// the mapping update that the sync sends when the device type's fields change replaces the rule's mappings
		JSONObject ipAddress = new JSONObject().put("source_field", new JSONObject().put("name", "ip_address")).put("destination_field", new JSONObject().put("name", "name"));
		APIRequest update = handle("integration_sync_rule", EntityOperation.UPDATE, ruleId, new JSONObject().put("integration_sync_rule", new JSONObject().put("field_mapping", new JSONArray().put(ipAddress))));
		assertTrue(update.result.getResultJSON(EntityOperation.UPDATE).toString(), SDPAPIUtil.isAPICallSuccessfull(update));
		// string_agg joins every mapping row, so a lone ip_address name shows that the update
		// replaced the dns_name mapping instead of adding to it.
		assertEquals("ip_address name", CoreDB.value("SELECT string_agg(SOURCE_FIELD || ' ' || DESTINATION_FIELD, ',') FROM IntegrationDataFieldMapping WHERE DATASYNC_ID = ?", ruleId));
		// Removes both the added rule and the disabled one, so later runs list only their own
		// rules for this type name.
		CoreDB.update("DELETE FROM IntegrationDataSync WHERE SOURCE_ENTITY_ID = ?", type);

		// The relationship is written straight to the tables, so the sync's add below meets one
		// that already exists.
		long typeId = CoreDB.longValue("INSERT INTO AssociationType (TYPE_NAME, INVERSE_TYPE_NAME) VALUES ('RegI Connects', 'RegI Connected by') RETURNING ASSOCIATION_TYPEID");
		long source = CoreDB.longValue("INSERT INTO CI (CINAME, ENTITY_ID) VALUES ('regi-a', ?) RETURNING CIID", cmdb);
		long destination = CoreDB.longValue("INSERT INTO CI (CINAME, ENTITY_ID) VALUES ('regi-b', ?) RETURNING CIID", cmdb);
		long relationship = CoreDB.longValue("INSERT INTO InstanceRelationship (SOURCE_INSTANCE_ID, DESTINATION_INSTANCE_ID, ASSOCIATION_TYPEID) VALUES (?, ?, ?) RETURNING INSTANCE_ID", source, destination, typeId);
		JSONObject link = new JSONObject().put("integration_relationship", new JSONObject().put("source_device", new JSONObject().put("ciid", source))
			.put("destination_device", new JSONObject().put("ciid", destination)).put("relationship_type", new JSONObject().put("name", "RegI Connects")));
		List<HashMap<String, Long>> linked = sync.handleRelationshipCRUDOperation(link, opm, "add");
		// An add for a pair already related by that type answers RELATIONSHIP_AVAILABLE with the
		// existing relationship's id instead of making a new one.
		assertEquals(IntegrationSyncRuleConstants.RELATIONSHIP_AVAILABLE, linked.get(0).get("status_code"));
		assertEquals(Long.valueOf(relationship), linked.get(0).get("id"));
		// Clears the sync object set up by initCurrentSyncObject, and on the next line the
		// service's ACTIONS, so other tests do not see this probe.
		sync.resetCurrentSyncObject();
		CoreDB.update("UPDATE IntegrationService SET ACTIONS = NULL WHERE SERVICEID = ?", opm);
	}
}
