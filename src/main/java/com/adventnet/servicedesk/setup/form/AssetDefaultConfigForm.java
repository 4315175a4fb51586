/*
 * Holds a set of configuration values as JavaBean-style properties: free-text settings and
 * switches stored as String, and on/off switches stored as Boolean that start at Boolean.FALSE.
 * Every accessor only stores or returns its field, with no validation, conversion or link between
 * fields. The meaning of a String switch is therefore left to the code that reads it. A few
 * property names differ from their backing fields, so code that reaches values by property name
 * must use the accessor name.
 */
package com.adventnet.servicedesk.setup.form;

import com.calvodex.servicedesk.mvc.ActionForm;

public class AssetDefaultConfigForm extends ActionForm {	
	/**
	 * Fixed at 1, so the serialized form keeps the same version when fields are added or removed;
	 * a change that breaks compatibility with stored instances needs this number changed by hand.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * property6 to property9 are plain String slots, each written only by its own setter and read
	 * back unchanged by its getter.
	 */
	private String property6=null;
	private String property7=null;
	private String property8=null;
	private String property9=null;
	/**
	 * The String settings in this block stay null until set and keep whatever text they are given;
	 * nothing here turns them into true or false, so an empty string and a null are passed on as
	 * they are.
	 */
	private String notifyPOOverdue=null;
	private String pendingPRApproval=null;
	/**
	 * Reached only through getApprovedPR and setApprovedPR, so its bean property name is
	 * approvedPR and a lookup by the field name finds no accessor.
	 */
	private String isApprovedPRNotificationEnabled=null;
	private String rejectedPR=null;
	private String closedPR=null;
	private String cancelPR=null;
	private String itemReceivedPR=null;
	private String itemPartiallyReceivedPR=null;
	private String overduePR=null;
	private String notifyAuditChanges=null;
	private String notifyProhibitedSoftware=null;
	private String notifySWUnderCompliance=null;
	/**
	 * Boolean settings start at Boolean.FALSE so a form that never receives a value reads as off;
	 * their setters still accept null, after which the getter returns null and unboxing it into a
	 * boolean throws NullPointerException.
	 */
	private Boolean notifyProhibitedSWToUsers = Boolean.FALSE;
	private String notifyLeaseExpiry=null;
	private String notifyAssetWarrantyExpiry=null;
	private String notifyAssetExpiry=null;
	private Boolean notifyContractExpiryToTechnician= Boolean.FALSE;
	private Boolean notifyPOCanceled = Boolean.FALSE;
 	private Boolean notifyPOApproved = Boolean.FALSE;
 	private Boolean notifyPORejected = Boolean.FALSE;
 	private Boolean notifyPOPendingApproval = Boolean.FALSE;
 	private Boolean notifyPORejectedForSrt = Boolean.FALSE;
 	private Boolean notifyPOReceivedForSrt = Boolean.FALSE;
 	private Boolean notifyPartiallyReceivedSrt = Boolean.FALSE;
 	private Boolean notifyPOCanceledForSrt = Boolean.FALSE;
	/**
	 * defModule, terms, signingAuthority, submit, costcenter and remarks hold free text; terms and
	 * signingAuthority have no initializer but, as fields, start null like the rest.
	 */
	private String defModule=null;
	private String terms;
	private String signingAuthority;
	private String submit=null;
	private String costcenter =null;
	private String remarks=null;
	/**
	 * approvers keeps the array reference it is given, so the getter hands back that same array
	 * and changes made to it by either side show on the other; null is allowed and is the starting
	 * value.
	 */
	private String[] approvers = null;
	private String pocustomID = null;
	/**
	 * These two are Strings, not Booleans, so their getters use the get prefix and the bean
	 * property names keep the is in isMultiApproval.
	 */
	private String isMultiApproval=null;
	private String canOwnerApprove=null;
	
