/*
 * Holds a domain's details: id, name, domain controller, public-domain flag, login name, password,
 * description, account name and agent-mode flag. It also holds list selections and the values of
 * several buttons. Nearly every member is a plain getter and setter. The exceptions are
 * getPassword, which decrypts the stored value through SecurityUtil, and toString, which builds a
 * summary that leaves out the password.
 */
package com.adventnet.servicedesk.asset.form;

import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.security.SecurityUtil;

public class DomainForm extends ActionForm {

	private String id;
	public void setId(String idArg){
		id = idArg;
	}
	public String getId(){
		return id;
	}

	private String name;
	public void setName(String nameArg){
		name = nameArg;
	}
	public String getName(){
		return name;
	}
	private String domainController;
	public void setDomainController(String domainControllerArg){
		domainController = domainControllerArg;
	}
	public String getDomainController(){
		return domainController;
	}
	private String isPublicDomain;
	public void setIsPublicDomain(String isPublicDomainArg){
		isPublicDomain = isPublicDomainArg;
	}
	public String getIsPublicDomain(){
		return isPublicDomain;
	}
	private String loginName;
	public void setLoginName(String loginNameArg){
		loginName = loginNameArg;
	}
	public String getLoginName(){
		return loginName;
	}
	/**
	 * The setter keeps the submitted text exactly. getPassword treats any non-empty stored value
	 * as RSA data to decrypt, so whatever goes in here must be in that form.
	 */
	private String password;
	public void setPassword(String passwordArg){
		this.password = passwordArg;
	}
	/**
	 * This getter decrypts the stored value with RSA on every read and leaves the field as given,
	 * so each read returns the same text. Null and empty values are returned unchanged.
	 * It declares Exception because the decryption call can throw.
	 */
	public String getPassword() throws Exception{
		// Comparing with the empty string while ignoring case matches only the empty string, so a
		// value made only of spaces still goes to decryption.
		if(password != null && !password.equalsIgnoreCase("")){
			return SecurityUtil.getInstance().decryptDataWithRSA(password);
		}
		return password;
	}

	private String description;
	public void setDescription(String descriptionArg){
		description = descriptionArg;
	}
	public String getDescription(){
		return description;
	}

	private String[] selectedList;
	public void setSelectedList(String[] selectedListArg){
		selectedList = selectedListArg;
	}
	public String[] getSelectedList(){
		return selectedList;
	}

	private String cancel;
	public void setCancel(String cancelArg){
		cancel = cancelArg;
	}
	public String getCancel(){
		return cancel;
	}

	/**
	 * No separator comes before "Selected List :", and each id gets a trailing comma. For example,
	 * id "5", name "corp", loginName "admin" and selectedList {"2"} give "Id : 5, name : corp,
	 * Login name : adminSelected List :2,, Cancel button : null". The password and description are
	 * never included.
	 */
	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append("Id : ").append(id).append(", name : ").append(name).append(", Login name : ").append(loginName);
		sb.append("Selected List :");
		if(selectedList != null && selectedList.length > 0){
			for(int i=0;i<selectedList.length;i++){
				sb.append(selectedList[i]).append(",");
			}
		}
		sb.append(", Cancel button : ").append(cancel);
		return sb.toString();
	}

	/**
	 * These five button and div values are independent strings. Nothing here ties them together or
	 * checks that only one of them is set.
	 */
	private String divToShow;
	private String updateButton;
	private String updateAndAddNew;
	private String addButton;
	private String addAndAddNew;

	public String getDivToShow() {
		return this.divToShow;
	}

	public String getAddButton() {
		return this.addButton;
	}

	public String getAddAndAddNew() {
		return this.addAndAddNew;
	}

	public String getUpdateButton() {
		return this.updateButton;
	}

	public String getUpdateAndAddNew() {
		return this.updateAndAddNew;
	}

	public void setDivToShow (String divToShow) {
		this.divToShow = divToShow;
	}

	public void setAddButton(String addButton) {
		this.addButton = addButton;
	}

	public void setAddAndAddNew(String addAndAddNew) {
		this.addAndAddNew = addAndAddNew;
	}

	public void setUpdateButton(String updateButton) {
		this.updateButton = updateButton;
	}

	public void setUpdateAndAddNew(String updateAndAddNew) {
		this.updateAndAddNew = updateAndAddNew;
	}
	
	private String addNew = null;
	public void setAddNew (String addNew) {
		this.addNew = addNew;
	}
	public String getAddNew() {
		return addNew;
	}
	private String element = null;
	public void setElement(String element) {
		this.element = element;
	}
	public String getElement() {
		return element;
	}
	
	private String accountName;

        public void setAccountName(String accountName)
        {
                this.accountName = accountName;
        }

        public String getAccountName()
        {
                return this.accountName;
        }
     /**
      * The agent-mode flag is kept as text, and the code that reads it must interpret the string.
      */
     private String isAgentMode;

        public void setIsAgentMode(String isAgentMode)
        {
                this.isAgentMode = isAgentMode;
        }

        public String getIsAgentMode()
        {
                return this.isAgentMode;
        }
}
