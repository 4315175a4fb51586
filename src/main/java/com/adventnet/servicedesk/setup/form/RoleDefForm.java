/*
 * Holds the choices made when defining a role: for each module a String array of selected
 * permission values, single String flags for full control and other switches, the scope of
 * assigned requests and sites, and the text of a notification mail. Each setter stores its
 * argument as given and each getter returns that same field, so the form does no checking, parsing
 * or combining of its own, and callers read back exactly what was set. Instance fields start null,
 * except the two scope fields, which start as "All", and the mail switch, which starts false.
 */
package com.adventnet.servicedesk.setup.form;

import java.util.logging.Logger;

/**
 * Adds plain state and accessors on top of SetUpCommonForm; no method here calls another or reads
 * a second field, so setters may run in any order and repeat, with the last call for each field
 * deciding what its getter returns.
 */
public class RoleDefForm extends SetUpCommonForm {
    
    /**
     * Static, so one logger keyed by this class's name is shared by every instance.
     */
    private static Logger logger = Logger.getLogger(RoleDefForm.class.getName());
    /**
     * Array fields keep references, not copies: a setter stores the caller's array and its getter
     * returns that same array, so editing its elements afterwards changes what the form holds.
     * Null, the start value, means no setter has run or null was passed.
     */
    private String[] woControl = null;              // WorkOrder Module
    private String[] woFGAAddControl = null;        // WorkOrder Module Add
    private String[] woFGAEditControl = null;       // WorkOrder Module Edit
    private String[] woFGADeleteControl = null;      // WorkOrder Module Delete
    private String[] prControl = null;              // Problem Module
    private String[] spaceControl = null;           // Space Module
    private String[] maintControl = null;           // Maintenance Module
    private String[] chControl = null;              // Change Module
    private String[] relControl = null;             // Release Module
    private String[] cmdbControl = null;            // CMDB Module
    private String[] assetControl = null;           // Asset Module
    private String[] wsControl = null;
    private String[] purchaseControl = null;        // Purchase Module
    private String[] purchaseRequestControl = null; // Purchase Request
    private String[] assetFGAAddControl = null;     // Asset Module Add
    private String[] purchaseFGAControl = null;     // Purchase Module
    private String[] contractControl = null;        // Contracts
    private String[] solutionControl = null;        // Solution
    /**
     * The "All" start value is what the getter returns until a setter replaces it; setting null
     * replaces it with null, not with "All".
     */
    private String showAssignedRequests = "All";
    private String showAssignedSites = "All";
    private String[] reportsControl = null;         // Reports
    private String[] announcementControl = null;
    private String techList = null;
    /**
     * A primitive, so its getter can never return null; it reads false until set to true.
     */
    private boolean enableMailNotify = false;
    /**
     * The mail fields are plain Strings kept as given; nothing here checks an address format or
     * that the subject and description are non-empty.
     */
    private String mailToAddress = null;
    private String mailccAddress = null;
    private String mailSubject = null;
    private String mailDescription = null;
    /**
     * These two are Strings, not booleans, so null, an empty string and any other text all pass
     * through unchanged.
     */
    private String viewRequestsNotInAnySite = null;
    private String viewAssetsNotInAnySite = null;
    /**
     * Unlike the per-module arrays, the full-control and duplicated fields hold one String each,
     * so they carry at most one value apiece.
     */
    private String woFullControl = null;
    private String purchaseFullControl = null;
    private String purchaseRequestFullControl = null;
    private String  duplicatedCreatePurchaseOrder = null;
    private String duplicatedCreateRequests = null;
    private String duplicatedModifyRequests = null;
    private String duplicatedDeleteRequests = null;
    private String[] productControl = null;
    private String productTypeControl = null;
    /**
     * enableMaps is a String too, so a caller of its getter compares text rather than testing a
     * boolean.
     */
    private String enableMaps = null;
    /**
     * Passing null clears the module choice back to its start state; an empty array is kept as
     * empty, distinct from null.
     */
    public void setWoControl(String[] woControl){
        this.woControl = woControl;
    }
    public String[] getWoControl(){
        return woControl;
    }

