/*
 * Stores a large set of values as String properties, plus one Boolean, each written by a plain
 * setter and returned unchanged by its getter, with no parsing, trimming or checks. The values
 * fall into groups: a file name and path, person and contact fields, site and account, the
 * numbered udf_char, udf_long and udf_date fields, a step marker, import data, a login name and
 * password, a date format, and the moveAssetsAlso switch. Nothing links one field to another, so
 * any conversion of these strings happens in the code that reads them.
 */
package com.adventnet.servicedesk.setup.form;

import com.calvodex.servicedesk.mvc.ActionForm;

import java.util.logging.Logger;

public class ConfirmImportForm extends ActionForm {
    private static Logger logger = Logger.getLogger(ConfirmImportForm.class.getName());
    /**
     * Fields have no access modifier, so classes in the same package can read and write them
     * directly, bypassing the accessors.
     */
    String fileName =null;
    String filePath =null;
    String displayName = null;
    String firstName = null;
    String middleName = null;
    String lastName = null;
    String empId = null;
    String emailId = null;
    String phone = null;
    String mobile = null;
    String department = null;
    String office = null;
    String userDomain = null;
    String jobTitle = null;
    /**
     * The udf_char fields are declared out of numeric order around siteId and account, but each is
     * a separate field with its own accessor pair.
     */
    String udf_char1 = null;
    String udf_char2 = null;
    String udf_char3 = null;
    String udf_char4 = null;
    String udf_char5 = null;
    String udf_char6 = null;
    String siteId = null;
    String account = null;
    String udf_char7 = null;
    String udf_char8 = null;
    String udf_char9 = null;
    String udf_char10 = null;
    String udf_char11 = null;
    String udf_char12 = null;
    /**
     * The udf_long and udf_date fields are Strings too, so a value that is not a number or a date
     * is stored without complaint.
     */
    String udf_long1 = null;
    String udf_long2 = null;
    String udf_long3 = null;
    String udf_long4 = null;
    String udf_date1 = null;
    String udf_date2 = null;
    String udf_date3 = null;
    String udf_date4 = null;
    /**
     * step is free text set and read by callers; this class neither advances nor checks it.
     */
    String step = null;
    String importData = null;
    /**
     * login backs the userName property through setUserName and getUserName, so there is no
     * property named login.
     */
    String login = null;
    String password = null;
	/**
	 * Only stored; no date is parsed or formatted with it in this class.
	 */
	String dateFormat=null;
    
