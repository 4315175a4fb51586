/*
 * Carries the state of a multi-step user import. This covers connection details (server, domain,
 * login name, password and the isLdaps flag), step and button strings, the selectedOUs array, user
 * attribute values, and a parallel set of Field values under the field-mapping comment. Every
 * accessor only assigns or returns its own field. No method reads another field or validates
 * input. Most fields start as null; the only non-null default is allowNullUpdation, which starts
 * false.
 */
package com.adventnet.servicedesk.setup.form;

import com.calvodex.servicedesk.mvc.ActionForm;

public class ImportADUserForm extends ActionForm {

	/**
	 * These strings are independent, so setting one never clears the others, and an earlier value
	 * stays until it is overwritten.
	 */
	private String step = null;
	private String serverName = null;
	private String domainName = null;
	private String userName = null;
	private String userPassword = null;
	private String submit = null;
	private String cancel = null;
        private String selectOUs = null;
        private String importUser = null;
	/**
	 * This field has no initialiser, so the getter returns null, not an empty array, when nothing
	 * was set.
	 */
	private String[] selectedOUs;
	private String mobile = null;
	private String department = null;
	private String phone = null;
	private String office = null;
	private String email = null;
	private String job = null;
	private String organization=null;
	private String userLogin=null;
	private String reportingTo=null;
	private String employeeid=null;
	/**
	 * groupNames and jsonGroupObject are both plain text; nothing here keeps them consistent with
	 * each other or parses the second one as JSON.
	 */
	private String groupNames=null;
	private String jsonGroupObject=null;
	/**
	 * This boxed Boolean defaults to null, so it has three states, and code that unboxes
	 * getIsLdaps() into a boolean throws NullPointerException while it is still null.
	 */
	private Boolean isLdaps=null;
	
	// Field mapping
	private String mobileField=null;
	private String departmentField=null;
	private String phoneField=null;
	private String officeField=null;
	private String emailField=null;
	private String jobField=null;
	/**
	 * Unlike its siblings, this field has a FieldValue suffix, so its bean property is
	 * reportingToFieldValue, not reportingToField.
	 */
	private String reportingToFieldValue=null;
	private String employeeidField=null;
	
	/**
	 * The no-argument constructor has an empty body, so the field initialisers alone set the
	 * starting state.
	 */
	public ImportADUserForm (){}
	
	public void setStep(String s) {
		this.step = s;
	}
	
	public String getStep() {
		return this.step;
	}
	
	public void setIsLdaps(Boolean s) {
		this.isLdaps = s;
	}
	
	public Boolean getIsLdaps() {
		return this.isLdaps;
	}

	public void setServerName(String s) {
		this.serverName = s;
	}
	
	public String getServerName() {
		return this.serverName;
	}
	
	public void setDomainName(String s) {
		this.domainName = s;
	}
	
	public String getDomainName() {
		return this.domainName;
	}
	
	public void setUserName(String s) {
		this.userName = s;
	}
	
	public String getUserName() {
		return this.userName;
	}
	
	public void setUserPassword(String s) {
		this.userPassword = s;
	}
	
	public String getUserPassword() {
		return this.userPassword;
	}
	
	public void setSubmit(String s) {
		this.submit = s;
	}
	
	public String getSubmit() {
		return this.submit;
	}

	public void setImportUser(String s) {
		this.importUser = s;
	}
	
	public String getImportUser() {
		return this.importUser;
	}
	
	public void setSelectOUs(String s) {
		this.selectOUs = s;
	}
	
	public String getSelectOUs() {
		return this.selectOUs;
	}
	
	public void setCancel(String s){
		this.cancel = s;
	}
	
	public String getCancel(){
		return this.cancel;
	}

	/**
	 * Stores the caller's array reference without copying it, and getSelectedOUs returns that same
	 * reference, so later changes to the array by either side show through both.
	 */
	public void setSelectedOUs(String[] selectedOUsArg){
		this.selectedOUs = selectedOUsArg;
	}
	
	public String[] getSelectedOUs(){
		return this.selectedOUs;
	}
	
	public void setPhone(String s) {
		this.phone = s;
	}
	
	public String getPhone() {
		return this.phone;
	}
	
	public void setOffice(String s) {
		this.office = s;
	}
	
	public String getOffice() {
		return this.office;
	}
	
	public void setDepartment(String s) {
		this.department = s;
	}
	
	public String getDepartment() {
		return this.department;
	}
	
	public void setEmail(String s) {
		this.email = s;
	}
	
	public String getEmail() {
		return this.email;
	}
	
	public void setMobile(String s) {
		this.mobile = s;
	}
	
	public String getMobile() {
		return this.mobile;
	}
	
	public void setJob(String s) {
		this.job = s;
	}
	
	public String getJob() {
		return this.job;
	}

	public String getReportingTo() {
		return reportingTo;
	}

	public void setReportingTo(String reportingTo) {
		this.reportingTo = reportingTo;
	}
	
	public void setEmployeeid(String s) {
		this.employeeid = s;
	}
	
	public String getEmployeeid() {
		return this.employeeid;
	}

	public void setOrganization(String s) {
		this.organization = s;
	}
	
	public String getOrganization() {
		return this.organization;
	}
	
	public void setMobileField(String s) {
		this.mobileField = s;
	}
	
	public String getMobileField() {
		return this.mobileField;
	}
	
	public void setDepartmentField(String s) {
		this.departmentField = s;
	}
	
	public String getDepartmentField() {
		return this.departmentField;
	}
	
	public void setPhoneField(String s) {
		this.phoneField = s;
	}
	
	public String getPhoneField() {
		return this.phoneField;
	}
	
	public void setOfficeField(String s) {
		this.officeField = s;
	}
	
	public String getOfficeField() {
		return this.officeField;
	}
	
	public void setEmailField(String s) {
		this.emailField = s;
	}
	
	public String getEmailField() {
		return this.emailField;
	}
	
	public void setJobField(String s) {
		this.jobField = s;
	}
	
	public String getJobField() {
		return this.jobField;
	}

	public String getReportingToFieldValue() {
		return reportingToFieldValue;
	}

	public void setReportingToFieldValue(String reportingToFieldValue) {
		this.reportingToFieldValue = reportingToFieldValue;
	}
	
	public void setEmployeeidField(String s) {
		this.employeeidField = s;
	}
	
	public String getEmployeeidField() {
		return this.employeeidField;
	}
	
	/**
	 * Although it is declared after the other fields, it is still initialised when the object is
	 * built; false is autoboxed to Boolean.FALSE. The setter accepts null, after which
	 * getAllowNullUpdation returns null and unboxing it throws.
	 */
	private Boolean allowNullUpdation = false;

public void setAllowNullUpdation(  Boolean  allowNullUpdation ) {
	this.allowNullUpdation = allowNullUpdation;
}

public Boolean getAllowNullUpdation(){

	return this.allowNullUpdation;

}

	public void setUserLogin(String s) {
		this.userLogin = s;
	}
	
	public String getUserLogin() {
		return this.userLogin;
	}

	public void setGroupNames(String s) {
		this.groupNames = s;
	}
	
	public String getGroupNames() {
		return this.groupNames;
	}

	public void setJsonGroupObject(String s) {
		this.jsonGroupObject = s;
	}
	
	public String getJsonGroupObject() {
		return this.jsonGroupObject;
	}

}