    /**
     * The add, edit and delete arrays for the WorkOrder module are held separately from woControl;
     * setting one leaves the others untouched.
     */
    public void setWoFGAAddControl(String[] woFGAAddControl){
        this.woFGAAddControl = woFGAAddControl;
    }
    public String[] getWoFGAAddControl(){
        return woFGAAddControl;
    }
    
    public void setWoFGAEditControl(String[] woFGAEditControl){
        this.woFGAEditControl = woFGAEditControl;
    }
    public String[] getWoFGAEditControl(){
        return woFGAEditControl;
    }
    
    public void setWoFGADeleteControl(String[] woFGADeleteControl){
        this.woFGADeleteControl = woFGADeleteControl;
    }
    public String[] getWoFGADeleteControl(){
        return woFGADeleteControl;
    }
    
    /**
     * As with every array setter, the caller's array is stored as is, with no filtering of null or
     * duplicate entries.
     */
    public void setAssetControl(String[] assetControl)
    {
        this.assetControl = assetControl;
    }
    public String[] getAssetControl(){return assetControl;}
        
    public void setWsControl(String[] wsControl){
        this.wsControl =wsControl;
    }
    public String[] getWsControl(){
        return wsControl;
    }

    /**
     * Purchase request and purchase choices sit in separate arrays; neither setter touches the
     * other field.
     */
    public void setPurchaseRequestControl (String[] purchaseRequestControl){
        this.purchaseRequestControl = purchaseRequestControl;
    }
    public String[] getPurchaseRequestControl(){
        return purchaseRequestControl;
    }
    
    public void setPurchaseControl(String[] purchaseControl)
    {this.purchaseControl = purchaseControl;}
    public String[] getPurchaseControl(){return purchaseControl;}
    
    public void setAssetFGAAddControl(String[] assetFGAAddControl)
    {
        this.assetFGAAddControl = assetFGAAddControl;
    }
    public String[] getAssetFGAAddControl()
    {
        return assetFGAAddControl;
    }
    
    public void setPurchaseFGAControl(String[] purchaseFGAControl)
    {
        this.purchaseFGAControl = purchaseFGAControl;
    }
    public String[] getPurchaseFGAControl()
    {
        return purchaseFGAControl;
    }
    
    public void setContractControl(String[] contractControl)
    {
        this.contractControl = contractControl;
    }
    public String[] getContractControl(){return contractControl;}
    
    public void setSolutionControl(String[] solutionControl) {
        this.solutionControl = solutionControl;
    }
    public String[] getSolutionControl() {
        return solutionControl;
    }
    
    public String[] getProductControl() {
        return productControl;
    }
    
    public void setProductControl(String[] productControl) {
        this.productControl = productControl;
    }
    
    /**
     * Overwrites the "All" start value with whatever arrives, null and empty strings included.
     */
    public void setShowAssignedRequests(String showAssignedRequests)
    {
        this.showAssignedRequests = showAssignedRequests;
    }
    
    public String getShowAssignedRequests()
    {
        return showAssignedRequests;
    }
    
    /**
     * Like setShowAssignedRequests, replaces the "All" start value with any argument, null
     * included.
     */
    public void setShowAssignedSites(String showAssignedSites)
    {
        this.showAssignedSites = showAssignedSites;
    }
    
    public String getShowAssignedSites()
    {
        return showAssignedSites;
    }
    public String[] getReportsControl(){
        return reportsControl;
    }
    public void setReportsControl(String[] reportsControl){
        this.reportsControl = reportsControl;
    }
    
    public String[] getAnnouncementControl(){
        return announcementControl;
    }
    public void setAnnouncementControl(String[] announcementControl){
        this.announcementControl = announcementControl;
    }
    public void setPrControl(String[] prControl) {
        this.prControl = prControl;
    }
    public String[] getPrControl() {
        return prControl;
    }
    public void setSpaceControl(String[] spaceControl) {
        this.spaceControl = spaceControl;
    }
    public String[] getSpaceControl() {
        return spaceControl;
    }
    
