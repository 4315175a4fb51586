package com.calvodex.sdpod.v3api.utils;

import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.utils.CoreDB;

import javax.servlet.http.HttpServletRequest;

/**
 * Receiving the items of a purchase order: each item (parameter itemID, a PurchaseOrderItem id of
 * the order poID) with its quantity received now (quantityReceived, same position) becomes a lot
 * (PurchaseLot); the order becomes Partially Received or Items Received as its lots cover its items.
 */
public class PurchaseOrderAPIUtil
{
	/** Returns the order's status after receiving. */
	public String receiveItems(HttpServletRequest request) throws Exception
	{
		Long poID = Long.valueOf(request.getParameter("poID"));
		POUtil util = POUtil.getInstance();
		String status = util.getPurchaseOrderStatus(poID);
		if (status == null || "Canceled".equals(status) || "Closed".equals(status) || "Rejected".equals(status))
		{
			throw new Exception("Items of this purchase order cannot be received: " + poID);
		}
		String[] items = request.getParameterValues("itemID");
		String[] quantities = request.getParameterValues("quantityReceived");
		for (int i = 0; items != null && i < items.length; i++)
		{
			double quantity = quantities != null && i < quantities.length ? Double.parseDouble(quantities[i]) : 0;
			if (quantity < 0 || CoreDB.longValue("SELECT PURCHASEORDERITEMID FROM PurchaseOrderItem WHERE PURCHASEORDERITEMID = ? AND PURCHASEORDERID = ?", Long.valueOf(items[i]), poID) == null)
			{
				throw new Exception("Not an item of the order or a negative quantity: " + items[i]);
			}
			if (quantity > 0)
			{
				CoreDB.update("INSERT INTO PurchaseLot (PURCHASEORDERITEMID, QUANTITYRECEIVED) VALUES (?, ?)", Long.valueOf(items[i]), quantity);
			}
		}
		int state = util.getPOReceivedState(poID);
		if (state > 0)
		{
			status = state == 2 ? "Items Received" : "Partially Received";
			CoreDB.update("UPDATE PurchaseOrder SET STATUSID = ? WHERE PURCHASEORDERID = ?", POUtil.getPOStatusID(status), poID);
		}
		return status;
	}
}
