/*
 * Notification helpers behind one shared instance: the per-request handling flags, copying a
 * source record's attachments for a new notification, and marking a draft's attachments as taken.
 * The flags live on the request under a single key and are created on first use, so every later
 * lookup in the same request returns the same object and sees earlier changes. Both attachment
 * methods act directly on the SDeskAttachment table, one row per attachment.
 */
package com.calvodex.sdpod.v3api.notification;

import com.adventnet.servicedesk.utils.CoreDB;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Notifications (mails) sent from a record of a module: their handling flags and their
 * attachments.
 */
public class NotificationV3APIUtil
{
	private static final String TRANSIENT_KEY = "notification_transient_object";

	private static final NotificationV3APIUtil INSTANCE = new NotificationV3APIUtil();

	public static NotificationV3APIUtil getInstance()
	{
		return INSTANCE;
	}

	/** The util of the notifications of the parent module; all modules share one. */
	public static NotificationV3APIUtil getInstance(String parentEntityName)
	{
		return INSTANCE;
	}

	/** The handling flags of the request's notification, made and kept on the request when absent. */
	public static NotificationTransientObject getNotificationTransientObject(APIRequest apiRequest)
	{
		// A value of any other type under the key is replaced by a fresh default object rather
		// than causing a failure.
		Object value = apiRequest.getTransientValue(TRANSIENT_KEY);
		if (value instanceof NotificationTransientObject)
		{
			return (NotificationTransientObject) value;
		}
		NotificationTransientObject created = new NotificationTransientObject();
		apiRequest.setTransientValue(TRANSIENT_KEY, created);
		return created;
	}

	/**
	 * Attachments of the record the notification is copied from, given to the notification of
	 * record moduleId: each one that belongs to that record's module and is not deleted is copied
	 * to a new unassociated attachment of this record's module. Answers the new attachments.
	 */
	public JSONArray modifyAttachmentsObject(Entity entity, JSONArray attachments, Long moduleId, Long copiedFromModuleId, Long userId, String copiedFromModule, String reqPath, ArrayList<NavigationInfo> navInfoList) throws Exception
	{
		// The target module comes from the entity and the navigation parsed from reqPath, and it
		// is the same for every copied attachment.
		String module = AttachmentAPIUtil.getModuleName(entity, SDPAPIUtil.getNavigationInfo(reqPath));
		JSONArray copied = new JSONArray();
		for (int i = 0; i < attachments.length(); i++)
		{
			// One INSERT ... SELECT per attachment: a row is copied only when the source id
			// exists, its module equals copiedFromModule ignoring case, and it is not deleted. The
			// copy keeps the name, stored path, size and helpdesk, gets the current time, and
			// starts unassociated and not deleted. RETURNING gives back its new id.
			Long id = CoreDB.insert("INSERT INTO SDeskAttachment (ATTACHMENTNAME, ATTACHMENTPATH, ATTACHMENTSIZE, MODULE, ATTACHEDON, IS_ENTITY_ASSOCIATED, ISDELETED, HELPDESKID)"
				+ " SELECT ATTACHMENTNAME, ATTACHMENTPATH, ATTACHMENTSIZE, ?, ?, FALSE, FALSE, HELPDESKID FROM SDeskAttachment WHERE ATTACHMENTID = ? AND LOWER(MODULE) = LOWER(?) AND ISDELETED IS NOT TRUE RETURNING ATTACHMENTID",
				module, System.currentTimeMillis(), attachments.getJSONObject(i).optLong("id"), copiedFromModule);
			// When no id comes back, nothing is added for that attachment, so the result can be
			// shorter than the input, and the result holds only the new ids.
			if (id != null)
			{
				copied.put(new JSONObject().put("id", id));
			}
		}
		return copied;
	}

	/**
	 * A draft keeps its attachments for later: they are taken by the draft (associated) so that
	 * the clean-up of unassociated uploads leaves them.
	 */
	public void handleDraftAttachments(NotificationBean draft, String reqPath, Long userId, String entityName) throws Exception
	{
		JSONArray attachments = draft.getAttachments();
		// A draft with no attachment list is treated as having none; the null check sits in the
		// loop condition.
		for (int i = 0; attachments != null && i < attachments.length(); i++)
		{
			// Only the association flag changes, and rows are picked by id alone.
			CoreDB.update("UPDATE SDeskAttachment SET IS_ENTITY_ASSOCIATED = TRUE WHERE ATTACHMENTID = ?", attachments.getJSONObject(i).optLong("id"));
		}
	}
}
