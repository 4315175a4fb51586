/*
 * Answers the source lookups from the OperationSource table, with one query per call and no cache.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.servicedesk.utils.CoreDB;

/**
 * The sources of asset operations as stored (OperationSource rows).
 */
public class AssetOperationSourceEntityDBUtil implements AssetOperationSourceEntity
{
	private static final AssetOperationSourceEntityDBUtil INSTANCE = new AssetOperationSourceEntityDBUtil();

	public static AssetOperationSourceEntityDBUtil getInstance()
	{
		return INSTANCE;
	}

	@Override
	public Long getID(String name)
	{
		// A name or id that matches no row gives null.
		return CoreDB.longValue("SELECT SOURCEID FROM OperationSource WHERE NAME = ?", name);
	}

	@Override
	public String getName(Long id)
	{
		return CoreDB.value("SELECT NAME FROM OperationSource WHERE SOURCEID = ?", id);
	}
}