	/**
	 * The loan, owner and booking switches follow the same Boolean.FALSE default and null rule as
	 * the other Boolean fields.
	 */
	private Boolean notifyNewLoan =  Boolean.FALSE;
	private Boolean notifyReturnLoan = Boolean.FALSE;
	private Boolean notifyExtendLoan =  Boolean.FALSE;
	private Boolean notifyAssignOwner = Boolean.FALSE;
	private Boolean notifyDeAssignOwner = Boolean.FALSE;
	private Boolean notifyNewBooking =   Boolean.FALSE;
	/**
	 * Exposed as the property notifyRescheduleBooking through getNotifyRescheduleBooking and
	 * setNotifyRescheduleBooking, not under the field's own name.
	 */
	private Boolean notifyEditBooking =   Boolean.FALSE;
	private Boolean notifyToPickupAssets =   Boolean.FALSE;
	private Boolean notifyCancelBooking =   Boolean.FALSE;
	private Boolean notifyBookingAllocateAsset =   Boolean.FALSE;
	
	public void setCostcenter(String costcenter){
		this.costcenter = costcenter;
	}
	public String getCostcenter(){
		return costcenter;
	}		
	public void setApprovers(String[] approvers){
		this.approvers = approvers;
	}
	public String[] getApprovers(){
		return approvers;
	}
	public void setRemarks(String remarks){
		this.remarks = remarks;
	}
	public String getRemarks(){
		return remarks;
	}
	
	public void setPocustomID(String pocustomID){
		this.pocustomID = pocustomID;
	}
	public String getPocustomID(){
		return pocustomID;
	}
	public void setProperty6( String s){
		property6=s;
	}
	public String getProperty6(){
		return property6;
	}
	public void setProperty7( String s){
		property7=s;
	}
	public String getProperty7(){
		return property7;
	}
	public void setProperty8( String s){
		property8=s;
	}
	public String getProperty8(){
		return property8;
	}
	public void setProperty9( String s){
		property9=s;
	}
	public String getProperty9(){
		return property9;
	}
	public void setRejectedPR( String s){
		rejectedPR=s;
	}
	public String getRejectedPR(){
		return rejectedPR;
	}
	public void setCancelPR( String s){
		cancelPR = s;
	}
	public String getCancelPR(){
		return cancelPR;
	}
	public void setOverduePR( String s){
		overduePR=s;
	}
	public String getOverduePR(){
		return overduePR;
	}
	public void setItemReceivedPR( String s){
		itemReceivedPR=s;
	}
	public String getItemReceivedPR(){
		return itemReceivedPR;
	}
	public void setItemPartiallyReceivedPR( String s){
		itemPartiallyReceivedPR=s;
	}
	public String getItemPartiallyReceivedPR(){
		return itemPartiallyReceivedPR;
	}
	
	public void setClosedPR( String s){
		closedPR=s;
	}
	public String getClosedPR(){
		return closedPR;
	}
	
	/**
	 * Writes isApprovedPRNotificationEnabled; the accessor name and the field name differ, so a
	 * rename must touch both.
	 */
	public void setApprovedPR( String s){
		isApprovedPRNotificationEnabled=s;
	}
	public String getApprovedPR(){
		return isApprovedPRNotificationEnabled;
	}
	
	public void setPendingPRApproval( String s){
		pendingPRApproval=s;
	}
	public String getPendingPRApproval(){
		return pendingPRApproval;
	}
	

	
	public void setNotifyPOOverdue( String s){
		notifyPOOverdue=s;
	}
	public String getNotifyPOOverdue(){
		return notifyPOOverdue;
	}
	public void setSubmit( String s){
		submit=s;
	}
	public String getSubmit(){
		return submit;
	}
	public void setDefModule( String defModuleArg){
		defModule=defModuleArg;
	}
	public String getDefModule(){
		return defModule;
	}
	public void setTerms( String terms){
		this.terms=terms;
	}
	public String getTerms(){
		return terms;
	}
   
