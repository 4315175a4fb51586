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
 * Sends one booking mail that AssetBookingUtil composed (an asset ready for pick-up, a reminder to
 * the booking technicians): the user object holds notification_name, to, cc, subject, message
 * (HTML), the booking (booking_id) and the portal (PORTALID). The mail is recorded as a
 * notification of that booking.
 */
public class AssetBookingNotificationTemplate implements Task
{
	private static final Logger LOGGER = Logger.getLogger(AssetBookingNotificationTemplate.class.getName());

	@Override
	public void executeTask(TaskContext context) throws TaskExecutionException
	{
		JSONObject notification = (JSONObject) context.getUserObject();
		Long portal = MDHThreadLocal.getHelpdesk();
		try
		{
			if (notification.has("PORTALID"))
			{
				MDHThreadLocal.setHelpdeskId(notification.getLong("PORTALID"));
			}
			Object booking = notification.opt("booking_id");
			String cc = notification.optString("cc", null);
			NotificationFactory.getInstance().sendMailNotification(null, notification.optString("to", null), notification.optString("subject"), notification.optString("message"),
				cc == null || cc.isEmpty() ? null : cc, null, "text/html", null, null, null, null, null, "AssetBooking", booking instanceof Number ? ((Number) booking).longValue() : null, true);
		}
		catch (Exception ex)
		{
			LOGGER.log(Level.SEVERE, "Mail " + notification.optString("notification_name") + " not sent", ex);
			throw new TaskExecutionException(ex.getMessage(), ex);
		}
		finally
		{
			MDHThreadLocal.setHelpdeskId(portal);
		}
	}

	@Override
	public void stopTask() throws TaskExecutionException
	{
	}
}
