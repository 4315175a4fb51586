/*
 * Declares four lifecycle calls with no defaults: create with the service DataObject, then start,
 * stop and destory.
 */
package com.adventnet.servicedesk.asset.notification;

import com.adventnet.persistence.DataObject;

/**
 * Service lifecycle of NotificationService: created with its service row, then started and
 * stopped with the program.
 */
public interface NotificationServiceMBean
{
	void create(DataObject serviceDO);

	void start();

	void stop();

	void destory();
}
