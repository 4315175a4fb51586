/*
 * Serves the notification pages and two user mails on top of NotificationFactory. It reports
 * whether a template is enabled, lists the $-placeholders a template uses so a page can offer
 * them, and fills and sends the login-details and requester-approval templates. All template
 * reading, filling and sending goes through NotificationFactory; this class keeps no state beyond
 * its shared instance and the compiled placeholder pattern.
 */
package com.adventnet.servicedesk.notification.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * The notification templates as the user pages use them: whether a template is on, the
 * placeholders ($Name) a template offers, and the two user mails - the login details sent to a
 * new requester and the request to approve a requester who signed up.
 */
public class NotificationStringParser
{
	private static final Logger LOGGER = Logger.getLogger(NotificationStringParser.class.getName());
	private static final NotificationStringParser INSTANCE = new NotificationStringParser();
	/**
	 * A placeholder is $ followed by a letter or underscore and then word characters, so in
	 * "$Name." only $Name matches, and a lone $ or $5 is ignored.
	 */
	private static final Pattern PLACEHOLDER = Pattern.compile("\\$[A-Za-z_][A-Za-z0-9_]*");
	/**
	 * Template type of the login-details mail, shared within the package.
	 */
	static final String LOGIN_INFO = "EMail_Requester_On_Login_Info";

	public static NotificationStringParser getInstance()
	{
		return INSTANCE;
	}

	public boolean isNotificationEnabled(String type)
	{
		return NotificationFactory.getInstance().isNotificationEnabled(type);
	}

	/**
	 * The placeholders of the type's template, in order of first use, each as a list entry whose
	 * id is the placeholder ($Name) and whose name is the bare word: those of the subject, or of
	 * subject and content.
	 */
	public ArrayList getOptionsForType(HttpServletRequest request, String type, boolean forSubject)
	{
		NotificationFactory factory = NotificationFactory.getInstance();
		// String.valueOf turns a missing subject into the text null, which holds no placeholder,
		// so a type without a template gives an empty list.
		String text = String.valueOf(factory.getNotificationConfigEntry(type, "SUBJECT"));
		if (!forSubject)
		{
			text = text + " " + factory.getNotificationConfigEntry(type, "CONTENT");
		}
		// The linked set drops repeats but keeps first-use order: "$Name, your $Id, $Name" gives
		// $Name, then $Id.
		Set<String> names = new LinkedHashSet<>();
		Matcher m = PLACEHOLDER.matcher(text);
		while (m.find())
		{
			names.add(m.group());
		}
		ArrayList options = new ArrayList();
		for (String name : names)
		{
			CommonListForm option = new CommonListForm();
			option.setId(name);
			// The id keeps the $ sign so it can be put into a template as it is; the name is the
			// bare word shown.
			option.setName(name.substring(1));
			options.add(option);
		}
		return options;
	}

	/** Mails the new requester's login details (userMap: email, userName, userPwd, fullName). */
	public void mailRequesterOnLoginInfo(Map userMap, DataObject userData) throws Exception
	{
		// The DataObject is not read; only the map's values fill the template.
		sendLoginInfo(userMap);
	}

	public void mailRequesterOnLoginInfo(JSONObject userJson, Map userMap) throws Exception
	{
		// As in the other overload, only the map is used and the JSON is not read.
		sendLoginInfo(userMap);
	}

	private void sendLoginInfo(Map userMap) throws Exception
	{
		Object to = userMap.get("email");
		// No mail without a non-blank address, or when the login template is disabled.
		if (to == null || String.valueOf(to).trim().isEmpty() || !isNotificationEnabled(LOGIN_INFO))
		{
			return;
		}
		// The map's keys are the placeholder names, so the template uses $email, $userName,
		// $userPwd and $fullName.
		String[] texts = NotificationFactory.getInstance().getNotificationContent(LOGIN_INFO, userMap);
		NotificationFactory.getInstance().sendMailNotification(String.valueOf(to).trim(), texts[0], texts[1], null, "text/html");
	}

	/**
	 * Mails the organisation admins that a requester (requester_email, requester_name) waits for
	 * approval, with the template of notification_type.
	 */
	public void mailTechsToApproveRequester(JSONObject emailInfo) throws Exception
	{
		String type = emailInfo.optString("notification_type");
		StringBuilder to = new StringBuilder();
		// The organisation admins' addresses are joined with commas into one To list.
		for (Iterator<String> mails = MDHUsers.getInstance().getSDOrgAdminUsersEmail(); mails.hasNext();)
		{
			to.append(to.length() == 0 ? "" : ",").append(mails.next());
		}
		// No admin address means there is nobody to ask, so only a log line is written.
		if (to.length() == 0)
		{
			LOGGER.log(Level.INFO, "No admin to ask for the approval of {0}", emailInfo.optString("requester_email"));
			return;
		}
		// The subject is filled from the raw values, while the text/html body below is filled from
		// a copy in which the requester's name and mail are HTML-encoded; other keys reach the
		// body unencoded.
		String[] texts = NotificationFactory.getInstance().getNotificationContent(type, emailInfo.toMap());
		Map<String, Object> safe = emailInfo.toMap();
		for (String key : new String[] {"requester_name", "requester_email"})
		{
			if (safe.get(key) instanceof String)
			{
				safe.put(key, XSSEncoder.getInstance().encodeHTML((String) safe.get(key)));
			}
		}
		String body = NotificationFactory.getInstance().getNotificationContent(type, safe)[1];
		NotificationFactory.getInstance().sendMailNotification(to.toString(), texts[0], body, null, "text/html");
	}
}
