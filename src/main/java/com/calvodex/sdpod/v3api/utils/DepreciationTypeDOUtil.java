/*
 * Gives the NAME of the DepreciationType row with the given DEPRECIATIONTYPEID through a shared
 * singleton, one CoreDB query per call.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.servicedesk.utils.CoreDB;

/**
 * Depreciation methods (DepreciationType: Straight Line, Declining Balance, ...).
 */
public class DepreciationTypeDOUtil
{
	private static final DepreciationTypeDOUtil INSTANCE = new DepreciationTypeDOUtil();

	public static DepreciationTypeDOUtil getInstance()
	{
		return INSTANCE;
	}

	public String getDepreciationTypeName(Long depreciationTypeId)
	{
		return CoreDB.value("SELECT NAME FROM DepreciationType WHERE DEPRECIATIONTYPEID = ?", depreciationTypeId);
	}
}
