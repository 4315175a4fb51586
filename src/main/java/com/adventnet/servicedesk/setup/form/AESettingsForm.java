/*
 * Holds request values for a settings page as a plain bean: each private field has a matching
 * getter and setter that store and return it with no checks or conversion. Most fields are strings
 * that start null; the compliance scheduling flag starts false and the time period starts at 5.
 */
package com.adventnet.servicedesk.setup.form;

import com.calvodex.servicedesk.mvc.ActionForm;

import java.util.Vector;

public class AESettingsForm extends ActionForm {

	/**
	 * The setter keeps the Vector reference it is given, so later changes made through that
	 * reference show up through the getter.
	 */
	private Vector invalidServiceTagList=null;
	
	public void setInvalidServiceTagList(Vector invalidList) {
		this.invalidServiceTagList=invalidList;
	}
	public Vector getInvalidServiceTagList(){
		return invalidServiceTagList;
	}

	/**
	 * Kept as the raw submitted string; nothing here parses or checks it, and the same holds for
	 * the other string fields.
	 */
	private String save;

	public String getSave() {
		return save;
	}

	public void setSave(String save) {
		this.save = save;
	}
	private String selectedServiceTag = null;
	
	public String getSelectedServiceTag() {
		return selectedServiceTag;
	}

	public void setSelectedServiceTag(String selectedServiceTag) {
		this.selectedServiceTag = selectedServiceTag;
	}
	
	private String serviceTagString = null;

	public String getServiceTagString() {
		return serviceTagString;
	}

	public void setServiceTagString(String serviceTagString) {
		this.serviceTagString = serviceTagString;
	}

	private String macAddressCheckEnabled = null;

	public String getMacAddressCheckEnabled() {
		return macAddressCheckEnabled;
	}

	public void setMacAddressCheckEnabled(String macAddressCheckEnabled) {
		this.macAddressCheckEnabled = macAddressCheckEnabled;
	}
	private String oidParams = null;

	public String getOidParams() {
		return oidParams;
	}

	public void setOidParams(String oidParams) {
		this.oidParams = oidParams;
	}

	private String excludeDeviceSave = null;
	
	public String getExcludeDeviceSave() {
		return excludeDeviceSave;
	}

	public void setExcludeDeviceSave(String excludeDeviceSave) {
		this.excludeDeviceSave = excludeDeviceSave;
	}
	private String excludeListString = null;

	public String getExcludeListString() {
		return excludeListString;
	}

	public void setExcludeListString(String excludeListString) {
		this.excludeListString = excludeListString;
	}
	private String scanFromExclude = null;

	public String getScanFromExclude() {
		return scanFromExclude;
	}

	public void setScanFromExclude(String scanFromExclude) {
		this.scanFromExclude = scanFromExclude;
	}

	private boolean scheduleComplianceCalculation = false;

	public boolean isScheduleComplianceCalculation() {
		return scheduleComplianceCalculation;
	}

	public void setScheduleComplianceCalculation(boolean scheduleComplianceCalculation) {
		this.scheduleComplianceCalculation = scheduleComplianceCalculation;
	}
	
	/**
	 * Boxed Integer: a new form holds 5, but setTimePeriod(null) leaves it null, so code that
	 * unboxes it must allow for that.
	 */
	private Integer timePeriod=5;

	public Integer getTimePeriod() {
		return timePeriod;
	}

	public void setTimePeriod(Integer timePeriod) {
		this.timePeriod = timePeriod;
	}

	private String unitOfTime = null;

	public String getUnitOfTime() {
		return unitOfTime;
	}

	public void setUnitOfTime(String unitOfTime) {
		this.unitOfTime = unitOfTime;
	}
  

}
