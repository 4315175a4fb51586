/*
 * Bean for API settings: three flags that start false, two fetch sizes that start at -1, a
 * null-replacement text that starts as "(empty)", and a date format that starts null, each with a
 * plain setter and getter.
 */
package com.adventnet.servicedesk.setup.form;

import com.calvodex.servicedesk.mvc.ActionForm;

public class APIForm extends ActionForm {

	/**
	 * Boolean.FALSE is unboxed into the primitive, so the default is simply false; the other two
	 * flags work the same way.
	 */
	private boolean allowAPI = Boolean.FALSE;

	public void setAllowAPI(boolean allowAPI) {
		this.allowAPI = allowAPI;
	}

	public boolean isAllowAPI() {
		return allowAPI;
	}

	private boolean logAPI = Boolean.FALSE;

	public void setLogAPI(boolean logAPI) {
		this.logAPI = logAPI;
	}

	public boolean isLogAPI() {
		return logAPI;
	}
	
	private boolean allowAPIRegistration = Boolean.FALSE;

	public void setAllowAPIRegistration(boolean allowAPIRegistration) {
		this.allowAPIRegistration = allowAPIRegistration;
	}

	public boolean isAllowAPIRegistration() {
		return allowAPIRegistration;
	}

	/**
	 * Stays -1 until a setter stores a value; fetchFieldSize has the same default.
	 */
	private int fetchRecordSize = -1;

	public void setFetchRecordSize(int fetchRecordSize) {
		this.fetchRecordSize = fetchRecordSize;
	}

	public int getFetchRecordSize() {
		return fetchRecordSize;
	}

	private int fetchFieldSize = -1;

	public void setFetchFieldSize(int fetchFieldSize) {
		this.fetchFieldSize = fetchFieldSize;
	}

	public int getFetchFieldSize() {
		return fetchFieldSize;
	}

	private String replaceNullAs = "(empty)";

	public void setReplaceNullAs(String replaceNullAs) {
		this.replaceNullAs = replaceNullAs;
	}

	public String getReplaceNullAs() {
		return replaceNullAs;
	}
	
	private String dateFormat = null;

	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}

	public String getDateFormat() {
		return dateFormat;
	}

}
