/*
 * Each method inserts a history row stamped with the thread user's id and the current time. It
 * takes the generated HISTORYID from the RETURNING clause and inserts one diff row under it. The
 * work order keeps the operation and description on its history row, while the purchase request
 * keeps the operation on its diff row.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.utils.CoreDB;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * History entries on both sides of a link between service requests (work orders) and purchase
 * requests: one history row with one diff row of the column changed.
 */
public class WOToPOCommonUtil
{
	private static final WOToPOCommonUtil INSTANCE = new WOToPOCommonUtil();

	public static WOToPOCommonUtil getInstance()
	{
		return INSTANCE;
	}

	/** On the work order: the operation, and the column with its previous and current values. */
	public void addEventToWOHistory(Long workOrderId, String description, String operation, String columnName, String currentValue, String previousValue)
	{
		// OPERATIONTIME is stored as epoch milliseconds from System.currentTimeMillis.
		Long historyId = CoreDB.insert("INSERT INTO WorkOrderHistory (WORKORDERID, OPERATIONOWNERID, OPERATION, OPERATIONTIME, DESCRIPTION) VALUES (?, ?, ?, ?, ?) RETURNING HISTORYID",
			workOrderId, ServiceDeskUtil.getInstance().getUserId(), operation, System.currentTimeMillis(), description);
		// Mind the order: the statement takes the current value before the previous one, while the
		// method's parameters list them the other way round.
		CoreDB.update("INSERT INTO WorkOrderHistoryDiff (HISTORYID, COLUMNNAME, CURRENT_VALUE, PREV_VALUE) VALUES (?, ?, ?, ?)", historyId, columnName, currentValue, previousValue);
	}

	/** On the purchase request: the operation (C added, DETACH removed) of the column's value. */
	public void addEventToPRHistory(Long requestId, String operation, String columnName, Object value)
	{
		Long historyId = CoreDB.insert("INSERT INTO PRHistory (REQUESTID, OPERATIONOWNERID, OPERATIONTIME) VALUES (?, ?, ?) RETURNING HISTORYID", requestId, ServiceDeskUtil.getInstance().getUserId(), System.currentTimeMillis());
		// The value is stored as its string form, and a null value stays null instead of becoming
		// the text "null" that String.valueOf would give.
		CoreDB.update("INSERT INTO PRHistoryDiff (HISTORYID, COLUMNNAME, CURRENT_VALUE, OPERATION) VALUES (?, ?, ?, ?)", historyId, columnName, value == null ? null : String.valueOf(value), operation);
	}
}
