/*
 * Holds six independent String values: an item list, two elements, a criteria, a selected value
 * and a resource type. Each is declared just above its own getter and setter and is null until
 * set. The class is final, so it cannot be subclassed.
 */
package com.adventnet.servicedesk.setup.form;

import com.calvodex.servicedesk.mvc.ActionForm;

public final class DynamicGroupPopUpForm extends ActionForm {
    	private String itemList = null;
	public String getItemList()
	{
		return itemList;
	}
	public void setItemList(String itemList)
	{
		this.itemList=itemList;
	}
	
	private String element1 = null;
	public String getElement1() {
		return element1;
	}

	public void setElement1(String element1) {
		this.element1 = element1;
	}
	
	private String element2 = null;
	public String getElement2() {
		return element2;
	}

	public void setElement2(String element2) {
		this.element2 = element2;
	}
	
	private String criteria = null;
	public String getCriteria() {
		return criteria;
	}

	public void setCriteria(String criteria) {
		this.criteria = criteria;
	}
	
	/**
	 * Nothing links selVal to itemList, so a selected value is stored whether or not it appears in
	 * the list.
	 */
	private String selVal = null;
	public String getSelVal() {
		return selVal;
	}

	public void setSelVal(String selVal) {
		this.selVal = selVal;
	}
	private String resourceType = null;
	   
    public String getResourceType(){
	   return resourceType;
    }

    public void setResourceType(String resourceType){
	   this.resourceType= resourceType;
    }
}
