/*
 * Carries the values of the contract definition page between request and action as a plain bean
 * with one getter and setter per field. Every single-valued field is a String, so ids, dates and
 * prices arrive unparsed, and any conversion or validation is left to the code that reads the
 * form. All fields start as null and stay so until their setter runs, so readers must expect null
 * for anything the page did not send. Additional fields go through getUdf and setUdf, which share
 * one map keyed by column name.
 */
package com.adventnet.servicedesk.contract.form;

import com.calvodex.servicedesk.mvc.ActionForm;

import java.util.HashMap;
import java.util.Map;

/**
 * Form of the contract definition page (ContractDefAction): the contract's fields, its assets
 * (selectedAssets, resource ids), the technicians to notify (notifyTo) and the days before expiry
 * to notify them (notifyBefore). The additional fields are kept by column name (udf_&lt;COLUMN&gt;).
 */
public final class ContractDefForm extends ActionForm {
	/**
	 * Kept as text, and nothing here checks that it is numeric, so a reader that parses it must
	 * handle null or malformed values.
	 */
	private String contractID = null;

	public String getContractID() {
		return contractID;
	}

	public void setContractID(String contractID) {
		this.contractID = contractID;
	}

	private String contractName = null;

	public String getContractName() {
		return contractName;
	}

	public void setContractName(String contractName) {
		this.contractName = contractName;
	}

	private String custContractID = null;

	public String getCustContractID() {
		return custContractID;
	}

	public void setCustContractID(String custContractID) {
		this.custContractID = custContractID;
	}

	private String supportDetails = null;

	public String getSupportDetails() {
		return supportDetails;
	}

	public void setSupportDetails(String supportDetails) {
		this.supportDetails = supportDetails;
	}

	private String status = null;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	private String comments = null;

	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	private String parentID = null;

	public String getParentID() {
		return parentID;
	}

	public void setParentID(String parentID) {
		this.parentID = parentID;
	}

	private String vendorID = null;

	public String getVendorID() {
		return vendorID;
	}

	public void setVendorID(String vendorID) {
		this.vendorID = vendorID;
	}

	private String categoryID = null;

	public String getCategoryID() {
		return categoryID;
	}

	public void setCategoryID(String categoryID) {
		this.categoryID = categoryID;
	}

	/**
	 * The price is held exactly as typed, for example "1,200.50", so any number parsing and its
	 * failures belong to the reader.
	 */
	private String totalPrice = null;

	public String getTotalPrice() {
		return totalPrice;
	}

	public void setTotalPrice(String totalPrice) {
		this.totalPrice = totalPrice;
	}

	/**
	 * Both dates are unparsed strings, and the form does not check that fromDate falls before
	 * toDate.
	 */
	private String fromDate = null;

	public String getFromDate() {
		return fromDate;
	}

	public void setFromDate(String fromDate) {
		this.fromDate = fromDate;
	}

	private String toDate = null;

	public String getToDate() {
		return toDate;
	}

	public void setToDate(String toDate) {
		this.toDate = toDate;
	}

	private String createdTime = null;

	public String getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(String createdTime) {
		this.createdTime = createdTime;
	}

	private String currentDate = null;

	public String getCurrentDate() {
		return currentDate;
	}

	public void setCurrentDate(String currentDate) {
		this.currentDate = currentDate;
	}

	private String contractMode = null;

	public String getContractMode() {
		return contractMode;
	}

	public void setContractMode(String contractMode) {
		this.contractMode = contractMode;
	}

	private String renewCheckbox = null;

	public String getRenewCheckbox() {
		return renewCheckbox;
	}

	public void setRenewCheckbox(String renewCheckbox) {
		this.renewCheckbox = renewCheckbox;
	}

	private String oldContractID = null;

	public String getOldContractID() {
		return oldContractID;
	}

	public void setOldContractID(String oldContractID) {
		this.oldContractID = oldContractID;
	}

	private String checkboxNotify = null;

	public String getCheckboxNotify() {
		return checkboxNotify;
	}

	public void setCheckboxNotify(String checkboxNotify) {
		this.checkboxNotify = checkboxNotify;
	}

	private String notifyMailIds = null;

	public String getNotifyMailIds() {
		return notifyMailIds;
	}

	public void setNotifyMailIds(String notifyMailIds) {
		this.notifyMailIds = notifyMailIds;
	}

	private String addContract = null;

	public String getAddContract() {
		return addContract;
	}

	public void setAddContract(String addContract) {
		this.addContract = addContract;
	}

	private String updateContract = null;

	public String getUpdateContract() {
		return updateContract;
	}

	public void setUpdateContract(String updateContract) {
		this.updateContract = updateContract;
	}

	/**
	 * Multi-valued fields use arrays that stay null, not empty, when no value was set.
	 */
	private String[] checkbox = null;

	public String[] getCheckbox() {
		return checkbox;
	}

	/**
	 * Stores the caller's array itself, so a later change to that array shows through getCheckbox;
	 * the same holds for the other array setters.
	 */
	public void setCheckbox(String[] checkbox) {
		this.checkbox = checkbox;
	}

	private String[] notifyBefore = null;

	public String[] getNotifyBefore() {
		return notifyBefore;
	}

	public void setNotifyBefore(String[] notifyBefore) {
		this.notifyBefore = notifyBefore;
	}

	private String[] notifyTo = null;

	public String[] getNotifyTo() {
		return notifyTo;
	}

	public void setNotifyTo(String[] notifyTo) {
		this.notifyTo = notifyTo;
	}

	private String[] selectedAssets = null;

	public String[] getSelectedAssets() {
		return selectedAssets;
	}

	public void setSelectedAssets(String[] selectedAssets) {
		this.selectedAssets = selectedAssets;
	}

	/**
	 * Created once per form and never replaced, so every additional field of this instance lives
	 * in this one map.
	 */
	private final Map<String, String> udf = new HashMap<>();

	/**
	 * Returns null for a column that was never set, and also for one set to null, since
	 * HashMap.get does not tell those apart.
	 */
	public String getUdf(String column) {
		return udf.get(column);
	}

	/**
	 * A second call for the same column replaces the first value: setting "X" to "a" and then to
	 * "b" leaves "b".
	 */
	public void setUdf(String column, String value) {
		udf.put(column, value);
	}
}
