/*
 * Carries the parameters of the contract list view as strings: the selected contract, its status
 * and category, the view name, the newContract, editContract and deleteContract values, and the
 * checked rows. Every field starts null and is set and read only through the accessor pairs the
 * framework uses.
 */
package com.adventnet.servicedesk.contract.form;

import com.calvodex.servicedesk.mvc.ActionForm;

public final class ContractViewForm extends ActionForm {
	private String contractID = null;

	public String getContractID() {
		return contractID;
	}

	public void setContractID(String contractID) {
		this.contractID = contractID;
	}

	private String status = null;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	private String categoryID = null;

	public String getCategoryID() {
		return categoryID;
	}

	public void setCategoryID(String categoryID) {
		this.categoryID = categoryID;
	}

	private String newContract = null;

	public String getNewContract() {
		return newContract;
	}

	public void setNewContract(String newContract) {
		this.newContract = newContract;
	}

	private String editContract = null;

	public String getEditContract() {
		return editContract;
	}

	public void setEditContract(String editContract) {
		this.editContract = editContract;
	}

	private String deleteContract = null;

	public String getDeleteContract() {
		return deleteContract;
	}

	public void setDeleteContract(String deleteContract) {
		this.deleteContract = deleteContract;
	}

	private String viewName = null;

	public String getViewName() {
		return viewName;
	}

	public void setViewName(String viewName) {
		this.viewName = viewName;
	}

	// to hold the selected fields from the view
	private String[] check = null;

	/**
	 * The property is exposed as checkbox while the field is named check, so the request parameter
	 * must be named checkbox; the array reference is stored as passed, without copying.
	 */
	public void setCheckbox(String[] chk) {
		check = chk;
	}

	public String[] getCheckbox() {
		return check;
	}	

}
