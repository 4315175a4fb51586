/*
 * Writes two comments through the comment entity's handler under a scratch department and checks
 * the bell notifications they leave. The guest posts a comment that mentions the administrator,
 * and the administrator replies to it. Notifications are counted per user and kind by joining
 * UserNotifications to DynamicNotifications. Counts are read before the writes and compared after,
 * so rows left by earlier runs don't change the result. The newest reply notification is then read
 * back through the user_notification handler, and the department and its comments are removed in
 * finally.
 */
package com.calvodex.sdpod.v3api.listener;

import static org.junit.Assert.assertEquals;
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

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * Comments on a record: the users a comment mentions and the owner of the comment a reply answers
 * get bell notifications, which read as their kind's message with the sender's name.
 */
public class CommentListenerTest
{
	/**
	 * Runs one ADD of the comment as user `by`, under navigation to the department. It mutates the
	 * passed JSON by adding created_by, module and module_id. It fails the test with the result
	 * JSON as the message if the call did not succeed. It returns the id that the handler left on
	 * the request.
	 */
	private static Long addComment(Long deptId, JSONObject comment, Long by) throws Exception
	{
		Entity entity = Entity.getByName("comment");
		NavigationInfo department = new NavigationInfo(Entity.getByName("department"), deptId, null, null);
		comment.put("created_by", new JSONObject().put("id", by)).put("module", "department").put("module_id", deptId);
		APIRequest add = APIRequest.getInstance(new InputData(new JSONObject().put("comment", comment), entity, null), department, false, EntityOperation.ADD, false, by);
		EntityLocator.getEntityHandler(entity).handleAPICall(add);
		assertTrue(add.result.getResultJSON(EntityOperation.ADD).toString(), SDPAPIUtil.isAPICallSuccessfull(add));
		return add.entityId;
	}

	/**
	 * Counts the rows of one notification kind for one user; zero when there are none.
	 */
	private static long notifications(Long user, String type)
	{
		return CoreDB.longValue("SELECT COUNT(*) FROM UserNotifications u JOIN DynamicNotifications d ON d.DYNAMICNOTIFICATIONID = u.DYNAMICNOTIFICATIONID WHERE u.USERID = ? AND d.NOTIFY_TYPE = ?", user, type);
	}

	@Test
	public void mentionedUsersAndTheRepliedOwnerAreNotified() throws Exception
	{
		SDTestServer.start();
		MDHThreadLocal.setUserId(1L);
		MDHThreadLocal.setHelpdeskId(1L);
		Long deptId = CoreDB.insert("INSERT INTO DepartmentDefinition (DEPTNAME, SITEID, ISDELETED) VALUES ('LstCommented', 2, FALSE) RETURNING DEPTID");
		// the guest writes, the administrator is mentioned
		Long owner = 2L;
		Long mentioned = 1L;
		long mentionsBefore = notifications(mentioned, "comment-mention");
		long repliesBefore = notifications(owner, "comment-reply");
		try
		{
			Long first = addComment(deptId, new JSONObject().put("content", "see this").put("mentions", new JSONArray().put(new JSONObject().put("id", mentioned))), owner);
			addComment(deptId, new JSONObject().put("content", "seen").put("parent", new JSONObject().put("id", first)), mentioned);
			// Waits only on the reply count, up to 100 polls of 100 ms (about ten seconds), and
			// stops at the first change. The mention count is read only after this wait.
			for (int i = 0; i < 100 && notifications(owner, "comment-reply") == repliesBefore; i++)
			{
				Thread.sleep(100);
			}
			assertEquals(mentionsBefore + 1, notifications(mentioned, "comment-mention"));
			assertEquals(repliesBefore + 1, notifications(owner, "comment-reply"));

			// the bell notification as its reader gets it
			Long id = CoreDB.longValue("SELECT u.USERNOTIFICATIONID FROM UserNotifications u JOIN DynamicNotifications d ON d.DYNAMICNOTIFICATIONID = u.DYNAMICNOTIFICATIONID WHERE u.USERID = ? AND d.NOTIFY_TYPE = 'comment-reply' ORDER BY 1 DESC LIMIT 1", owner);
			Entity bell = Entity.getByName("user_notification");
			APIRequest get = APIRequest.getInstance(new InputData(new JSONObject(), bell, id), null, false, EntityOperation.GET, false, 1L);
			get.entityId = id;
			EntityLocator.getEntityHandler(bell).handleAPICall(get);
			JSONObject notification = get.result.getResultJSON(EntityOperation.GET).getJSONObject("user_notification");
			// User 1 is the replier, so its name leads the reply kind's message.
			assertEquals("administrator replied to your comment", notification.getString("display_message"));
		}
		finally
		{
			// Comments name the department only by MODULE_ID, so they are removed first, then the
			// department itself.
			CoreDB.update("DELETE FROM Comments WHERE MODULE_ID = ?", deptId);
			CoreDB.update("DELETE FROM DepartmentDefinition WHERE DEPTID = ?", deptId);
		}
	}
}
