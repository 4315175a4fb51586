/*
 * receiveItems checks the order's status first. It then validates every posted item before
 * writing, inserts one PurchaseLot per positive quantity, and updates the order status from
 * POUtil's received state. After that it checks the asset licence limit for the units of asset
 * products, and only then passes those lots to addAssets. addAssets makes one In Store asset per
 * unit, gives each a free name, and marks the request with reconcile attributes when received
 * workstations and unassigned scanned workstations both exist.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.utils.CoreDB;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Receiving the items of a purchase order: each item (parameter itemID, a PurchaseOrderItem id of
 * the order poID) with its quantity received now (quantityReceived, same position) becomes a lot
 * (PurchaseLot); the order becomes Partially Received or Items Received as its lots cover its items.
 * Each unit received of an asset product becomes an asset of its lot, as far as the asset licence
 * count allows that many new assets. Nothing is received when an item is not of the order or its
 * quantity is negative.
 */
public class PurchaseOrderAPIUtil
{
	/** Returns the order's status after receiving. */
	public String receiveItems(HttpServletRequest request) throws Exception
	{
		// poID must be present and numeric; otherwise Long.valueOf throws before anything is read.
		Long poID = Long.valueOf(request.getParameter("poID"));
		POUtil util = POUtil.getInstance();
		String status = util.getPurchaseOrderStatus(poID);
		// A missing status (an unknown order) and the three closed states end the call before any
		// item is looked at.
		if (status == null || "Canceled".equals(status) || "Closed".equals(status) || "Rejected".equals(status))
		{
			throw new Exception("Items of this purchase order cannot be received: " + poID);
		}
		String[] items = request.getParameterValues("itemID");
		String[] quantities = request.getParameterValues("quantityReceived");
		// The itemID values decide how many items there are. A missing or shorter quantityReceived
		// list counts the missing positions as 0.
		double[] received = new double[items == null ? 0 : items.length];
		for (int i = 0; i < received.length; i++)
		{
			received[i] = quantities != null && i < quantities.length ? Double.parseDouble(quantities[i]) : 0;
			// Every item is checked before the first insert, so a negative quantity or an item of
			// another order leaves nothing written. A quantity that is not numeric throws from
			// parseDouble at the same stage.
			if (received[i] < 0 || CoreDB.longValue("SELECT PURCHASEORDERITEMID FROM PurchaseOrderItem WHERE PURCHASEORDERITEMID = ? AND PURCHASEORDERID = ?", Long.valueOf(items[i]), poID) == null)
			{
				throw new Exception("Not an item of the order or a negative quantity: " + items[i]);
			}
		}
		List<Long> assetLots = new ArrayList<Long>();
		long units = 0;
		for (int i = 0; i < received.length; i++)
		{
			double quantity = received[i];
			// An item with quantity 0 gets no lot and does not count toward the asset units.
			if (quantity > 0)
			{
				Long lot = CoreDB.insert("INSERT INTO PurchaseLot (PURCHASEORDERITEMID, QUANTITYRECEIVED) VALUES (?, ?) RETURNING PURCHASELOTID", Long.valueOf(items[i]), quantity);
				// The join leads from the order item through its product and product type to the
				// ResourceType. A non-null result means the item is an asset product and needs
				// assets.
				if (CoreDB.value("SELECT 1 FROM PurchaseOrderItem i JOIN ComponentDefinition c ON c.COMPONENTID = i.COMPONENTID JOIN ComponentType t ON t.COMPONENTTYPEID = c.COMPONENTTYPEID"
					+ " JOIN ResourceType r ON r.RESOURCETYPEID = t.RESOURCETYPEID WHERE i.PURCHASEORDERITEMID = ? AND r.TYPE = 'Asset'", Long.valueOf(items[i])) != null)
				{
					assetLots.add(lot);
					// The cast cuts off fractions, so a received quantity of 2.5 counts as 2 units
					// toward the licence check.
					units += (long) quantity;
				}
			}
		}
		// The state is read after the lots are inserted, so it includes this receipt. A state of 2
		// gives Items Received, any other positive state gives Partially Received, and 0 leaves
		// the status as it was.
		int state = util.getPOReceivedState(poID);
		if (state > 0)
		{
			status = state == 2 ? "Items Received" : "Partially Received";
			CoreDB.update("UPDATE PurchaseOrder SET STATUSID = ? WHERE PURCHASEORDERID = ?", POUtil.getPOStatusID(status), poID);
		}
		if (!assetLots.isEmpty())
		{
			// For example, 95 licensed assets plus 10 new units against an allowed count of 100
			// throws. The lots and the order status written above stay, and no asset is made.
			if (AssetEntityUtil.getInstance().getLicensedAssetCount(0L) + units > AssetEntityUtil.getInstance().getAllowedLicenseCount())
			{
				throw new Exception("The items are received, but the licensed number of assets has been reached: no asset is added for them");
			}
			addAssets(request, assetLots);
		}
		return status;
	}