    public void setSiteId(String s){
    	siteId = s;
    }
    public String getSiteId(){
    	return siteId;
    }
    public void setAccount(String  acc){
    	account = acc;
    }
    public String getAccount(){
    	return account;
    }
    /**
     * fileName and filePath are independent; neither setter derives one from the other.
     */
    public void setFileName( String s ){
    	fileName = s;
    }
    public String getFileName(){
    	return fileName;
    }
    public void setUserDomain( String s){
    	userDomain =s;
    }
    public String getUserDomain(){
    	return userDomain;
    }
    public void setFilePath( String s){
    	filePath = s;
    }
    public String getFilePath(){
    	return filePath;
    }
    public void setDisplayName( String s){
    	displayName = s;
    }
    public String getDisplayName(){
    	return displayName;
    }
    public void setFirstName( String s){
    	firstName = s;
    }
    public String getFirstName(){
    	return firstName;
    }
    public void setMiddleName( String s){
    	middleName = s;
    }
    public String getMiddleName(){
    	return middleName;
    }
    public void setLastName( String s){
    	lastName = s;
    }
    public String getLastName(){
    	return lastName;
    }
    public void setEmpId( String s){
    	empId = s;
    }
    public String getEmpId(){
    	return empId;
    }
    public void setEmailId( String s){
    	emailId = s;
    }
    public String getEmailId(){
    	return emailId;
    }
    public void setPhone( String s){
    	phone = s;
    }
    public String getPhone(){
    	return phone;
    }
    public void setMobile( String s){
    	mobile = s;
    }
    public String getMobile(){
    	return mobile;
    }
    public void setDepartment( String s){
    	department = s;
    }
    public String getDepartment(){
    	return department;
    }
    public void setOffice( String s){
    	office = s;
    }
    public String getOffice(){
    	return office;
    }
    public void setJobTitle( String s){
    	jobTitle = s;
    }
    public String getJobTitle(){
    	return jobTitle;
    }
    public void setUdf_char1( String s){
    	udf_char1 = s;
    }
    public String getUdf_char1(){
    	return udf_char1;
    }
    public void setUdf_char2( String s){
    	udf_char2 = s;
    }
    public String getUdf_char2(){
    	return udf_char2;
    }
    public void setUdf_char3( String s){
    	udf_char3 = s;
    }
    public String getUdf_char3(){
    	return udf_char3;
    }
    public void setUdf_char4( String s){
    	udf_char4 = s;
    }
    public String getUdf_char4(){
    	return udf_char4;
    }
    public void setUdf_char5( String s){
    	udf_char5 = s;
    }
    public String getUdf_char5(){
    	return udf_char5;
    }
    public void setUdf_char6( String s){
    	udf_char6 = s;
    }
    public String getUdf_char6(){
    	return udf_char6;
    }
    public void setUdf_char7( String s){
    	udf_char7 = s;
    }
    public String getUdf_char7(){
    	return udf_char7;
    }
    public void setUdf_char8( String s){
    	udf_char8 = s;
    }
    public String getUdf_char8(){
    	return udf_char8;
    }
    public void setUdf_char9( String s){
    	udf_char9 = s;
    }
    public String getUdf_char9(){
    	return udf_char9;
    }
    public void setUdf_char10( String s){
    	udf_char10 = s;
    }
    public String getUdf_char10(){
    	return udf_char10;
    }
    public void setUdf_char11( String s){
    	udf_char11 = s;
    }
    public String getUdf_char11(){
    	return udf_char11;
    }
    public void setUdf_char12( String s){
    	udf_char12 = s;
    }
    public String getUdf_char12(){
    	return udf_char12;
    }
    public void setUdf_long1( String s){
    	udf_long1 = s;
    }
    public String getUdf_long1(){
    	return udf_long1;
    }
    public void setUdf_long2( String s){
    	udf_long2 = s;
    }
    public String getUdf_long2(){
    	return udf_long2;
    }
    public void setUdf_long3( String s){
    	udf_long3 = s;
    }
    public String getUdf_long3(){
    	return udf_long3;
    }
    public void setUdf_long4( String s){
    	udf_long4 = s;
    }
    public String getUdf_long4(){
    	return udf_long4;
    }
    public void setUdf_date1( String s){
    	udf_date1 = s;
    }
    public String getUdf_date1(){
    	return udf_date1;
    }
    public void setUdf_date2( String s){
    	udf_date2 = s;
    }
    public String getUdf_date2(){
    	return udf_date2;
    }
    public void setUdf_date3( String s){
    	udf_date3 = s;
    }
    public String getUdf_date3(){
    	return udf_date3;
    }
    public void setUdf_date4( String s){
    	udf_date4 = s;
    }
    public String getUdf_date4(){
    	return udf_date4;
    }
    public void setStep( String s){
    	step = s;
    }
    public String getStep(){
    	return step;
    }
    public void setImportData( String s){
    	importData = s;
    }
    public String getImportData(){
    	return importData;
    }
    /**
     * Writes the login field under the userName property name.
     */
    public void setUserName( String s){
    	login = s;
    }
    public String getUserName(){
    	return login ;
    }
    /**
     * Keeps the password as a plain String for the life of the object, like every other field
     * here.
     */
    public void setPassword(String s ){
    	password = s;
    }
    public String getPassword(){
    	return password;
    }

    /**
     * Stores the pattern as given, null included.
     */
    public void setDateFormat(String dateFormatArg){
		this.dateFormat=dateFormatArg;
	}
	public String getDateFormat(){
		return dateFormat;
	}
    
    /**
     * Starts as Boolean.FALSE by autoboxing false; the setter accepts null, which the getter then
     * returns, and unboxing that null throws NullPointerException.
     */
    private Boolean moveAssetsAlso = false;
    public void setMoveAssetsAlso(Boolean moveAssetsAlso){
    	this.moveAssetsAlso = moveAssetsAlso;
    }
    public Boolean getMoveAssetsAlso(){
    	return moveAssetsAlso;
    }
    
    
}
