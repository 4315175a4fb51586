/*
 * Holds a hotfix list view's delete button value and its checked row values, stored and returned
 * as given.
 */
package com.adventnet.servicedesk.asset.form;

import com.calvodex.servicedesk.mvc.ActionForm;

public class HotfixListViewForm extends ActionForm  {

	private String delete;

	public void setDelete(String deleteArg){
		delete =  deleteArg ;
	}

	public String getDelete(){
		return delete;
	}

	private String[] checkbox;

	public void setCheckbox(String[] selectedListArg){
		checkbox = selectedListArg;
	}

	public String[] getCheckbox(){
		return checkbox;
	}
}
