/*
 * Per-request flags for adding a notification, kept among the APIRequest's transient values so
 * that every step reading the same request sees the same settings. A freshly made object means
 * full processing: nothing is skipped, it is not a system notification, and history and triggers
 * both run.
 */
package com.calvodex.sdpod.v3api.notification;

/**
 * How one notification add is to be handled, carried on the API request
 * ("notification_transient_object"): which checks and steps are skipped.
 */
public class NotificationTransientObject
{
	/**
	 * false by default: the base validation of the notify request runs unless a caller sets this.
	 */
	private boolean canSkipNotifyBaseValidation;
	/**
	 * false by default: the notification is sent unless a caller sets this.
	 */
	private boolean skipSendNotification;
	private boolean isSystemNotification;
	/**
	 * false by default: notification types are replaced unless a caller sets this.
	 */
	private boolean skipReplaceNotificationTypes;
	/**
	 * The only flags that default to true, along with the next one; a caller has to set them false
	 * explicitly to turn off module history or triggers.
	 */
	private boolean isModuleHistoryNeeded = true;
	private boolean isTriggerCanBeInvoked = true;

	public boolean getCanSkipNotifyBaseValidation()
	{
		return canSkipNotifyBaseValidation;
	}

	public void setCanSkipNotifyBaseValidation(boolean canSkipNotifyBaseValidation)
	{
		this.canSkipNotifyBaseValidation = canSkipNotifyBaseValidation;
	}

	public boolean getSkipSendNotification()
	{
		return skipSendNotification;
	}

	public void setSkipSendNotification(boolean skipSendNotification)
	{
		this.skipSendNotification = skipSendNotification;
	}

	public boolean getIsSystemNotification()
	{
		return isSystemNotification;
	}

	public void setIsSystemNotification(boolean isSystemNotification)
	{
		this.isSystemNotification = isSystemNotification;
	}

	public boolean getSkipReplaceNotificationTypes()
	{
		return skipReplaceNotificationTypes;
	}

	public void setSkipReplaceNotificationTypes(boolean skipReplaceNotificationTypes)
	{
		this.skipReplaceNotificationTypes = skipReplaceNotificationTypes;
	}

	public boolean getIsModuleHistoryNeeded()
	{
		return isModuleHistoryNeeded;
	}

	public void setIsModuleHistoryNeeded(boolean isModuleHistoryNeeded)
	{
		this.isModuleHistoryNeeded = isModuleHistoryNeeded;
	}

	public boolean getIsTriggerCanBeInvoked()
	{
		return isTriggerCanBeInvoked;
	}

	public void setIsTriggerCanBeInvoked(boolean isTriggerCanBeInvoked)
	{
		this.isTriggerCanBeInvoked = isTriggerCanBeInvoked;
	}
}
