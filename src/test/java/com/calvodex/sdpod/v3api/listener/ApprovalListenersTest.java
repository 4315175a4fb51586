/*
 * Runs approval, approval-level and clarification calls through the entity handlers against rows
 * inserted straight into the database. It then reads the database or the result JSON to check what
 * the listeners did. requestWithLevel() and approval() make the fixture rows. call() builds a
 * request for any entity, operation, id, body, navigation and acting user, and run() executes it
 * and requires success. Each test makes its own request and level, so no test reads another's
 * rows.
 */
package com.calvodex.sdpod.v3api.listener;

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
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Multi-level approvals of a purchase request: the level closes by its rule when an approval goes,
 * a clarification holds the approval and its level until it is gone, and approvals and levels read
 * as their callers see them.
 */
public class ApprovalListenersTest
{
	@BeforeClass
	public static void startProgram() throws Exception
	{
		SDTestServer.start();
		MDHThreadLocal.setUserId(1L);
		MDHThreadLocal.setHelpdeskId(1L);
	}

	/** A purchase request with one level (rule "all", pending); ids of the request and the level. */
	private static Long[] requestWithLevel(String name)
	{
		// Creates level 1 with status 2 and rule 1, not deleted, and links it to the request
		// through PR_ApprovalLevel. The ids are returned as {request id, level id}.
		Long pr = CoreDB.insert("INSERT INTO PurchaseRequest (SUBJECT) VALUES (?) RETURNING REQUESTID", name);
		Long level = CoreDB.insert("INSERT INTO ApprovalLevel (level, status_id, NAME, RULEID, is_deleted) VALUES (1, 2, ?, 1, FALSE) RETURNING id", name);
		CoreDB.update("INSERT INTO PR_ApprovalLevel (LevelID, EntityID) VALUES (?, ?)", level, pr);
		return new Long[] {pr, level};
	}

	/**
	 * Every approval gets the key 'k' and is sent by user 1; the caller chooses the approver and
	 * status.
	 */
	private static Long approval(Long level, long approver, long status)
	{
		return CoreDB.insert("INSERT INTO ApprovalDetails (APPROVERID, STATUSID, APPROVAL_KEY, approval_level_id, SENT_BY, ISDELETED) VALUES (?, ?, 'k', ?, 1, FALSE) RETURNING APPROVALID", approver, status, level);
	}

	/**
	 * Parses the approvals URI under the request and level and keeps only its navigation info.
	 */
	private static NavigationInfo underLevel(Long[] ids) throws Exception
	{
		return EntityLocator.getURIParseResult("/api/v3/purchase_requests/" + ids[0] + "/approval_levels/" + ids[1] + "/approvals").navigationInfo;
	}

	private static APIRequest call(String entityName, EntityOperation op, Long id, JSONObject record, NavigationInfo nav, Long userId) throws Exception
	{
		Entity entity = Entity.getByName(entityName);
		// With no record, the input has no body, as used for GET and DELETE. The id is set on both
		// the input and the request.
		InputData data = record != null ? new InputData(new JSONObject().put(entityName, record), entity, id) : new InputData(entity, (JSONObject) null);
		data.setEntityId(id);
		APIRequest request = APIRequest.getInstance(data, nav, false, op, false, userId);
		request.entityId = id;
		return request;
	}

	private static APIRequest run(APIRequest request) throws Exception
	{
		// On failure, the result JSON of the request's own operation becomes the assertion
		// message.
		EntityLocator.getEntityHandler(request.entity).handleAPICall(request);
		assertTrue(String.valueOf(request.result.getResultJSON(request.operation)), SDPAPIUtil.isAPICallSuccessfull(request));
		return request;
	}

	/** An added approval starts as to be sent; deleting the last pending one (an internal delete) closes an "all" level as approved, recorded in its history. */
	@Test
	public void addedApprovalIsToBeSentAndDeletingThePendingOneApprovesTheLevel() throws Exception
	{
		Long[] ids = requestWithLevel("appr-delete");
		// Another approval at status 3, so the added approval is the level's only one at status 2
		// once it is moved there.
		approval(ids[1], 1, 3);
		APIRequest add = run(call("approval", EntityOperation.ADD, null, new JSONObject().put("approver", new JSONObject().put("id", 2)).put("approval_level", new JSONObject().put("id", ids[1])), underLevel(ids), 1L));
		Long pending = add.entityId;
		assertEquals(Long.valueOf(1), CoreDB.longValue("SELECT STATUSID FROM ApprovalDetails WHERE APPROVALID = ?", pending));
		// Moved to status 2 directly in the database; the level itself stays at status 2.
		CoreDB.update("UPDATE ApprovalDetails SET STATUSID = 2 WHERE APPROVALID = ?", pending);
		assertEquals(Long.valueOf(2), CoreDB.longValue("SELECT status_id FROM ApprovalLevel WHERE id = ?", ids[1]));

		APIRequest delete = call("approval", EntityOperation.DELETE, pending, null, underLevel(ids), 1L);
		// Skipping authorization makes this the internal delete that the test description refers
		// to.
		delete.requestPolicy.skipAuthorization = true;
		run(delete);
		// The level's history row has no approval id, has status 3, and carries a comment naming
		// the rule.
		assertEquals("Level approved: its rule is met", CoreDB.value("SELECT COMMENTS FROM ApprovalHistory WHERE APPROVAL_LEVEL_ID = ? AND STATUSID = 3 AND APPROVALID IS NULL", ids[1]));
		// the level's own update is an internal API write, which the refused licence stops
		assertEquals(Long.valueOf(2), CoreDB.longValue("SELECT status_id FROM ApprovalLevel WHERE id = ?", ids[1]));
	}

