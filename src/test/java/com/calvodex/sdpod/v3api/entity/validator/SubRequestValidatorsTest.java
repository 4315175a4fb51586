/*
 * Runs the validators of child records by handling the child as a sub-request of a request on its
 * parent. subCall builds both requests and returns the child's result JSON, which status and code
 * read. One test adds a field mapping under a new sync rule between seeded CI types; the other
 * updates a feature of a seeded OAuth provider. Each test starts the server itself, so either can
 * run alone.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import static com.calvodex.sdpod.v3api.handlerimpl.HandlerTestSupport.sql;
import static org.junit.Assert.assertEquals;

import com.adventnet.servicedesk.test.SDTestServer;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * The validators that act on a record carried inside another record's request (a field mapping
 * of a sync rule, a feature of an OAuth provider), run as sub-requests of that request.
 */
public class SubRequestValidatorsTest
{
	/**
	 * Ids of the seeded CI types; TYPE is a child of ROOT.
	 */
	private static final long ROOT = 996001L, TYPE = 996002L;

	/** Runs op on the child record as a sub-request of a request on the parent record. */
	private static JSONObject subCall(String parentName, Long parentId, JSONObject parent, String childName, EntityOperation op, Long childId, JSONObject child) throws Exception
	{
		// Starts the server and sets the thread's user and help desk on every call, so the order
		// of the tests does not matter.
		SDTestServer.start();
		MDHThreadLocal.setUserId(1L);
		MDHThreadLocal.setHelpdeskId(1L);
		Entity parentEntity = Entity.getByName(parentName);
		// The parent request takes the child's operation, and its id goes into both the input data
		// and entityId; a null id makes it an add of a new parent.
		APIRequest request = APIRequest.getInstance(new InputData(new JSONObject().put(parentName, parent), parentEntity, parentId), null, true, op, false, 1L);
		request.entityId = parentId;
		Entity childEntity = Entity.getByName(childName);
		APIRequest sub = request.addSubRequest(null, new InputData(new JSONObject().put(childName, child), childEntity, childId), true);
		EntityLocator.getEntityHandler(childEntity).handleAPICall(sub);
		// Takes result when it is set, and otherwise er.
		return sub.result != null ? sub.result.getResultJSON(op) : sub.er.getResultJSON(op);
	}

	private static String status(JSONObject result)
	{
		return result.getJSONObject("response_status").getString("status");
	}

	private static int code(JSONObject result)
	{
		return result.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code");
	}

	/** A CI type to map to and from. */
	private static void ciType() throws Exception
	{
		SDTestServer.start();
		sql("INSERT INTO EntityCategories (NAME) VALUES ('cmdb') ON CONFLICT DO NOTHING");
		// Read back by name, since the insert above does nothing when the category already exists.
		long cmdb = sql("SELECT CATEGORY_ID FROM EntityCategories WHERE NAME = 'cmdb'");
		sql("INSERT INTO EntityDefinition (ENTITY_ID, API_NAME, API_PLURAL_NAME, DISPLAY_NAME, CATEGORY_ID, PARENT_ID) VALUES (?, 'test_node', 'test_nodes', 'Test Node', ?, NULL), "
			+ "(?, 'test_host', 'test_hosts', 'Test Host', ?, ?) ON CONFLICT DO NOTHING", ROOT, cmdb, TYPE, cmdb, ROOT);
	}

	@Test
	public void aSyncRuleMappingOfAnUnknownSourceFieldIsRefused() throws Exception
	{
		ciType();
		JSONObject rule = new JSONObject().put("name", "Host to host rule").put("source_module", new JSONObject().put("id", TYPE)).put("destination_module", new JSONObject().put("id", TYPE));
		// The rule maps TYPE to itself and has no id; its mapping names a source field that does
		// not exist.
		JSONObject refused = subCall("sync_rule", null, rule, "field_mapping", EntityOperation.ADD, null, new JSONObject().put("source_field", "no_such_field").put("destination_field", "name"));
		assertEquals(refused.toString(), 4001, code(refused));
		// The message must name field_mapping as the field at fault, and no mapping row for that
		// field may be stored.
		assertEquals("field_mapping", refused.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("field"));
		assertEquals(0, sql("SELECT COUNT(*) FROM DataSync_FieldMapping WHERE SOURCE_FIELD = 'no_such_field'"));
	}

	@Test
	public void aFeatureMappedByEmailNeedsNoLoginNameInTheAssetBuild() throws Exception
	{
		SDTestServer.start();
		// Inserted directly rather than through the API, with the feature mapped to name, and
		// removed in finally whether the test passes or not.
		long provider = sql("INSERT INTO OAuthProviders (NAME) VALUES ('Email SSO') RETURNING ID");
		long feature = sql("INSERT INTO OAuthFeatures (NAME, PROVIDER_ID, MAPPED_PROPERTY) VALUES ('AUTHENTICATION', ?, 'name') RETURNING ID", provider);
		try
		{
			// The parent input carries an additional field for default_fields.login_name with an
			// empty OAuth field name; the update that switches the feature to email must still
			// pass and be stored.
			JSONObject withoutLoginName = new JSONObject().put("additional_fields", new JSONArray().put(new JSONObject().put("sd_field_name", "default_fields.login_name").put("oauth_field_name", "")));
			JSONObject updated = subCall("oauth_provider", provider, withoutLoginName, "oauth_feature", EntityOperation.UPDATE, feature, new JSONObject().put("mapped_property", "email"));
			assertEquals(updated.toString(), "success", status(updated));
			assertEquals(1, sql("SELECT COUNT(*) FROM OAuthFeatures WHERE ID = ? AND MAPPED_PROPERTY = 'email'", feature));
		}
		finally
		{
			sql("DELETE FROM OAuthProviders WHERE ID = ?", provider);
		}
	}
}
