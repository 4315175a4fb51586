/*
 * Runs as a task-engine job that sends one prepared asset mail. It reads the JSON user object and
 * switches the thread's portal and user to the ones the job carries. It picks the module name and
 * record id from whichever key is present, then passes the mail to NotificationFactory as HTML.
 * The thread's earlier portal and user are always put back, and a failure is logged with the
 * notification name and rethrown as TaskExecutionException.
 */
package com.adventnet.servicedesk.asset.task;

import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Sends one asset mail that AssetNotificationUtil composed (owner assigned or de-assigned, loan
 * made, extended or returned) or AssetBookingUtil composed (task AssetBookingNotificationTemplate:
 * an asset ready for pick-up, a reminder to the booking technicians): the user object holds
 * notification_name, to, cc, subject, message (HTML), the portal (PORTALID) and the user it runs
 * for (TASKUSERID), and the asset (ASSETID, one id or a list), loan (MODULEID) or booking
 * (booking_id) it is about. The mail is recorded as a notification of that loan, booking or
 * single asset.
 */
public class AssetNotificationTemplate implements Task
{
	private static final Logger LOGGER = Logger.getLogger(AssetNotificationTemplate.class.getName());

	@Override
	public void executeTask(TaskContext context) throws TaskExecutionException
	{
		JSONObject notification = (JSONObject) context.getUserObject();
		// The caller's portal and user are saved first so that the finally block can restore them
		// after the overrides below.
		Long portal = MDHThreadLocal.getHelpdesk();
		Long user = MDHThreadLocal.getUserId();
		try
		{
			// Each override happens only when its key is present; otherwise the mail goes out
			// under the thread's current portal or user.
			if (notification.has("PORTALID"))
			{
				MDHThreadLocal.setHelpdeskId(notification.getLong("PORTALID"));
			}
			if (notification.has("TASKUSERID"))
			{
				MDHThreadLocal.setUserId(notification.getLong("TASKUSERID"));
			}
			boolean isLoan = notification.has("MODULEID");
			boolean isBooking = notification.has("booking_id");
			// MODULEID wins over booking_id, which wins over ASSETID; the same order picks
			// AssetLoan, AssetBooking or Asset in the send call.
			Object about = isLoan ? notification.get("MODULEID") : isBooking ? notification.get("booking_id") : notification.opt("ASSETID");
			// Only a numeric value becomes the record id; a list of asset ids, text, or a missing
			// ASSETID gives null.
			Long moduleId = about instanceof Number ? ((Number) about).longValue() : null;
			// An absent cc and an empty cc are both passed on as null.
			String cc = notification.optString("cc", null);
			NotificationFactory.getInstance().sendMailNotification(null, notification.optString("to", null), notification.optString("subject"), notification.optString("message"),
					cc == null || cc.isEmpty() ? null : cc, null, "text/html", null, null, null, null, null, isLoan ? "AssetLoan" : isBooking ? "AssetBooking" : "Asset", moduleId, true);
		}
		catch (Exception ex)
		{
			LOGGER.log(Level.SEVERE, "Mail " + notification.optString("notification_name") + " not sent", ex);
			throw new TaskExecutionException(ex.getMessage(), ex);
		}
		finally
		{
			// Restoring in finally means a failed send does not leave the worker thread on the
			// job's portal and user.
			MDHThreadLocal.setHelpdeskId(portal);
			MDHThreadLocal.setUserId(user);
		}
	}

	@Override
	public void stopTask() throws TaskExecutionException
	{
	}
}
