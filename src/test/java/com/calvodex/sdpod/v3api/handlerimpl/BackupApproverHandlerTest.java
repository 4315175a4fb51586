/*
 * Exercises the backup_approver entity through direct handler calls rather than HTTP. The tests
 * add configurations that make user 2 the backup of user 1 over a time window, ask which approvers
 * are away, and check the rules for deleting and updating a configuration. setUp starts the
 * server, resolves the entity once and empties BackupApproverDetails, so rows from earlier runs
 * cannot overlap a window or change a count. Every window is computed from the current clock, so
 * each check runs right after the add it depends on.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static com.calvodex.sdpod.v3api.handlerimpl.HandlerTestSupport.call;
import static com.calvodex.sdpod.v3api.handlerimpl.HandlerTestSupport.code;
import static com.calvodex.sdpod.v3api.handlerimpl.HandlerTestSupport.result;
import static com.calvodex.sdpod.v3api.handlerimpl.HandlerTestSupport.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.helpdesk.util.BackupApproverUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Backup approvers through BackupApproverHandler.
 */
public class BackupApproverHandlerTest
{
	/**
	 * Resolved once in setUp and shared by every call in both tests.
	 */
	private static Entity backups;

	@BeforeClass
	public static void setUp() throws Exception
	{
		HandlerTestSupport.start();
		backups = Entity.getByName("backup_approver");
		sql("DELETE FROM BackupApproverDetails");
	}

	/**
	 * Builds the request body: user 1 away, user 2 as backup, and the window bounds as epoch
	 * milliseconds wrapped in value objects.
	 */
	private static JSONObject config(long from, long to)
	{
		return new JSONObject().put("user", new JSONObject().put("id", 1)).put("backup_user", new JSONObject().put("id", 2))
			.put("from", new JSONObject().put("value", from)).put("to", new JSONObject().put("value", to));
	}

	/**
	 * Adds a configuration, failing the test with the whole response body if the call fails, and
	 * returns the new BACKUP_CONFIG_ID read from the response.
	 */
	private static long add(long from, long to) throws Exception
	{
		APIRequest add = call(backups, EntityOperation.ADD, null, null, new JSONObject().put("backup_approver", config(from, to)));
		assertTrue(result(add, EntityOperation.ADD).toString(), SDPAPIUtil.isAPICallSuccessfull(add));
		return result(add, EntityOperation.ADD).getJSONObject("backup_approver").getLong("id");
	}

	@Test
	public void anApproverAwayNamesHisBackup() throws Exception
	{
		long now = System.currentTimeMillis();
		// A window from one hour before now to one hour after makes user 1 away at the moment of
		// the check.
		add(now - 3600000L, now + 3600000L);
		JSONArray approvers = new JSONArray().put(new JSONObject().put("id", 1)).put(new JSONObject().put("id", 2));
		JSONObject availability = result(call(backups, EntityOperation.GET, null, "check_availability", new JSONObject().put("approvers", approvers)), EntityOperation.GET).getJSONObject("check_availability");
		assertFalse(availability.getBoolean("is_approver_available"));
		// User 1 is expected to be reported as administrator among the unavailable approvers, and
		// his backup, user 2, as guest among the backups that have no email.
		assertEquals("administrator", availability.getJSONArray("unavailable_approvers_info").getString(0));
		assertEquals("guest", availability.getJSONArray("backup_approvers_no_email_info").getString(0));

		// An empty approvers array is refused with status 4001.
		assertEquals(4001, code(call(backups, EntityOperation.GET, null, "check_availability", new JSONObject().put("approvers", new JSONArray())), EntityOperation.GET));
	}

	@Test
	public void onlyAConfigurationNotStartedIsDeletedAndACancelledOneIsNotChanged() throws Exception
	{
		long now = System.currentTimeMillis();
		// started already covers now, while future begins an hour ahead, so only future is
		// expected to be deletable.
		long started = add(now - 60000L, now + 60000L), future = add(now + 3600000L, now + 7200000L);
		assertEquals(4001, code(call(backups, EntityOperation.DELETE, started, null, null), EntityOperation.DELETE));
		assertTrue(SDPAPIUtil.isAPICallSuccessfull(call(backups, EntityOperation.DELETE, future, null, null)));
		// The successful delete removes the row itself rather than flagging it.
		assertEquals(0, sql("SELECT COUNT(*) FROM BackupApproverDetails WHERE BACKUP_CONFIG_ID = ?", future));

		// The started window is cancelled directly in the table, and an attempt to extend it
		// through the handler is then expected to fail.
		sql("UPDATE BackupApproverDetails SET IS_CANCELLED = TRUE WHERE BACKUP_CONFIG_ID = ?", started);
		APIRequest update = call(backups, EntityOperation.UPDATE, started, null, new JSONObject().put("backup_approver", new JSONObject().put("to", new JSONObject().put("value", now + 120000L))));
		assertFalse(SDPAPIUtil.isAPICallSuccessfull(update));

		// a cancelled backup is no longer the one approvals go to
		sql("INSERT INTO BackupApproverDetails (USER_ID, BACKUP_APPROVERID, FROM_DATE, TO_DATE, IS_CANCELLED) VALUES (3, 2, ?, ?, TRUE)", now - 60000L, now + 60000L);
		// The inserted window covers now, so the null result rests on IS_CANCELLED alone.
		assertNull(BackupApproverUtil.getInstance().getBackupApproverID(3L));
	}
}