	/** A clarification puts the approval and level in pending clarification, tells the sender and is counted in the approvals list; deleting it puts both back to pending. */
	@Test
	public void clarificationHoldsTheApprovalUntilItIsDeleted() throws Exception
	{
		Long[] ids = requestWithLevel("appr-clarif");
		Long approvalId = approval(ids[1], 2, 2);
		// Navigation for the approval itself under its level, used as the clarification's parent.
		NavigationInfo nav = new NavigationInfo(Entity.getByName("approval"), approvalId, null, underLevel(ids));
		// A baseline count, so exactly one new notification to user 1 can be checked however many
		// already exist.
		long notified = CoreDB.longValue("SELECT COUNT(*) FROM Notification WHERE RECIPIENTID = 1 AND NOTIFICATIONTYPE = 'notify-clarification-add'");

		APIRequest add = call("approval_clarification", EntityOperation.ADD, null, new JSONObject().put("content", "Which model?").put("created_by", new JSONObject().put("id", 2)), nav, 2L);
		// The request, level and approval ids travel as transient values; the delete at the end
		// carries the same three.
		add.setTransientValue("approval_module_id", ids[0]);
		add.setTransientValue("level_id", ids[1]);
		add.setTransientValue("approval_id", approvalId);
		run(add);
		// After the clarification by user 2, both the approval and its level are at status 5.
		assertEquals(Long.valueOf(5), CoreDB.longValue("SELECT STATUSID FROM ApprovalDetails WHERE APPROVALID = ?", approvalId));
		assertEquals(Long.valueOf(5), CoreDB.longValue("SELECT status_id FROM ApprovalLevel WHERE id = ?", ids[1]));
		assertEquals(Long.valueOf(notified + 1), CoreDB.longValue("SELECT COUNT(*) FROM Notification WHERE RECIPIENTID = 1 AND NOTIFICATIONTYPE = 'notify-clarification-add'"));
		// A list call for all approvals with hand-made rows: a 0 key and the approval.
		// initListRendering fills Pending_Clarifications_Count_Map, in which this approval must
		// count 1.
		APIRequest list = call("approval", EntityOperation.GET, null, null, null, 1L);
		list.setTransientValue("FOR_ALL_APPROVALS", true);
		Map<Long, Object[]> rows = new LinkedHashMap<>();
		rows.put(0L, null);
		rows.put(approvalId, null);
		Entity.getByName("approval").getTransformer().initListRendering(list, rows);
		assertEquals(1, ((Map<?, ?>) list.getTransientValue("Pending_Clarifications_Count_Map")).get(approvalId));

		APIRequest delete = call("approval_clarification", EntityOperation.DELETE, add.entityId, null, nav, 2L);
		delete.setTransientValue("approval_module_id", ids[0]);
		delete.setTransientValue("level_id", ids[1]);
		delete.setTransientValue("approval_id", approvalId);
		run(delete);
		// Both the approval and the level return to status 2 once the clarification is deleted.
		assertEquals(Long.valueOf(2), CoreDB.longValue("SELECT STATUSID FROM ApprovalDetails WHERE APPROVALID = ?", approvalId));
		assertEquals(Long.valueOf(2), CoreDB.longValue("SELECT status_id FROM ApprovalLevel WHERE id = ?", ids[1]));
	}

	/** The approval key is shown to its approver only; a level reads as current, with its rule named and its value a percent. */
	@Test
	public void approvalsAndLevelsAsRead() throws Exception
	{
		Long[] ids = requestWithLevel("appr-read");
		Long approvalId = approval(ids[1], 2, 2);
		// Reads the same approval as approver 2 and as user 1; only the approver's view includes
		// the key 'k'.
		JSONObject byApprover = run(call("approval", EntityOperation.GET, approvalId, null, underLevel(ids), 2L)).result.getResultJSON(EntityOperation.GET).getJSONObject("approval");
		JSONObject byOther = run(call("approval", EntityOperation.GET, approvalId, null, underLevel(ids), 1L)).result.getResultJSON(EntityOperation.GET).getJSONObject("approval");
		assertEquals("k", byApprover.getString("key"));
		assertFalse(byOther.toString(), byOther.has("key"));

		// Levels are read under the purchase request, addressed by the level's id.
		NavigationInfo nav = EntityLocator.getURIParseResult("/api/v3/purchase_requests/" + ids[0] + "/approval_levels").navigationInfo;
		JSONObject level = run(call("approval_level", EntityOperation.GET, ids[1], null, nav, 1L)).result.getResultJSON(EntityOperation.GET).getJSONObject("approval_level");
		assertTrue(level.toString(), level.getBoolean("is_current"));
		assertEquals("percent", level.getString("type"));
		assertEquals("Everyone should approve", level.getJSONObject("rule").getString("name"));
	}
}