	public void setSigningAuthority( String signingAuthority){
		this.signingAuthority=signingAuthority;
	}
	public String getSigningAuthority(){
		return signingAuthority;
	}
	public void setNotifyAuditChanges( String notifyAuditChangesArg){
		notifyAuditChanges=notifyAuditChangesArg;
	}
	public String getNotifyAuditChanges(){
		return notifyAuditChanges;
	}
	public void setNotifyProhibitedSoftware( String notifyProhibitedSoftwareArg){
		notifyProhibitedSoftware=notifyProhibitedSoftwareArg;
	}
	public String getNotifyProhibitedSoftware(){
		return notifyProhibitedSoftware;
	}
	public void setNotifySWUnderCompliance( String notifySWUnderComplianceArg){
		notifySWUnderCompliance=notifySWUnderComplianceArg;
	}
	public String getNotifySWUnderCompliance(){
		return notifySWUnderCompliance;
	}
	/**
	 * Accepts null as well as TRUE and FALSE; a null replaces the FALSE default.
	 */
	public void setNotifyProhibitedSWToUsers( Boolean notifyProhibitedSWToUsers){
		this.notifyProhibitedSWToUsers=notifyProhibitedSWToUsers;
	}
	public Boolean getNotifyProhibitedSWToUsers(){
		return notifyProhibitedSWToUsers;
	}
	public void setNotifyLeaseExpiry( String notifyLeaseExpiryArg){
		notifyLeaseExpiry=notifyLeaseExpiryArg;
	}
	public String getNotifyLeaseExpiry(){
		return notifyLeaseExpiry;
	}
	public void setNotifyAssetWarrantyExpiry( String notifyAssetWarrantyExpiry){
		this.notifyAssetWarrantyExpiry=notifyAssetWarrantyExpiry;
	}
	public String getNotifyAssetWarrantyExpiry(){
		return notifyAssetWarrantyExpiry;
	}
	public void setNotifyAssetExpiry( String notifyAssetExpiry){
		this.notifyAssetExpiry=notifyAssetExpiry;
	}
	public String getNotifyAssetExpiry(){
		return notifyAssetExpiry;
	}
	public void setNotifyContractExpiryToTechnician( Boolean notifyContractExpiryToTechnician){
		this.notifyContractExpiryToTechnician=notifyContractExpiryToTechnician;
	}
	public Boolean getNotifyContractExpiryToTechnician(){
		return notifyContractExpiryToTechnician;
	}
	/**
	 * The ForSrt and PartiallyReceivedSrt switches are fields of their own, separate from the
	 * plain notifyPO ones, so setting one never changes the other.
	 */
	public void setNotifyPORejectedForSrt( Boolean notifyPORejectedForSrt){
		this.notifyPORejectedForSrt=notifyPORejectedForSrt;
	}
	public Boolean getNotifyPORejectedForSrt(){
		return notifyPORejectedForSrt;
	}
	public void setNotifyPOCanceledForSrt( Boolean notifyPOCanceledForSrt){
		this.notifyPOCanceledForSrt=notifyPOCanceledForSrt;
	}
	public Boolean getNotifyPOCanceledForSrt(){
		return notifyPOCanceledForSrt;
	}
	public void setNotifyPOReceivedForSrt( Boolean notifyPOReceivedForSrt){
		this.notifyPOReceivedForSrt=notifyPOReceivedForSrt;
	}
	public Boolean getNotifyPOReceivedForSrt(){
		return notifyPOReceivedForSrt;
	}
	public void setNotifyPartiallyReceivedSrt( Boolean notifyPartiallyReceivedSrt){
		this.notifyPartiallyReceivedSrt=notifyPartiallyReceivedSrt;
	}
	public Boolean getNotifyPartiallyReceivedSrt(){
		return notifyPartiallyReceivedSrt;
	}

