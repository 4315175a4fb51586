package com.adventnet.servicedesk.utils;

public class ServiceDeskUtil
{
	/** Set once the startup listener has prepared the database; polled by SDServerStatusServlet. */
	public static volatile boolean iS_SERVICE_STARTED = false;
}
