package com.calvodex.servicedesk.notification.util;

import com.adventnet.servicedesk.utils.CoreDB;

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
		CoreDB.update("INSERT INTO UserNotificationViewTime (USERID, VIEWTIME, UNREAD_COUNT) VALUES (?, ?, 0) ON CONFLICT (USERID) DO UPDATE SET VIEWTIME = EXCLUDED.VIEWTIME,"
			+ " UNREAD_COUNT = GREATEST(UserNotificationViewTime.UNREAD_COUNT - ?, 0)", userId, now, readCount == null ? 0 : readCount);
	}
}
