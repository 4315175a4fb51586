package com.adventnet.servicedesk.notification.action;

/**
 * Base of the actions of the notify pages (a mail about a record, composed by the user); each
 * module's action (PONotifyAction for purchase orders) handles its NotifyForm.
 */
public class NotifyAction
{
}
