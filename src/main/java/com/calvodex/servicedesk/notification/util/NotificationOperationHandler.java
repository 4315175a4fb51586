/*
 * Refreshes the cached unread-notification count of each recipient of newly added notifications by
 * counting that user's unread rows in the database, so the cached value is recomputed each time
 * rather than incremented.
 */
package com.calvodex.servicedesk.notification.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.CoreDB;

import java.util.Arrays;
import java.util.Iterator;

/** Keeps each user's count of unread in-product notifications in the cache "USER_NOTIFICATIONS". */
public class NotificationOperationHandler
{
	private static NotificationOperationHandler instance = new NotificationOperationHandler();

	public static NotificationOperationHandler getInstance()
	{
		return instance;
	}

	/** Recounts the unread notifications of every user that the added notifications go to. */
	public void updateUserNotificationsCache(DataObject addedDO) throws Exception
	{
		Iterator rows = addedDO.getRows("UserNotifications");
		while (rows.hasNext())
		{
			// A user listed in several added rows is recounted once per row; the count comes out
			// the same, so duplicates only cost extra queries.
			Long userId = (Long) ((Row) rows.next()).get("USERID");
			Long unread = CoreDB.longValue("SELECT COUNT(*) FROM UserNotifications WHERE USERID = ? AND ISREAD = FALSE", userId);
			CacheUtil.addToLRUCache("USER_NOTIFICATIONS", userId, unread, Arrays.asList("UserNotifications"));
		}
	}
}
