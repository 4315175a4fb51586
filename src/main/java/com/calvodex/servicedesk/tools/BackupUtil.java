/*
 * Keeps the outcome of the latest backup run in one shared instance; setResult, callable only
 * within the package, writes the file path and the error message together.
 */
package com.calvodex.servicedesk.tools;

/**
 * Outcome of the last backup run: the file written, or the reason none was.
 */
public class BackupUtil
{
	private static final BackupUtil INSTANCE = new BackupUtil();

	/** Why the last run produced no file; null after a good run. */
	public static String errorMsg = null;

	private volatile String backupFilePath = null;

	public static BackupUtil getInstance()
	{
		return INSTANCE;
	}

	/** The file of the last run, or null when it failed. */
	public String getBackupFilePath()
	{
		return backupFilePath;
	}

	void setResult(String path, String error)
	{
		backupFilePath = path;
		errorMsg = error;
	}
}
