/*
 * One history entry for a purchase request as a bare holder of public mutable fields; values are
 * Objects so any column type fits, and nothing is set by default.
 */
package com.calvodex.servicedesk.purchase.repository;

/**
 * One change of a purchase request for its history (a PRHistoryDiff row): the column, its previous
 * and current values, the operation (C create, U update, R remove) and the related column.
 */
public class PRHistory
{
	public Long requestId;

	public String columnName;

	public Object previousValue;

	public Object currentValue;

	public String operation;

	public String relativeColumn;

	public Object relativeColumnValue;
}
