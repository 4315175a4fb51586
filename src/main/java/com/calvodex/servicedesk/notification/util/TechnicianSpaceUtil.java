/*
 * Records bell notifications and keeps a per-user row of last view time and unread count beside
 * them: addNotification writes one notification, one unread row per recipient and raises each
 * recipient's counter, while updateUserViewTime lowers the counter when notifications are read.
 * Both upsert on USERID, so a user's counter row is created by whichever of the two methods
 * reaches that user first.
 */
package com.calvodex.servicedesk.notification.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.CoreDB;

import java.text.MessageFormat;
import java.util.Collection;

import org.json.JSONObject;

/**
 * The technicians' notification space: per user the time the notifications were last looked at
 * and the count of unread notifications (UserNotificationViewTime).
 */
public class TechnicianSpaceUtil
{
	private static final TechnicianSpaceUtil INSTANCE = new TechnicianSpaceUtil();

	public static TechnicianSpaceUtil getInstance()
	{
		return INSTANCE;
	}

	/** After readCount of the user's unread notifications went away: the unread count drops by it (not below 0) and the view time is now. */
	public void updateUserViewTime(Long userId, Integer readCount)
	{
		long now = System.currentTimeMillis();
		// A user with no row yet gets one with count 0; otherwise the count is lowered and floored
		// at zero, e.g. 5 unread less 3 read gives 2, and 5 less 7 gives 0. A null readCount
		// subtracts nothing, so only the view time moves.
		CoreDB.update("INSERT INTO UserNotificationViewTime (USERID, VIEWTIME, UNREAD_COUNT) VALUES (?, ?, 0) ON CONFLICT (USERID) DO UPDATE SET VIEWTIME = EXCLUDED.VIEWTIME,"
			+ " UNREAD_COUNT = GREATEST(UserNotificationViewTime.UNREAD_COUNT - ?, 0)", userId, now, readCount == null ? 0 : readCount);
	}

	/** The kinds of bell notification (NotificationAttributes): their message and whether every portal shares them. */
	public DataObject getNotificationAttributesDO() throws Exception
	{
		return DataAccess.get("NotificationAttributes", (Criteria) null);
	}

	/**
	 * The text a user sees for a bell notification of the kind: its message with the sender's name
	 * ({0}); the kind's name when it has no message.
	 */
	public JSONObject getDisplayMessage(String senderName, Long moduleId, String notifyType, Long userId)
	{
		String message = CoreDB.value("SELECT MESSAGE FROM NotificationAttributes WHERE NOTIFY_TYPE = ?", notifyType);
		return new JSONObject().put("display_message", message == null ? notifyType : MessageFormat.format(message, senderName));
	}

	/**
	 * A bell notification of the kind about a record of a module, from the sender, for each of the
	 * users (each one's unread count goes up by one); its id.
	 */
	public Long addNotification(String module, Long moduleId, String notifyType, Long senderId, Collection<Long> userIds)
	{
		Long id = CoreDB.insert("INSERT INTO DynamicNotifications (MODULE, MODULEID, NOTIFY_TYPE, OWNERID, CREATEDTIME) VALUES (?, ?, ?, ?, ?) RETURNING DYNAMICNOTIFICATIONID",
			module, moduleId, notifyType, senderId, System.currentTimeMillis());
		for (Long userId : userIds)
		{
			CoreDB.update("INSERT INTO UserNotifications (DYNAMICNOTIFICATIONID, USERID, ISREAD) VALUES (?, ?, FALSE)", id, userId);
			// A first-time recipient starts at 1 with no view time; a user appearing twice in
			// userIds gets two unread rows and a count raised by two.
			CoreDB.update("INSERT INTO UserNotificationViewTime (USERID, VIEWTIME, UNREAD_COUNT) VALUES (?, NULL, 1) ON CONFLICT (USERID) DO UPDATE SET UNREAD_COUNT = UserNotificationViewTime.UNREAD_COUNT + 1", userId);
		}
		return id;
	}
}
