/*
 * Writes one ErrorLog row per call, stamped with the current time in milliseconds and the id of
 * the thread's user, and returns the new ERRORLOGID from the insert's RETURNING clause. The common
 * variants go through the same method, so they store the same kind of row.
 */
package com.adventnet.servicedesk.utils;

/**
 * The system log shown to administrators (ErrorLog table): module, type, message, comments,
 * level (1 error, 2 information) and status.
 */
public class ErrorLogUtil
{
	private static final ErrorLogUtil INSTANCE = new ErrorLogUtil();

	public static ErrorLogUtil getInstance()
	{
		return INSTANCE;
	}

	public void populateSystemLog(String module, String type, String message, String comments, int level, int status)
	{
		populateSystemLogRetID(module, type, message, comments, level, status, ServiceDeskUtil.getInstance().getUserId());
	}

	/**
	 * userId is bound as given, null included, which happens when the thread has neither a user
	 * nor a signed-in credential.
	 */
	public Long populateSystemLogRetID(String module, String type, String message, String comments, int level, int status, Long userId)
	{
		return CoreDB.insert("INSERT INTO ErrorLog (MODULE, TYPE, MESSAGE, COMMENTS, LEVEL, STATUS, USERID, OCCURREDTIME) VALUES (?, ?, ?, ?, ?, ?, ?, ?) RETURNING ERRORLOGID", module, type, message, comments, level, status, userId, System.currentTimeMillis());
	}

	/** A log entry common to every helpdesk. */
	public void populateCommonSystemLog(String module, String type, String message, String comments, int level, int status)
	{
		populateCommonSystemLogRetID(module, type, message, comments, level, status);
	}

	public Long populateCommonSystemLogRetID(String module, String type, String message, String comments, int level, int status)
	{
		return populateSystemLogRetID(module, type, message, comments, level, status, ServiceDeskUtil.getInstance().getUserId());
	}
}
