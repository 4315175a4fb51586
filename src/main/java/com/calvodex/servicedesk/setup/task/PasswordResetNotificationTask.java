/*
 * Sends one password-reset mail per run, built from a JSON user object. The mail type defaults to
 * the success notice and switches to the reset-link mail when from is forgot_password.
 * NotificationFactory produces the content from the type and details, and the first two returned
 * texts are sent as an HTML mail to the user's email.
 */
package com.calvodex.servicedesk.setup.task;

import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The PasswordResetNotificationTemplate task: mails a user about a password reset that
 * AuthenticationServlet handled. The user object holds from, email and username; from
 * "forgot_password" sends the link that resets the password with the token uuid
 * (template PasswordResetLink), "success_mail" tells that the password was reset
 * (template PasswordResetSuccess).
 */
public class PasswordResetNotificationTask implements Task
{
	private static final Logger LOGGER = Logger.getLogger(PasswordResetNotificationTask.class.getName());

	@Override
	public void executeTask(TaskContext context) throws TaskExecutionException
	{
		// The user object must be a JSONObject; a missing username goes in as an empty string,
		// because optString returns "".
		JSONObject data = (JSONObject) context.getUserObject();
		Map<String, Object> details = new HashMap<>();
		details.put("User", data.optString("username"));
		String type = "PasswordResetSuccess";
		// Any other from value, or none at all, sends the success notice.
		if ("forgot_password".equals(data.optString("from")))
		{
			type = "PasswordResetLink";
			ServiceDeskUtil util = ServiceDeskUtil.getInstance();
			details.put("Link", util.getScheme() + "://" + util.getSDWebUrl() + "/ResetPassword?token=" + data.getString("uuid"));
		}
		try
		{
			String[] texts = NotificationFactory.getInstance().getNotificationContent(type, details);
			// A missing email passes null as the recipient.
			NotificationFactory.getInstance().sendMailNotification(data.optString("email", null), texts[0], texts[1], null, "text/html");
		}
		catch (Exception ex)
		{
			// Logged with the mail type, then rethrown as TaskExecutionException so the task
			// engine sees the failure.
			LOGGER.log(Level.SEVERE, "Password reset mail " + type + " not sent", ex);
			throw new TaskExecutionException(ex.getMessage(), ex);
		}
	}

	@Override
	public void stopTask() throws TaskExecutionException
	{
	}
}
