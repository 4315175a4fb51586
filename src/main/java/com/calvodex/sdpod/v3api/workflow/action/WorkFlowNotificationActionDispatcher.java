/*
 * fire runs three steps in order. It looks up WorkFlowRuleUtil for the detail's module by
 * reflection and, when one is returned, passes it the detail, bindings and IO through
 * getNotificationAddress. It then replaces the $field variables in subject and content. Last, it
 * sends an HTML mail, only when the mode is E_MAIL and toAddress is not blank.
 * NotificationActionDetail holds the recipients as lists of Long ids, plus the subject and
 * content, and can be rebuilt from a job's JSON.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.calvodex.sdpod.v3api.rule.ActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends the notification of a workflow action: the addresses come from its users, place holders
 * and org roles (the module's WorkFlowRuleUtil resolves them), the $field variables of subject and
 * content are replaced with the record's values, and an e-mail goes out.
 */
public class WorkFlowNotificationActionDispatcher implements ActionDispatcher
{
	/**
	 * Matches a $ followed by a name that may contain dots, such as $status.name; group 1 is the
	 * path without the $.
	 */
	private static final Pattern DOLLAR_VARIABLE = Pattern.compile("\\$([A-Za-z_][A-Za-z0-9_.]*)");
	protected final WorkFlowExecutionIO workFlowExecutionIO;
	protected final NotificationActionDetail detail;

	public enum NotificationAddressType
	{
		TO, CC
	}

