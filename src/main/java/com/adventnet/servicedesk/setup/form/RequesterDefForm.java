/*
 * Extends the CI form with the values that define a user or requester: name parts, contact
 * details, department and site, login name and password, time zone and language, approval
 * permissions, import-origin flags, API key data, user-defined fields and a status. Most accessors
 * store and return values unchanged, but a few reads transform them. getUserName trims and
 * lowercases, getCost passes the amount through LocaleUtil, and getUserDomain replaces a blank
 * value with a dash and keeps it. setProjectrole converts loosely typed input to a Long and skips
 * empty, "null" and zero input, so an earlier value can survive later calls.
 */
package com.adventnet.servicedesk.setup.form;

import com.adventnet.servicedesk.cmdb.form.AddCIForm;
import com.adventnet.servicedesk.common.LocaleUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class RequesterDefForm extends AddCIForm {


	private String updateMyDetails= null;
	
	

  /**
   * Stored independently: nothing in this class builds it from firstName, middleName and lastName
   * or keeps them in step.
   */
  private String  fullName        = null;
  public String getFullName() {
	  return fullName;
  }

  private String reportingTo = null;
  private String reportingToid = null;

  public String getReportingTo() {
	return reportingTo;
}


public void setReportingTo(String reportingTo) {
	this.reportingTo = reportingTo;
}


public String getReportingToid() {
	return reportingToid;
}


public void setReportingToid(String reportingToid) {
	this.reportingToid = reportingToid;
}

    public void setFullName(String arg){
                        this.fullName=arg;
    }

   
 
    private  String  firstName     = null;

    public String getFirstName(){
	    return this.firstName;
    }
    
    public void setFirstName(String arg){
                        this.firstName=arg;
    }

    private  String  middleName    = null;

    public String getMiddleName(){
	 return this.middleName;
    } 

    public void setMiddleName(String arg){
                        this.middleName=arg;
    }

	private  String  lastName      = null;
	public String getLastName(){
		return this.lastName;
	}
	
	public void setLastName(String arg){
		this.lastName=arg;
	}

	/**
	 * Stores the caller's array reference, and getAssociatedSites returns that same array, so
	 * later element changes by either side show through.
	 */
	public void setAssociatedSites(String associatedSites[] ){
                        this.associatedSites=associatedSites;
             }


	private String associatedSites[] = null;


	public String[] getAssociatedSites(){
	    return this.associatedSites;
	}	

	private String associatedQueues[] = null;


	public String[] getAssociatedQueues(){
	    return this.associatedQueues;
	}


	private String  employeeID         = null;
	public void setEmployeeID(String arg){
						this.employeeID=arg;
	}

	public String getEmployeeID(){
						return this.employeeID;
	}

	private String  title      = null;

	public void setTitle(String arg){
			this.title=arg;
	}

	public String getTitle(){
			return this.title;
	}


	/**
	 * Package-private, unlike the other fields, so classes in the same package can read or write
	 * it directly and bypass setProjectrole's filtering.
	 */
	Long projectrole;
	
	/**
	 * A String other than "" or "null" is parsed with new Long, so "12" becomes 12, while "abc"
	 * throws NumberFormatException. A Long is stored unless its value is 0. Null, "", "null", 0L
	 * or any other type leave the field as it was. So after "12", a later blank input still leaves
	 * 12.
	 */
	public void setProjectrole(Object projectrole) {
		if(projectrole != null && projectrole instanceof String && !"".equals(projectrole) && !"null".equals(projectrole))
	  	this.projectrole = new Long((String)projectrole);
	  else if(projectrole != null && projectrole instanceof Long && !"0".equals(projectrole.toString()))
    this.projectrole = (Long) projectrole;
  }
	
	public Long getProjectrole() {
	  return this.projectrole;
  }

	/**
	 * Defaults to "0.00" rather than null and keeps the raw text from setCost; formatting happens
	 * only when the value is read.
	 */
	private String cost = "0.00";
	public void setCost(String arg){
			this.cost=arg;
	}

	/**
	 * Reading does not change the field, but the returned text comes from formatFF and so can
	 * differ from what setCost stored.
	 */
	public String getCost(){
			return formatFF(this.cost);
	}

	private String email        = null;
	public void setEmail(String arg){
						this.email=arg;
	}

  public String getEmail(){
						return this.email;
  }


	private String phone        = null;
	public void setPhone(String arg){
						this.phone=arg;
	}

	public String getPhone(){
						return this.phone;
	}

	private String mobile       = null;
	public void setMobile(String arg){
						this.mobile=arg;
	}

	public String getMobile(){
						return this.mobile;
	}

	private String site 		= null;

	private String deptName     = null;
	public void setDeptName(String arg){
						this.deptName=arg;
	}

	public String getDeptName(){
						return this.deptName;
	}

	private String jobTitle     = null;
	public void setJobTitle(String arg){
						this.jobTitle=arg;
	}
	public String getJobTitle(){
						return this.jobTitle;
	}


  private String smsID        = null;
	public void setSmsID(String arg){
						this.smsID=arg;
	}

  public String getSmsID(){
						return this.smsID;
  }

	private String timeZone     = null;
	public void setTimeZone(String arg){
						this.timeZone=arg;
	}

  public String getTimeZone(){
						return this.timeZone;
  }

	private String language     = null;
	public void setLanguage(String arg){
						this.language=arg;
	}

	public String getLanguage(){
						return this.language;
	}
	
	private String userName     = null;
    public void setUserName(String arg){
                        this.userName=arg;
    }

    /**
     * Returns a trimmed, lower-cased copy, so " Admin01 " reads back as "admin01". The field keeps
     * the raw text, and null stays null. toLowerCase here uses the default locale.
     */
    public String getUserName(){
		if(this.userName!=null){
			return this.userName.trim().toLowerCase();
		}
		return  null;
    }
	
	private String userPwd      = null;
    public void setUserPwd(String arg){
                        this.userPwd=arg;
    }

    public String getUserPwd(){
                        return this.userPwd;
    }

    private String confirmUserPwd = null;
    public void setConfirmUserPwd(String arg){
                        this.confirmUserPwd=arg;
    }

	/**
	 * Defaults to "-1" rather than null, so a fresh form reports "-1" until an id is set.
	 */
	private String userID = "-1";
	private String divToShow = null;
	private String updateButton = null;
	private String updateAndAddNew = null;
	private String addButton = null;
	private String addAndAddNew = null;
	private String cancel = null;
	
	public String getUserID(){
		return userID;
	}
	
	public String getDivToShow(){
		return divToShow;
	}
	
	public String getAddButton(){
		return addButton;
	}
	
	public String getAddAndAddNew(){
		return addAndAddNew;
	}
	
	public String getUpdateButton(){
		return updateButton;
	}
	
	public String getUpdateAndAddNew(){
		return updateAndAddNew;
	}
	
	public String getCancel(){
		return cancel;
	}
	
	public void setUserID(String arg){
		this.userID=arg;
	}
	
	public void setDivToShow(String arg){
		this.divToShow=arg;
	}
	
	public void setAddButton(String arg){
		this.addButton=arg;
	}
	
	public void setAddAndAddNew(String arg){
		this.addAndAddNew=arg;
	}
	
	public void setUpdateButton(String argUpdateButton){
		this.updateButton = argUpdateButton;
	}
	
	public void setUpdateAndAddNew(String argUpdateAndAddNew){
		this.updateAndAddNew = argUpdateAndAddNew;
	}
	
	public void setCancel(String argCancel){
		this.cancel = argCancel;
	}

	public String getUpdateMyDetails(){
		return updateMyDetails;
	}

	public void setUpdateMyDetails(String argUpdateButton){
		this.updateMyDetails = argUpdateButton;
	}

	private String mailAccessDetails = null;
	public String getMailAccessDetails(){
		return mailAccessDetails;
	}

	public void setMailAccessDetails(String arg){
		this.mailAccessDetails = arg;
	}

	private String description = null;
	public String getDescription(){
		return description;
	}

	public void setDescription(String arg){
		this.description = arg;
	}
	
	/**
	 * Delegates to the LocaleUtil singleton; whatever getLocaleNumber returns for the raw string,
	 * including for the "0.00" default, is what getCost hands back.
	 */
	private String formatFF(String dollars){
		String dollar = LocaleUtil.getInstance().getLocaleNumber(dollars);

		return dollar;
	}

	private Integer managerRole;
	public Integer getManagerRole(){
		return managerRole;
	}

	public void setManagerRole(Integer managerRole){
		this.managerRole = managerRole;
	}

	/**
	 * importFromAD, importFromLDAP, ldapDn and addReqButton have getters but no setters in this
	 * class. ldapDn is read through getUserDn, so its property name is userDn.
	 */
	private Boolean importFromAD = null;

	private Boolean importFromLDAP = null;

	private String ldapId = null;

	private String ldapDn = null;

	private String addReqButton = null;

	public String getAddReqButton(){
		return addReqButton;
	}

	public Boolean getImportFromAD(){
		return importFromAD;
	}

	public Boolean getImportFromLDAP(){
		return importFromLDAP;
	}

	public void setLdapId(String arg){
		ldapId = arg;
	}

	public String getLdapId(){
		return ldapId;
	}

	public String getUserDn(){
		return ldapDn;
	}

	private String tomove =null;

	public void setToMove(String tomove){
		this.tomove=tomove;
	}

	public String getToMove(){
		return this.tomove;
	}
	private String domainID;

	public String getDomainID(){
		return domainID;
	}
	
	private String userDomain = null;

	/**
	 * When the field is null or only whitespace, it is overwritten with "-" and that is returned,
	 * so a blank domain stays "-" after the first read. For example, setUserDomain("  ") followed
	 * by a read gives "-", while " CORP " is returned untrimmed.
	 */
	public String getUserDomain(){
		if(userDomain == null || "".equals(userDomain.trim())){
			userDomain = "-";
		}
		return userDomain;
	}

	public void setUserDomain(String userDomain){
		this.userDomain=userDomain;
	}
	
	/**
	 * A boxed Boolean defaulting to false; since the setter accepts null, the getter can return
	 * null. canApproveSR, moveAssetsAlso and importFromCSV behave the same way.
	 */
	private Boolean canApprovePO = false;

	public Boolean getCanApprovePO(){
		return canApprovePO;
	}

	public void setCanApprovePO(Boolean canApprovePO){
		this.canApprovePO= canApprovePO;
	}
	
	private String approveLimit = null;
	private String approveLimitValue = null;

	public String getApproveLimit(){
		return approveLimit;
	}

	public String getApproveLimitValue(){
		return approveLimitValue;
	}

	public void setApproveLimitValue(String approveLimitValue){
		this.approveLimitValue= approveLimitValue;
	}

	
	public void setApproveLimit(String approveLimit){
		this.approveLimit= approveLimit;
	}

public String getSite() {
	return site;
}


public void setSite(String site) {
	this.site = site;
}

private Boolean canApproveSR = false;
public Boolean getCanApproveSR(){
	return canApproveSR;
}

public void setCanApproveSR(Boolean canApproveSR){
	this.canApproveSR= canApproveSR;
}
/**
 * A primitive flag returned through a Boolean getter, so it is autoboxed and never reads null;
 * this class declares no setter, so here it stays false.
 */
private boolean isFromAPI =false;
public Boolean getIsFromAPI(){
	return isFromAPI;
}

//moveAssetsAlso
private Boolean moveAssetsAlso = false;

public void setMoveAssetsAlso(Boolean moveAssetsAlso){
	this.moveAssetsAlso = moveAssetsAlso;
}

public Boolean getMoveAssetsAlso(){
	return moveAssetsAlso;
}

	    private Boolean importFromCSV=false;

    public Boolean getImportFromCSV() {
        return importFromCSV;
    }

    public void setImportFromCSV(Boolean importFromCSV) {
        this.importFromCSV = importFromCSV;
    }
    private Boolean isFromExportImport=false;

    public Boolean getIsFromExportImport() {
        return isFromExportImport;
    }

	private Boolean isLog = true;

	public void setIsLog(Boolean isLog) {
		this.isLog = isLog;
	}
	  

	private Boolean allowedToViewCost = false;
	public Boolean getAllowedToViewCost(){
		return allowedToViewCost;
	}

    private boolean isFromRequest = false;

    public boolean getIsFromRequest(){
		return isFromRequest;
	}

    public void setIsFromRequest(boolean isFromRequest){
		this.isFromRequest=isFromRequest;
	}
    
	private boolean isVipUser = false;

    public boolean getIsVipUser(){
		return isVipUser;
	}

    public void setIsVipUser(boolean isVipUser){
		this.isVipUser=isVipUser;
	}
	
	private boolean isOrgAdmin = false;
	/**
	 * setEmailList writes emailList while getMailList reads mailList, so a value set through
	 * setEmailList is not returned by getMailList.
	 */
	private String emailList;
	private String mailList;
	
	 public boolean getIsOrgAdmin(){
			return isOrgAdmin;
		}

	    public void setIsOrgAdmin(boolean isOrgAdmin){
			this.isOrgAdmin=isOrgAdmin;
		}
	    
	    public void setEmailList(String emailList)
		{
			this.emailList=emailList;
		}
	    public String getMailList()
		{
			return this.mailList;
		}
	    public void setMailList(String mailList)
		{
			this.mailList=mailList;
		}
	    private String sdpAPIKey;
	    private String apiKeyExpiry;
	    
	    public String getSdpAPIKey()
	    {
	    	return this.sdpAPIKey;
	    }
	    public String getApiKeyExpiry(){
	    	return this.apiKeyExpiry;
	    }
	    
    /**
     * Starts as an empty JSONObject and has no setter, so the getter never returns null. Because
     * it returns this same instance, callers add user-defined fields by mutating it in place.
     */
    private JSONObject userUDFJSON = new JSONObject(); // no additional fields unless filled in
    public JSONObject getUserUDFJSON(){
         	return userUDFJSON;
    }
	/**
	 * Static, so one logger named after this class is shared by every instance.
	 */
	private static Logger logger = Logger.getLogger(RequesterDefForm.class.getName());
    private String status = null;
    
    public String getStatus() {
		return this.status;
	}

	/**
	 * Logs the same fixed FINEST message whatever status is passed, including null, then stores
	 * the value unchanged.
	 */
	public void setStatus(String status) {
		logger.log(Level.FINEST,"Setting status as unapprove for the new user");
		this.status = status;
	}
}