    public void setMaintControl(String[] maintControl) {
        this.maintControl = maintControl;
    }
    public String[] getMaintControl() {
        return maintControl;
    }
	
    public void setChControl(String[] chControl) {
        this.chControl = chControl;
    }
    public String[] getChControl() {
        return chControl;
    }
   
    public String[] getRelControl() {
        return relControl;
    }
    
    public void setRelControl(String[] relControl) {
        this.relControl = relControl;
    }
    
     /**
      * The accessor names spell CMDB in capitals, so under JavaBeans naming the property reads as
      * CMDBControl, while the field is cmdbControl.
      */
     public String[] getCMDBControl() {
        return cmdbControl;
    }
    
    public void setCMDBControl(String[] cmdbControl) {
        this.cmdbControl = cmdbControl;
    }

    /**
     * techList is one String, not an array; any list it carries is returned in whatever form it
     * was set.
     */
    public String getTechList() {
        return this.techList;
    }
    public void setTechList(String techList) {
        this.techList = techList;
    }
    /**
     * Named with get rather than is; it returns the primitive field as is.
     */
    public boolean getEnableMailNotify() {
        return this.enableMailNotify;
    }
    public void setEnableMailNotify(boolean enableMailNotify) {
        this.enableMailNotify = enableMailNotify;
    }
    public String getMailToAddress() {
        return this.mailToAddress;
    }
    public void setMailToAddress(String mailToAddress) {
        this.mailToAddress = mailToAddress;
    }
    public String getMailccAddress() {
        return this.mailccAddress;
    }
    public void setMailccAddress(String mailccAddress) {
        this.mailccAddress = mailccAddress;
    }
    public String getMailSubject() {
        return this.mailSubject;
    }
    public void setMailSubject(String mailSubject) {
        this.mailSubject = mailSubject;
    }
    public String getMailDescription() {
        return this.mailDescription;
    }
    public void setMailDescription(String mailDescription) {
        this.mailDescription = mailDescription;
    }
    /**
     * Returns null until its setter runs, since the field has no default text.
     */
    public String getViewRequestsNotInAnySite() {
        return viewRequestsNotInAnySite;
    }

    public void setViewRequestsNotInAnySite(String viewRequestsNotInAnySite) {
        this.viewRequestsNotInAnySite = viewRequestsNotInAnySite;
    }

    public String getViewAssetsNotInAnySite() {
        return viewAssetsNotInAnySite;
    }

    public void setViewAssetsNotInAnySite(String viewAssetsNotInAnySite) {
        this.viewAssetsNotInAnySite = viewAssetsNotInAnySite;
    }
    /**
     * Stores the single full-control value; it is independent of the woControl array and the three
     * WorkOrder add, edit and delete arrays.
     */
    public void setWoFullControl(String woFullControl) {
        this.woFullControl = woFullControl;
    }
    public String getWoFullControl() {
        return this.woFullControl;
    }
    /**
     * Each of the three duplicated request fields has its own setter and getter; setting one never
     * changes the other two.
     */
    public void setDuplicatedCreateRequests(String duplicatedCreateRequests) {
        this.duplicatedCreateRequests = duplicatedCreateRequests;
    }
    public String getDuplicatedCreateRequests() {
        return this.duplicatedCreateRequests;
    }
    public void setDuplicatedModifyRequests(String duplicatedModifyRequests) {
        this.duplicatedModifyRequests = duplicatedModifyRequests;
    }
    public String getDuplicatedModifyRequests() {
        return this.duplicatedModifyRequests;
    }
    public void setDuplicatedDeleteRequests(String duplicatedDeleteRequests) {
        this.duplicatedDeleteRequests = duplicatedDeleteRequests;
    }
    public String getDuplicatedDeleteRequests() {
        return this.duplicatedDeleteRequests;
    }
    /**
     * purchaseRequestFullControl and purchaseFullControl are kept apart, mirroring the separate
     * purchaseRequestControl and purchaseControl arrays.
     */
    public void setPurchaseRequestFullControl(String purchaseRequestFullControl) {
        this.purchaseRequestFullControl = purchaseRequestFullControl;
    }
    public String getPurchaseRequestFullControl() {
        return this.purchaseRequestFullControl;
    }
    public void setPurchaseFullControl(String purchaseFullControl) {
        this.purchaseFullControl = purchaseFullControl;
    }
    public String getPurchaseFullControl() {
        return this.purchaseFullControl;
    }
    public void setDuplicatedCreatePurchaseOrder(String duplicatedCreatePurchaseOrder) {
        this.duplicatedCreatePurchaseOrder = duplicatedCreatePurchaseOrder;
    }
    public String getDuplicatedCreatePurchaseOrder() {
        return this.duplicatedCreatePurchaseOrder;
    }
    /**
     * These fields are declared after the earlier accessors but start null and behave like the
     * fields at the top.
     */
    private String wsFullControl = null;
    private String[] wsFGAEditControl = null;
    private String duplicatedModifyInventory = null;
    