	public void setNotifyPOCanceled(Boolean notifyPOCanceled){
		this.notifyPOCanceled = notifyPOCanceled;
	}
	public Boolean getNotifyPOCanceled(){
		return notifyPOCanceled;
	}
	public void setNotifyPOApproved(Boolean notifyPOApproved){
		this.notifyPOApproved = notifyPOApproved;
	}
	public Boolean getNotifyPOApproved(){
		return notifyPOApproved;
	}
	public void setNotifyPORejected(Boolean notifyPORejected){
		this.notifyPORejected = notifyPORejected;
	}
	public Boolean getNotifyPORejected(){
		return notifyPORejected;
	}
	public void setNotifyPOPendingApproval(Boolean notifyPOPendingApproval){
		this.notifyPOPendingApproval = notifyPOPendingApproval;
	}
	public Boolean getNotifyPOPendingApproval(){
		return notifyPOPendingApproval;
	}

	
	public String getCanOwnerApprove() {
		return canOwnerApprove;
	}
	public void setCanOwnerApprove(String canOwnerApprove) {
		this.canOwnerApprove = canOwnerApprove;
	}
	public void setIsMultiApproval(String isMultiApproval){
		this.isMultiApproval=isMultiApproval;
	}
	public String getIsMultiApproval(){
		return isMultiApproval;
	}
	/**
	 * Returns the wrapper itself, so a null given to the setter reaches the caller as null;
	 * Boolean.TRUE.equals on the result reads that null as off without throwing.
	 */
	public Boolean getNotifyNewLoan() {
		return notifyNewLoan;
	}
	public void setNotifyNewLoan(Boolean notifyNewLoan) {
		this.notifyNewLoan = notifyNewLoan;
	}
	public Boolean getNotifyReturnLoan() {
		return notifyReturnLoan;
	}
	public void setNotifyReturnLoan(Boolean notifyReturnLoan) {
		this.notifyReturnLoan = notifyReturnLoan;
	}
	
	public Boolean getNotifyExtendLoan() {
		return notifyExtendLoan;
	}
	public void setNotifyExtendLoan(Boolean notifyExtendLoan) {
		this.notifyExtendLoan = notifyExtendLoan;
	}
	
	public Boolean getNotifyAssignOwner() {
		return notifyAssignOwner;
	}
	public void setNotifyAssignOwner(Boolean notifyAssignOwner) {
		this.notifyAssignOwner = notifyAssignOwner;
	}
	public Boolean getNotifyDeAssignOwner() {
		return notifyDeAssignOwner;
	}
	public void setNotifyDeAssignOwner(Boolean notifyDeAssignOwner) {
		this.notifyDeAssignOwner = notifyDeAssignOwner;
	}
	public Boolean getNotifyNewBooking() {
		return notifyNewBooking;
	}
	public void setNotifyNewBooking(Boolean notifyNewBooking) {
		this.notifyNewBooking = notifyNewBooking;
	}

	/**
	 * Reads notifyEditBooking; the reschedule property and the field are the same value under two
	 * names.
	 */
	public Boolean getNotifyRescheduleBooking() {
		return notifyEditBooking;
	}
	public void setNotifyRescheduleBooking(Boolean notifyEditBooking) {
		this.notifyEditBooking = notifyEditBooking;
	}

	public Boolean getNotifyCancelBooking() {
		return notifyCancelBooking;
	}
	public void getNotifyCancelBooking(Boolean notifyCancelBooking) {
		this.notifyCancelBooking = notifyCancelBooking;
	}
	/**
	 * Assigns notifyCancelBooking, which getNotifyCancelBooking() returns unchanged.
	 */
	public void setNotifyCancelBooking(Boolean notifyCancelBooking) {
		this.notifyCancelBooking = notifyCancelBooking;
	}
	public Boolean getNotifyToPickupAssets() {
		return notifyToPickupAssets;
	}
	public void setNotifyToPickupAssets(Boolean notifyToPickupAssets) {
		this.notifyToPickupAssets=notifyToPickupAssets;
	}
	public Boolean getNotifyBookingAllocateAsset() {
		return notifyBookingAllocateAsset;
	}
	public void getNotifyBookingAllocateAsset(Boolean notifyBookingAllocateAsset) {
		this.notifyBookingAllocateAsset = notifyBookingAllocateAsset;
	}
	/**
	 * Assigns notifyBookingAllocateAsset, which getNotifyBookingAllocateAsset() returns unchanged.
	 */
	public void setNotifyBookingAllocateAsset(Boolean notifyBookingAllocateAsset) {
		this.notifyBookingAllocateAsset = notifyBookingAllocateAsset;
	}
	
}
