/*
 * Tests the support-group role association and contact collection handlers by calling each
 * entity's handler as user 1 with the fourth request flag set to true. The local call helper
 * starts the server itself, builds the request and returns whichever result the handler filled.
 * status and code read the overall status and the first message's code from that JSON, so every
 * assertion works on one kind of response object.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static com.calvodex.sdpod.v3api.handlerimpl.HandlerTestSupport.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.servicedesk.test.SDTestServer;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The admin handlers' operations and the role association validator's refusal, through
 * handleAPICall (behind the role check, as the product's own internal calls go).
 */
public class GroupRoleAndContactHandlersTest
{
	private static JSONObject call(String entityName, EntityOperation op, Long id, String convenienceOp, JSONObject input) throws Exception
	{
		SDTestServer.start();
		MDHThreadLocal.setUserId(1L);
		MDHThreadLocal.setHelpdeskId(1L);
		Entity entity = Entity.getByName(entityName);
		// The fourth argument is true here, where HandlerTestSupport.call passes false.
		APIRequest request = APIRequest.getInstance(new InputData(input, entity, id), null, true, op, false, 1L);
		request.entityId = id;
		request.convenienceOperationName = convenienceOp;
		EntityLocator.getEntityHandler(entity).handleAPICall(request);
		// The helper falls back to er when the handler set no result, so refusals come back in the
		// same JSON shape as successes.
		return request.result != null ? request.result.getResultJSON(op) : request.er.getResultJSON(op);
	}

	private static String status(JSONObject result)
	{
		return result.getJSONObject("response_status").getString("status");
	}

	private static int code(JSONObject result)
	{
		return result.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code");
	}

	@Test
	public void aGroupRoleHolderMustBeInTheGroupAndItsRemovalIsAudited() throws Exception
	{
		SDTestServer.start();
		long group = sql("INSERT INTO QueueDefinition (QUEUENAME) VALUES ('Desktop team') RETURNING QUEUEID");
		long role = sql("INSERT INTO OrgRoles (NAME, ASSOCIATEDENTITY) VALUES ('Group approver', 'GROUP') RETURNING ORGROLEID");
		JSONObject holder = new JSONObject().put("support_group_role_association", new JSONObject().put("support_group", new JSONObject().put("id", group))
			.put("group_role", new JSONObject().put("id", role)).put("user", new JSONObject().put("id", 1)));
		// User 1 is not yet a member of the group, so the add is refused with code 4001 naming the
		// USER field.
		JSONObject refused = call("support_group_role_association", EntityOperation.ADD, null, null, holder);
		assertEquals(refused.toString(), 4001, code(refused));
		assertEquals("USER", refused.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("field"));

		// Adding user 1 to the group's technicians lets the same request succeed.
		sql("INSERT INTO Queue_Technician (QUEUEID, TECHNICIANID) VALUES (?, 1)", group);
		JSONObject added = call("support_group_role_association", EntityOperation.ADD, null, null, holder);
		assertEquals(added.toString(), "success", status(added));
		long mapping = sql("SELECT MAPPINGID FROM QueueRoleToUserMapping WHERE QUEUEID = ?", group);
		// The add is audited on the support_group entity. The group id is stored as text, and the
		// role id is appended to the operation name.
		assertEquals(1, sql("SELECT COUNT(*) FROM AdminAuditHistory WHERE ENTITY = 'support_group' AND ENTITYID = ? AND OPERATION = ?", String.valueOf(group), "support_group_role_association_add_" + role));

		JSONObject deleted = call("support_group_role_association", EntityOperation.DELETE, mapping, null, new JSONObject());
		assertEquals(deleted.toString(), "success", status(deleted));
		assertEquals(0, sql("SELECT COUNT(*) FROM QueueRoleToUserMapping WHERE QUEUEID = ?", group));
		// The delete writes its own audit row. Its diff records the user going from 1 to null.
		long audit = sql("SELECT AUDITID FROM AdminAuditHistory WHERE OPERATION = ? AND OPERATIONOWNERID = 1", "support_group_role_association_delete_" + role);
		assertEquals(1, sql("SELECT COUNT(*) FROM AdminAuditHistoryDiff WHERE HISTORYID = ? AND COLUMNNAME = 'user' AND PREV_VALUE = '1' AND CURRENT_VALUE IS NULL", audit));
	}

	@Test
	public void theSupportGroupOperationsAreRefusedInTheAssetBuild() throws Exception
	{
		JSONObject listInfo = new JSONObject().put("list_info", new JSONObject().put("search_fields", new JSONObject().put("group_role.id", 1)));
		// Each operation is sent as a GET with the same list_info and must be refused with code
		// 4002.
		for (String op : new String[]{"get_unassociated_supportgroups", "remove_grouproletouser_associations"})
		{
			JSONObject refused = call("support_group_role_association", EntityOperation.GET, null, op, listInfo);
			assertEquals(refused.toString(), 4002, code(refused));
		}
	}

	@Test
	public void theContactCollectionHoldsOneRecord() throws Exception
	{
		SDTestServer.start();
		// The table is emptied before and after the test, because a second add is refused and any
		// leftover row would make the first add fail.
		sql("DELETE FROM ContactCollection");
		JSONObject contact = new JSONObject().put("contact_collection", new JSONObject().put("name", "Help desk").put("email", "helpdesk@example.com"));
		try
		{
			assertEquals("success", status(call("contact_collection", EntityOperation.ADD, null, null, contact)));
			// A second add with the same data fails and leaves the single row in place.
			JSONObject second = call("contact_collection", EntityOperation.ADD, null, null, contact);
			assertEquals(second.toString(), "failed", status(second));
			assertEquals(1, sql("SELECT COUNT(*) FROM ContactCollection"));

			// get_form_data answers with form data that includes an emailList.
			JSONObject form = call("contact_collection", EntityOperation.GET, null, "get_form_data", new JSONObject());
			assertTrue(form.toString(), form.toString().contains("emailList"));
		}
		finally
		{
			sql("DELETE FROM ContactCollection");
		}
	}
}
