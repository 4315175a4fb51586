/*
 * Publishes notification records to listeners of one messaging topic through a single shared
 * instance; the DataObject passed in is handed to Messenger unchanged, so whatever it holds is
 * what listeners receive.
 */
package com.calvodex.servicedesk.notification.plugin;

import com.adventnet.mfw.message.Messenger;
import com.adventnet.persistence.DataObject;

/**
 * Hands new in-product notifications (DynamicNotifications with their UserNotifications rows) on
 * to whatever listens for them in this program, on the topic "UserNotificationTopic".
 */
public class NotificationActionInvoker
{
	public static final String TOPIC = "UserNotificationTopic";
	private static NotificationActionInvoker instance = new NotificationActionInvoker();

	public static NotificationActionInvoker getInstance()
	{
		return instance;
	}

	public void pushNotification(DataObject notificationDO)
	{
		Messenger.publish(TOPIC, notificationDO);
	}
}
