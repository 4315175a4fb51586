/*
 * Holds helpers that run one operation through an entity's handler as the administrator, and tests
 * that check listeners by their effects. Other listener tests import call and record. One test
 * stands up a local HTTP server to play the endpoint manager and records the queries it receives.
 * Another links a custom-module record to a CI through a sync rule and checks what the update
 * returns.
 */
package com.calvodex.sdpod.v3api.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The listeners that the entity metadata registers, run by a write through the entity's handler
 * (handleAPICall, behind the dispatcher's licence check).
 */
public class RegisteredListenersTest
{
	@BeforeClass
	public static void setUp() throws Exception
	{
		SDTestServer.start();
	}

	/** The operation on the entity (under the parent record of parentPath, when given) as the administrator. */
	static APIRequest call(String entityName, EntityOperation op, Long id, JSONObject record, String parentPath) throws Exception
	{
		MDHThreadLocal.setUserId(1L);
		MDHThreadLocal.setHelpdeskId(1L);
		Entity entity = Entity.getByName(entityName);
		JSONObject input = record == null ? new JSONObject() : new JSONObject().put(entityName, record);
		APIRequest request = APIRequest.getInstance(new InputData(input, entity, id), parentPath == null ? null : SDPAPIUtil.getNavigationInfo(parentPath), false, op, false, 1L);
		request.reqPath = parentPath;
		request.entityId = id;
		EntityLocator.getEntityHandler(entity).handleAPICall(request);
		return request;
	}

	static JSONObject result(APIRequest request)
	{
		// The result JSON is read under the request's own operation, so one helper serves every
		// operation.
		return request.result.getResultJSON(request.operation);
	}

	/** The record of a successful call. */
	static JSONObject record(APIRequest request, String entityName)
	{
		// The assertion message is the whole result JSON, so a failed call shows its response
		// status.
		assertTrue(result(request).toString(), SDPAPIUtil.isAPICallSuccessfull(request));
		return result(request).getJSONObject(entityName);
	}

	@Test
	public void aRenamedSiteIsRenamedInTheEndpointManager() throws Exception
	{
		List<String> asked = new ArrayList<>();
		// Port 0 lets the system pick a free port on the loopback address; the configuration below
		// reads the port back.
		HttpServer uem = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Records each query string and answers every request with a fixed success XML body.
		uem.createContext("/servlets/DCPluginServelet", exchange -> {
			asked.add(exchange.getRequestURI().getQuery());
			byte[] body = "<DCResponse><DCStatus status=\"success\"/></DCResponse>".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		uem.start();
		String configuration = new JSONObject().put("protocol", "http").put("server", "127.0.0.1").put("port", uem.getAddress().getPort()).toString();
		// Upserts the integration row, so an existing one is switched on and pointed at the local
		// server.
		CoreDB.update("INSERT INTO IntegrationService (NAME, IS_INTEGRATED, ISENABLED, CONFIGURATION) VALUES ('UEM Products', TRUE, TRUE, ?)"
			+ " ON CONFLICT (NAME) DO UPDATE SET IS_INTEGRATED = TRUE, ISENABLED = TRUE, CONFIGURATION = EXCLUDED.CONFIGURATION", configuration);
		try
		{
			// Creates an organization and a site that shares its id in one statement, and returns
			// that id.
			long id = CoreDB.longValue("WITH o AS (INSERT INTO SDOrganization (NAME) VALUES ('RegL Old') RETURNING ORG_ID) INSERT INTO SiteDefinition (SITEID, ISDELETED) SELECT ORG_ID, FALSE FROM o RETURNING SITEID");
			record(call("site", EntityOperation.UPDATE, id, new JSONObject().put("name", "RegL New"), null), "site");
			// Exactly one request, with the new and old names form-encoded (space as '+') and a
			// trailing '&'.
			assertEquals(List.of("action=addRemoteOffice&remoteOfficeName=RegL+New&oldRemoteOfficeName=RegL+Old&"), asked);
		}
		finally
		{
			// The integration is switched off, not deleted, and the server is stopped at once.
			CoreDB.update("UPDATE IntegrationService SET IS_INTEGRATED = FALSE, ISENABLED = FALSE WHERE NAME = 'UEM Products'");
			uem.stop(0);
		}
	}

	@Test
	public void aFunctionExposedForCallBackGetsItsToken() throws Exception
	{
		JSONObject function = new JSONObject().put("name", "RegL Function").put("api_name", "regl_function").put("is_callback_exposed", true);
		long exposed = record(call("custom_function", EntityOperation.ADD, null, function, null), "custom_function").getLong("id");
		assertNotNull(CoreDB.value("SELECT AUTH_TOKEN FROM CustomFunction WHERE ID = ?", exposed));
		// The same JSON object is reused with the flag turned off. A function that is not exposed
		// gets no token.
		long closed = record(call("custom_function", EntityOperation.ADD, null, function.put("is_callback_exposed", false), null), "custom_function").getLong("id");
		assertNull(CoreDB.value("SELECT AUTH_TOKEN FROM CustomFunction WHERE ID = ?", closed));
	}

	@Test
	public void portalsAreNotChangedOnTheAssetBuild() throws Exception
	{
		APIRequest rename = call("portal", EntityOperation.UPDATE, 1L, new JSONObject().put("name", "RegL Desk"), null);
		// The update must come back refused with this status code in its first message, and the
		// stored name must stay the same.
		assertEquals(result(rename).toString(), 11002, result(rename).getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"));
		assertEquals("IT Helpdesk", CoreDB.value("SELECT NAME FROM HelpDeskDetails WHERE ID = 1"));
	}

	@Test
	public void aSyncedRecordShowsItsLinkedCIAndItsCopyStopsAtTheLicenceCheck() throws Exception
	{
		// Makes sure that both categories exist. The visitor module is created under cm_base and
		// the badge entity under cmdb.
		CoreDB.update("INSERT INTO EntityCategories (NAME) VALUES ('cm_base'), ('cmdb') ON CONFLICT DO NOTHING");
		CoreDB.update("INSERT INTO EntityDefinition (ENTITY_ID, API_NAME, API_PLURAL_NAME, DISPLAY_NAME, CATEGORY_ID, ENTITY_TYPE) SELECT 996601, 'regl_visitor', 'regl_visitors', 'RegL Visitor', CATEGORY_ID, 'web_tab' FROM EntityCategories WHERE NAME = 'cm_base' ON CONFLICT DO NOTHING");
		CoreDB.update("INSERT INTO EntityDefinition (ENTITY_ID, API_NAME, API_PLURAL_NAME, DISPLAY_NAME, CATEGORY_ID) SELECT 996602, 'regl_badge', 'regl_badges', 'RegL Badge', CATEGORY_ID FROM EntityCategories WHERE NAME = 'cmdb' ON CONFLICT DO NOTHING");
		// Gives the visitor module a creator and open access, presumably so that user 1 may update
		// its records.
		CoreDB.update("INSERT INTO ModuleConfiguration (ENTITY_ID, CONFIG_KEY, CONFIG_VALUE) VALUES (996601, 'created_by', '1'), (996601, 'allowed_users', 'All') ON CONFLICT DO NOTHING");
		CustomModuleUtil.invalidateEntityMetaCache();
		long visitor = CoreDB.longValue("INSERT INTO CustomModuleInstance (ENTITY_ID, TITLE) VALUES (996601, 'Ms Regl') RETURNING INSTANCE_ID");
		long badge = CoreDB.longValue("INSERT INTO CI (ENTITY_ID, CINAME) VALUES (996602, 'Ms Regl') RETURNING CIID");
		// Links the badge CI to the visitor record. The sync rule then copies visitor records to
		// badges.
		CoreDB.update("INSERT INTO EntityInstanceAssociation (INSTANCE_ID, ENTITY_ID, ASSOCIATED_INSTANCE_ID, ASSOCIATED_ENTITY_ID) VALUES (?, 996602, ?, 996601)", badge, visitor);
		long rule = CoreDB.longValue("INSERT INTO DataSync (NAME, SOURCE_ENTITY_ID, DESTINATION_ENTITY_ID, IS_ENABLED) VALUES ('RegL Sync', 996601, 996602, TRUE) RETURNING DATASYNC_ID");
		try
		{
			JSONObject updated = record(call("regl_visitor", EntityOperation.UPDATE, visitor, new JSONObject().put("title", "Mrs Regl"), null), "regl_visitor");
			// The updated record reports the CI and entity it is linked to through the association
			// row.
			assertEquals(badge, updated.getJSONObject("linked_instance").getLong("id"));
			assertEquals(996602L, updated.getJSONObject("linked_entity").getLong("id"));
			// the copy is written through the dispatcher, which refuses writes on a licence-expired portal
			assertEquals("Ms Regl", CoreDB.value("SELECT CINAME FROM CI WHERE CIID = ?", badge));
		}
		finally
		{
			CoreDB.update("DELETE FROM DataSync WHERE DATASYNC_ID = ?", rule);
			CoreDB.update("DELETE FROM CustomModuleInstance WHERE INSTANCE_ID = ?", visitor);
		}
	}
}
