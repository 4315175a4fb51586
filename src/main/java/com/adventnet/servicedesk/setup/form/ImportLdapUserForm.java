/*
 * Holds settings for reading users from an LDAP directory, along with the values picked during an
 * import. These include the server, an id, a user name and password, base DN, search filter,
 * attribute names, a type code, a secured flag, step and button strings, a checkbox array and user
 * attribute values. Accessors only assign or return their own field. Five fields start with
 * defaults instead of null, and each default stays until its setter is called.
 */
package com.adventnet.servicedesk.setup.form;

import com.calvodex.servicedesk.mvc.ActionForm;

public class ImportLdapUserForm extends ActionForm {

	private String step = null;
	private String[] check = null;
	private String domainController = null;
	private String ldapId = null;
	private String securityAuthentication = null;
	private String userName = null;
	private String userPassword = null;
	private String baseDn = null;
	private String searchFilter = null;
	/**
	 * Defaults to the class name of the JDK's JNDI LDAP context factory; passing null to the
	 * setter replaces the default with null rather than restoring it.
	 */
	private String initialContextFactory = "com.sun.jndi.ldap.LdapCtxFactory";
	/**
	 * These are the default attribute names for login, mail and distinguished name. A setter
	 * overwrites them, and nothing here falls back to the default when an empty or null value is
	 * set.
	 */
	private String loginAttribute = "samAccountName";
	private String mailAttribute = "mail";
	private String dnAttribute = "distinguishedName";
	/**
	 * The type code is kept as text with a preset value, and no code here checks it against a
	 * fixed set.
	 */
	private String ldapType = "1";
	/**
	 * isSecured is a String, not a boolean, so any text counts as a value and null means unset.
	 */
	private String isSecured = null;
        private String ldapDomainName = null;
	private String submit = null;
	private String submitImport = null;
	private String cancel = null;
	private String mobile = null;
	private String department = null;
	private String phone = null;
	private String office = null;
	private String email = null;
	private String job = null;
	
	public ImportLdapUserForm (){}
	
	public void setStep(String s) {
		this.step = s;
	}
	
	public String getStep() {
		return this.step;
	}
	
	/**
	 * The bean property is named checkbox although the field is check, so setCheckbox and
	 * getCheckbox must keep that name for the property to be found. The array is stored and
	 * returned by reference.
	 */
	public void setCheckbox(String[] chk) {
		this.check = chk;
	}
	
	public String[] getCheckbox() {
		return this.check;
	}
	
	public void setLdapId(String s) {
		this.ldapId = s;
	}
	
	public String getLdapId() {
		return this.ldapId;
	}
	
	public void setDomainController(String s) {
		this.domainController = s;
	}
	
	public String getDomainController() {
		return this.domainController;
	}
	
	public void setSecurityAuthentication(String s) {
		this.securityAuthentication = s;
	}
	
	public String getSecurityAuthentication() {
		return this.securityAuthentication;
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
	
	public void setSubmitImport(String s) {
		this.submitImport = s;
	}
	
	public String getSubmitImport() {
		return this.submitImport;
	}
	
	public void setSubmit(String s) {
		this.submit = s;
	}
	
	public String getSubmit() {
		return this.submit;
	}
	
	public void setBaseDn(String s) {
		this.baseDn = s;
	}
	
	public String getBaseDn() {
		return this.baseDn;
	}
	
	public void setSearchFilter(String s) {
		this.searchFilter = s;
	}
	
	public String getSearchFilter() {
		return this.searchFilter;
	}
	
	public void setInitialContextFactory(String s){
		this.initialContextFactory = s;
	}

	public String getInitialContextFactory(){
		return this.initialContextFactory;
	}
	
	public void setLoginAttribute(String s){
		this.loginAttribute = s;
	}

	public String getLoginAttribute(){
		return this.loginAttribute;
	}
	
	public void setMailAttribute(String s){
		this.mailAttribute = s;
	}

	public String getMailAttribute(){
		return this.mailAttribute;
	}
	
	public void setDnAttribute(String s){
		this.dnAttribute = s;
	}

	public String getDnAttribute(){
		return this.dnAttribute;
	}
	
	public void setLdapType(String s){
		this.ldapType = s;
	}

	public String getLdapType(){
		return this.ldapType;
	}
	
	public void setIsSecured(String s){
		this.isSecured = s;
	}

	public String getIsSecured(){
		return this.isSecured;
	}
	
        public void setCancel(String s){
		this.cancel = s;
	}
	
	public String getCancel(){
		return this.cancel;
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
		
	/**
	 * Declared beside its accessors rather than with the other fields, but like them it is null
	 * until set.
	 */
	private String accountName = null;
	public void setAccountName(String accountName)
	{
		this.accountName=accountName;
	}
	
	public String getAccountName()
	{
		return this.accountName;
	}

        public void setLdapDomainName(String ldapDName)
        {
                this.ldapDomainName=ldapDName;
        }

        public String getLdapDomainName()
        {
                return this.ldapDomainName;
        }
}
