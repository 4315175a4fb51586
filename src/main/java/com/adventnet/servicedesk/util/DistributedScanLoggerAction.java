/*
 * Sends distributed-scan import messages to one named java.util.logging logger: plain messages at
 * INFO, and messages with an exception at SEVERE along with its stack trace.
 */
package com.adventnet.servicedesk.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Log of distributed-scan imports (the remote sites' data read in on the central server).
 */
public class DistributedScanLoggerAction
{
	private static final Logger IMPORT_LOGGER = Logger.getLogger("DistributedScanImport");

	public static void importLog(String message)
	{
		IMPORT_LOGGER.log(Level.INFO, message);
	}

	public static void importLog(String message, Throwable t)
	{
		IMPORT_LOGGER.log(Level.SEVERE, message, t);
	}
}
