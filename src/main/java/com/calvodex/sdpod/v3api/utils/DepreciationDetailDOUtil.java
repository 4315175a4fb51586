/*
 * Reads one column at a time of the DepreciationDetail row with the given DEPRECIATIONID through a
 * shared singleton, one CoreDB query per call. The type id and useful life come back as Long, and
 * the salvage value and percent as Double.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.servicedesk.utils.CoreDB;

/**
 * The depreciation settings of an asset or product (DepreciationDetail): method, salvage value,
 * percent and useful life (in months).
 */
public class DepreciationDetailDOUtil
{
	private static final DepreciationDetailDOUtil INSTANCE = new DepreciationDetailDOUtil();

	public static DepreciationDetailDOUtil getInstance()
	{
		return INSTANCE;
	}

	public Long getDepreciationTypeID(Long depreciationId)
	{
		return CoreDB.longValue("SELECT DEPRECIATIONTYPEID FROM DepreciationDetail WHERE DEPRECIATIONID = ?", depreciationId);
	}

	public Double getSalvageValue(Long depreciationId)
	{
		return doubleValue("SALVAGEVALUE", depreciationId);
	}

	public Double getDepreciationPercent(Long depreciationId)
	{
		return doubleValue("DEPRECIATIONPERCENT", depreciationId);
	}

	public Long getUsefulLife(Long depreciationId)
	{
		return CoreDB.longValue("SELECT USEFULLIFE FROM DepreciationDetail WHERE DEPRECIATIONID = ?", depreciationId);
	}

	/**
	 * The column name is joined into the SQL text, and only the two getters above call this, each
	 * with a fixed name. A missing row or a null column gives null. Any other Number that CoreDB
	 * returns is widened to a Double.
	 */
	private Double doubleValue(String column, Long depreciationId)
	{
		Number value = CoreDB.value("SELECT " + column + " FROM DepreciationDetail WHERE DEPRECIATIONID = ?", depreciationId);
		return value != null ? value.doubleValue() : null;
	}
}
