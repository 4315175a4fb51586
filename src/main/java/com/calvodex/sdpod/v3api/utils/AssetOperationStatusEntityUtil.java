/*
 * Looks up an operation status id by its exact name in OperationStatus. Each call runs one query,
 * and the shared instance holds no state.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.servicedesk.utils.CoreDB;

/**
 * The outcome statuses of asset operations and scans (OperationStatus: COMPLETE, ERROR, ...).
 */
public class AssetOperationStatusEntityUtil
{
	private static final AssetOperationStatusEntityUtil INSTANCE = new AssetOperationStatusEntityUtil();

	public static AssetOperationStatusEntityUtil getInstance()
	{
		return INSTANCE;
	}

	/** The id of the status of that name, or null. */
	public Long getID(String name)
	{
		return CoreDB.longValue("SELECT STATUS_ID FROM OperationStatus WHERE NAME = ?", name);
	}
}
