package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.persistence.cache.CacheRepository;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.LocaleUtil;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.setup.form.RequesterDefForm;
import com.adventnet.servicedesk.setup.form.TechnicianDefForm;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class UserAdminUtil
{

	private static Logger logger = Logger.getLogger(UserAdminUtil.class.getName());

	private static CacheRepository cacheRep=CacheManager.getCacheRepository();
	private static UserAdminUtil util = null;

	public static final Integer MANAGERROLE_OWN_REQUEST = 0;
	public static final Integer MANAGERROLE_DEPT_REQUEST = 1;
	public static final Integer MANAGERROLE_SITE_REQUEST = 2;
	public static final Integer MANAGERROLE_ACCOUNT_REQUEST = 3;
	public static final Integer MANAGERROLE_RESTRICTED_ACCOUNT_REQUEST = 5;
	public static final Integer MANAGERROLE_ALL_REQUEST = 4;
	public static final String COMMA = ",";
	public static final String NEWLINE = "\n";
	public static final Long ALL_TECH_ID = -1L;
	public static final String ALL_TECH_LABEL = "sdp.request.share.alltechs";

	/**
	 * Lazily picks the implementation registered as USERADMIN_UTIL and falls back to this class
	 * when the lookup throws or yields null.
	 */
	public static UserAdminUtil getInstance()
	{
		if(util == null)
		{
			try
			{
				util = (UserAdminUtil)ServiceDeskUtil.getUtilClassInstance("USERADMIN_UTIL",null);
			}
			catch( Exception e )
			{
				e.printStackTrace();
		   	}
		   if( util == null)
			{
				util = new UserAdminUtil();
			}
		}
		return util;
	}


	public void deleteUserDetails(Object userID, String userType) throws Exception
	{
		deleteUserDetails(userID, userType, null);

	}

	public void deleteUserDetails(Object userID, String userType, Long taskUserID) throws Exception {
		deleteUserDetails(userID, userType, taskUserID, false);
	}

	public void deleteUserDetails(Object userID, String userType, Long taskUserId, Boolean isPortalDelete) throws Exception
	{
		logger.entering("UserAdminUtil","deleteUserDetails",new Object[]{userID,userType});

		int queryConstant = 0;
		// A String[] of ids selects criteria constant 8, and any single id selects 0. The same
		// value is reused for the CABMembers delete.
		if (userID.getClass().isInstance(new String[0]) )
		{
			queryConstant = 8;
		}
		ResourcesUtil.getInstance().delete(new Criteria( Column.getColumn("TaskTable", "USERID"), userID, queryConstant));
		// CAB membership rows exist only when the change module is enabled.
		if(ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule"))
		{
			Criteria cabCrit = new Criteria(Column.getColumn("CABMembers", "USERID"), userID ,queryConstant);
			ResourcesUtil.getInstance().delete(cabCrit);
		}
		if(userID.getClass().isInstance(new String[0]))
		{
			String[] userIds = (String[])userID;
			for(int i=0;i<userIds.length;i++){
				// Each id must parse as a Long. One bad id throws and stops the loop, leaving
				// later ids unhandled after their rows were already deleted.
				UserAPIUtil.getInstance().handlePortalUserChanges(userType,new Long(userIds[i]),isPortalDelete);
			}
		}else{
			// Any non-array id is turned into a Long through its toString value.
			UserAPIUtil.getInstance().handlePortalUserChanges(userType,new Long(userID.toString()),isPortalDelete);
		}
		logger.exiting("UserAdminUtil","deleteUserDetails");
	}

	public DataObject addUserDetails(RequesterDefForm form, String userType, String strDomainName) throws Exception
	{
		return addUserDetails(form, userType, false, strDomainName);
	}

	public DataObject addUserDetails(RequesterDefForm form, String userType, boolean isAssetExplorer, String strDomainName) throws Exception
	{
		return addUserDetails(form, userType, isAssetExplorer, strDomainName, false);
	}

	public DataObject addUserDetails(RequesterDefForm form, String userType, boolean isAssetExplorer, String strDomainName, boolean isFromExporImort) throws Exception {

		return addUserDetails(form, userType, isAssetExplorer, strDomainName, isFromExporImort, true);
	}

	public DataObject addUserDetails(RequesterDefForm form, String userType, boolean isAssetExplorer, String strDomainName, boolean isFromExporImort, boolean isLog) throws Exception {
		// Calls not coming from the web count as scheduler calls and skip the organization-admin
		// check. In an MDH setup, web callers must be organization admins.
		final boolean isSchedulerCall = !MDHThreadLocal.isRequestFromWeb();
		if(MDHSettings.getInstance().isMDHSetup() && !MDHSettings.getInstance().isOrganizationAdmin() && !isSchedulerCall){
			throw new Exception("User does not have sufficient privilege.");
		}
		// Gates the cost, manager role, service approver and project role rows. While it is false,
		// none of those rows are added and the form's canApprovePO is forced to false further
		// down.
		final boolean allowInstanceField = false;
		// "-" stands for no domain, both here and for userDomain below.
		if(strDomainName == null){
			strDomainName = "-";
		}
        StringBuffer addBuf = new StringBuffer();
        String moduleName = "";
        String employeeID = form.getEmployeeID();
        String title = form.getTitle();
        String fullName = form.getFullName();
        String firstName = form.getFirstName();
        String middleName = form.getMiddleName();
        String lastName = form.getLastName();
        String description = null;
        if(description == null){
        	description = form.getDescription();
        }
        String email = form.getEmail();
        String phone = form.getPhone();
        String mobile = form.getMobile();
        String deptName = form.getDeptName();
        String jobTitle = form.getJobTitle();
        String smsID = form.getSmsID();
        String userName = form.getUserName();
        String userPwd = form.getUserPwd(); 
        String reportingToid = form.getReportingToid();
        form.getApproveLimit();
        form.getApproveLimitValue();
        Boolean fromAD = form.getImportFromAD();
        String userDomain = form.getUserDomain();
        if(userDomain == null){
        	userDomain = "-";
        }
        Boolean fromLDAP = form.getImportFromLDAP();
        form.getCanApprovePO();
        String ldap_id = form.getLdapId();
        Long ldapId = null;
        if((ldap_id != null) && (!"".equals(ldap_id))) {
        	// This parse runs before the try block, so a non-numeric LDAP id throws without the
        	// rollback or the failure entry in the system log.
        	ldapId = Long.parseLong(ldap_id);
        }
        String userDn = form.getUserDn();
		form.getAssociatedSites();
		form.getAssociatedQueues();
        
        logger.log(Level.FINEST," employeeID:"+employeeID+
				" title:"+title+
				" fullName:"+fullName+
				" firstName:"+firstName+
				" middleName:"+middleName+
				" lastName:"+lastName+
				" description:"+description+
				" email:"+email+
				" phone:"+phone+
				" mobile:"+mobile+
				" deptName:"+deptName+
				" jobTitle:" +jobTitle+
				" UserDomain:"+userDomain+
				" smsID:"+smsID+
				" userName:"+userName);
        // Audit text for the system log, with blank or null fields shown as "-", e.g. "UserName:-
        // ,EmployeeID:-".
        addBuf.append("UserName:"+((userName != null && !userName.trim().equals(""))?userName:"-")+" ,EmployeeID:"+((employeeID != null && !employeeID.trim().equals(""))?employeeID:"-")+" ,Title:"+((title != null && !title.trim().equals(""))?title:"-")+" ,FullName:"+((fullName != null && !fullName.trim().equals(""))?fullName:"-")+" ,Description:"+((description != null && !description.trim().equals(""))?description:"-")+" ,Email:"+((email != null && !email.trim().equals(""))?email:"-")+" ,Phone:"+((phone != null && !phone.trim().equals(""))?phone:"-")+" ,Mobile:"+((mobile != null && !mobile.trim().equals(""))?mobile:"-")+" ,DeptId:"+((deptName != null && !deptName.trim().equals(""))?deptName:"-")+" ,JobTitle:"+((jobTitle != null && !jobTitle.trim().equals(""))?jobTitle:"-")+" ,FromAD:"+((fromAD == null)?"false":fromAD)+" ,UserDomain:"+((userDomain != null && !userDomain.trim().equals(""))?userDomain:"-")+" ,smsID:"+((smsID != null && !smsID.trim().equals(""))?smsID:"-")+" ,Ldap_Id:"+ ((ldap_id != null && !ldap_id.trim().equals(""))?ldap_id:"-"));
		Boolean phfromAD = false;
		Boolean mobfromAD = false;
		Boolean emfromAD = false;
		Boolean jofromAD = false;
		Boolean deptfromAD = false;
        DataObject addUserDO= null;
        String isAdmin = null;
		DataObject dobj1 = ResourcesUtil.getInstance().constructDataObject();

		try
        {
			// Under AD import, a contact field is taken from the form only if this domain's
			// mapping names an AD attribute for it. A site mapping also counts for department.
			if(fromAD != null && fromAD)
			{
				SDADMappingUtil mapUtil = SDADMappingUtil.getInstance();
				Properties mapProps = mapUtil.getSDADMapping(strDomainName);
				String value = mapUtil.getADFieldName("phone", mapProps);
				if(!mapUtil.isNullOrEmpty(value))
				{
					phfromAD = true;
				}
				value = mapUtil.getADFieldName("mobile", mapProps);
				if(!mapUtil.isNullOrEmpty(value))
				{
					mobfromAD = true;
				}
				value = mapUtil.getADFieldName("email", mapProps);
				if(!mapUtil.isNullOrEmpty(value))
				{
					emfromAD = true;
				}
				value = mapUtil.getADFieldName("jobTitle", mapProps);
				if(!mapUtil.isNullOrEmpty(value))
				{
					jofromAD = true;
				}
				value = mapUtil.getADFieldName("department", mapProps);
				if(!mapUtil.isNullOrEmpty(value))
				{
					deptfromAD = true;
				}
				if(!deptfromAD)
				{
					value = mapUtil.getADFieldName("site", mapProps);
					if(!mapUtil.isNullOrEmpty(value))
					{
						deptfromAD = true;
					}
				}
			}
			// An MSP license always treats department as mapped, so AD imports still write the
			// UserDepartment row.
			if(ServiceDeskUtil.isMSPLicense())
			{
				deptfromAD = true;
			}
           Row r_aaUser = new Row( "AaaUser" );
           
           if (fullName != null)
	        {
	        	// Trims and collapses runs of spaces, e.g. "  Jane   Doe " becomes "Jane Doe".
	        	fullName = fullName.trim().replaceAll(" +", " ");
	        	r_aaUser.set( "FIRST_NAME", fullName );
	        }
           r_aaUser.set( "CREATEDTIME", new Long( System.currentTimeMillis() ) );        
		   if(description != null)
		   {
			   r_aaUser.set("DESCRIPTION", description);
		   }
           dobj1.addRow( r_aaUser);            

           // The status row is added for every non-AssetExplorer user, and in AssetExplorer only
           // for technicians.
           if(!isAssetExplorer || (userType.equals("SDCrew") && isAssetExplorer)) 
           {
           	Row r_user_status= new Row( "AaaUserStatus" );
               r_user_status.set( "USER_ID", r_aaUser.get( "USER_ID"));
               r_user_status.set("UPDATEDTIME", new Long(System.currentTimeMillis()));
               dobj1.addRow( r_user_status);               
           }

		   Row r_sdUser = new Row("SDUser");
		   r_sdUser.set("USERID", r_aaUser.get("USER_ID"));
		   r_sdUser.set("EMPLOYEEID", employeeID);
		   r_sdUser.set("FIRSTNAME", firstName);
		   r_sdUser.set("MIDDLENAME", middleName);
		   r_sdUser.set("LASTNAME", lastName);
		   
		   if (fromLDAP != null && fromLDAP)
		   {
			   if(userDn != null)
			   {
				   r_sdUser.set("USER_DN", userDn);
			   }
			   if(ldapId != null)
			   {
				   r_sdUser.set("LDAP_ID", ldapId);
			   }
		   }
		   // Without AD import, the form's job title is stored. With AD import, it is stored only
		   // when mapped (see the domain block below).
		   if(fromAD == null ||(!fromAD))
		   {
			   r_sdUser.set("JOBTITLE", jobTitle);
		   }
		   if(reportingToid != null && !"".equals(reportingToid))
		   {
			    r_sdUser.set("REPORTINGTO", reportingToid);		   
		   }
		   // A domain is registered for AD imports, or when userDomain is a real name rather than
		   // "", "-" or "None".
		   if((fromAD != null && fromAD) || (userDomain != null && !"".equals(userDomain) && !"-".equals(userDomain) && !userDomain.equals("None")))
		   {
				Long domainID = addDomainName(userDomain);
				if(domainID != null)
				{
					r_sdUser.set("DOMAIN_ID", domainID);
				}
				if(jofromAD)
				{
					r_sdUser.set("JOBTITLE", jobTitle);
				}
		   }
		   // Status stays ACTIVE unless MSP/SCP with unapproved requesters is enabled, the form
		   // supplies a status, and DEFAULT_REQUESTER_APPROVAL is set to something other than "0".
		   String status = "ACTIVE";
		   if(ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.isUnapprovedRequesterEnabled())
		   {
			   String formStatus = form.getStatus();
			   if(formStatus!=null)
			   {
				   GlobalConfigUtil globalConfigUtil = GlobalConfigUtil.getInstance();
				   String isAutoApproval = globalConfigUtil.getGlobalConfigValue("DEFAULT_REQUESTER_APPROVAL","SSP_TERNARY_VIEW");
				   if(isAutoApproval!=null && !"0".equals(isAutoApproval))
				   {
					  status = formStatus;
				   }
			   }
		   }
		   r_sdUser.set("STATUS",status);
		   r_sdUser.set("SMSMAILID", smsID);

			String cost = form.getCost();
			if(cost!=null && !cost.equals("") && !cost.equals("-") && allowInstanceField){
				cost = LocaleUtil.getInstance().getLocaleValue(cost);
				r_sdUser.set("COSTPERHOUR",new Double(cost));
			}
			r_sdUser.set("ALLOWEDTOVIEWCOST",form.getAllowedToViewCost());
			if (!ServiceDeskUtil.getInstance().isAssetBuild()) {
				boolean isVIPUser = form.getIsVipUser();
				r_sdUser.set("ISVIPUSER", isVIPUser);
			}

		   dobj1.addRow(r_sdUser);

			if(userType.equals("SDUser"))
			{
				moduleName = "Requesters";
			}       
				
		   if(userType.equals("SDCrew"))
		   {
				moduleName = "TECHNICIAN";
			}

			if(userType.equals("SDCrew") && ServiceDeskUtil.isMSPOrSCP())
			{
				if(ServiceDeskUtil.IS_MAPS_ENABLED){
					Row r_user_loc = new Row("UserLocation");
					r_user_loc.set("USERID", r_aaUser.get("USER_ID"));
					r_user_loc.set("UPDATEDTIME", new Long(System.currentTimeMillis()));
					dobj1.addRow(r_user_loc);	
				}
			}
				
			if (!isAssetExplorer)
			{
				if(allowInstanceField){
					Integer managerRole = form.getManagerRole();
					if(managerRole!=null && managerRole != MANAGERROLE_OWN_REQUEST){
						Row umRow = new Row("UserManager");
						umRow.set("USERID",r_aaUser.get("USER_ID"));
						umRow.set("MANAGERROLE", managerRole);
						dobj1.addRow(umRow);
					}
					Boolean isServiceApprover = form.getCanApproveSR();
					if (isServiceApprover){
						Row appRow = new Row("SRApproverDetails");
						appRow.set("APPROVER",r_aaUser.get("USER_ID"));
						dobj1.addRow(appRow);

					}
					
					AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
		        	sdpBridge.setUserDefaultProjectRole(form, dobj1);
		        	
				}
			}
				if(!allowInstanceField){
					form.setCanApprovePO(false);
				}
				Row r_contact = new Row("AaaContactInfo");
				// EMAILID defaults to an empty string so the contact row always carries a value.
				// Extra addresses from the mail list are added only when the primary email is
				// non-blank.
				r_contact.set("EMAILID","");				
				if(!(email == null || email.trim().equals("")))
				{
					if((fromAD != null && fromAD))
					{
						if(fromAD != null && fromAD && emfromAD)
						{
							r_contact.set("EMAILID",email);
						}
					}
					else{
						r_contact.set("EMAILID",email);	
					}
					
					String emailList = form.getMailList();
					addRequesterEmailIdsToDB(dobj1,emailList,r_aaUser.get( "USER_ID"));
				}
				// Landline and mobile follow the email rule: under AD they are set only when
				// mapped, otherwise they are set as given, even if null.
				if((fromAD != null && fromAD))
				{
					if(fromAD != null && fromAD && phfromAD)
					{
						
						r_contact.set("LANDLINE",phone);
					}
				}
				else{
					r_contact.set("LANDLINE",phone);
				}
				if((fromAD != null && fromAD))
				{
					if(fromAD != null && fromAD && mobfromAD)
					{
						r_contact.set("MOBILE",mobile);
					}
				}
				else{
					r_contact.set("MOBILE",mobile);
				}
				dobj1.addRow(r_contact);

				Row r_user_contact = new Row("AaaUserContactInfo");
				r_user_contact.set("USER_ID",r_aaUser.get("USER_ID"));
				r_user_contact.set("CONTACTINFO_ID",r_contact.get("CONTACTINFO_ID"));
				dobj1.addRow(r_user_contact);

				// "None" and "0" mean no department. Any other value must parse as a Long.
				if(deptName !=null && (!deptName.equals("None") && !deptName.equals("0")))
				{
					Row r_user_dept = new Row("UserDepartment");
					if((fromAD != null && fromAD))
					{
						if(fromAD != null && fromAD && deptfromAD)
						{
							r_user_dept.set("USERID",r_sdUser.get("USERID"));
							r_user_dept.set("DEPTID",new Long(deptName));
							dobj1.addRow(r_user_dept);
						}
					}
					else{
						r_user_dept.set("USERID",r_sdUser.get("USERID"));
						r_user_dept.set("DEPTID",new Long(deptName));
						dobj1.addRow(r_user_dept);
					}
					// Technicians get the site time zone only under an MSP license
					if(!userType.equals("SDCrew") || ServiceDeskUtil.isMSPLicense())
					{
						setSiteTimeZoneToUser(new Long(deptName),r_sdUser.get("USERID"),dobj1);
					}
				}
				
				
				String provideLogin = null;
					 if(userType.equals("SDCrew"))
					 {
						// When userType is SDCrew, the form must be a TechnicianDefForm, or this
						// cast throws.
						TechnicianDefForm tForm = (TechnicianDefForm)form;
						provideLogin = tForm.getProvideLogin();
						isAdmin = tForm.getIsAdmin();
						if(isAssetExplorer)
						{
							// AssetExplorer technicians always get a login, whatever the form
							// says.
							provideLogin = "on";
						}
					 }

					// A login account is created for requesters with a non-blank userName who are
					// not pending approval, and for technicians whose provideLogin is "on" in any
					// case.
					if((!(ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.isUnapprovedRequesterEnabled() && "UNAPPROVED".equals(status)) && userType.equals("SDUser") && userName!=null && !userName.trim().equals("")) || (userType.equals("SDCrew") && provideLogin!=null && provideLogin.equalsIgnoreCase("on")))
					 {
						DataObject acctDO = setAccountInfo(userType,form,r_aaUser.get("USER_ID"),strDomainName, isAssetExplorer, isFromExporImort);
						dobj1.merge(acctDO);
					 }

			Boolean fromCSV = form.getImportFromCSV();
			if( (fromAD != null && fromAD) || (fromLDAP != null && fromLDAP) || (fromCSV != null && fromCSV) )
			{
				String userNameString = (String)r_aaUser.get("FIRST_NAME");
			}
			// The login-info mail goes out only when the data came from a CSV file, the requester
			// is not pending approval, and the notification is enabled.
			if(!((ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.isUnapprovedRequesterEnabled() && "UNAPPROVED".equals(status)) || !form.isDataFromCSVFile()) && NotificationStringParser.getInstance().isNotificationEnabled("EMail_Requester_On_Login_Info") )
			{
				HashMap userMap = new HashMap();
				userMap.put("email", email);
				userMap.put("userName", userName);
				userMap.put("userPwd", userPwd);
				userMap.put("fullName", fullName);
				NotificationStringParser.getInstance().mailRequesterOnLoginInfo(userMap,dobj1);
			}

			if(ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.isUnapprovedRequesterEnabled() && "UNAPPROVED".equals(status))
			{
				JSONObject emailInfoObj = new JSONObject();
				emailInfoObj.put("requester_email",userName);
				// requester_name is the part of userName before the first "@", so userName must
				// contain "@". Without it, substring(0, -1) throws and the catch block rolls back.
				emailInfoObj.put("requester_name",userName.substring(0,userName.indexOf("@")));
				emailInfoObj.put("notification_type","Approval_Tech_Notification");

				NotificationStringParser.getInstance().mailTechsToApproveRequester(emailInfoObj);
			}

			// The success entry is written only when isLog is true. The failure entry in the catch
			// block is always written.
			if (isLog) {
				ServiceDeskUtil.getInstance().populateSystemLog("Admin", moduleName, addBuf.toString(),"",2,1);            
			}

            return dobj1;
        }
        catch(Exception e)
        {
            // On any failure, the transaction is rolled back, the failure and audit text are
            // written to the system log, and the exception is rethrown.
            AssetUtil.getInstance().rollback();
			e.printStackTrace();
			ServiceDeskUtil.getInstance().populateSystemLog("Admin", moduleName, "Exception while adding the Requester :"+addBuf.toString(),e.toString(),1,1);            
			throw e;
		}
	}



}
