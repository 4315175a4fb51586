/*
 * Carries the purchase order page's input to POUtil.updatePurchaseOrder, which checks name, vendor
 * and items and stores the rest. The items come as three arrays matched by index: itemName[i] is
 * ordered quantity[i] times at price[i], where a missing quantity counts as 1 and a missing price
 * as 0. dateRequired is epoch milliseconds or yyyy-MM-dd, and requestIds supply product, service
 * and category for items named like the requests' items.
 */
package com.adventnet.servicedesk.purchase.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * Form of the purchase order page (PurchaseOrderAction): the order's fields, its items (itemName,
 * quantity and price, one entry per item), the requester by name (reqName) and the purchase
 * requests the order is raised for (requestIds).
 */
public final class PurchaseOrderForm extends ActionForm
{
	private String poName;
	private String poCustomID;
	private Long vendorID;
	/**
	 * Matched case-insensitively against active users' first names; no match leaves the order
	 * without requester.
	 */
	private String reqName;
	private String dateRequired;
	private String shipTo;
	private String billTo;
	private Long siteID;
	private Long costCenter;
	private Long[] requestIds;
	private String[] itemName;
	private Double[] quantity;
	private Double[] price;

	public String getPoName() { return poName; }
	public void setPoName(String poName) { this.poName = poName; }
	public String getPoCustomID() { return poCustomID; }
	public void setPoCustomID(String poCustomID) { this.poCustomID = poCustomID; }
	public Long getVendorID() { return vendorID; }
	public void setVendorID(Long vendorID) { this.vendorID = vendorID; }
	public String getReqName() { return reqName; }
	public void setReqName(String reqName) { this.reqName = reqName; }
	public String getDateRequired() { return dateRequired; }
	public void setDateRequired(String dateRequired) { this.dateRequired = dateRequired; }
	public String getShipTo() { return shipTo; }
	public void setShipTo(String shipTo) { this.shipTo = shipTo; }
	public String getBillTo() { return billTo; }
	public void setBillTo(String billTo) { this.billTo = billTo; }
	public Long getSiteID() { return siteID; }
	public void setSiteID(Long siteID) { this.siteID = siteID; }
	public Long getCostCenter() { return costCenter; }
	public void setCostCenter(Long costCenter) { this.costCenter = costCenter; }
	public Long[] getRequestIds() { return requestIds; }
	public void setRequestIds(Long[] requestIds) { this.requestIds = requestIds; }
	public String[] getItemName() { return itemName; }
	public void setItemName(String[] itemName) { this.itemName = itemName; }
	public Double[] getQuantity() { return quantity; }
	public void setQuantity(Double[] quantity) { this.quantity = quantity; }
	public Double[] getPrice() { return price; }
	public void setPrice(Double[] price) { this.price = price; }
}
