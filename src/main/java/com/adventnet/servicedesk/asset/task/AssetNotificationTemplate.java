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
 * made, extended or returned): the user object holds notification_name, to, subject, message
 * (HTML), the portal (PORTALID) and the user it runs for (TASKUSERID), and the asset (ASSETID,
 * one id or a list) or loan (MODULEID) it is about. The mail is recorded as a notification of
 * that loan or single asset.
 */
public class AssetNotificationTemplate implements Task
{
	private static final Logger LOGGER = Logger.getLogger(AssetNotificationTemplate.class.getName());

	@Override
	public void executeTask(TaskContext context) throws TaskExecutionException
	{
		JSONObject notification = (JSONObject) context.getUserObject();
		Long portal = MDHThreadLocal.getHelpdesk();
		Long user = MDHThreadLocal.getUserId();
		try
		{
			if (notification.has("PORTALID"))
			{
				MDHThreadLocal.setHelpdeskId(notification.getLong("PORTALID"));
			}
			if (notification.has("TASKUSERID"))
			{
				MDHThreadLocal.setUserId(notification.getLong("TASKUSERID"));
			}
			boolean isLoan = notification.has("MODULEID");
			Object about = isLoan ? notification.get("MODULEID") : notification.opt("ASSETID");
			Long moduleId = about instanceof Number ? ((Number) about).longValue() : null;
			NotificationFactory.getInstance().sendMailNotification(null, notification.optString("to", null), notification.optString("subject"), notification.optString("message"),
					null, null, "text/html", null, null, null, null, null, isLoan ? "AssetLoan" : "Asset", moduleId, true);
		}
		catch (Exception ex)
		{
			LOGGER.log(Level.SEVERE, "Mail " + notification.optString("notification_name") + " not sent", ex);
			throw new TaskExecutionException(ex.getMessage(), ex);
		}
		finally
		{
			MDHThreadLocal.setHelpdeskId(portal);
			MDHThreadLocal.setUserId(user);
		}
	}

	@Override
	public void stopTask() throws TaskExecutionException
	{
	}
}