	/**
	 * The assets of lots of asset products: one a unit, In Store as a new asset starts, of the lot's
	 * product and its type, named after the product and numbered (a name no asset has). Where
	 * received workstations can be paired with scanned workstations not yet tied to an order, the
	 * request gets openReconcileWindow (the ids of the received workstations, comma separated) and
	 * countOfConflictWS (the number of those scanned workstations).
	 */
	public void addAssets(HttpServletRequest request, List<Long> lots)
	{
		// One lookup gives the state id for every asset made in this call.
		Long inStore = CommonAssetUtil.getInstance().getAssetStateId("In Store");
		List<String> workstations = new ArrayList<String>();
		for (Long lot : lots)
		{
			// The query gives one row per lot: quantity, product id, product name and product type
			// id.
			for (Object[] row : CoreDB.rows("SELECT l.QUANTITYRECEIVED, c.COMPONENTID, c.COMPONENTNAME, c.COMPONENTTYPEID FROM PurchaseLot l JOIN PurchaseOrderItem i ON i.PURCHASEORDERITEMID = l.PURCHASEORDERITEMID"
				+ " JOIN ComponentDefinition c ON c.COMPONENTID = i.COMPONENTID WHERE l.PURCHASELOTID = ?", lot))
			{
				Long typeId = ((Number) row[3]).longValue();
				// intValue cuts off fractions, so a lot of 2.5 units makes 2 assets.
				for (int unit = 0; unit < ((Number) row[0]).intValue(); unit++)
				{
					// Numbering starts after the product's current asset count. For example,
					// product "Dell" with 3 assets tries "Dell-4", then "Dell-5", and so on, until
					// no asset has that name in any case.
					long number = CoreDB.longValue("SELECT COUNT(*) FROM Resources WHERE COMPONENTID = ?", row[1]);
					String name;
					do
					{
						name = row[2] + "-" + ++number;
					}
					while (CoreDB.value("SELECT 1 FROM Resources WHERE LOWER(RESOURCENAME) = LOWER(?)", name) != null);
					Long assetId = CoreDB.insert("INSERT INTO Resources (RESOURCENAME, COMPONENTID, ENTITY_ID, RESOURCESTATEID, PURCHASELOTID) VALUES (?, ?, ?, ?, ?) RETURNING RESOURCEID",
						name, row[1], typeId, inStore, lot);
					// Only assets whose type is in the computer hierarchy are collected as
					// received workstations for reconciling.
					if (AssetModuleEntityUtil.getInstance().isComputerHierarchy(typeId))
					{
						workstations.add(String.valueOf(assetId));
					}
				}
			}
		}
		// Scanned workstations are those with a SystemInfo row whose asset has no purchase lot.
		Long scanned = CoreDB.longValue("SELECT COUNT(*) FROM SystemInfo s JOIN Resources r ON r.RESOURCEID = s.WORKSTATIONID WHERE r.PURCHASELOTID IS NULL");
		// Both attributes are set only when there is at least one received workstation and at
		// least one such scanned workstation.
		if (!workstations.isEmpty() && scanned > 0)
		{
			request.setAttribute("openReconcileWindow", String.join(",", workstations));
			request.setAttribute("countOfConflictWS", scanned.intValue());
		}
	}
}
