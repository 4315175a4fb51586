/*
 * Holds the parameters a purchase request page submits, as plain properties with no checks or
 * defaults beyond Java's: ids and arrays start null, flags false.
 */
package com.calvodex.servicedesk.purchase.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * Form of the purchase request pages (PurchaseRequestAction): the requests, service requests, order, vendor, items and technicians that a task names.
 */
public class PurchaseRequestForm extends ActionForm
{
	private Long requestId;

	public Long getRequestId()
	{
		return requestId;
	}

	public void setRequestId(Long requestId)
	{
		this.requestId = requestId;
	}

	/**
	 * Separate from requestId: setting one leaves the other unchanged. The getter returns the
	 * stored array itself, not a copy, so writes to its elements change the form.
	 */
	private Long[] requestIds;

	public Long[] getRequestIds()
	{
		return requestIds;
	}

	public void setRequestIds(Long[] requestIds)
	{
		this.requestIds = requestIds;
	}

	private Long serviceRequestId;

	public Long getServiceRequestId()
	{
		return serviceRequestId;
	}

	public void setServiceRequestId(Long serviceRequestId)
	{
		this.serviceRequestId = serviceRequestId;
	}

	/**
	 * Like requestIds, independent of the single serviceRequestId and returned without copying.
	 */
	private Long[] serviceRequestIds;

	public Long[] getServiceRequestIds()
	{
		return serviceRequestIds;
	}

	public void setServiceRequestIds(Long[] serviceRequestIds)
	{
		this.serviceRequestIds = serviceRequestIds;
	}

	private Long purchaseOrderId;

	public Long getPurchaseOrderId()
	{
		return purchaseOrderId;
	}

	public void setPurchaseOrderId(Long purchaseOrderId)
	{
		this.purchaseOrderId = purchaseOrderId;
	}

	private Long vendorId;

	public Long getVendorId()
	{
		return vendorId;
	}

	public void setVendorId(Long vendorId)
	{
		this.vendorId = vendorId;
	}

	/**
	 * Items are given by name as text, not by id; null until set.
	 */
	private String[] itemNames;

	public String[] getItemNames()
	{
		return itemNames;
	}

	public void setItemNames(String[] itemNames)
	{
		this.itemNames = itemNames;
	}

	private Long productTypeId;

	public Long getProductTypeId()
	{
		return productTypeId;
	}

	public void setProductTypeId(Long productTypeId)
	{
		this.productTypeId = productTypeId;
	}

	/**
	 * Returned without copying, like the other arrays.
	 */
	private Long[] technicianIds;

	public Long[] getTechnicianIds()
	{
		return technicianIds;
	}

	public void setTechnicianIds(Long[] technicianIds)
	{
		this.technicianIds = technicianIds;
	}

	/**
	 * Defaults to false, so the creation notification stays off unless the page sets it.
	 */
	private boolean prCreationNotificationEnabled;

	public boolean isPRCreationNotificationEnabled()
	{
		return prCreationNotificationEnabled;
	}

	public void setPRCreationNotificationEnabled(boolean prCreationNotificationEnabled)
	{
		this.prCreationNotificationEnabled = prCreationNotificationEnabled;
	}

	/**
	 * Also false unless set; nothing in this class ties it to the other fields.
	 */
	private boolean sectionLoad;

	public boolean isSectionLoad()
	{
		return sectionLoad;
	}

	public void setSectionLoad(boolean sectionLoad)
	{
		this.sectionLoad = sectionLoad;
	}
}
