/*
 * Stores a step and a site id as strings, both null until set.
 */
package com.adventnet.servicedesk.setup.form;

import com.calvodex.servicedesk.mvc.ActionForm;

import java.util.logging.Logger;

public class ImportUserForm extends ActionForm {
        private static Logger logger = Logger.getLogger(ImportUserForm.class.getName());

	/**
	 * These fields are package-private, so classes in this package can read or write them directly
	 * without the accessors.
	 */
	String step = null;
	String siteId = null;
	
	public void setStep(String sn){
		this.step = sn;
	}
	
	public String getStep(){
		return this.step;
	}

	public void setSiteId(String siteId){
		this.siteId = siteId;
	}

	public String getSiteId(){
		return this.siteId;
	}
}