    public void setWsFullControl(String wsFullControl) {
        this.wsFullControl = wsFullControl;
    }
    public String getWsFullControl() {
        return this.wsFullControl;
    }
    /**
     * Edit choices for ws are an array, while wsFullControl above is a single String.
     */
    public void setWsFGAEditControl(String[] wsFGAEditControl)
    {
        this.wsFGAEditControl = wsFGAEditControl;
    }
    public String[] getWsFGAEditControl()
    {
        return this.wsFGAEditControl;
    }
    public void setDuplicatedModifyInventory(String duplicatedModifyInventory) {
        this.duplicatedModifyInventory = duplicatedModifyInventory;
    }
    public String getDuplicatedModifyInventory() {
        return this.duplicatedModifyInventory;
    }
    
     /**
      * Like the other array fields, each of the arrays declared below is null until set and is
      * returned by reference.
      */
     private String[] discoveryFGAControl = null; //Discovery
    public void setDiscoveryFGAControl(String[] discoveryFGAControl)
    {
        this.discoveryFGAControl = discoveryFGAControl;
    }
    
    public String[] getDiscoveryFGAControl()
    {
        return this.discoveryFGAControl;
    }
    
     private String[] reportsFGAControl = null; // FGA Reports
    public void setReportsFGAControl(String[] reportsFGAControl)
    {
        this.reportsFGAControl = reportsFGAControl;
    }
    
    public String[] getReportsFGAControl()
    {
        return this.reportsFGAControl;
    }
    
    /**
     * resourcemgmt is named without a Control suffix, but it is an array held just like the
     * others.
     */
    private String[] resourcemgmt = null;
    public void setResourcemgmt(String[] resourcemgmt)
    {
        this.resourcemgmt = resourcemgmt;
    }
    
    public String[] getResourcemgmt()
    {
        return this.resourcemgmt;
    }
    
    private String[] timesheetControl = null;
    public void setTimesheetControl(String[] timesheetControl)
    {
        this.timesheetControl = timesheetControl;
    }
    
    public String[] getTimesheetControl()
    {
        return this.timesheetControl;
    }
     
    /**
     * A single String, null until set; no check ties it to any other field.
     */
    private String modifyUnapprovedUser = null;

    public void setModifyUnapprovedUser(String modifyUnapprovedUser) {
        this.modifyUnapprovedUser = modifyUnapprovedUser;
    }

    public String getModifyUnapprovedUser() {
        return modifyUnapprovedUser;
    }

    public void setProductTypeControl(String productTypeControl) {
        this.productTypeControl = productTypeControl;
    }

    public String getProductTypeControl() {
        return productTypeControl;
    }
    /**
     * Stores the text as given; getEnableMaps returns it unchanged, null if never set.
     */
    public void setEnableMaps(String enableMaps) {
    	this.enableMaps=enableMaps;
	}

	public String getEnableMaps() {
		return enableMaps;
	}    
     
}
