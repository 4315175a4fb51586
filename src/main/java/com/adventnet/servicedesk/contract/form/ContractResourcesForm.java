/*
 * Holds the request fields of a contract's resource page as plain strings, plus a string array for
 * the selected check boxes. Nothing here parses or validates, so counts, IDs and modes all reach
 * callers as raw text or null. The class extends the framework's ActionForm, which fills and reads
 * it through these getter and setter pairs, so each property name must match a request parameter
 * name.
 */
package com.adventnet.servicedesk.contract.form;

import com.calvodex.servicedesk.mvc.ActionForm;

public class ContractResourcesForm extends ActionForm 
{
	private String searchString;
	private String search;
	/**
	 * Stays null until setCheckbox is called, so readers must handle null rather than expect an
	 * empty array.
	 */
	private String[] checkbox = null;
	private String addResources;
	/**
	 * Kept as text like every other field here; callers must parse the count themselves and handle
	 * null or non-numeric input.
	 */
	private String itemsCount;
	private String viewResources;
	private String productType;
	private String products;
	private String resourceIDs;
	private String contractID;
	private String mode;

	public void setSearchString(String searchString)
	{
		this.searchString = searchString;
	}

	public String getSearchString()
	{
		return searchString;
	}

	public void setSearch(String search)
	{
		this.search = search;
	}

	public String getSearch()
	{
		return search;
	}

	public String[] getCheckbox() {
		return checkbox;
	}

	public void setCheckbox(String[] checkbox) {
		this.checkbox = checkbox;
	}

	public String getAddResources() {
		return addResources;
	}

	public void setAddResources(String addResources) {
		this.addResources = addResources;
	}

	public String getItemsCount() {
		return itemsCount;
	}

	public void setItemsCount(String itemsCount) {
		this.itemsCount = itemsCount;
	}

	public String getViewResources() {
		return viewResources;
	}

	public void setViewResources(String viewResources) {
		this.viewResources = viewResources;
	}

	public void setProductType(String productTypeArg)
	{
		this.productType = productTypeArg;
	}

	public String getProductType()
	{
		return this.productType;
	}

	public void setProducts(String productsArg)
	{
		this.products = productsArg;
	}

	public String getProducts()
	{
		return this.products;
	}

	public void setResourceIDs(String resourceIDsArg)
	{
		this.resourceIDs = resourceIDsArg;
	}

	public String getResourceIDs()
	{
		return this.resourceIDs;
	}

	public void setContractID(String contractIDArg)
	{
		this.contractID = contractIDArg;
	}

	public String getContractID()
	{
		return this.contractID;
	}

	public void setMode(String modeArg)
	{
		this.mode = modeArg;
	}

	public String getMode()
	{
		return this.mode;
	}

}