	public WorkFlowNotificationActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, ActionDetail detail)
	{
		this.workFlowExecutionIO = workFlowExecutionIO;
		// Any other ActionDetail kind fails here with ClassCastException.
		this.detail = (NotificationActionDetail) detail;
	}

	@Override
	public void fire(EntityDOHolder bindings) throws Exception
	{
		// the module's WorkFlowRuleUtil resolves the addresses; it is reached by name, as the
		// handler pipeline reaches it
		Optional<?> util = (Optional<?>) Class.forName("com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil").getMethod("getInstance", String.class).invoke(null, detail.module);
		// When the Optional is empty the lookup is skipped, and whatever addresses are already on
		// the detail are used as they are.
		if (util.isPresent())
		{
			util.get().getClass().getMethod("getNotificationAddress", NotificationActionDetail.class, EntityDOHolder.class, WorkFlowExecutionIO.class).invoke(util.get(), detail, bindings, workFlowExecutionIO);
		}
		replaceDollarVariablesInNotificationString(detail);
		// A null or blank toAddress, or any mode other than E_MAIL, ends fire without sending and
		// without an error.
		if (detail.toAddress != null && !detail.toAddress.trim().isEmpty() && detail.notificationMode == WorkFlowConfig.NotificationModeType.E_MAIL)
		{
			NotificationFactory.getInstance().sendMailNotification(detail.toAddress, detail.subject, detail.content, detail.ccAddress, "text/html");
		}
	}

	/** Replaces each $field (or $field.sub) of subject and content with the record's value. */
	public void replaceDollarVariablesInNotificationString(NotificationActionDetail actionDetail)
	{
		// Without bindings the record is null, and both texts come back unchanged.
		JSONObject record = workFlowExecutionIO.bindings != null ? workFlowExecutionIO.bindings.getNewEntityObject() : null;
		actionDetail.subject = replace(actionDetail.subject, record);
		// Only the content is HTML-encoded, since it is sent as text/html; the subject gets raw
		// values.
		actionDetail.content = replace(actionDetail.content, record, true);
	}

	private static String replace(String text, JSONObject record)
	{
		return replace(text, record, false);
	}

	private static String replace(String text, JSONObject record, boolean html)
	{
		if (text == null || record == null)
		{
			return text;
		}
		Matcher matcher = DOLLAR_VARIABLE.matcher(text);
		StringBuffer out = new StringBuffer();
		while (matcher.find())
		{
			Object value = record;
			// Walks the dotted path one key at a time, and a step into anything that is not an
			// object gives null: $requester.name with the record {requester:{name:"x"}} resolves
			// to x.
			for (String token : matcher.group(1).split("\\."))
			{
				value = value instanceof JSONObject ? ((JSONObject) value).opt(token) : null;
			}
			// An object value with a "name" key prints that name, so $status gives the same text
			// as $status.name.
			if (value instanceof JSONObject && ((JSONObject) value).has("name"))
			{
				value = ((JSONObject) value).get("name");
			}
			// An unresolved or JSON-null value leaves the $variable text in place;
			// quoteReplacement stops $ and backslashes in values from being read as group
			// references.
			matcher.appendReplacement(out, Matcher.quoteReplacement(value == null || value == JSONObject.NULL ? matcher.group() : html ? XSSEncoder.getInstance().encodeHTML(String.valueOf(value)) : String.valueOf(value)));
		}
		matcher.appendTail(out);
		return out.toString();
	}

	/** The description of a notification: mode, recipients, subject and content. */
	public static class NotificationActionDetail extends AbstractActionDetail<NotificationActionDetail> implements ActionDetail
	{
		/**
		 * Defaults to E_MAIL, the only mode for which fire sends.
		 */
		private WorkFlowConfig.NotificationModeType notificationMode = WorkFlowConfig.NotificationModeType.E_MAIL;
		private String subject;
		private String content;
		private String toAddress;
		private String ccAddress;
		private boolean executeInSchedule;
		private List toUserList = new ArrayList();
		private List ccUserList = new ArrayList();
		private List toPlaceHolderList = new ArrayList();
		private List ccPlaceHolderList = new ArrayList();
		private List toOrgRolesList = new ArrayList();
		private List ccOrgRolesList = new ArrayList();

		public NotificationActionDetail(String module, Class actionDispatcherClass)
		{
			super(module, WorkFlowConfig.ActionType.NOTIFICATION, actionDispatcherClass);
		}

		/** The description that a job's input holds (toJSON's form). */
		public static NotificationActionDetail constructNotificationActionDetailFromJSON(JSONObject json, Class actionDispatcherClass)
		{
			NotificationActionDetail detail = new NotificationActionDetail(json.optString("module", null), actionDispatcherClass);
			// A missing "mode" falls back to E_MAIL, and an unknown name makes valueOf throw
			// IllegalArgumentException; addresses, executeInSchedule and the read-only flag are
			// not read and keep their defaults.
			detail.notificationMode = WorkFlowConfig.NotificationModeType.valueOf(json.optString("mode", "E_MAIL"));
			detail.subject = json.optString("subject", null);
			detail.content = json.optString("content", null);
			detail.toUserList = list(json.optJSONArray("to_users"));
			detail.ccUserList = list(json.optJSONArray("cc_users"));
			detail.toPlaceHolderList = list(json.optJSONArray("to_place_holders"));
			detail.ccPlaceHolderList = list(json.optJSONArray("cc_place_holders"));
			detail.toOrgRolesList = list(json.optJSONArray("to_org_roles"));
			detail.ccOrgRolesList = list(json.optJSONArray("cc_org_roles"));
			return detail;
		}

		/** The ids of the array as Long, as the address lookups read them. */
		private static List list(JSONArray array)
		{
			List ids = new ArrayList();
			for (int i = 0; array != null && i < array.length(); i++)
			{
				ids.add(array.getLong(i));
			}
			return ids;
		}

		@Override
		public NotificationActionDetail markAsReadOnly(boolean readOnly)
		{
			this.readOnly = readOnly;
			return this;
		}

		public NotificationActionDetail setExecuteInSchedule(boolean executeInSchedule)
		{
			checkAndThrowReadOnlyError();
			this.executeInSchedule = executeInSchedule;
			return this;
		}

		public boolean isExecuteInSchedule()
		{
			return executeInSchedule;
		}

		public NotificationActionDetail setSubject(String subject)
		{
			checkAndThrowReadOnlyError();
			this.subject = subject;
			return this;
		}

		public NotificationActionDetail setContent(String content)
		{
			checkAndThrowReadOnlyError();
			this.content = content;
			return this;
		}

		public NotificationActionDetail setNotificationMode(WorkFlowConfig.NotificationModeType notificationMode)
		{
			checkAndThrowReadOnlyError();
			this.notificationMode = notificationMode;
			return this;
		}

		/**
		 * Unlike the other setters there is no read-only check, so the addresses can still be
		 * filled on a read-only detail.
		 */
		public void setToAddress(String toAddress)
		{
			this.toAddress = toAddress;
		}

		public void setCCAddress(String ccAddress)
		{
			this.ccAddress = ccAddress;
		}

		public String getSubject()
		{
			return subject;
		}

		public String getContent()
		{
			return content;
		}

		public WorkFlowConfig.NotificationModeType getNotificationMode()
		{
			return notificationMode;
		}

		public String getToAddress()
		{
			return toAddress;
		}

		public String getCcAddress()
		{
			return ccAddress;
		}

		public List getToUserList()
		{
			return toUserList;
		}

		public List getCcUserList()
		{
			return ccUserList;
		}

		public List getToPlaceHolderList()
		{
			return toPlaceHolderList;
		}

		public List getCcPlaceHolderList()
		{
			return ccPlaceHolderList;
		}

		public List getToOrgRolesList()
		{
			return toOrgRolesList;
		}

		public List getCcOrgRolesList()
		{
			return ccOrgRolesList;
		}
	}
}
