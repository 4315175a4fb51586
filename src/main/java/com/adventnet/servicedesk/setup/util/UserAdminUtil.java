/*
 * Builds and edits the database rows behind requesters and technicians, and answers lookups about
 * them: logins, roles, sites, queues, departments, secondary e-mail addresses, VIP flags, API
 * views and counts of users whose directory flag is false. addUserDetails assembles the user,
 * contact, department and login rows in one DataObject and returns it without adding it.
 * addUserRoleDetails then attaches roles, sites, queues and PO approver details once the user has
 * an ID. updateUserDetails loads the stored user personality, sets fields on it, writes contact
 * info, login name and department straight to the database, and returns the edited personality.
 * Role changes go through associateRoles, which compares old and new roles, ends the account's
 * sessions when they differ, then deletes and re-adds the SDAuthorizedRole rows. Shared state is
 * the lazily created instance, the VIP-list lock and several CacheUtil entries tied to the tables
 * they read.
 */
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
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.admin.util.CSVAssetUtil;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import org.mindrot.jbcrypt.BCrypt;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.servicedesk.common.AlphabeticSortImpl;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.calvodex.mdh.MDHLicense;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.TreeMap;
import com.adventnet.ds.query.util.QueryUtil;
import java.util.Arrays;
import java.util.Collections;
import java.util.Vector;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import javax.servlet.http.HttpServletRequest;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.servicedesk.util.RememberMeUtil;
import com.calvodex.common.util.TechnicianKeyUtil;
import java.util.Map;
import com.adventnet.servicedesk.query.util.AdminSelectQueryUtil;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONArray;
import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.model.table.CVTableModel;
import com.calvodex.mdh.MDHUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.servicedesk.setup.util.SecuritySettingsUtil;
import java.sql.Connection;

public class UserAdminUtil
{

	private static Logger logger = Logger.getLogger(UserAdminUtil.class.getName());

	private static CacheRepository cacheRep=CacheManager.getCacheRepository();
	/**
	 * Shared instance filled by the first getInstance call; it holds either the object
	 * ServiceDeskUtil supplies for the USERADMIN_UTIL key or a plain UserAdminUtil.
	 */
	private static UserAdminUtil util = null;

	/**
	 * Manager-role codes stored in UserManager.MANAGERROLE. OWN_REQUEST (0) is the value
	 * setFormValuesNull puts back on a form. The values do not follow declaration order:
	 * ALL_REQUEST is 4 and RESTRICTED_ACCOUNT_REQUEST is 5.
	 */
	public static final Integer MANAGERROLE_OWN_REQUEST = 0;
	public static final Integer MANAGERROLE_DEPT_REQUEST = 1;
	public static final Integer MANAGERROLE_SITE_REQUEST = 2;
	public static final Integer MANAGERROLE_ACCOUNT_REQUEST = 3;
	public static final Integer MANAGERROLE_RESTRICTED_ACCOUNT_REQUEST = 5;
	public static final Integer MANAGERROLE_ALL_REQUEST = 4;
	public static final String COMMA = ",";
	public static final String NEWLINE = "\n";
	/**
	 * Pseudo technician ID -1, paired below with the resource-bundle key used for its label.
	 */
	public static final Long ALL_TECH_ID = -1L;
	public static final String ALL_TECH_LABEL = "sdp.request.share.alltechs";

	/**
	 * Returns the shared instance. The first call asks ServiceDeskUtil for a class registered
	 * under USERADMIN_UTIL, which may be a subclass. If that lookup throws or gives null, a plain
	 * UserAdminUtil is used. Later calls return the stored object without any lookup.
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
		   // Reached both when the registry lookup threw and when it returned null, so getInstance
		   // never returns null.
		   if( util == null)
			{
				util = new UserAdminUtil();
			}
		}
		return util;
	}


	/**
	 * Deletes with no task user and isPortalDelete false.
	 */
	public void deleteUserDetails(Object userID, String userType) throws Exception
	{
		deleteUserDetails(userID, userType, null);

	}

	/**
	 * Deletes with isPortalDelete false.
	 */
	public void deleteUserDetails(Object userID, String userType, Long taskUserID) throws Exception {
		deleteUserDetails(userID, userType, taskUserID, false);
	}

	/**
	 * Removes task rows and, when the change module is enabled, CAB membership rows for one user
	 * ID or a String[] of IDs. Then it hands each ID to UserAPIUtil for portal-side handling,
	 * passing userType and isPortalDelete. Deletes run first, so a bad ID that fails to parse in
	 * the portal loop fails after those rows are already gone.
	 */
	public void deleteUserDetails(Object userID, String userType, Long taskUserId, Boolean isPortalDelete) throws Exception
	{
		logger.entering("UserAdminUtil","deleteUserDetails",new Object[]{userID,userType});

		int queryConstant = 0;
		// A String[] argument switches the comparator code from 0 to 8. Both criteria below reuse
		// that code, so an array and a single value take the same path through the deletes.
		if (userID.getClass().isInstance(new String[0]) )
		{
			queryConstant = 8;
		}
		// Deletes every TaskTable row whose USERID matches the given ID or IDs.
		ResourcesUtil.getInstance().delete(new Criteria( Column.getColumn("TaskTable", "USERID"), userID, queryConstant));
		if(ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule"))
		{
			// CAB membership rows exist only with the change module, so this delete is skipped
			// when ServiceDeskUtil reports ChangeModule disabled.
			Criteria cabCrit = new Criteria(Column.getColumn("CABMembers", "USERID"), userID ,queryConstant);
			ResourcesUtil.getInstance().delete(cabCrit);
		}
		// Each array element must parse as a long. A non-numeric element makes new Long throw
		// NumberFormatException after the deletes above have already run, and the IDs after it get
		// no portal handling.
		if(userID.getClass().isInstance(new String[0]))
		{
			String[] userIds = (String[])userID;
			for(int i=0;i<userIds.length;i++){
				UserAPIUtil.getInstance().handlePortalUserChanges(userType,new Long(userIds[i]),isPortalDelete);
			}
		}else{
			// For a single ID, toString must give digits, so a Long 42 and the String "42" both
			// work.
			UserAPIUtil.getInstance().handlePortalUserChanges(userType,new Long(userID.toString()),isPortalDelete);
		}
		logger.exiting("UserAdminUtil","deleteUserDetails");
	}

	/**
	 * Adds a user outside the asset build, not from export/import, with system logging on.
	 */
	public DataObject addUserDetails(RequesterDefForm form, String userType, String strDomainName) throws Exception
	{
		return addUserDetails(form, userType, false, strDomainName);
	}

	/**
	 * Adds a user with isFromExportImport false.
	 */
	public DataObject addUserDetails(RequesterDefForm form, String userType, boolean isAssetExplorer, String strDomainName) throws Exception
	{
		return addUserDetails(form, userType, isAssetExplorer, strDomainName, false);
	}

	/**
	 * Adds a user with system logging on.
	 */
	public DataObject addUserDetails(RequesterDefForm form, String userType, boolean isAssetExplorer, String strDomainName, boolean isFromExportImport) throws Exception {

		return addUserDetails(form, userType, isAssetExplorer, strDomainName, isFromExportImport, true);
	}

	/**
	 * Builds, without adding, the rows for a new requester (SDUser) or technician (SDCrew):
	 * AaaUser, AaaUserStatus, SDUser, optional UserLocation, contact info, secondary e-mails,
	 * department, site time zone and, when a login is wanted, the account chain from
	 * setAccountInfo. Every row shares the USER_ID generated on the AaaUser row. It may also send
	 * login-info or approval mails and write a system-log entry. Any failure is rolled back
	 * through AssetUtil, logged and rethrown.
	 */
	public DataObject addUserDetails(RequesterDefForm form, String userType, boolean isAssetExplorer, String strDomainName, boolean isFromExportImport, boolean isLog) throws Exception {
		// A request that does not come from the web counts as a scheduler call. In an MDH setup,
		// only scheduler calls and organization admins may add users; anyone else gets an
		// exception before any row is built.
		final boolean isSchedulerCall = !MDHThreadLocal.isRequestFromWeb();
		if(MDHSettings.getInstance().isMDHSetup() && !MDHSettings.getInstance().isOrganizationAdmin() && !isSchedulerCall){
			throw new Exception("User does not have sufficient privilege.");
		}
		final boolean allowInstanceField = false;
		// A null domain becomes "-", the marker used in this class for "no domain". setAccountInfo
		// stores it upper-cased in AaaLogin.DOMAINNAME.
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
        // The user's own domain also defaults to "-". This keeps the domain checks below from
        // reading a null and keeps the audit text readable.
        if(userDomain == null){
        	userDomain = "-";
        }
        Boolean fromLDAP = form.getImportFromLDAP();
        form.getCanApprovePO();
        String ldap_id = form.getLdapId();
        Long ldapId = null;
        // A null or empty LDAP ID leaves ldapId null. Any other text must parse as a long, or the
        // method throws here, before the try block, so no rollback or failure log happens.
        if((ldap_id != null) && (!"".equals(ldap_id))) {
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
        // Audit text for the system log. Each null or blank field shows as "-", so an empty title
        // gives " ,Title:-" and a null FromAD gives "false". The password is not part of it.
        addBuf.append("UserName:"+((userName != null && !userName.trim().equals(""))?userName:"-")+" ,EmployeeID:"+((employeeID != null && !employeeID.trim().equals(""))?employeeID:"-")+" ,Title:"+((title != null && !title.trim().equals(""))?title:"-")+" ,FullName:"+((fullName != null && !fullName.trim().equals(""))?fullName:"-")+" ,Description:"+((description != null && !description.trim().equals(""))?description:"-")+" ,Email:"+((email != null && !email.trim().equals(""))?email:"-")+" ,Phone:"+((phone != null && !phone.trim().equals(""))?phone:"-")+" ,Mobile:"+((mobile != null && !mobile.trim().equals(""))?mobile:"-")+" ,DeptId:"+((deptName != null && !deptName.trim().equals(""))?deptName:"-")+" ,JobTitle:"+((jobTitle != null && !jobTitle.trim().equals(""))?jobTitle:"-")+" ,FromAD:"+((fromAD == null)?"false":fromAD)+" ,UserDomain:"+((userDomain != null && !userDomain.trim().equals(""))?userDomain:"-")+" ,smsID:"+((smsID != null && !smsID.trim().equals(""))?smsID:"-")+" ,Ldap_Id:"+ ((ldap_id != null && !ldap_id.trim().equals(""))?ldap_id:"-"));
		// These flags record which fields the domain's AD mapping supplies. For an AD import, a
		// field the mapping does not cover is left unset below instead of being copied from the
		// form.
		Boolean phfromAD = false;
		Boolean mobfromAD = false;
		Boolean emfromAD = false;
		Boolean jofromAD = false;
		Boolean deptfromAD = false;
        DataObject addUserDO= null;
        String isAdmin = null;
		// Every row built by this method goes into this one DataObject, which is returned to the
		// caller unsaved.
		DataObject dobj1 = ResourcesUtil.getInstance().constructDataObject();

		try
        {
			// The mapping is loaded for the method's domain name (strDomainName), not for the
			// form's userDomain.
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
				// A mapped site counts as a department mapping too, so either mapping lets an AD
				// import write the department row.
				if(!deptfromAD)
				{
					value = mapUtil.getADFieldName("site", mapProps);
					if(!mapUtil.isNullOrEmpty(value))
					{
						deptfromAD = true;
					}
				}
			}
			// Under an MSP license the department counts as mapped in every case, so AD imports
			// keep the form's department.
			if(ServiceDeskUtil.isMSPLicense())
			{
				deptfromAD = true;
			}
           // Its USER_ID is read before any save and copied into each related row, which is how
           // all rows in dobj1 point to the same new user.
           Row r_aaUser = new Row( "AaaUser" );
           
           if (fullName != null)
	        {
	        	// Runs of spaces collapse to one after trimming, so "  Ann   Lee " is stored as
	        	// "Ann Lee".
	        	fullName = fullName.trim().replaceAll(" +", " ");
	        	r_aaUser.set( "FIRST_NAME", fullName );
	        }
           r_aaUser.set( "CREATEDTIME", new Long( System.currentTimeMillis() ) );        
		   if(description != null)
		   {
			   r_aaUser.set("DESCRIPTION", description);
		   }
           dobj1.addRow( r_aaUser);            

           // The status row is added in every non-asset build, and in the asset build only for
           // technicians (SDCrew).
           if(!isAssetExplorer || (userType.equals("SDCrew") && isAssetExplorer)) 
           {
           	Row r_user_status= new Row( "AaaUserStatus" );
               r_user_status.set( "USER_ID", r_aaUser.get( "USER_ID"));
               r_user_status.set("UPDATEDTIME", new Long(System.currentTimeMillis()));
               dobj1.addRow( r_user_status);               
           }

		   Row r_sdUser = new Row("SDUser");
		   // SDUser shares the AaaUser key, so both rows describe the same user.
		   r_sdUser.set("USERID", r_aaUser.get("USER_ID"));
		   r_sdUser.set("EMPLOYEEID", employeeID);
		   r_sdUser.set("FIRSTNAME", firstName);
		   r_sdUser.set("MIDDLENAME", middleName);
		   r_sdUser.set("LASTNAME", lastName);
		   
		   // The LDAP DN and LDAP ID are stored only for LDAP imports, and each one only when it
		   // is present.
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
		   // Outside AD imports the form's job title is stored directly, even when null. For AD
		   // imports it is set below only when the mapping covers jobTitle.
		   if(fromAD == null ||(!fromAD))
		   {
			   r_sdUser.set("JOBTITLE", jobTitle);
		   }
		   // An empty reporting-to ID leaves the column unset instead of storing "".
		   if(reportingToid != null && !"".equals(reportingToid))
		   {
			    r_sdUser.set("REPORTINGTO", reportingToid);		   
		   }
		   // A domain is resolved for every AD import, and otherwise when the form names a real
		   // domain (not empty, "-" or "None"). DOMAIN_ID is set only when addDomainName gives
		   // back an ID.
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
		   // New users start ACTIVE. The form's status, for example UNAPPROVED, is kept only in an
		   // MSP/SCP build with unapproved requesters enabled, when the form has a status and
		   // DEFAULT_REQUESTER_APPROVAL under SSP_TERNARY_VIEW is set and not "0".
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
			// The VIP flag is stored only outside the asset build.
			if (!ServiceDeskUtil.getInstance().isAssetBuild()) {
				boolean isVIPUser = form.getIsVipUser();
				r_sdUser.set("ISVIPUSER", isVIPUser);
			}

		   dobj1.addRow(r_sdUser);

			// Module name used in the system-log entry. A userType other than SDUser or SDCrew
			// leaves it empty.
			if(userType.equals("SDUser"))
			{
				moduleName = "Requesters";
			}       
				
		   if(userType.equals("SDCrew"))
		   {
				moduleName = "TECHNICIAN";
			}

			// A location row is kept for technicians only in MSP/SCP builds with maps enabled.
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
				// Clears the PO-approver flag on the form. addUserRoleDetails reads this flag
				// later from the same form when it decides whether to add PO approver details.
				if(!allowInstanceField){
					form.setCanApprovePO(false);
				}
				// EMAILID starts as an empty string. It keeps that value when the form has no
				// e-mail, or when an AD import's mapping does not cover email.
				Row r_contact = new Row("AaaContactInfo");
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
					
					// Secondary addresses are stored only when a primary e-mail is present.
					// addRequesterEmailIdsToDB adds one RequesterEMailIDs row per comma-separated
					// entry to dobj1.
					String emailList = form.getMailList();
					addRequesterEmailIdsToDB(dobj1,emailList,r_aaUser.get( "USER_ID"));
				}
				// Outside AD imports, landline and mobile are copied even when null or blank,
				// unlike e-mail, which is checked first.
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
				// Links the user to the contact row through the CONTACTINFO_ID generated on the
				// unsaved contact row.
				r_user_contact.set("CONTACTINFO_ID",r_contact.get("CONTACTINFO_ID"));
				dobj1.addRow(r_user_contact);

				// A department is recorded unless the value is null, "None" or "0". Any other
				// value must be a numeric department ID, because new Long parses it.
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
						// setSiteTimeZoneToUser adds an SDUserProfile row only when the department
						// has a site and that site has a time zone. It runs even when an AD import
						// skipped the department row above.
						setSiteTimeZoneToUser(new Long(deptName),r_sdUser.get("USERID"),dobj1);
					}
				}
				
				
				String provideLogin = null;
					 // For technicians the form must be a TechnicianDefForm, or the cast throws.
					 // In the asset build the login switch is forced on, whatever the form says.
					 if(userType.equals("SDCrew"))
					 {
						TechnicianDefForm tForm = (TechnicianDefForm)form;
						provideLogin = tForm.getProvideLogin();
						isAdmin = tForm.getIsAdmin();
						if(isAssetExplorer)
						{
							provideLogin = "on";
						}
					 }

					// A login is built for a requester with a non-blank user name, except an
					// UNAPPROVED requester in an MSP/SCP build with that feature on. It is also
					// built for a technician whose provideLogin is "on" in any case. The account
					// rows are merged into dobj1 so they travel with the user rows.
					if((!(ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.isUnapprovedRequesterEnabled() && "UNAPPROVED".equals(status)) && userType.equals("SDUser") && userName!=null && !userName.trim().equals("")) || (userType.equals("SDCrew") && provideLogin!=null && provideLogin.equalsIgnoreCase("on")))
					 {
						DataObject acctDO = setAccountInfo(userType,form,r_aaUser.get("USER_ID"),strDomainName, isAssetExplorer, isFromExportImport);
						dobj1.merge(acctDO);
					 }

			Boolean fromCSV = form.getImportFromCSV();
			if( (fromAD != null && fromAD) || (fromLDAP != null && fromLDAP) || (fromCSV != null && fromCSV) )
			{
				String userNameString = (String)r_aaUser.get("FIRST_NAME");
			}
			// The login-info mail goes out only for rows read from a CSV file, never for an
			// UNAPPROVED requester, and only when the EMail_Requester_On_Login_Info notification
			// is enabled. The map carries the password the form supplied.
			if(!((ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.isUnapprovedRequesterEnabled() && "UNAPPROVED".equals(status)) || !form.isDataFromCSVFile()) && NotificationStringParser.getInstance().isNotificationEnabled("EMail_Requester_On_Login_Info") )
			{
				HashMap userMap = new HashMap();
				userMap.put("email", email);
				userMap.put("userName", userName);
				userMap.put("userPwd", userPwd);
				userMap.put("fullName", fullName);
				NotificationStringParser.getInstance().mailRequesterOnLoginInfo(userMap,dobj1);
			}

			// The user name doubles as the requester's e-mail, and everything before its first "@"
			// becomes the name. A user name without "@" gives substring(0, -1), which throws, and
			// the catch below then rolls back.
			if(ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.isUnapprovedRequesterEnabled() && "UNAPPROVED".equals(status))
			{
				JSONObject emailInfoObj = new JSONObject();
				emailInfoObj.put("requester_email",userName);
				emailInfoObj.put("requester_name",userName.substring(0,userName.indexOf("@")));
				emailInfoObj.put("notification_type","Approval_Tech_Notification");

				NotificationStringParser.getInstance().mailTechsToApproveRequester(emailInfoObj);
			}

			// Success is logged only when isLog is set. Failures are logged in the catch
			// regardless of isLog.
			if (isLog) {
				ServiceDeskUtil.getInstance().populateSystemLog("Admin", moduleName, addBuf.toString(),"",2,1);            
			}

            // dobj1 is returned unsaved. Only side effects such as domain resolution, mails and
            // the log entry have happened by now.
            return dobj1;
        }
        catch(Exception e)
        {
            // Any failure is rolled back through AssetUtil, recorded in the system log with the
            // audit text and the exception text, and then rethrown unchanged.
            AssetUtil.getInstance().rollback();
			e.printStackTrace();
			ServiceDeskUtil.getInstance().populateSystemLog("Admin", moduleName, "Exception while adding the Requester :"+addBuf.toString(),e.toString(),1,1);            
			throw e;
		}
	}

    /**
     * Stores the given text as the file-protection password on the user's SDUser row and records
     * an admin audit entry. An unknown user ID throws, and every failure is printed and rethrown.
     */
    public void addFileProtectPassword(Long userId, String password) throws Exception {
        try {
            SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("SDUser"));
            Column column1 = Column.getColumn("SDUser", "USERID");
            Criteria cri = new Criteria(column1, userId, QueryConstants.EQUAL);
            sqi.setCriteria(cri);
            sqi.addSelectColumn(Column.getColumn("SDUser", "*"));
            DataObject dObject = DataAccessUtil.getInstance().get(sqi);
            // A missing SDUser table in the result means the ID matched no user. The audit entry
            // is written only after the update succeeds.
            if(!dObject.containsTable("SDUser")) {
                logger.log(Level.INFO, "UserID does not exist");
                throw new Exception("userID does not exist");
            }
            Row userRow = null;
            userRow = dObject.getRow("SDUser");
            userRow.set("FILE_PROTECT_PASSWORD", password);
            dObject.updateRow(userRow);
            ResourcesUtil.getInstance().update(dObject);
            ReportUtil.getInstance().populatingAdminAuditHistory(null,null,null,null,1L,"file_protection_user_password","edit");
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Returns the stored file-protection password. When none is stored and generate is true, it
     * creates a random password of at most 15 characters, saves it through addFileProtectPassword
     * and returns it. Any failure, including one during that save, makes the result null.
     */
    public String getFileProtectPassword(Long userId, Boolean generate) {
        String password = null;
        try {
            SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("SDUser"));
            Column column1 = Column.getColumn("SDUser", "USERID");
            Criteria cri = new Criteria(column1, userId, QueryConstants.EQUAL);
            sqi.setCriteria(cri);
            sqi.addSelectColumn(Column.getColumn("SDUser", "*"));
            DataObject dObject = DataAccessUtil.getInstance().get(sqi);
            if (dObject.containsTable("SDUser")) {
                Row row = dObject.getRow("SDUser");
                password = (String) row.get("FILE_PROTECT_PASSWORD");
            }
            // String.valueOf turns a null password into "null", so a missing value and a stored
            // text "null" in any case both count as absent.
            if (String.valueOf(password).equalsIgnoreCase("null") && generate) {
                password = ServiceDeskUtil.getInstance().getUserRandomPassword();
                // A 20-character random password keeps its first 15 characters. Shorter ones are
                // kept whole.
                if (password.length() > 15) {
                    password = password.substring(0, 15);
                }
                this.addFileProtectPassword(userId, password);
            }
        } catch (Exception e) {
            e.printStackTrace();
            password = null;
        }
        return password;
    }

    /**
     * Replaces a technician's queue memberships with associatedQueues in three steps: delete
     * Queue_Technician rows, delete the technician's EscalateToN entries for queue escalations,
     * then add one Queue_Technician row per queue ID. Failures in the two delete steps are printed
     * and skipped. The add step throws. It returns the added DataObject, or null when
     * associatedQueues is null.
     */
    private DataObject setQueueAssociation(String[] associatedQueues, Object userID) throws Exception {
        try {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("QueueDefinition"));
            // Finds queues whose site has SiteConfigSettings CONFIGID 4 with SETTINGDETAIL
            // "refer". The query is reused below as a subquery.
            sql.addJoin(new Join("QueueDefinition", "SiteConfigSettings", new String[]{"SITEID"}, new String[]{"SITEID"}, Join.LEFT_JOIN));
            Criteria crittemp = new Criteria(Column.getColumn("SiteConfigSettings", "SETTINGDETAIL"), "refer", QueryConstants.EQUAL);
            crittemp = crittemp.and(new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), Integer.valueOf(4), QueryConstants.EQUAL));
            sql.setCriteria(crittemp);
            sql.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUEID"));
            DataObject dob1 = DataAccessUtil.getInstance().get(sql);

            Column dcolumn = new DerivedColumn("QUEUEID", sql);
            // userID must be a Long here, or the cast throws inside this try and the delete is
            // skipped.
            Criteria cri = new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"), (Long) userID, QueryConstants.EQUAL);

            if (!dob1.getRows("QUEUEID").hasNext()) {
                cri = cri.and(new Criteria(Column.getColumn("Queue_Technician", "QUEUEID"), dcolumn, QueryConstants.NOT_IN));
            }

            ResourcesUtil.getInstance().delete(cri);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Removes this user from the escalation lists of queues that are not in
            // associatedQueues. When associatedQueues is null, the subquery has no criteria, so
            // every queue escalation list is covered.
            SelectQueryImpl subquery = new SelectQueryImpl(Table.getTable("QueueEscalation"));
            if (associatedQueues != null) {
                subquery.setCriteria(new Criteria(Column.getColumn("QueueEscalation", "QUEUEID"), associatedQueues, QueryConstants.NOT_IN));
            }
            subquery.addSelectColumn(Column.getColumn("QueueEscalation", "ESCALATETOID"));
            Column esctoID = new DerivedColumn("ESCALATETOID", subquery);
            Criteria delGrEscalationCri = new Criteria(Column.getColumn("EscalateToN", "USERID"), userID, QueryConstants.EQUAL);
            delGrEscalationCri = delGrEscalationCri.and(new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), esctoID, QueryConstants.IN));

            ResourcesUtil.getInstance().delete(delGrEscalationCri);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Each queue ID must parse as a long. For example, {"5","9"} adds two rows linking this
        // technician to queues 5 and 9.
        if (associatedQueues != null) {
            DataObject dObj = ResourcesUtil.getInstance().constructDataObject();
            for (int i = 0; i < associatedQueues.length; i++) {
                Row queue = new Row("Queue_Technician");
                queue.set("TECHNICIANID", (Long) userID);
                queue.set("QUEUEID", Long.valueOf(Long.parseLong(associatedQueues[i])));

                dObj.addRow(queue);
            }
            // Unlike the deletes, a failure here propagates to the caller.
            DataObject dObject = ResourcesUtil.getInstance().add(dObj);
            return dObject;
        }
        return null;
    }

    private DataObject setSiteAssociation(String[] associatedSites, String isAdmin, Object userID, boolean isAssetExplorer) throws Exception {
        return null;
    }

    /**
     * Builds account rows with isFromExportImport false.
     */
    protected DataObject setAccountInfo(String userType, RequesterDefForm form, Object userID, String strDomainName, boolean isAssetExplorer) throws Exception {
        return setAccountInfo(userType, form, userID, strDomainName, isAssetExplorer, false);
    }

    
    /**
     * Builds the login chain for a user in a new DataObject: AaaLogin, AaaAccount,
     * AaaAccountStatus, AaaPassword, AaaAccPassword and AaaPasswordStatus. Each row is keyed by an
     * ID generated on the row before it. Requesters outside the asset build also get an SDGuest
     * role row. Nothing here is saved except a domain resolved through addDomainName.
     * addUserDetails merges the result into its own DataObject.
     */
    private DataObject setAccountInfo(String userType, RequesterDefForm form, Object userID, String strDomainName, boolean isAssetExplorer, boolean isFromExportImport) throws Exception {
        // A null or blank domain becomes "-" before anything else reads it, so the toUpperCase
        // below never sees null.
        if(strDomainName == null || "".equals(strDomainName.trim())) {
            strDomainName = "-";
        }
        logger.entering("UserAdminUtil", "setAccountInfo", new Object[]{userType, form, userID});
        String userName = form.getUserName();
        // The password defaults to a single space. It is replaced by the form's password when that
        // is non-blank, or else by a random password when a user name exists. A blank user name
        // with no password keeps the space.
        String userPwd = " ";
        if (form.getUserPwd() != null && !form.getUserPwd().trim().equals("")) {
            userPwd = form.getUserPwd();
        }
        else if(userName!=null && !userName.trim().equals("")) {
            userPwd = ServiceDeskUtil.getInstance().getUserRandomPassword();
        }
        DataObject acctInfoDO = ResourcesUtil.getInstance().constructDataObject();
        //set row in aaa login table
        if("None".equals(strDomainName)){
        	strDomainName = "-";
        }
        Row r_login = new Row("AaaLogin");
        r_login.set("USER_ID", userID);
        r_login.set("NAME", userName);
        // Domains are stored upper-cased, so "corp" is stored as "CORP". resetLoginName and
        // updateUserDetails upper-case the same way.
        r_login.set("DOMAINNAME", strDomainName.toUpperCase());
        acctInfoDO.addRow(r_login);
        // Only a real domain name is resolved. "-", the empty string and the text "null" are
        // skipped.
        if(strDomainName != null && !"null".equals(strDomainName) && !"".equals(strDomainName) && !"-".equals(strDomainName)){
        	addDomainName(strDomainName);
        }
        //set row in aaa account table
        Row r_acc = new Row("AaaAccount");
        // LOGIN_ID is the ID generated on the unsaved login row above, which links the account to
        // it.
        r_acc.set("LOGIN_ID", r_login.get("LOGIN_ID"));
        // Both the account and the password use the profile named "Profile 2", and the account
        // uses the System service.
        Long accProfID = AuthUtil.getAccountProfileId("Profile 2");
        r_acc.set("ACCOUNTPROFILE_ID", accProfID);
        r_acc.set("CREATEDTIME", Long.valueOf(System.currentTimeMillis()));
        r_acc.set("SERVICE_ID", AuthUtil.getServiceId("System"));
        acctInfoDO.addRow(r_acc);

        //set row in aaa account status table
        Row r_act_status = new Row("AaaAccountStatus");
        // The status row hangs off the account ID generated on r_acc.
        r_act_status.set("ACCOUNT_ID", r_acc.get("ACCOUNT_ID"));
        r_act_status.set("EXPIREAT", Long.valueOf(-1));
        r_act_status.set("UPDATEDTIME", Long.valueOf(System.currentTimeMillis()));
        acctInfoDO.addRow(r_act_status);

        //set row in aaa password table
        Row r_pwd = new Row("AaaPassword");

        // A bcrypt salt with cost 12 is generated for every account. It is stored even when the
        // password is not hashed below, unless the split step replaces it.
        String salt = BCrypt.gensalt(12);
        String password = userPwd;

        // the password is hashed here unless running as IT360 or coming from an import
        if (!ServiceDeskUtil.isIT360 && !isFromExportImport) {
            // AuthUtil hashes the plain password with this salt using bcrypt.
            password = AuthUtil.getEncryptedPassword(userPwd,salt,"bcrypt");
        }
        // With isIT360 set, a password containing the ###SALT### separator is split. For example,
        // "h###SALT###s" stores h as the password and s as the salt.
        if(ServiceDeskUtil.isIT360 && password.indexOf("###SALT###") != -1){
            String[] tempStr = password.split("###SALT###");
            password = tempStr[0];
            salt = tempStr[1];
        }
        r_pwd.set("PASSWORD", password);
        r_pwd.set("ALGORITHM","bcrypt");
        r_pwd.set("SALT", salt);
        Criteria pwdRuleCrit = new Criteria(Column.getColumn("AaaPasswordRule", "NAME"), "Normal", QueryConstants.EQUAL);
        // The password rule is looked up by its name "Normal" on each call.
        Long pwdRuleID = (Long)DBUtilities.getInstance().getResultObject("AaaPasswordRule", pwdRuleCrit, "PASSWDRULE_ID");
        r_pwd.set("PASSWDRULE_ID", pwdRuleID);
        Long pwdProfID = AuthUtil.getPasswordProfileId("Profile 2");
        r_pwd.set("PASSWDPROFILE_ID", pwdProfID);

        r_pwd.set("CREATEDTIME", Long.valueOf(System.currentTimeMillis()));
        acctInfoDO.addRow(r_pwd);

        //set row in aaa account-password table
        Row r_acc_pwd = new Row("AaaAccPassword");
        // The account-password and password-status rows both reuse the PASSWORD_ID generated on
        // r_pwd.
        r_acc_pwd.set("ACCOUNT_ID", r_acc.get("ACCOUNT_ID"));
        r_acc_pwd.set("PASSWORD_ID", r_pwd.get("PASSWORD_ID"));
        acctInfoDO.addRow(r_acc_pwd);

        //set row in aaa password status table
        Row r_pwd_status = new Row("AaaPasswordStatus");
        r_pwd_status.set("PASSWORD_ID", r_pwd.get("PASSWORD_ID"));
        r_pwd_status.set("UPDATEDTIME", Long.valueOf(System.currentTimeMillis()));
        acctInfoDO.addRow(r_pwd_status);

        // Requesters outside the asset build get the SDGuest role, and only when a helpdesk is set
        // on the thread. Technicians get no role here; addUserRoleDetails assigns their roles
        // later through associateRoles.
        if (userType.equals("SDUser") && !isAssetExplorer) {
            Criteria roleCrit = new Criteria(Column.getColumn("AaaRole", "NAME"), "SDGuest", QueryConstants.EQUAL);
            Long roleID = (Long)DBUtilities.getInstance().getResultObject("AaaRole", roleCrit, "ROLE_ID");
            if (MDHThreadLocal.getHelpdesk() != null) {
                Row sdAuthRole = new Row("SDAuthorizedRole");
                sdAuthRole.set("ACCOUNT_ID", r_acc.get("ACCOUNT_ID"));
                sdAuthRole.set("ROLE_ID", roleID);
                acctInfoDO.addRow(sdAuthRole);
            }
        } else if (userType.equals("SDCrew")) {
            String isAdmin = null;
            TechnicianDefForm tForm = (TechnicianDefForm) form;
            isAdmin = tForm.getIsAdmin();
        }
        logger.exiting("UserAdminUtil", "setAccountInfo", acctInfoDO);
        return acctInfoDO;
    }

    
    /**
     * Resolves a domain name to an ID through CSVAssetUtil. Some callers store the ID as
     * SDUser.DOMAIN_ID, and others call this without using the result.
     */
    protected Long addDomainName(String strDomainName) throws Exception {
        return CSVAssetUtil.getInstance().getDomainId(strDomainName);
    }

    //To Update User Details
    public DataObject updateUserDetails(RequesterDefForm form, String userType, boolean isAssetExplorer, String strDomainName, boolean isFromExportImport, boolean isLog) throws Exception {
        // Edits an existing user from the form. The user personality is loaded, common fields are
        // set on it only when the caller may change them, contact info, department, login name and
        // roles are written directly, and the edited personality is returned without being saved
        // here. form.getUserID() must be numeric, because it is parsed before the try block.
        String userID = form.getUserID();
        boolean isSchedulerCall = !MDHThreadLocal.isRequestFromWeb();
        // The common fields (name, contact, department) may be changed by the same callers that
        // may add users: scheduled imports, and outside an MDH setup or by organization admins.
        boolean allowCommonField = isSchedulerCall || !MDHSettings.getInstance().isMDHSetup() || MDHSettings.getInstance().isOrganizationAdmin();
        boolean allowInstanceField = false;
        // When the target user is a portal requester and the requester detail option is
        // "ShowAndEdit", the common fields may be changed even when allowCommonField is false.
        boolean isRequesterAllowedToEdit = MDHUsers.getInstance().isPortalRequester(Long.valueOf(userID)) && "ShowAndEdit".equals(ServiceDeskUtil.getInstance().getReqDetailOption());

        if (strDomainName == null) {
            strDomainName = "-";
        }

        StringBuffer updBuf = new StringBuffer();
        String moduleName = "";
        String updateMyDetails = form.getUpdateMyDetails();
        String employeeID = form.getEmployeeID();
        String title = form.getTitle();
        String fullName = form.getFullName();
        String firstName = form.getFirstName();
        String middleName = form.getMiddleName();
        String lastName = form.getLastName();
        String ciName = null;
        String description = null;
        if (description == null) {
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
        form.getAssociatedSites();
        form.getAssociatedQueues();
        String userDomain = form.getUserDomain();
        form.getIsFromAPI().booleanValue();
        form.getApproveLimit();
        form.getApproveLimitValue();
        boolean fromRequestModule = form.getIsFromRequest();
        new Long(System.currentTimeMillis());
        // strDomainName is not null by this point, so a missing form domain is always filled, with
        // "-" at the least.
        if (strDomainName != null && userDomain == null) {
            userDomain = strDomainName;
        }

        Boolean isPOApprover = form.getCanApprovePO();
        Boolean fromAD = form.getImportFromAD();
        Boolean fromLDAP = form.getImportFromLDAP();
        String ldap_id = form.getLdapId();
        Long ldapId = null;
        if (ldap_id != null && !"".equals(ldap_id)) {
            ldapId = Long.parseLong(ldap_id);
        }
        String userDn = form.getUserDn();

        updBuf.append("UserID:" + userID + " ,userName:" + (userName != null && !userName.trim().equals("") ? userName : "-") + " ,EmployeeID:" + (employeeID != null && !employeeID.trim().equals("") ? employeeID : "-") + " ,Title:" + (title != null && !title.trim().equals("") ? title : "-") + " ,FullName:" + (fullName != null && !fullName.trim().equals("") ? fullName : "-") + " ,FirstName:" + (firstName != null && !firstName.trim().equals("") ? firstName : "-") + " ,MiddleName:" + (middleName != null && !middleName.trim().equals("") ? middleName : "-") + " ,LastName:" + (lastName != null && !lastName.trim().equals("") ? lastName : "-") + " ,ciName:" + ciName + " ,Description:" + (description != null && !description.trim().equals("") ? description : "-") + " ,Email:" + (email != null && !email.trim().equals("") ? email : "-") + " ,Phone:" + (phone != null && !phone.trim().equals("") ? phone : "-") + " ,Mobile:" + (mobile != null && !mobile.trim().equals("") ? mobile : "-") + " ,DeptId:" + (deptName != null && !deptName.trim().equals("") ? deptName : "-") + " ,JobTitle:" + (jobTitle != null && !jobTitle.trim().equals("") ? jobTitle : "-") + " ,FromAD:" + (fromAD == null ? "false" : fromAD) + " ,smsID:" + (smsID != null && !smsID.trim().equals("") ? smsID : "-") + " ,Ldap_Id:" + (ldap_id != null && !ldap_id.trim().equals("") ? ldap_id : "-"));
        // Any userType other than SDUser is logged under TECHNICIAN.
        if (userType.equals("SDUser")) {
            moduleName = "REQUESTER";
        } else {
            moduleName = "TECHNICIAN";
        }

        Boolean phfromAD = false, mobfromAD = false, emfromAD = false, jofromAD = false, deptfromAD = false;
        DataObject updtDO = null;
        try {
            // Same AD-mapping probe as in addUserDetails. For an AD import, a field is taken from
            // the form only if the domain's mapping names an AD attribute for it.
            if (fromAD != null && fromAD == true) {
                SDADMappingUtil mapUtil = SDADMappingUtil.getInstance();
                Properties mapProps = mapUtil.getSDADMapping(strDomainName);
                String value = mapUtil.getADFieldName("phone", mapProps);
                if (!mapUtil.isNullOrEmpty(value)) {
                    phfromAD = true;
                }
                value = mapUtil.getADFieldName("mobile", mapProps);
                if (!mapUtil.isNullOrEmpty(value)) {
                    mobfromAD = true;
                }
                value = mapUtil.getADFieldName("email", mapProps);
                if (!mapUtil.isNullOrEmpty(value)) {
                    emfromAD = true;
                }
                value = mapUtil.getADFieldName("jobTitle", mapProps);
                if (!mapUtil.isNullOrEmpty(value)) {
                    jofromAD = true;
                }
                value = mapUtil.getADFieldName("department", mapProps);
                if (!mapUtil.isNullOrEmpty(value)) {
                    deptfromAD = true;
                }
                if (!deptfromAD) {
                    value = mapUtil.getADFieldName("site", mapProps);
                    if (!mapUtil.isNullOrEmpty(value)) {
                        deptfromAD = true;
                    }
                }
            }
            // Under an MSP license the department counts as mapped for AD imports.
            if (ServiceDeskUtil.getInstance().isMSPLicense()) {
                deptfromAD = true;
            }

            // The user is loaded inside the MDH user criteria. A user outside it looks missing and
            // gets the ER_NO_DATA_EXISTS error code, before any change is made.
            Criteria cr = new Criteria(Column.getColumn("AaaUser", "USER_ID"), Long.valueOf(userID), QueryConstants.EQUAL);
            cr = cr.and(MDHSettings.getInstance().getUserCriteria("SDUser"));
            SelectQuery sq = ServiceDeskUtil.getInstance().getQueryForSDUserPersonality();
            sq.setCriteria(cr);
            DataObject editUserDO = DataAccessUtil.getInstance().get(sq);

            if (editUserDO.isEmpty()) {
                ServiceDeskException sde = new ServiceDeskException("User does not exist.");
                sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
                throw sde;
            }

            // Only an organization admin may grant the organization-admin role.
            if (form.getIsOrgAdmin() && !MDHSettings.getInstance().isOrganizationAdmin()) {
                throw new Exception("You cannot add this role for the user....!");
            }

            // Users imported from AD, LDAP or CSV skip the VIP, manager-role, approver and PO
            // steps below.
            boolean isImportedUser = false;
            boolean isFromCSV = form.getImportFromCSV();
            if ((fromAD != null && fromAD) || (fromLDAP != null && fromLDAP) || isFromCSV) {
                isImportedUser = true;
            }

            if (editUserDO.containsTable("AaaUser")) {
                if ((allowCommonField || isRequesterAllowedToEdit)) {
                    if (fullName != null) {
                        // Runs of spaces collapse to one after trimming, as in addUserDetails.
                        fullName = fullName.trim().replaceAll(" +", " ");
                        editUserDO.set("AaaUser", "FIRST_NAME", fullName);
                    }
                    if (description != null) {
                        editUserDO.set("AaaUser", "DESCRIPTION", description);
                    }
                }
            }

            if (editUserDO.containsTable("SDUser")) {
                if (allowCommonField || isRequesterAllowedToEdit) {
                    // In an update, null and "-" both mean "leave unchanged", while an empty
                    // string overwrites. For example, employeeID "" stores "".
                    if (employeeID != null && !employeeID.equals("-")) {
                        editUserDO.set("SDUser", "EMPLOYEEID", employeeID);
                    }
                    if (firstName != null && !firstName.equals("-")) {
                        editUserDO.set("SDUser", "FIRSTNAME", firstName);
                    }
                    if (middleName != null && !middleName.equals("-")) {
                        editUserDO.set("SDUser", "MIDDLENAME", middleName);
                    }
                    if (lastName != null && !lastName.equals("-")) {
                        editUserDO.set("SDUser", "LASTNAME", lastName);
                    }
                    // For AD imports a blank job title is ignored even when mapped, so an AD
                    // import cannot clear it.
                    if (jobTitle != null && !jobTitle.equals("-")) {
                        if (fromAD != null && fromAD == true) {
                            if (fromAD != null && fromAD == true && (jofromAD && !jobTitle.equals(""))) {
                                editUserDO.set("SDUser", "JOBTITLE", jobTitle);
                            }
                        } else {
                            editUserDO.set("SDUser", "JOBTITLE", jobTitle);
                        }
                    }
                    // An empty reporting-to value clears the manager link. Null or "-" keep the
                    // stored value.
                    if (reportingToid != null && !reportingToid.equals("-")) {
                        if (!reportingToid.equals("")) {
                            editUserDO.set("SDUser", "REPORTINGTO", reportingToid);
                        } else {
                            editUserDO.set("SDUser", "REPORTINGTO", null);
                        }
                    }
                    if (fromLDAP != null && fromLDAP) {
                        if (userDn != null) {
                            editUserDO.set("SDUser", "USER_DN", userDn);
                        }
                        if (ldapId != null) {
                            editUserDO.set("SDUser", "LDAP_ID", ldapId);
                        }
                        if (jofromAD) {
                            editUserDO.set("SDUser", "JOBTITLE", jobTitle);
                        }
                    }
                    if (smsID != null && !smsID.equals("-")) {
                        editUserDO.set("SDUser", "SMSMAILID", smsID);
                    }
                }
                String cost = form.getCost();
                // With allowInstanceField false, cost and the view-cost flag are written only when
                // getImportFromAD() is null. The cost text goes through LocaleUtil before it is
                // parsed as a Double.
                if ((form.getImportFromAD() == null) || (form.getImportFromAD() != null && !form.getImportFromAD() && allowInstanceField)) {
                    if (cost != null && !cost.equals("") && !cost.equals("-")) {
                        cost = LocaleUtil.getInstance().getLocaleValue(cost);
                        editUserDO.set("SDUser", "COSTPERHOUR", new Double(cost));
                    }
                    editUserDO.set("SDUser", "ALLOWEDTOVIEWCOST", form.getAllowedToViewCost());
                }
                if (allowCommonField || isRequesterAllowedToEdit) {
                    // A real domain (not empty, "-" or any-case "None") is resolved. When it
                    // resolves, it is also written upper-cased into AaaLogin unless isIT360 is
                    // set. Only the exact text "None" clears both columns, so "none" in lower case
                    // changes nothing.
                    if ((fromAD != null && fromAD) || (userDomain != null && !"".equals(userDomain) && !"-".equals(userDomain) && !"None".equalsIgnoreCase(userDomain))) {
                        Long domainID = addDomainName(userDomain);
                        if (domainID != null) {
                            editUserDO.set("SDUser", "DOMAIN_ID", domainID);
                            if (!ServiceDeskUtil.isIT360) {
                                editUserDO.set("AaaLogin", "DOMAINNAME", userDomain.toUpperCase());
                            }
                        }
                    } else if (userDomain.equals("None")) {
                        editUserDO.set("SDUser", "DOMAIN_ID", null);
                        editUserDO.set("AaaLogin", "DOMAINNAME", "-");
                    }
                    // The VIP flag changes only outside the asset build, and not from the request
                    // module, the "update my details" path or an import.
                    if (!ServiceDeskUtil.getInstance().isAssetBuild() && !fromRequestModule && updateMyDetails == null && !isImportedUser) {
                        boolean isVIPUser = form.getIsVipUser();
                        editUserDO.set("SDUser", "ISVIPUSER", isVIPUser);
                    }
                }
            }

            if (!isAssetExplorer && updateMyDetails == null && !isImportedUser) {
                //Update manager role and service request approver details of user
                Integer managerRole = form.getManagerRole();
                // A manager role updates the existing UserManager row or adds a new one. Either
                // way the change stays in editUserDO and is not written here.
                if (managerRole != null && allowCommonField) {
                    if (editUserDO.containsTable("UserManager")) {
                        editUserDO.set("UserManager", "MANAGERROLE", managerRole);
                    } else {
                        Row umRow = new Row("UserManager");
                        umRow.set("USERID", new Long(userID));
                        umRow.set("MANAGERROLE", managerRole);
                        editUserDO.addRow(umRow);
                    }
                }
                Boolean isServiceApprover = form.getCanApproveSR();
                Boolean isServiceApproverConfiguredInDB = false;
                Row apprRow = new Row("SRApproverDetails", "APPROVER");
                apprRow.set("APPROVER", new Long(userID));
                // Looks up whether the user already has an SRApproverDetails row, keyed by the
                // APPROVER column.
                DataObject apprDO = DataAccessUtil.getInstance().get("SRApproverDetails", apprRow);
                if (apprDO.containsTable("SRApproverDetails")) {
                    isServiceApproverConfiguredInDB = true;
                }
                if (allowInstanceField) {
                    if (isServiceApprover && !isServiceApproverConfiguredInDB) {
                        Row appRow = new Row("SRApproverDetails");
                        appRow.set("APPROVER", new Long(userID));
                        editUserDO.addRow(appRow);
                    } else if (!isServiceApprover && isServiceApproverConfiguredInDB) {
                        List<Long> users = new ArrayList<Long>(1);
                        users.add(new Long(userID));
                        deleteApproverDetails(users);
                    }
                }
            }

            //Update the Default Project Role of the User
            if (!isAssetExplorer && (!MDHSettings.getInstance().isMDHSetup() || !ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin"))) {
                AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                sdpBridge.setUserDefaultProjectRole(form, editUserDO);
            }

            if (updateMyDetails == null && !isImportedUser && allowInstanceField) {
                if (isPOApprover != null && isPOApprover) {
                    String limitType = form.getApproveLimit();
                    Double limitCost = new Double(-1);
                    if ("LIMITED".equals(limitType)) {
                        limitCost = new Double(form.getApproveLimitValue());
                    }
                    if (isPurchaseApprover(new Long(userID)) == false) {
                        POUtil.addApproverDetails(new Long(userID), limitCost, new Long(0), true, "test");
                    } else if (limitType != null) {
                        POUtil.updateApproverDetails(new Long(userID), limitCost, new Long(0), true, "test");
                    }
                } else if (!form.getIsFromExportImport()) {
                    POUtil.updateApproverDetails(new Long(userID), new Double(-1), new Long(0), false, "test");
                }
            }

            //Update The Contact Information 
            Row editContactInfoRow = null;
            Row newRow = null;
            Row oldRow = null;
            Long editContID = null;
            // An existing AaaUserContactInfo link decides between editing the stored contact row
            // and creating a new one.
            boolean contInfoExists = editUserDO.containsTable("AaaUserContactInfo");
            Boolean moveAssetsAlso = form.getMoveAssetsAlso();

            if (allowCommonField || isRequesterAllowedToEdit) {
                if (contInfoExists) {

                    editContID = (Long) editUserDO.getFirstValue("AaaUserContactInfo", "CONTACTINFO_ID");
                    if (editContID != null) {
                        Row editContRow = new Row("AaaContactInfo");
                        editContRow.set("CONTACTINFO_ID", editContID);
                        DataObject editContactDO = DataAccessUtil.getInstance().get("AaaContactInfo", editContRow);
                        // The row edited below is part of editContactDO, a separate object from
                        // editUserDO.
                        editContactInfoRow = editContactDO.getFirstRow("AaaContactInfo");
                        oldRow = new Row("AaaContactInfo");

                        DataObject editContactDO1 = DataAccessUtil.getInstance().get("AaaContactInfo", editContRow);
                        oldRow = editContactDO1.getFirstRow("AaaContactInfo");

                        // As with the other fields, "-" keeps the stored e-mail. For AD imports a
                        // blank or unmapped e-mail is ignored.
                        if (email != null && !email.equals("-")) {
                            if (fromAD != null && fromAD == true) {
                                if (fromAD != null && fromAD == true && (emfromAD && !email.equals(""))) {
                                    editContactInfoRow.set("EMAILID", email);
                                }
                            } else {
                                editContactInfoRow.set("EMAILID", email);
                            }
                        }
                        if (phone != null && !phone.equals("-")) {
                            if (fromAD != null && fromAD == true) {
                                if (fromAD != null && fromAD == true && (phfromAD && !phone.equals(""))) {
                                    editContactInfoRow.set("LANDLINE", phone);
                                }
                            } else {
                                editContactInfoRow.set("LANDLINE", phone);
                            }
                        }
                        if (mobile != null && !mobile.equals("-")) {
                            if (fromAD != null && fromAD == true) {
                                if (fromAD != null && fromAD == true && (mobfromAD && !mobile.equals(""))) {
                                    editContactInfoRow.set("MOBILE", mobile);
                                }
                            } else {
                                editContactInfoRow.set("MOBILE", mobile);
                            }
                        }

                        newRow = editContactInfoRow;
                        // Contact changes are written at once through ResourcesUtil, unlike most
                        // edits in this method, which stay in editUserDO.
                        editContactDO.updateRow(editContactInfoRow);
                        ResourcesUtil.getInstance().update(editContactDO);
                    }

                } else {
                    //No contact info yet, so create a new row with the values
                    Row r_ed_contact = new Row("AaaContactInfo");
                    // Blank and "-" values are skipped for the new row, so it may be created with
                    // none of these columns set.
                    if (email != null && !email.trim().equals("") && !email.trim().equals("-")) {
                        if (fromAD != null && fromAD == true) {
                            if (fromAD != null && fromAD == true && (emfromAD)) {
                                r_ed_contact.set("EMAILID", email);
                            }
                        } else {
                            r_ed_contact.set("EMAILID", email);
                        }
                    }
                    if (phone != null && !phone.equals("") && !phone.equals("-")) {
                        if (fromAD != null && fromAD == true) {
                            if (fromAD != null && fromAD == true && (phfromAD)) {
                                r_ed_contact.set("LANDLINE", phone);
                            }
                        } else {
                            r_ed_contact.set("LANDLINE", phone);
                        }
                    }
                    if (mobile != null && !mobile.equals("") && !mobile.equals("-")) {
                        if (fromAD != null && fromAD == true) {
                            if (fromAD != null && fromAD == true && (mobfromAD)) {
                                r_ed_contact.set("MOBILE", mobile);
                            }
                        } else {
                            r_ed_contact.set("MOBILE", mobile);
                        }
                    }
                    editUserDO.addRow(r_ed_contact);

                    Row r_ed_user_contact = new Row("AaaUserContactInfo");
                    r_ed_user_contact.set("USER_ID", new Long(userID));
                    // The new contact row is linked to the user through its generated
                    // CONTACTINFO_ID. Both rows stay in editUserDO.
                    r_ed_user_contact.set("CONTACTINFO_ID", r_ed_contact.get("CONTACTINFO_ID"));
                    editUserDO.addRow(r_ed_user_contact);
                }

                // Unless the e-mail is "-", the secondary list is rewritten. For non-imported
                // users every stored secondary address is deleted first, and then each
                // comma-separated entry is added to editUserDO. A null list therefore leaves a
                // non-imported user with none.
                if (email != null && !email.equals("-")) {
                    String emailList = form.getMailList();
                    if (emailList != null) {
                        StringTokenizer emails = new StringTokenizer(emailList, ",");
                        ArrayList newEmails = new ArrayList();
                        ArrayList<String> oldEmails = new ArrayList<String>();
                        HashMap map = new HashMap();
                        while (emails.hasMoreTokens()) {
                            newEmails.add(emails.nextToken());
                        }
                        map.put("newEmails", newEmails);
                        Criteria cri = new Criteria(Column.getColumn("RequesterEMailIDs", "USERID"), new Long(userID), QueryConstants.EQUAL);
                        DataObject dObj = DataAccessUtil.getInstance().get("RequesterEMailIDs", cri);
                        if (dObj != null && !dObj.isEmpty() && dObj.containsTable("RequesterEMailIDs")) {
                            Iterator itr = dObj.getRows("RequesterEMailIDs");
                            while (itr.hasNext()) {
                                Row row = (Row) itr.next();
                                String emailId = (String) row.get("EMAILID");
                                oldEmails.add(emailId);
                            }
                        }
                        map.put("oldEmails", oldEmails);
                        newEmails = new ArrayList();
                        newEmails.add(map);
                        DataObject historyDO = null;
                        DataObject ciHisDetailsDO = form.getCiHisDetailsDO();
                        if (historyDO != null && !historyDO.isEmpty()) {
                            if (ciHisDetailsDO != null) {
                                ciHisDetailsDO.merge(historyDO);
                                form.setCiHisDetailsDO(ciHisDetailsDO);
                            }
                        }
                    }
                    updateRequesterEmailIdsToDB(editUserDO, emailList, new Long(userID), isImportedUser);
                }

                // The department changes when deptName is not null and either the user is not an
                // AD or LDAP import, or it is an LDAP import, or it is an AD import whose mapping
                // covers department or site.
                if ((fromAD == null || !fromAD) && (fromLDAP == null || !fromLDAP) && deptName != null || ((fromAD != null && fromAD) || (fromLDAP != null && fromLDAP)) && (deptfromAD || ((fromLDAP != null && fromLDAP))) && deptName != null) {
                    Criteria cri = new Criteria(Column.getColumn("UserDepartment", "USERID"), new String[]{userID}, QueryConstants.IN);
                    DataObject dObj = DataAccessUtil.getInstance().get("UserDepartment", cri);
                    String newDeptValue = deptName;
                    if ("None".equals(newDeptValue)) {
                        newDeptValue = "0";
                    }
                    if (newDeptValue != null) {
                        Long currentDeptId = Long.valueOf(newDeptValue);
                        if (!dObj.isEmpty()) {
                            Row row = dObj.getFirstRow("UserDepartment");
                            currentDeptId = (Long) row.get("DEPTID");
                        } else {
                            currentDeptId = Long.valueOf(0);
                        }
                        Long newDeptId = Long.valueOf(newDeptValue);
                        if (!currentDeptId.equals(newDeptId)) {
                            ArrayList array = new ArrayList();
                            array.add(newDeptId);
                            array.add(currentDeptId);
                            DataObject historyDO = null;
                            DataObject ciHisDetailsDO = form.getCiHisDetailsDO();
                            if (historyDO != null && !historyDO.isEmpty()) {
                                if (ciHisDetailsDO != null) {
                                    ciHisDetailsDO.merge(historyDO);
                                    form.setCiHisDetailsDO(ciHisDetailsDO);
                                }
                            }
                        }
                    }
                    // updateDeptForUsers makes the change directly. "None" or "0" removes the
                    // department. moveAssetsAlso must not be null, because it is unboxed here.
                    updateDeptForUsers(new String[]{userID}, deptName, moveAssetsAlso.booleanValue());
                }

                String provideLogin = null, isAdmin = null;

                if (userType.equals("SDCrew")) {
                    TechnicianDefForm tForm = (TechnicianDefForm) form;
                    provideLogin = tForm.getProvideLogin();
                    isAdmin = tForm.getIsAdmin();

                    //***************UPDATE USER STATUS********************************
                    if (isAssetExplorer && (provideLogin != null && provideLogin.equalsIgnoreCase("on")) && !ServiceDeskUtil.isIT360) {
                        String tomove = tForm.getToMove();
                        // The domain is rewritten only when a login name is stored and the
                        // personality contains the login row.
                        if (DBUtilities.getInstance().getResultObject("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), new Long(userID), QueryConstants.EQUAL), "NAME") != null) {
                            logger.log(Level.FINE, "this is testing");
                            if (editUserDO.containsTable("AaaLogin")) {
                                if (strDomainName == null || "".equals(strDomainName.trim()) || "None".equals(strDomainName)) {
                                    strDomainName = "-";
                                }
                                Row aaalogin = editUserDO.getFirstRow("AaaLogin");
                                aaalogin.set("DOMAINNAME", strDomainName.toUpperCase());
                                editUserDO.updateRow(aaalogin);
                            }
                        }
                        if (tomove != null) {             //record the status update time

                            Row r_user_status = new Row("AaaUserStatus");
                            r_user_status.set("USER_ID", new Long(userID));
                            // findRow looks up the status row by USER_ID inside editUserDO. A null
                            // result means the user has no status row yet.
                            Row userStatusRow = editUserDO.findRow(r_user_status);
                            if (userStatusRow == null) {       // Status row is not present
                                r_user_status.set("UPDATEDTIME", new Long(System.currentTimeMillis()));
                                editUserDO.addRow(r_user_status);
                            } else {                      //status row is present
                                userStatusRow.set("UPDATEDTIME", new Long(System.currentTimeMillis()));
                                editUserDO.updateRow(userStatusRow);
                            }
                        }
                    } else {
                        // In the other cases the technician's login domain is written as given,
                        // without upper-casing. A blank domain or "None" becomes "-".
                        if ((provideLogin != null && provideLogin.equalsIgnoreCase("on")) && editUserDO.containsTable("AaaLogin")) {
                            if (strDomainName == null || "".equals(strDomainName.trim()) || "None".equals(strDomainName)) {
                                strDomainName = "-";
                            }
                            Row aaalogin = editUserDO.getFirstRow("AaaLogin");
                            aaalogin.set("DOMAINNAME", strDomainName);
                            editUserDO.updateRow(aaalogin);
                        }
                    }
                }

                // A non-blank user name rewrites the stored login name and domain through
                // resetLoginName, directly in the database. A CSV row that also carries a password
                // changes it only when Override_LocalAuth_Password under CSV_User_Import is "true"
                // in any case. A failed read of that setting keeps "false".
                if (userName != null && !userName.trim().equals("")) {
                    resetLoginName(form);
                    if (userPwd != null && !userPwd.trim().equals("") && form.isDataFromCSVFile()) {
                        String paramValue = "false";
                        try {
                            paramValue = GlobalConfigUtil.getInstance().getGlobalConfigValue("Override_LocalAuth_Password", "CSV_User_Import", "false");
                        } catch (Exception ex) {
                            logger.log(Level.SEVERE, "Exception is getting while fetching GlobalConfig table Override_LocalAuth_Password row {0}", ex);
                        }

                        if ("true".equalsIgnoreCase(paramValue)) {
                            AuthUtil.changePasswordForUser(userName, "AdventNetServiceDesk", null, userPwd, strDomainName);
                        }
                    }
                }
                
                // assign SDGuest role to the technician
                if(ServiceDeskUtil.isIT360 && form instanceof TechnicianDefForm){
                    TechnicianDefForm tForm = (TechnicianDefForm)form;

                    provideLogin = tForm.getProvideLogin();
                    
                    int roleLength = 0;
                    String[] assignedRoles = tForm.getAssignedRoles();
                    if(assignedRoles != null){
                        roleLength = assignedRoles.length;
                    }
                    
                    // The role array is one slot longer than the assigned roles, and SDGuest goes
                    // right after them. With 3 roles, the length is 4 and SDGuest sits at [3].
                    String[] assignedRoles1 = new String[roleLength+1];
                    for(int j=0;j < roleLength;j++){
                        assignedRoles1[j] = assignedRoles[j];
                    }
                   // Technicians will have SDGuest role always
                    assignedRoles1[roleLength] = getRoleId("SDGuest").toString();
                    tForm.setAssignedRoles(assignedRoles1);
                    
                    // Roles are written only when the user has an account. associateRoles then
                    // replaces every granted role and may end the account's sessions.
                    Long accountID =getAccountID(new Long(userID));
                    if(accountID != null){
                      associateRoles(accountID,tForm);
                    }
                    
                }
            }

            // getUserUDFJSON must not return null. A non-empty object is sent as user_udf_fields
            // in an UPDATE of the user entity through SDPAPIUtil.
            JSONObject userUDFJSON = form.getUserUDFJSON();
            if (userUDFJSON.length() > 0) {
                JSONObject listInfo = new JSONObject();
                listInfo.put("user_udf_fields", userUDFJSON);
                String urlPath = "/usercis";
                NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);
                JSONObject apiResponse = SDPAPIUtil.getJSONObjectForEntity("user",Long.parseLong(userID), EntityOperation.UPDATE,listInfo,navInfo,false,null);
                // A failed API status is only logged. It does not undo the rest of the update.
                String status=(String) ((JSONObject) apiResponse.get("response_status")).get("status");
                if ("success".equals(status)) {
                    logger.log(Level.INFO, "user additional fields updated successfully");
                }
                else {
                    logger.log(Level.SEVERE, "user additional fields updation failed");
                }
            }

            updtDO = editUserDO;
            if (isLog) {
                ServiceDeskUtil.getInstance().populateSystemLog("Admin", moduleName, updBuf.toString(), "", 2, 2);
            }
        } catch (Exception e) {
            // Any exception is rolled back through AssetUtil, logged with the audit text and
            // rethrown.
            AssetUtil.getInstance().rollback();
            e.printStackTrace();
            ServiceDeskUtil.getInstance().populateSystemLog("Admin", moduleName, "Exception while updating the Requester details - " + updBuf.toString(), e.toString(), 1, 2);
            throw e;
        } finally {
            /* Log the report cache directory of the modified technician. */
            if ("SDCrew".equalsIgnoreCase(userType)) {
                // Runs for technicians whether the update succeeded or failed. Only the path is
                // computed and logged; for user 42 it ends with "reports", the file separator and
                // "42".
                String fileDir = SDDataManager.getInstance().getRootDir() + "reports" + File.separator + userID;
                String logStr = "Going to clear report cache directory for the technician.  Directory to be deleted : " + fileDir;
                logger.log(Level.INFO, logStr);
                ServiceDeskUtil.getInstance().populateSystemLog("Admin", moduleName, logStr, "", 2, 2);
            }
        }
        return updtDO;
    }

    
    /**
     * True when POApproverDetails holds any row for this approver ID.
     */
    private boolean isPurchaseApprover (Long approver) throws Exception {
        boolean isApprover =  false ;
        SelectQuery sq = new SelectQueryImpl(Table.getTable("POApproverDetails"));
        sq.addSelectColumn(Column.getColumn("POApproverDetails","*"));
        Criteria cri = new Criteria(Column.getColumn("POApproverDetails","APPROVER"), approver, QueryConstants.EQUAL);
        sq.setCriteria(cri);
        DataObject dObj = DataAccessUtil.getInstance().get(sq);
        if(dObj.containsTable("POApproverDetails") && !dObj.isEmpty()){
            isApprover = true;
        }
        return isApprover;
    }

   
   /**
    * Returns non-deleted sites as ORG_ID to NAME, sorted by name, optionally narrowed to one site.
    * Any failure is printed and rethrown.
    */
   public HashMap populateSite(String site_id) throws Exception{
     HashMap hash=new LinkedHashMap();
      try{
        SelectQueryImpl sql= new SelectQueryImpl(Table.getTable("SiteDefinition"));                    
        String [] base1={"SITEID"};
        String [] refer1={"ORG_ID"};
        // The join pairs SiteDefinition.SITEID with SDOrganization.ORG_ID, so each site's name
        // comes from its organization row.
        Join join1 = new Join("SiteDefinition" ,"SDOrganization",base1,refer1,Join.INNER_JOIN);
        sql.addJoin(join1);
        sql.addSelectColumn(Column.getColumn("SDOrganization","*"));
        sql.addSortColumn(new SortColumn(Column.getColumn("SDOrganization","NAME"),true));              
        Criteria c=new Criteria(Column.getColumn("SiteDefinition","ISDELETED"),new Boolean(false),QueryConstants.EQUAL);
        if(site_id!=null)
        c=c.and(Column.getColumn("SiteDefinition","SITEID"),site_id,QueryConstants.EQUAL);
        sql.setCriteria(c);              
        DataObject sitesDO=DataAccessUtil.getInstance().get(sql);
        if(sitesDO.containsTable("SDOrganization"))     
        {
          Iterator rows=sitesDO.getRows("SDOrganization");
          while(rows.hasNext())
          {
            Row row=(Row)rows.next();
            hash.put(row.get("ORG_ID"),row.get("NAME"));
          }
        }
        return hash;
      }
      catch(Exception e){
        e.printStackTrace();
        throw e;
      }
      
    }

   
   /**
    * Lists departments without any site filter.
    */
   public ArrayList populateDepartment() throws Exception
    {
      return populateDepartment(false);
    }

   
     /**
      * Lists non-deleted departments as CommonListForm entries named "department, site" and sorted
      * by AlphabeticSortImpl. With siteBased, technicians with restricted request access see the
      * departments of their Admin sites, plus site-less ones if they hold
      * ViewRequestsNotInAnySite. Non-technicians see only their own site's departments.
      * Technicians without restricted access get every department even when siteBased is set.
      */
     public ArrayList populateDepartment(Boolean siteBased) throws Exception
    {
    	
         List tableNames = new ArrayList();
         tableNames.add("DepartmentDefinition");
         tableNames.add("SDOrganization");
         tableNames.add("SiteDefinition");
         DataObject deptDO=null;
        
        logger.entering("UserAction","populateDepartment");
        
        Table tb=Table.getTable("DepartmentDefinition");
        SelectQueryImpl sqImpl=new SelectQueryImpl(tb);
       	String baseTableColumns1[] = {"SITEID"};
		Join join1 = new Join("DepartmentDefinition", "SiteDefinition", baseTableColumns1, baseTableColumns1,
				Join.LEFT_JOIN);
		sqImpl.addJoin(join1);
       	String baseTableColumns2[] = {"SITEID"};
       	String baseTableColumns3[] = {"ORG_ID"};
		Join join2 = new Join("SiteDefinition", "SDOrganization", baseTableColumns2, baseTableColumns3,
				Join.LEFT_JOIN);
		sqImpl.addJoin(join2);
        Criteria c1=new Criteria(Column.getColumn("DepartmentDefinition","ISDELETED"),Boolean.valueOf(false),QueryConstants.EQUAL);
        if(ServiceDeskUtil.getInstance().getUserType().equals("Technician") && siteBased){
        	if(ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST")) {
        		Long loggedUserId =ServiceDeskUtil.getInstance().getUserId();
        		Object[] sites = ServiceDeskUtil.getInstance().getSites(loggedUserId,"Admin").toArray();
        		Criteria c2 =null;
        		if(sites != null) {
        			c2 = new Criteria(Column.getColumn("DepartmentDefinition","SITEID"),sites,QueryConstants.IN);
        		}
        		// The site-less filter is OR-ed onto the site list, so a department passes with
        		// either a listed site or no site at all.
        		if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite")) {
        			if(c2 != null) {
        				c2 = c2.or(new Criteria(Column.getColumn("DepartmentDefinition","SITEID"),null,QueryConstants.EQUAL));
        			}
        			else {
        				c2 = new Criteria(Column.getColumn("DepartmentDefinition","SITEID"),null,QueryConstants.EQUAL);
        			}
        		}
        		c1=c1.and(c2);
            }
        }
        else if(siteBased){
        	Long loggedUserId =ServiceDeskUtil.getInstance().getUserId();
    		Long site = ServiceDeskUtil.getInstance().getRequesterSite(loggedUserId);
    		// A requester site of -1 selects the departments that have no site.
    		if(new Long("-1").equals(site)) {
    			c1=c1.and(new Criteria(Column.getColumn("DepartmentDefinition","SITEID"),null,QueryConstants.EQUAL));
    		}
    		else {
    			c1=c1.and(new Criteria(Column.getColumn("DepartmentDefinition","SITEID"),site,QueryConstants.EQUAL));
    		}
        }
        sqImpl.setCriteria(c1);
        sqImpl.addSelectColumn(Column.getColumn("DepartmentDefinition","*"));
        sqImpl.addSelectColumn(Column.getColumn("SiteDefinition","*"));
        sqImpl.addSelectColumn(Column.getColumn("SDOrganization","*"));       
                      
        deptDO=DataAccessUtil.getInstance().get(sqImpl);      
        			 	 
        ArrayList deptIDNames=new ArrayList();
        
        Iterator deptNames=deptDO.getRows("DepartmentDefinition");
        Hashtable deptHash=new Hashtable();
        while(deptNames.hasNext())
        {
        	Row row=(Row)deptNames.next();
        	Long deptID=(Long)row.get("DEPTID");
        	String deptName=(String)row.get("DEPTNAME");
        	Long deptLoc=(Long)row.get("SITEID");
        	// The department's SITEID is looked up as an SDOrganization ORG_ID inside the fetched
        	// data, since the join makes the two equal. A department with no match keeps its bare
        	// name.
        	Row siteDefRow=new Row("SDOrganization");
        	siteDefRow.set("ORG_ID",deptLoc);
        	siteDefRow=deptDO.findRow(siteDefRow);
        	if(siteDefRow!=null)
        	{
        		String siteName=(String)siteDefRow.get("NAME");
        		deptName=deptName+", "+siteName;
        	}
        	// Hashtable rejects null values, so a department with no site match and a null name
        	// would throw here.
        	deptHash.put(deptID,deptName) ;
        }
        Enumeration enum1=deptHash.keys();
        // The TreeMap is keyed by display name, so two departments with the same "name, site" text
        // collapse into one entry.
        TreeMap tm=new TreeMap(new AlphabeticSortImpl());
        while(enum1.hasMoreElements())
        {
        	Object temp=enum1.nextElement();
        	String str=(String)deptHash.get(temp);
        	tm.put(str,temp.toString());
        }
        // The key set and the values of one TreeMap iterate in the same order, so each name stays
        // paired with its own ID.
        Set set=tm.keySet();
        Collection col=tm.values();
        Iterator it=set.iterator();
        Iterator it2=col.iterator();
        while(it.hasNext())
        {
        	Object temp=it.next();
        	String str=(String)it2.next();
        	CommonListForm f=new CommonListForm();
        	f.setName(temp.toString());
        	f.setId(str);
        	deptIDNames.add(f);
        }
        
        logger.exiting("UserAction","populateDepartment",deptNames);
        return deptIDNames;
    }

   
   public int getTechnicianCount() throws Exception
    {
        logger.entering("UserAdminUtil","getTechnicianCount");

        
        // Counts technicians through MDHLicense for the helpdesk set on the current thread.
        int techCount = MDHLicense.getInstance().getTechnicianCount(MDHThreadLocal.getHelpdesk());   

        logger.log(Level.FINE, "UserAdminUtil : getTechnicianCount : {0}", new Long(techCount));
        logger.exiting("UserAdminUtil","getTechnicianCount",new Long(techCount));

        return techCount;
    }

    
   /**
     * Method to reset the form elements values to null
     * @param f : Requester Def Form
     */

    public void setFormValuesNull(RequesterDefForm f){
        // Besides nulling the text fields, the cost resets to "0", the manager role to
        // MANAGERROLE_OWN_REQUEST and the VIP flag to false, not to null.
        f.setFullName(null);
        f.setFirstName(null);
        f.setMiddleName(null);
        f.setLastName(null);
        f.setEmployeeID(null);
        f.setDescription(null);
        f.setTitle(null);
        f.setEmail(null);
        f.setEmailList(null);
        f.setPhone(null);
        f.setMobile(null);
        f.setDeptName(null);
        f.setJobTitle(null);
        f.setReportingTo(null);
        f.setReportingToid(null);        
        f.setSmsID(null);
        f.setTimeZone(null);
        f.setLanguage(null);
        f.setUserName(null);        
        f.setUserPwd(null);
        f.setConfirmUserPwd(null);
        f.setUserID(null);
        f.setMailAccessDetails(null);
        f.setDivToShow(null);
        f.setCost("0");
        f.setManagerRole(MANAGERROLE_OWN_REQUEST);

        f.setUdfName1(null);
        f.setUdfName2(null);
        f.setUdfName3(null);
        f.setUdfName4(null);
        f.setUdfName5(null);
        f.setUdfName6(null);
        f.setUdfName7(null);
        f.setUdfName8(null);
        f.setUdfName9(null);
        f.setUdfName10(null);

        f.setIsVipUser(false);

    }

    
    /**
     * Loads one user's SDUser personality inside the MDH user criteria. An empty DataObject means
     * there is no visible user with that ID.
     */
    public DataObject getUserDO(Long userID) throws Exception{
            Criteria cri = new Criteria(Column.getColumn("AaaUser","USER_ID"),userID,QueryConstants.EQUAL);
            cri= cri.and(MDHSettings.getInstance().getUserCriteria("SDUser"));
            SelectQuery sq = ServiceDeskUtil.getInstance().getQueryForSDUserPersonality();
            sq.setCriteria(cri);
            DataObject userDO = DataAccessUtil.getInstance().get(sq);
            return userDO;
    }

    
    /**
     * Rewrites NAME and DOMAINNAME of the user's AaaLogin row directly. A blank domain, "None" or
     * "-" becomes "-". Other domains are trimmed, resolved through addDomainName and stored
     * upper-cased. A user without a login row is left unchanged.
     */
    private void resetLoginName(RequesterDefForm form) throws Exception
    {
        String userName=form.getUserName();
        String domainName=form.getUserDomain();
        if(domainName!=null && !("".equals(domainName.trim())) && !("None".equals(domainName)) && !("-".equals(domainName)))
        {
            domainName=domainName.trim();
            addDomainName(domainName);
        }
        else
        {
            domainName="-";
        }
        
        String userID=form.getUserID();
        Row r_login = new Row ("AaaLogin");
        r_login.set("USER_ID",userID);
        // userID stays the form's text here and is compared as such with AaaLogin.USER_ID.
        Criteria criteria = new Criteria(Column.getColumn("AaaLogin","USER_ID"),userID, QueryConstants.EQUAL);
        DataObject loginState = DataAccessUtil.getInstance().get("AaaLogin",criteria); 
        if (!loginState.isEmpty()) {
            Row reset = loginState.getRow("AaaLogin");    
            reset.set("NAME",userName);
            reset.set("DOMAINNAME",domainName.toUpperCase());
            loginState.updateRow(reset);    
            DataObject dofind = ResourcesUtil.getInstance().update(loginState);
            Row testRow = dofind.getRow("AaaLogin");
            String originalValue  = (String) testRow.getOriginalValue("NAME"); 
        }
    }

     /**
      * Goes through getInstance, so a replacing subclass's two-argument lookup runs.
      */
     public Long getUserId(String emailId) throws Exception{
      return UserAdminUtil.getInstance().getUserId(emailId,null);
    }

     /**
      * Returns USER_ID of the first AaaUser row whose primary or secondary e-mail equals emailId,
      * ignoring case. The user must also pass the ACTIVE portal filter and the MDH user criteria.
      * Null when nothing matches.
      */
     public Long getUserId(String emailId,Long accID) throws Exception
      {
        Long userId = null;
        SelectQueryImpl sqImpl = getUserSelectQuery(emailId,null, accID);
        DataObject dObj = DataAccessUtil.getInstance().get(sqImpl);
        if(dObj.containsTable("AaaUser")){
          Row aaaUserRow = dObj.getFirstRow("AaaUser");
          userId = (Long)aaaUserRow.get("USER_ID");
        }
        return userId;
     }

     
     /**
      * Looks up portal users by e-mail with the MDH user criteria applied.
      */
     public DataObject getAllPortalUserDO(String emailId) throws Exception
     {
       return getAllPortalUserDO(emailId,false);
     }

     
      /**
       * Runs the e-mail query through MDHSettings.getAllHelpdeskData instead of DataAccessUtil.
       * With isPasswordResetlink true the query leaves out the MDH user criteria.
       */
      public DataObject getAllPortalUserDO(String emailId,Boolean isPasswordResetlink) throws Exception
      {
        SelectQueryImpl sqImpl = getUserSelectQuery(emailId,null, null,isPasswordResetlink);
        DataObject dObj = MDHSettings.getInstance().getAllHelpdeskData(sqImpl);
       
        return dObj;
      }

 
 /**
  * Looks up an active user by e-mail and name with no account.
  */
 public Long getActiveUserId(String emailId,String userFirstName) throws Exception{
   return getActiveUserId(emailId,userFirstName,null);
 }


/**
 * Like getUserId, but also requires AaaUser.FIRST_NAME to equal userFirstName, ignoring case.
 * Either filter is left out when its argument is null.
 */
public Long getActiveUserId(String emailId, String userFirstName,Long accId) throws Exception
 {
   Long userId = null;
   SelectQueryImpl userSQImpl = getUserSelectQuery(emailId, userFirstName,null);
   DataObject dObj = DataAccessUtil.getInstance().get(userSQImpl);
   if(dObj.containsTable("AaaUser")){
     Row aaaUserRow = dObj.getFirstRow("AaaUser");
     userId = (Long)aaaUserRow.get("USER_ID");
   }
   return userId;
 }

    /**
     * Builds the user query with the MDH user criteria applied.
     */
    protected SelectQueryImpl getUserSelectQuery(String emailId,String userFirstName,Long accID) throws Exception {
        return getUserSelectQuery(emailId,userFirstName, accID,false);
    }

 /**
  * Left-joins AaaUser to contact info, SDUser, secondary e-mails and PortalUsers, then filters by
  * portal status, e-mail, first name and MDH criteria. Only AaaUser columns and PortalUsers ID and
  * HELPDESKID are selected, so callers read USER_ID from the AaaUser rows.
  */
 protected SelectQueryImpl getUserSelectQuery(String emailId, String userFirstName,Long accID,Boolean isPasswordResetlink) throws Exception {
    SelectQueryImpl userSQImpl = new SelectQueryImpl(Table.getTable("AaaUser"));
    String baseTableColumns1[] = {"USER_ID"};
    String referencedTableColumns1[] = {"USER_ID"};
    Join userSQjoin = new Join("AaaUser","AaaUserContactInfo",baseTableColumns1,referencedTableColumns1,Join.LEFT_JOIN);
    userSQImpl.addJoin(userSQjoin);

    String baseTableColumns2[] = {"CONTACTINFO_ID"};
    String referencedTableColumns2[] = {"CONTACTINFO_ID"};
    Join userContactSQjoin = new Join("AaaUserContactInfo","AaaContactInfo",baseTableColumns2,referencedTableColumns2,Join.LEFT_JOIN);
    userSQImpl.addJoin(userContactSQjoin);

    String baseTableColumns4[] = {"USERID"};
    // Reuses baseTableColumns1, joining AaaUser.USER_ID to SDUser.USERID.
    Join sduserJoin = new Join("AaaUser","SDUser",baseTableColumns1,baseTableColumns4,Join.LEFT_JOIN);
    userSQImpl.addJoin(sduserJoin);

    

    Join reqEmailSQjoin = new Join("SDUser","RequesterEMailIDs",baseTableColumns4,baseTableColumns4,Join.LEFT_JOIN);
    userSQImpl.addJoin(reqEmailSQjoin);
    userSQImpl.addJoin(new Join("SDUser","PortalUsers",new String[]{"USERID"},new String[]{"USERID"},Join.LEFT_JOIN));
    // Only portal users whose status matches ACTIVE
    Criteria userCriteria= new Criteria(new Column("PortalUsers","STATUS"), "ACTIVE", QueryConstants.LIKE,false);
    // The false argument makes each comparison case-insensitive, so a primary or secondary address
    // differing only in case still matches.
    if(emailId!=null){
      Criteria emailCriteria = new Criteria(Column.getColumn("AaaContactInfo","EMAILID"),emailId,QueryConstants.EQUAL,false);
      emailCriteria = emailCriteria.or(new Criteria(Column.getColumn("RequesterEMailIDs","EMAILID"),emailId,QueryConstants.EQUAL,false));
      userCriteria= userCriteria.and(emailCriteria);
    }
    if(userFirstName!=null){
      userCriteria = userCriteria.and(new Criteria(Column.getColumn("AaaUser","FIRST_NAME"),userFirstName,QueryConstants.EQUAL,false));
    }
    // The MDH user criteria is skipped only for password-reset links.
    if(!isPasswordResetlink){
     userCriteria = userCriteria.and(MDHSettings.getInstance().getUserCriteria("SDUser"));
    }
    userSQImpl.setCriteria(userCriteria);
    userSQImpl.addSelectColumn(Column.getColumn("AaaUser","*"));
    userSQImpl.addSelectColumn(Column.getColumn("PortalUsers", "ID"));
        userSQImpl.addSelectColumn(Column.getColumn("PortalUsers", "HELPDESKID"));
    return userSQImpl;
  }

  /**
   * Builds the join chain AaaLogin, AaaAccount, SDAuthorizedRole, then AaaRole twice: once through
   * AaaImpliedRole for implied roles, and once directly under the alias AAAROLE1. Callers add
   * their own criteria and select columns.
   */
  private SelectQueryImpl getUserSiteMappingSelectQuery() throws Exception{

    SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("AaaLogin"));
    String baseTableColumns1[] = {"LOGIN_ID"};
    String referencedTableColumns1[] = {"LOGIN_ID"};
    Join join1 = new Join("AaaLogin","AaaAccount",baseTableColumns1,referencedTableColumns1,Join.LEFT_JOIN);
    sqImpl.addJoin(join1);

    String baseTableColumns2[] = {"ACCOUNT_ID"};
    String referencedTableColumns2[] = {"ACCOUNT_ID"};
    Join join2 = new Join("AaaAccount","SDAuthorizedRole",baseTableColumns2,referencedTableColumns2,Join.LEFT_JOIN);
    sqImpl.addJoin(join2);
    String baseTableColumns3[] = {"ROLE_ID"};
    String referencedTableColumns3[] = {"ROLE_ID"};
    Join join3 = new Join("SDAuthorizedRole","AaaImpliedRole",baseTableColumns3,referencedTableColumns3,Join.LEFT_JOIN);
    sqImpl.addJoin(join3);

    String baseTableColumns4[] = {"IMPLIEDROLE_ID"};
    String referencedTableColumns4[] = {"ROLE_ID"};
    Join join4 = new Join("AaaImpliedRole","AaaRole",baseTableColumns4,referencedTableColumns4,Join.LEFT_JOIN);
    sqImpl.addJoin(join4);

    String baseTableColumns5[] = {"ROLE_ID"};
    String referencedTableColumns5[] = {"ROLE_ID"};
    // The alias lets one query filter on the granted role (AAAROLE1) and on the implied role
    // (AaaRole) separately.
    Join join5 = new Join("SDAuthorizedRole","AaaRole",baseTableColumns5,referencedTableColumns5,"SDAuthorizedRole","AAAROLE1",Join.LEFT_JOIN);
    sqImpl.addJoin(join5);

    return sqImpl;
  }

/**
 * Finds users whose landline or mobile equals the given number. Inner joins drop users with no
 * contact info, and only AaaUser columns are selected.
 */
public DataObject getUserDOForExtension(String extension) throws Exception{
  SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("AaaUser"));
  String baseTableColumns1[] = {"USER_ID"};
  String referencedTableColumns1[] = {"USER_ID"};
  Join join1 = new Join("AaaUser","AaaUserContactInfo",baseTableColumns1,referencedTableColumns1,Join.INNER_JOIN);
  sqImpl.addJoin(join1);

  String baseTableColumns2[] = {"CONTACTINFO_ID"};
  String referencedTableColumns2[] = {"CONTACTINFO_ID"};
  Join join2 = new Join("AaaUserContactInfo","AaaContactInfo",baseTableColumns2,referencedTableColumns2,Join.INNER_JOIN);
  sqImpl.addJoin(join2);
  Criteria cc1 = new Criteria(Column.getColumn("AaaContactInfo","LANDLINE"),extension,QueryConstants.EQUAL);
  Criteria cc2 = new Criteria(Column.getColumn("AaaContactInfo","MOBILE"),extension,QueryConstants.EQUAL);
  sqImpl.setCriteria(cc1.or(cc2));
  sqImpl.addSelectColumn(Column.getColumn("AaaUser","*"));
  DataObject requesterDO = DataAccessUtil.getInstance().get(sqImpl);
  return requesterDO;
}

 /*
   *@return The IDs of active users who are enabled for telephony
   */
public HashSet gettelephonyEnabledTech() throws Exception{
  
  // Returns an empty set, never null, when no ACTIVE user has telephony enabled.
  HashSet<Long> techList = new HashSet<>();
  SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("SDUser"));
  Criteria cri1 = new Criteria(Column.getColumn("SDUser","STATUS"),("ACTIVE"),QueryConstants.EQUAL);
  cri1 = cri1.and(new Criteria(Column.getColumn("SDUser","ENABLETELEPHONY"),true,QueryConstants.EQUAL));
  sqImpl.addSelectColumn(Column.getColumn("SDUser","USERID"));
  sqImpl.addSelectColumn(Column.getColumn("SDUser","ENABLETELEPHONY"));
  sqImpl.setCriteria(cri1);

  DataObject teleTechDO = DataAccessUtil.getInstance().get(sqImpl);
  if(!teleTechDO.isEmpty()){
    Iterator itr = teleTechDO.getRows("SDUser");
    while(itr.hasNext()){
      Row row = (Row)itr.next();
      techList.add((Long)(row.get("USERID")));
    }
  }
  return techList;
}

	

	/**
	 * Finds a user's account. It first runs the personality query inside the MDH user criteria; if
	 * that is empty, it reads the SDUser personality by primary key without that criteria. A user
	 * found by neither throws ServiceDeskException with ER_NO_DATA_EXISTS. A user without a login
	 * or account gives null.
	 */
	public Long getAccountID(Long userID) throws Exception {
		// userID: User ID
		Long accountId=null;
		Criteria cri = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userID, QueryConstants.EQUAL);
		cri = cri.and(MDHSettings.getInstance().getUserCriteria("SDUser"));
		SelectQuery sq = ServiceDeskUtil.getInstance().getQueryForSDUserPersonality();
		sq.setCriteria(cri);
		DataObject techDO = DataAccessUtil.getInstance().get(sq);
		
		if (techDO.isEmpty()) {
			Row userRow = new Row("AaaUser");
			userRow.set("USER_ID", userID);
			techDO = ResourcesUtil.getInstance().getForPersonality("SDUser", userRow);
		}
		
		if ( techDO.isEmpty() ) {// technician does not exist
			ServiceDeskException sde = new ServiceDeskException("Technician does not exist."); 
			sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_DATA_EXISTS"));			
			throw sde;
		}

		// The account is looked up through the login's LOGIN_ID with the AccountInfo personality.
		if( techDO.containsTable("AaaLogin") ){
			Long loginID = (Long) techDO.getFirstValue("AaaLogin", "LOGIN_ID");
			Criteria acctCrit = new Criteria(Column.getColumn("AaaAccount", "LOGIN_ID"), loginID, QueryConstants.EQUAL);
			DataObject acctDO= null;
			acctDO = ResourcesUtil.getInstance().getForPersonality("AccountInfo", acctCrit);
			if(acctDO.containsTable("AaaAccount")){
				accountId = (Long) acctDO.getFirstValue("AaaAccount", "ACCOUNT_ID");
			}
		}
		return accountId;
	}

	
	/**
	 * Replaces roles from the form without the default site roles.
	 */
	private void associateRoles(Long accountID, TechnicianDefForm f)	throws Exception {
		associateRoles(accountID, f,false);
	}

	
	/**
	 * Maps an account to its user through AaaLogin. Returns null when no login joins, or on any
	 * error, which is logged.
	 */
	private Long getUserIdForAccount(Long accountId)
	{
		try{
			SelectQuery query = new SelectQueryImpl(Table.getTable("AaaAccount"));
			query.addSelectColumn(Column.getColumn("AaaAccount", "ACCOUNT_ID"));
			query.addSelectColumn(Column.getColumn("AaaAccount", "LOGIN_ID"));
			query.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
			query.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));
			query.addJoin(new Join("AaaAccount", "AaaLogin", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.LEFT_JOIN));
			query.setCriteria(new Criteria(Column.getColumn("AaaAccount", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
			DataObject dObject = ResourcesUtil.getInstance().get(query);
			if (!dObject.containsTable("AaaLogin")) {
					return null;
			}
			return (Long)dObject.getFirstRow("AaaLogin").get("USER_ID");
		}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE,"Error while fetching user ID",ex);
		}
		return null;
	}

 	
	/**
	 * Replaces every SDAuthorizedRole of the account with the form's assigned roles, ending the
	 * account's sessions first if the set changed. A null role array changes nothing. Blank and
	 * "null" entries are skipped, and rows are built only when a helpdesk is set on the thread.
	 * With addDefaultSiteRoles, the two not-in-any-site roles are added as well.
	 */
	private void associateRoles(Long accountID, TechnicianDefForm f,boolean addDefaultSiteRoles) throws Exception {
		Long sdAdminRole = getRoleId("SDAdmin");
		Long loginTechID   = getUserIdForAccount(accountID);
		String[] assignedRoles = f.getAssignedRoles();
		if (assignedRoles == null) {
			return;
		}

		String[] availableRoles = f.getAvailableRoles();

		boolean check_to_invalidate_sessions = false;
		Hashtable userRolesOld = getAllRolesForUser(accountID);
		//compare the assigned and old roles in local function and return the status to invalidate any active sessions
		check_to_invalidate_sessions = compareRoles(assignedRoles,userRolesOld);

		// Invalidate sessions if the roles have changed	
		if(check_to_invalidate_sessions)
		{
			// Sessions end before the new roles are stored, so the next login picks up the changed
			// set.
			invalidateSessions(accountID);	
		}
		// Stored roles are deleted only when some were found. The new set is added in one call,
		// even when it is empty.
		if (!userRolesOld.isEmpty()) {
			Criteria sdCrit = new Criteria(Column.getColumn("SDAuthorizedRole", "ACCOUNT_ID"), accountID,QueryConstants.EQUAL);
			ResourcesUtil.getInstance().delete(sdCrit);
		}

		DataObject associateRole = ResourcesUtil.getInstance().constructDataObject();
		for (int i = 0; i < assignedRoles.length; i++) {
			// Each remaining entry must be a numeric role ID for new Long.
			if (!assignedRoles[i].equals("") && !"null".equals(assignedRoles[i])) {
				if (MDHThreadLocal.getHelpdesk() != null) {
					Row sdAuthRole = new Row("SDAuthorizedRole");
					sdAuthRole.set("ACCOUNT_ID", accountID);
					sdAuthRole.set("ROLE_ID", new Long(assignedRoles[i]));
					associateRole.addRow(sdAuthRole);
				}
			}
		}

		/**
		 * Assign the default site roles only when requested.
		 */
		if(addDefaultSiteRoles){
			Long role1 = getRoleId("Resources not in any site");
			Long role2 = getRoleId("ViewRequestsNotInAnySite");
			logger.log(Level.FINE,"associateRoles default roles - \'Resources not in any site\' & \'ViewRequestsNotInAnySite\'.");
			if (MDHThreadLocal.getHelpdesk() != null) {
				Row resourcesRoleRow = new Row("SDAuthorizedRole");
				resourcesRoleRow.set("ACCOUNT_ID", accountID);
				resourcesRoleRow.set("ROLE_ID", role1);
				associateRole.addRow(resourcesRoleRow);
				
				Row requestsRoleRow = new Row("SDAuthorizedRole");
				requestsRoleRow.set("ACCOUNT_ID", accountID);
				requestsRoleRow.set("ROLE_ID", role2);
				associateRole.addRow(requestsRoleRow);
			}
		}
		ResourcesUtil.getInstance().add(associateRole);
		
	}

	/**
	 * Compares the old roles with the assigned roles for a user to determine
	 * if the sessions need to be invalidated for that user
	 * @param assignedRoles list of assigned roles as an array
	 * @param userRolesOld (Hashtable)
	 * @return TRUE if the user has roles that are not already assigned to him or
	 * vice versa
	 */
	public boolean compareRoles(String[] assignedRoles, Hashtable userRolesOld) throws Exception
	{
		//checks if session has to be invalidated based on the roles assigned to user
		boolean is_inv_sess = false;

		//get the assigned roles and current roles assigned to user
		ArrayList assigned_roles = new ArrayList(Arrays.asList(assignedRoles));
		// Old role IDs are Longs while assignedRoles holds strings, so the loop below compares
		// String.valueOf of each old ID.
		ArrayList user_roles = Collections.list(userRolesOld.keys());
		
		// The two not-in-any-site roles are removed from the old set before comparing. For
		// example, old {5, notInSite, viewNotInSite} against assigned {"5"} compares sizes 1 and
		// 1, finds 5, and ends no sessions.
		user_roles.remove(getRoleId("Resources not in any site"));
		user_roles.remove(getRoleId("ViewRequestsNotInAnySite"));

		//if length is same then compare each element
		if(user_roles.size() == assigned_roles.size())
		{
			for(int r = 0 ; r < user_roles.size(); r++)
			{
				// Equal sizes and every old role present among the assigned ones means the sets
				// match, since old IDs are unique keys.
				if(!assigned_roles.contains(String.valueOf(user_roles.get(r))))
				{
					is_inv_sess = true;
					break;
				}
			}
		}
		else  //if length is different no need to compare as definitely some new role is added or removed
		{
			// Different sizes alone mark a change.
			is_inv_sess = true;		
		}

		return is_inv_sess;
	}

	/**
	 * @param accountID
	 * 
	 * This method is used to invalidate current active sessions when the roles of the user changes
	 * @throws Exception
	 */	
	public void invalidateSessions(Long accountID) throws Exception 
	{
		// Hands the account to MDHUsers, which drops every active session of that account.
		MDHUsers.getInstance().removeAllActiveSessionsForAccount(accountID);
	}

	/**
	 * Performs the same compare, end-sessions, delete and re-add steps as the form version, for a
	 * prepared array of role IDs. addUserRoleDetails uses it in the asset build.
	 */
	private void associateRoles(Long accountID, String[] assignedRoles)
			throws Exception {
		// accountID: Account ID, assignedRoles: Roles to be Assigned		
		if (assignedRoles == null) {
			return;
		}
		
		boolean check_to_invalidate_sessions = false;
		Hashtable userRolesOld = getAllRolesForUser(accountID);

		check_to_invalidate_sessions = compareRoles(assignedRoles,userRolesOld);

		// Invalidate sessions if the roles have changed		
		if(check_to_invalidate_sessions)
		{
			invalidateSessions(accountID);	
		}
		if (!userRolesOld.isEmpty()) {
			Criteria sdcrit = new Criteria(Column.getColumn("SDAuthorizedRole",
					"ACCOUNT_ID"), accountID, QueryConstants.EQUAL);
			ResourcesUtil.getInstance().delete(sdcrit);
		}
		
		DataObject associateRole = ResourcesUtil.getInstance().constructDataObject();
		for (int i = 0; i < assignedRoles.length; i++) {
			if (!assignedRoles[i].equals("") && !assignedRoles[i].equals("null")) {
				if (MDHThreadLocal.getHelpdesk() != null) {
					Row sdAuthRole = new Row("SDAuthorizedRole");
					sdAuthRole.set("ACCOUNT_ID", accountID);
					sdAuthRole.set("ROLE_ID", new Long(assignedRoles[i]));
					associateRole.addRow(sdAuthRole);
				}
			}
		}
		ResourcesUtil.getInstance().add(associateRole);
	}

	/**
	 * Returns ROLE_ID to NAME for every role granted to the account in SDAuthorizedRole. An empty
	 * Hashtable means the account holds no roles.
	 */
	private Hashtable getAllRolesForUser(Long acctID) throws Exception {
		logger.entering("AssociateRoleAction", "getAllRolesForUser", acctID);
		Hashtable roles = new Hashtable();

		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AaaRole"));
		Join join = new Join("AaaRole", "SDAuthorizedRole", new String[] { "ROLE_ID" }, new String[] { "ROLE_ID" }, Join.LEFT_JOIN);

		sq.addJoin(join);
		// The criteria on the joined table keeps only roles that have a grant for this account.
		Criteria crit = new Criteria(Column.getColumn("SDAuthorizedRole", "ACCOUNT_ID"), acctID, QueryConstants.EQUAL);
		sq.setCriteria(crit);
		sq.addSelectColumn(Column.getColumn("AaaRole", "ROLE_ID"));
		sq.addSelectColumn(Column.getColumn("AaaRole", "NAME"));

		DataObject userRoles = DataAccessUtil.getInstance().get(sq);

		Iterator it = userRoles.getRows("AaaRole");
		Row row = null;
		while (it.hasNext()) {
			row = (Row) it.next();
			roles.put(row.get("ROLE_ID"), row.get("NAME"));
		}

		logger.exiting("AssociateRoleAction", "getAllRolesForUser", roles);
		return roles;
	}

	/**
	 * Looks up a role's ID by exact name through DBUtilities.
	 */
	public Long getRoleId(String roleName) throws Exception {
		Criteria roleCrit = new Criteria(Column.getColumn("AaaRole", "NAME"),roleName, QueryConstants.EQUAL);
		Long roleID = (Long) DBUtilities.getInstance().getResultObject("AaaRole", roleCrit, "ROLE_ID");
		return roleID;
	}

	/**
	 * Looks up a role's name, with roleId passed as text.
	 */
	public String getRoleName(String roleId) throws Exception{
		Criteria roleCrit= new Criteria(Column.getColumn("AaaRole","ROLE_ID"),roleId,QueryConstants.EQUAL);
		String roleName =(String) DBUtilities.getInstance().getResultObject("AaaRole", roleCrit,"NAME");
		return roleName;
	}

	
	/**
	 * Looks up the department's site and that site's TIMEZONEID, then adds an SDUserProfile row
	 * with the time zone to dobj. Nothing is added when the department has no site or the site has
	 * no time zone.
	 */
	public void setSiteTimeZoneToUser(Long deptID, Object userID, DataObject dobj)throws Exception {
		Long siteID = null;
		siteID = (Long) DBUtilities.getInstance().getResultObject("DepartmentDefinition", new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), deptID, QueryConstants.EQUAL), "SITEID");

		if (siteID != null && !("null").equals(siteID)){
			Long timeZone = null;
			timeZone = (Long) DBUtilities.getInstance().getResultObject("SiteDefinition", new Criteria(Column.getColumn("SiteDefinition", "SITEID"), siteID, QueryConstants.EQUAL), "TIMEZONEID");
			if (timeZone != null) {
				Row sdUserProfile = new Row("SDUserProfile");
				sdUserProfile.set("USERID", userID);
				sdUserProfile.set("TIMEZONEID", timeZone);
				dobj.addRow(sdUserProfile);
			}
		}
	}

	
	/**
	 * Removes the technicians in techId from the rules, queues and SLA escalations that belong to
	 * the sites in vec, where the string "null" stands for the no-site case. Rule queries get
	 * their requester criteria rewritten and stored as new queries. Queue memberships, queue
	 * escalations and SLA escalation entries of the technicians are deleted. An empty vec does
	 * nothing.
	 */
	public void clearTechAssociation(Vector vec, Vector techId) throws Exception {

		if (vec.size() != 0) {
			
			/*
			  1.Clear the technician association in Rule_SelectQuery,RuleDefinition.
			  2.Clear the technician association in Queue_Technician, QueueDefinition.
			  3.Clear the technician association in EscalateToN,SLAEscalation,SLADefinition.
			 */
			/*-------------------------Rule_SelectQuery,RuleDefinition-------------------------*/

			logger.log(Level.FINE,"input for clearTechAssociation" + vec +"---"+techId);
			Boolean defaultSite = false;
			//To check whether DefaultSite is involved.
			if (vec.contains("null")) { //NO I18N
				// vec is changed in place: the marker is taken out so the remaining entries are
				// real site IDs.
				defaultSite=true;
				vec.remove("null"); //NO I18N
			}

			SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("RuleDefinition"));
			String[] baseTableColumns1 = {"RULEID"};
			String[] referencedTableColumns1 = {"RULEID"};
			Join join1 = new Join("RuleDefinition", "Rule_SelectQuery", baseTableColumns1, referencedTableColumns1, Join.LEFT_JOIN);
			sqImpl.addJoin(join1);

			String[] baseTableColumns2 = {"RULEID"};
			String[] referencedTableColumns2 = {"RULEID"};
			Join join2 = new Join("RuleDefinition", "Rule_ActionsMap", baseTableColumns2, referencedTableColumns2, Join.LEFT_JOIN);
			sqImpl.addJoin(join2);
	
			Criteria c10 = null;

			// Sites become an IN list, OR-ed with SITEID null when the marker was present. For
			// example, vec {"3","null"} gives SITEID IN (3) OR SITEID IS NULL.
			if (vec.size() != 0) {
				c10 = new Criteria(Column.getColumn("RuleDefinition", "SITEID"), vec.toArray(), QueryConstants.IN);
			}

			if (defaultSite) {
				if (c10 != null) {
					c10 = c10.or(new Criteria(Column.getColumn("RuleDefinition", "SITEID"), null, QueryConstants.EQUAL));
				} else {
					c10 = new Criteria(Column.getColumn("RuleDefinition","SITEID"), null, QueryConstants.EQUAL);
				}
			}

			sqImpl.setCriteria(c10);
					
			sqImpl.addSelectColumn(Column.getColumn("RuleDefinition", "*"));
			sqImpl.addSelectColumn(Column.getColumn("Rule_SelectQuery", "*"));

				// With exactly one technician, only rules whose select query has a REQUESTERID
				// relational criterion whose value contains that technician's ID after a fixed
				// prefix are fetched. With more technicians, every rule of the sites is fetched.
				if(techId.size()==1){
					SelectQueryImpl subquery1 = new SelectQueryImpl(Table.getTable("RelationalCriteria"));
					Criteria subquerycrit = new Criteria(Column.getColumn("RelationalCriteria", "COLUMNNAME"), ("REQUESTERID"), QueryConstants.EQUAL);
				subquerycrit = subquerycrit.and(new Criteria(Column.getColumn("RelationalCriteria", "VALUE"), "!%%!"+techId.firstElement(), QueryConstants.CONTAINS));
		
				subquery1.setCriteria(subquerycrit);
				subquery1.addSelectColumn(Column.getColumn("RelationalCriteria", "QUERYID"));
				Column dc1 = new DerivedColumn("QUERYID", subquery1);
		
				Criteria sqImplcriteria = c10;
				sqImplcriteria = sqImplcriteria.and( Column.getColumn("Rule_SelectQuery", "QUERYID"), dc1 ,QueryConstants.IN);
				sqImpl.setCriteria(sqImplcriteria);
			}
			
			DataObject dob = DataAccessUtil.getInstance().get(sqImpl);
			
			// Each rule's stored query is loaded, stripped of the technicians by
			// processSelectQueryCriteria, and added as a new query. The rule is then pointed at
			// the new QUERYID.
			if (dob.containsTable("Rule_SelectQuery")) {
				Iterator itr = dob.getRows("Rule_SelectQuery");	
				while (itr.hasNext()) {
					Row rule_SQL = (Row) itr.next();
					SelectQueryImpl sqi = (SelectQueryImpl) QueryUtil.getSelectQuery((Long) rule_SQL.get("QUERYID"));
					sqi.setCriteria(this.processSelectQueryCriteria(sqi.getCriteria(),techId));
					
					DataObject tempDO = ResourcesUtil.getInstance().constructDataObject();
					Row tempRow = QueryUtil.addSelectQueryIntoDO(sqi, tempDO);
					ResourcesUtil.getInstance().add(tempDO);
					Long queryID = (Long) tempRow.get("QUERYID");
					rule_SQL.set("QUERYID", queryID);
					dob.updateRow(rule_SQL);
					
				}
			}
			
			// All rule rows changed above are written in one update.
			ResourcesUtil.getInstance().update(dob);
			
			/*------------------------Queue_Technician,QueueDefinition-------------------------*/
			SelectQueryImpl queueDefSql = new SelectQueryImpl(Table.getTable("QueueDefinition"));
			queueDefSql.addSelectColumn(Column.getColumn("QueueDefinition","QUEUEID"));
			
			Criteria c11 = null;
			
			if (vec.size() != 0) {
				c11 = new Criteria(Column.getColumn("QueueDefinition", "SITEID"), vec.toArray(), QueryConstants.IN);
			}

			if (defaultSite) {
				if (c11 != null) {
					c11 = c11.or(new Criteria(Column.getColumn("QueueDefinition","SITEID"), null, QueryConstants.EQUAL));
				} else {
					c11 = new Criteria(Column.getColumn("QueueDefinition","SITEID"), null, QueryConstants.EQUAL);
				}
			}

			queueDefSql.setCriteria(c11);
			ArrayList<Long> queueIds = new ArrayList<Long>();
			
			//Fetching all the queueIds, that are present inclusive SITEIDs
			DataObject queueDefDO = DataAccessUtil.getInstance().get(queueDefSql);
			Iterator<Row> queueDefItr = queueDefDO.getRows("QueueDefinition");
			while(queueDefItr.hasNext())
			{
				Row queueDefRow = queueDefItr.next();
				queueIds.add((Long)queueDefRow.get("QUEUEID"));
				
			}
			//Removing the technicians' associations with the above queueIds
			if(queueIds.size() > 0)
			{
				if(techId.size() > 0)
				{
					// Queue_Technician.TECHNICIANID is matched against the PortalUsers.ID values
					// of the technicians.
					SelectQuery subQuery = new SelectQueryImpl(Table.getTable("PortalUsers"));
					subQuery.addSelectColumn(Column.getColumn("PortalUsers","ID"));
					subQuery.setCriteria(new Criteria(Column.getColumn("PortalUsers", "USERID"), techId.toArray(), QueryConstants.IN));
					DerivedColumn dColumnObj = new DerivedColumn("ID",subQuery);
					
					Column queueIdsColumn = new DerivedColumn("QUEUEID",queueDefSql);
					//Deleting technicians from the QueueTechnician table
					Criteria delGrTechCri=new Criteria(Column.getColumn("Queue_Technician", "QUEUEID"), queueIdsColumn, QueryConstants.IN);				
					delGrTechCri = delGrTechCri.and(new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"), dColumnObj,QueryConstants.IN));
					ResourcesUtil.getInstance().delete(delGrTechCri);	
					
					//Deleting technicians from the EscalationToN table, which is queue related
					SelectQueryImpl queueEscSql = new SelectQueryImpl(Table.getTable("QueueEscalation"));
					queueEscSql.addSelectColumn(Column.getColumn("QueueEscalation", "ESCALATETOID"));
					queueEscSql.setCriteria(new Criteria(Column.getColumn("QueueEscalation", "QUEUEID"), queueIdsColumn , QueryConstants.IN));
					Column queueEscColumn = new DerivedColumn("ESCALATETOID",queueEscSql);
					
					Criteria delGrEscCri=new Criteria(Column.getColumn("EscalateToN", "USERID"), techId.toArray(), QueryConstants.IN);				
					delGrEscCri = delGrEscCri.and(new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), queueEscColumn, QueryConstants.IN));
					ResourcesUtil.getInstance().delete(delGrEscCri);	
				}				
			}
			
			
			/*--------------------------SLAEscalation,SLADefinition------------------------*/
			SelectQueryImpl sqImpl2 = new SelectQueryImpl(Table.getTable("SLADefinition"));
			
			// The joins run from each SLA through its escalations and escalate-to lists down to
			// the users named in them.
			Join join11 = new Join("SLADefinition", "SLAEscalation", new String[]{"SLAID"}, new String[]{"SLAID"}, Join.LEFT_JOIN);
			sqImpl2.addJoin(join11);

			Join join8 = new Join("SLAEscalation", "EscalateToMediator", new String[]{"ESCALATETOID"}, new String[]{"ESCALATETOID"}, Join.LEFT_JOIN);
			sqImpl2.addJoin(join8);

			Join join9 = new Join("EscalateToMediator", "EscalateToN", new String[]{"ESCALATETOID"}, new String[]{"ESCALATETOID"}, Join.LEFT_JOIN);
			sqImpl2.addJoin(join9);

			Join join10 = new Join("EscalateToN", "AaaUser", new String[]{"USERID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN);

			sqImpl2.addJoin(join10);
				
			
			Criteria c12 = null;
			
			if (vec.size() != 0) {
				c12 = new Criteria(Column.getColumn("SLADefinition", "SITEID"), vec.toArray(), QueryConstants.IN);
			}

			if (defaultSite) {
				if (c12 != null) {
					c12 = c12.or(new Criteria(Column.getColumn("SLADefinition","SITEID"), null, QueryConstants.EQUAL));
				} else {
					c12 = new Criteria(Column.getColumn("SLADefinition","SITEID"), null, QueryConstants.EQUAL);
				}
			}
			sqImpl2.setCriteria(c12);
						
			sqImpl2.addSelectColumn(Column.getColumn("SLADefinition", "*"));
			sqImpl2.addSelectColumn(Column.getColumn("SLAEscalation", "*"));
			sqImpl2.addSelectColumn(Column.getColumn("EscalateToMediator", "*"));
			sqImpl2.addSelectColumn(Column.getColumn("EscalateToN", "*"));
			sqImpl2.addSelectColumn(Column.getColumn("AaaUser", "*"));
			   
			DataObject dob2 = DataAccessUtil.getInstance().get(sqImpl2);
			// Collects the escalate-to IDs of the sites' SLA escalations that name one of the
			// technicians. Only those technicians' entries in those lists are deleted; other users
			// in the same lists stay.
			HashSet hashset = new HashSet();
			if (dob2.containsTable("EscalateToN")) {
				Iterator itr2 = dob2.getRows("EscalateToN");
				while (itr2.hasNext()) {
					Row sla_esc = (Row) itr2.next();
					Object techId1=sla_esc.get("USERID");
					logger.log(Level.FINE,"SLADefinition techId1---->"+techId1);
					// techId must hold Long values, or contains never matches the Long USERID.
					if(techId1 !=null && techId.contains(techId1)) {
						hashset.add(sla_esc.get("ESCALATETOID"));
					}
				}
					
				if (hashset !=null ) {
					Criteria c1 = new Criteria(Column.getColumn("EscalateToN","ESCALATETOID"), hashset.toArray(), QueryConstants.IN);
					c1 = c1.and(new Criteria(Column.getColumn("EscalateToN","USERID"),techId.toArray(),QueryConstants.IN ));
					ResourcesUtil.getInstance().delete(c1);
				}
			}

		}	
	}

    /**
     * @param crit Criteria
     * @param techId Vector
     * @return Criteria
     * @throws Exception
     */
    public Criteria processSelectQueryCriteria(Criteria crit,Vector techId) throws Exception {

        // Walks a criteria tree. A node with an operator is a compound whose two sides are
        // processed recursively; a leaf goes to processSiteBasedCriteria. Sides that come back
        // null are dropped, so (A AND B) where B named only removed technicians becomes A, and a
        // node whose two sides both vanish becomes null.
        if (crit != null && crit.getOperator() != null) {

            Criteria right_criteria = crit.getRightCriteria();
            Criteria left_criteria = crit.getLeftCriteria();
            String oper = crit.getOperator();

            if (right_criteria.getOperator() != null) {
                right_criteria = processSelectQueryCriteria(right_criteria, techId);
            }

            else if (right_criteria != null) {

                right_criteria = processSiteBasedCriteria(right_criteria,techId);
            }

            if (left_criteria.getOperator() != null) {
                left_criteria = processSelectQueryCriteria(left_criteria,techId);
            }

            else if (left_criteria != null) {

                left_criteria = processSiteBasedCriteria(left_criteria,techId);
            }

            if (left_criteria == null && right_criteria == null) {
                crit = null;
            }

            else if (left_criteria == null) {
                crit = right_criteria;
            }

            else if (right_criteria == null) {
                crit = left_criteria;
            }

            else if (oper.equalsIgnoreCase(" OR ")) {
                // Compound nodes are rebuilt with OR when the operator is " OR " in any case, and
                // with AND otherwise.
                crit = left_criteria.or(right_criteria);
            }

            else {
                crit = left_criteria.and(right_criteria);
            }
        }

        else if (crit != null) {
            crit = processSiteBasedCriteria(crit,techId);
        }

        return crit;
    }

        /**
         * @param crit Criteria
         * @param techId Vector
         * @return Criteria
         * @throws Exception
         */
        private Criteria processSiteBasedCriteria(Criteria crit,Vector techId) throws Exception {

        // Only REQUESTERID leaves change. An array value loses the removed technicians, and a
        // single value that is one of them drops the whole leaf. For example, REQUESTERID IN
        // {4,7,9} with techId {7} becomes IN {4,9}, and with techId {4,7,9} the leaf returns null.
        String name = crit.getColumn().getColumnName();

        if (crit.getValue() != null) {

            String value = crit.getValue().toString();

            if (name.equals("REQUESTERID") && crit.getValue() instanceof Long[]) {
                Long[] oldtechList = (Long[]) crit.getValue();
                    ArrayList arylist = new ArrayList();
                    for(int intPos=0;intPos<oldtechList.length;intPos++){

                    if(!techId.contains(oldtechList[intPos])){

                        arylist.add(oldtechList[intPos]);
                    }

                    }

                if(arylist.size()>0){

                        // The rebuilt criteria keeps the column, comparator and case-sensitivity
                        // of the original.
                        return new Criteria(crit.getColumn(),arylist.toArray(),crit.getComparator(),crit.isCaseSensitive());
                    }

                    else{

                        return null;
                        }
            }

            else if (name.equals("REQUESTERID") && crit.getValue() instanceof Long && techId.contains(new Long(value)) ) {

                return null;
            }
        }

        return crit;
    }

        /**
         * @param userIds1 String[]
         * @param deptId String
         * @throws Exception
         */
           public void updateDeptForUsers(String[] userIds1, String deptId) throws Exception {

           // Changes the department and moves assets too.
           updateDeptForUsers(userIds1, deptId, true);
           }

        /**
         * @param userIds1 String[]
         * @param deptId String
         * @param moveAssetsAlso boolean
         * @return Hashtable
         * @throws Exception
         */
        public Hashtable updateDeptForUsers(String[] userIds1, String deptId, boolean moveAssetsAlso) throws Exception {
        // Returns the users' previous departments as USERID to DEPTID. "None" or "0" means no
        // department: every UserDepartment row of the users is deleted and none is added.
        // Otherwise each user gets one row for deptId, which must be numeric, and each ID in
        // userIds1 must parse as a long.
        if ( deptId != null && (deptId.equals("None") || deptId.equals("0")) ) {
            deptId = null;
        }

        ArrayList arrayList = new ArrayList();
        for(int i=0; i<userIds1.length; i++){
           arrayList.add(new Long(userIds1[i]));
        }

        Object[] userIds = arrayList.toArray();

        Criteria crit = new Criteria(Column.getColumn("UserDepartment", "USERID"), userIds, QueryConstants.IN);
        DataObject userDataObject = DataAccessUtil.getInstance().get("UserDepartment", crit);
        Iterator itr = userDataObject.getRows("UserDepartment");

        Hashtable userDept = new Hashtable();
        while(itr.hasNext()){
            Row row = (Row) itr.next();
            userDept.put( row.get("USERID"), row.get("DEPTID") );
        }

        // A real department replaces the rows one user at a time, each with its own add call.
        if(deptId != null){

            ResourcesUtil.getInstance().delete(crit);
            if(arrayList.size() > 0){

                for(int i=0; i<arrayList.size(); i++){
                    DataObject userDataObject1 = ResourcesUtil.getInstance().constructDataObject();
                    Row row = new Row("UserDepartment");
                    row.set("DEPTID", new Long(deptId));
                    row.set("USERID", (Long)arrayList.get(i));
                    userDataObject1.addRow(row);

                    CMDBUtil.getInstance().getCIIDForUser((Long)arrayList.get(i));
                    ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("UserDepartment", "USERID"), arrayList.get(i), QueryConstants.EQUAL));   //Removing user dept relation
                    ResourcesUtil.getInstance().add(userDataObject1);
                }

            }
        }

        else{

            // With no department, the users' rows are deleted and nothing is added.
            ResourcesUtil.getInstance().delete(crit);
        }

        return userDept;
    }

    public Long getUserIdForUserName(String userName) throws Exception {
        return getUserIdForUserName(userName, null);
    }

    public Long getUserIdForUserName(String userName, Long accountId) throws Exception {
        // A plain user name is looked up under "-", the marker stored for logins without a domain.
        return getUserIdForUserDomainNames(userName, "-", accountId);
    }

    public Long getUserIdForUserDomainNames(String userName,String domainName, Long accountId) throws Exception {
        // Delegates to the SDP API utility's lookup by login name, domain and account.
        return com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil.getInstance().getUserIdForUserDomainNames(userName, domainName, accountId);
    }

    
    public Long getUserIdForUserDomainNames(String userName,String domainName) throws Exception {
        return com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil.getInstance().getUserIdForUserDomainNames(userName, domainName, null);
    }

    /**
     * Errors count as not a technician.
     */
    public boolean isTechnician(Long userID) {
        try {
            return MDHUsers.getInstance().isPortalTechnician(userID);
        }
        catch(Exception e) {
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Any ID that is not a technician counts as a requester, including unknown IDs and failed
     * lookups.
     */
    public boolean isRequester(Long userID) {
        return !(isTechnician(userID));
    }


    /**
     * True when the user's login has the named role granted directly in SDAuthorizedRole. Implied
     * roles are not followed here, unlike getUsersWithRole.
     */
    public boolean isUserHasRole(Long userId, String role) throws Exception {


            SelectQueryImpl query = new SelectQueryImpl(new Table("AaaLogin"));
            Join loginAccount = new Join("AaaLogin","AaaAccount",new String[] {"LOGIN_ID"}, new String[] {"LOGIN_ID"}, Join.INNER_JOIN);
            query.addJoin(loginAccount);
            Join accountAuthorizedRole = new Join("AaaAccount","SDAuthorizedRole",new String[] {"ACCOUNT_ID"}, new String[] {"ACCOUNT_ID"}, Join.INNER_JOIN);
            query.addJoin(accountAuthorizedRole);
            Join roleAuthorizedRole = new Join("SDAuthorizedRole","AaaRole",new String[] {"ROLE_ID"}, new String[] {"ROLE_ID"}, Join.INNER_JOIN);
            query.addJoin(roleAuthorizedRole);

            Criteria roleCriteria = new Criteria(Column.getColumn("AaaRole","NAME"), role, QueryConstants.EQUAL);
            Criteria userCriteria = new Criteria(Column.getColumn("AaaLogin","USER_ID"), userId, QueryConstants.EQUAL);
            query.setCriteria(roleCriteria.and(userCriteria));
            query.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
            DataObject dataObject = DataAccessUtil.getInstance().get(query);
            if(dataObject.getRows("AaaLogin").hasNext()){
                return true;
            }
            else{
                return false;
            }

    }

     /**
      * Returns user IDs as strings for logins that hold the role directly or through an implied
      * role, caching the list per role name. When no rows match, the list stays null, and that
      * null is handed to the cache and returned.
      */
     public ArrayList getUsersWithRole(String role) throws Exception {
        DataObject roles = null;
        ArrayList array = (ArrayList)CacheUtil.getFromCache("USERS_FOR_ROLE", role);
        if(array==null){
            SelectQueryImpl sqImpl = getUserSiteMappingSelectQuery();
            Criteria criteria = new Criteria(Column.getColumn("AaaRole","NAME"),role,QueryConstants.EQUAL);
            // The name may match the implied role (AaaRole, reached through AaaImpliedRole) or the
            // directly granted one (alias AAAROLE1).
            criteria = criteria.or(new Criteria(Column.getColumn("AAAROLE1","NAME"),role,QueryConstants.EQUAL));
        sqImpl.setCriteria(criteria);
            sqImpl.addSelectColumn(Column.getColumn("AaaLogin", "*"));
            roles = DataAccessUtil.getInstance().get(sqImpl);
            List tableNames = new ArrayList();
            if(roles.containsTable("AaaLogin") || roles.containsTable("AAAROLE1")){
                array = new ArrayList();
                if(roles.containsTable("AaaLogin")){
                Iterator rows = roles.getRows("AaaLogin");
                while(rows.hasNext()){
                    array.add(((Row)rows.next()).get("USER_ID").toString());
                }
            }
            if(roles.containsTable("AAAROLE1")){
                Iterator rows = roles.getRows("AAAROLE1");
                while(rows.hasNext()){
                array.add(((Row)rows.next()).get("USER_ID").toString());
                }
            }
            }
            tableNames.add("AaaRole");
            tableNames.add("AaaLogin");
            tableNames.add("AaaAccount");
            tableNames.add("SDAuthorizedRole");
            tableNames.add("AaaImpliedRole");
            // The cached entry is tied to the role, login, account, grant and implied-role tables.
            CacheUtil.addToCache("USERS_FOR_ROLE", role, array, tableNames);
        }
        return array;
    }

    /**
     * @param req req
     * @param disableLogin login id
     * @return boolean
     * @throws Exception
     */
    public boolean toRemoveLoginDetail(HttpServletRequest req, String disableLogin) throws Exception {
        // Deletes the AaaLogin row by LOGIN_ID, which must parse as a long, and returns true on
        // success. Failures return false. With a request, a referenced-row error is mapped to its
        // message through handleException, and other errors add a failure message. Without a
        // request, failures are silent.
        boolean status = false;
        Row loginRow = new Row("AaaLogin");
        loginRow.set("LOGIN_ID",new Long(disableLogin));
        try{
            ResourcesUtil.getInstance().delete(loginRow);
            status = true;
        }
        catch (DataAccessException dae) {
            if (req != null) {
                Hashtable ht = new Hashtable();
                ht.put("ER_ROW_IS_REFERENCED",ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.admin.technician.addtechnician.deletelogin.failure.referenced"));
                ht.put("Default_Message",ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.admin.technician.addtechnician.deletelogin.failure.defaulterror"));
                ServiceDeskUtil.getInstance().handleException(dae.getErrorCode(),req,ht);
                logger.log(Level.SEVERE, "Exception while deleting the Technician Login details ",dae);
            }
        }
        catch(Exception e) {
            if (req != null) {
                logger.log(Level.SEVERE, "Exception while deleting the Technician's Login details ",e);
                ServiceDeskUtil.addFailureMessage(req,ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.admin.technician.addtechnician.deletelogin.failure.defaulterror"),true);
            }
        }

        return status;
    }

    /**
     * <b>setDeptAndSiteListInRequest:</b>Sets the value of Department and site list
     * @param request Httprequest
     * @throws Exception
     */
    public void setDeptAndSiteListInRequest(HttpServletRequest request) throws Exception {
        // Requesters, outside the MDH org-admin case, get their site and the department list for
        // their site. Technicians and MDH org admins get the site and department model when they
        // have associated sites, and otherwise the site-filtered department list. departmentList
        // is set only when it is non-empty.
        Long loggedUserID = ServiceDeskUtil.getInstance().getUserId();

        List deptArrList = new ArrayList();
        if( !ServiceDeskUtil.getInstance().getUserType().equals("Technician") && !(MDHSettings.getInstance().isMDHSetup() && ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin")) ){
            request.setAttribute("RequesterSite", ServiceDeskUtil.getInstance().getRequesterSite(loggedUserID));
            deptArrList = populateDepartment(true);
        }else {
            if(TechSiteMappingUtil.getInstance().getAssociatedSites().size() > 0 ){
                JSONObject sdModel = ServiceDeskUtil.getInstance().getSiteDeptModel();
                request.setAttribute("siteDeptModel", sdModel);
            }else {
                deptArrList = populateDepartment(true);
            }
        }
        if (deptArrList.size() > 0) {
            request.setAttribute("departmentList", deptArrList);
        }
    }

    /**
     * <b>addUserRoleDetails:</b>Adds user roles details of a new added requester/user
     * @param form the requester form
     * @param userType String
     * @param addUserDO the user add dataobject
     * @return DataObject
     * @throws Exception
     */
    public DataObject addUserRoleDetails(RequesterDefForm form, String userType , DataObject addUserDO) throws Exception{
        // Runs after the user rows exist and attaches roles, sites, queues and PO approver details
        // from the form. In the asset build, "NoSite" adds "Resources not in any site", any other
        // site adds "Restrict site access" once, and SDAdmin becomes SDSiteAdmin when site roles
        // exist. In other builds, missing sites mean the marker "null", which adds the two
        // not-in-any-site roles when the user has an account.
        boolean isAssetExplorer = ServiceDeskUtil.getInstance().isAssetBuild();
        String[] associatedSites = form.getAssociatedSites();
        String[] associatedQueues = form.getAssociatedQueues();
        DataObject sitedObj = null;

        String isAdmin=null;
        String moduleName="";
        String employeeId = form.getEmployeeID() ;
        String title = form.getTitle();
        String fullname = form.getFullName();
        String description = form.getDescription();
        String email_id = form.getEmail();
        String phone = form.getPhone();
        String mobile = form.getMobile();
        String dept = form.getDeptName();
        String jobTitle = form.getJobTitle();
        String smsId = form.getSmsID();
        String username = form.getUserName();
        String password = form.getUserPwd();
        Boolean fromAD = form.getImportFromAD();
        String  userdomain = form.getUserDomain();
        Boolean isFromLDAP = form.getImportFromLDAP();
        Boolean isPOApprover = form.getCanApprovePO();
        Long accountID=null;


        if(userType.equals("SDUser")) {
            moduleName="Requesters";
        }

        // Forms for "SDCrew" or "Technician" must be TechnicianDefForm instances, or the cast
        // throws ClassCastException.
        if(userType.equals("SDCrew") || userType.equals("Technician")) {
            moduleName="Technicians";
            isAdmin = ((TechnicianDefForm)form).getIsAdmin();
        }


        if(userType.equals("SDCrew") || userType.equals("Technician")) {
            if(isAssetExplorer) {
                String[] assignedRoles = ((TechnicianDefForm)form).getAssignedRoles();
                ArrayList siteRoles = new ArrayList();
                if(addUserDO.containsTable("AaaUser") && !addUserDO.isEmpty()) {
                    Long createdID = (Long)addUserDO.getFirstRow("AaaUser").get("USER_ID");
                    if((associatedSites != null) && (associatedSites.length > 0)) {
                        int sitesLength = associatedSites.length;
                        // The array has one slot per input site, but only real sites fill it, so
                        // NoSite entries leave trailing nulls. For example, {"NoSite","4"} gives
                        // {"4", null}.
                        String[] newAssociatedSites = new String[sitesLength];
                        boolean siteRestrictionRoleAdded=false;
                        int sitesCount = 0;
                        for(int i=0; i<sitesLength; i++)
                        {
                            String siteName = associatedSites[i];
                            if(siteName.equals("NoSite")) {
                                Long noSiteRoleId = getRoleId("Resources not in any site");
                                siteRoles.add(noSiteRoleId);
                            } else {
                                Long restrictSiteRoleId = getRoleId("Restrict site access");
             
                                if(!siteRestrictionRoleAdded){
                                    siteRoles.add(restrictSiteRoleId);
                                    siteRestrictionRoleAdded=true;//to add the role only once
                                }
                                newAssociatedSites[sitesCount] = siteName;
                                sitesCount++;
                            }
                        }

                        sitedObj = setSiteAssociation(newAssociatedSites, isAdmin, createdID,isAssetExplorer);
                        if(sitedObj != null) {
                            ResourcesUtil.getInstance().add(sitedObj);
                        }
                    }
                }

                if(assignedRoles != null) {
                    int assignedRolesCount = assignedRoles.length;
                    int siteRolesCount = siteRoles.size();
                    // Assigned roles come first and site roles after. For example, two assigned
                    // roles plus two site roles give four entries.
                    int totalRolesCount = assignedRolesCount + siteRolesCount;
                    Long adminRoleId = getRoleId("SDAdmin");
                    String[] totalRoles = new String[totalRolesCount];
                    for(int i=0; i<assignedRolesCount; i++)
                      {
                        totalRoles[i] = assignedRoles[i];
                        // SDAdmin is swapped for SDSiteAdmin only when at least one site role was
                        // added.
                        if(adminRoleId!=null && adminRoleId.toString().equals(assignedRoles[i]) && siteRolesCount > 0) {
                            totalRoles[i] = getRoleId("SDSiteAdmin").toString();
                    }
                    }
                    for(int i=0; i<siteRolesCount; i++) {
                        totalRoles[(assignedRolesCount+i)] = siteRoles.get(i).toString();
                    }
                    // Roles are written only for a user with an account and at least one entry.
                    accountID = getAccountID((Long)addUserDO.getFirstValue("AaaUser","USER_ID"));
                    if((accountID != null) && (totalRoles.length > 0)) {
                        associateRoles(accountID, totalRoles);
                    }
                }
            }
            else
            {
                TechnicianDefForm techForm = ((TechnicianDefForm)form);
                String[] assignedRoles = techForm.getAssignedRoles();

                if(addUserDO.containsTable("AaaUser") && !addUserDO.isEmpty()) {

                    Long createdID = (Long)addUserDO.getFirstRow("AaaUser").get("USER_ID");

                     // No sites on the form count as the single marker "null", so each new
                     // non-asset technician goes through the not-in-any-site step.
                     if(associatedSites == null )
                    {
                        associatedSites = new String[]{"null"};
                    }

                    if( associatedSites != null && associatedSites.length > 0 ) {
                    try{
      /* Resources not in any site*/
         if( assignedRoles != null && assignedRoles.length > 0){
                for(int i = 0; i < associatedSites.length; i++){
                    // getAccountID throws ServiceDeskException when the user cannot be found, and
                    // the catch below logs and skips it. With an account, the form's roles grow by
                    // two slots; for example, 3 roles become 5, with the not-in-any-site roles at
                    // [3] and [4].
                    if(associatedSites[i].equals("null") && getAccountID(createdID) != null){
                     String[] assignedRoles1 = new String[assignedRoles.length+2];

                        for (int j = 0; j < assignedRoles.length; j++) {
                        assignedRoles1[j]= assignedRoles[j];
                   }
                    assignedRoles1[assignedRoles.length]= getRoleId("Resources not in any site").toString();
                    assignedRoles1[assignedRoles.length+1]= getRoleId("ViewRequestsNotInAnySite").toString();
                    techForm.setAssignedRoles(assignedRoles1);
                    break;
                        }
                        }
                          }
                        }
                        catch(ServiceDeskException e){
                        logger.log(Level.INFO,"Login for the user is not present so no need to associate the not in anysite roles.");
               }
                        sitedObj = setSiteAssociation(associatedSites, isAdmin, createdID,isAssetExplorer);
                    }

                    if(sitedObj != null) {
                        ResourcesUtil.getInstance().add(sitedObj);
                    }

                    if(associatedQueues != null) {
                        // setQueueAssociation writes the queue rows itself.
                        DataObject queueObj = setQueueAssociation(associatedQueues, createdID);
                    }
                }

                // Reads the possibly extended role array through the form, so the not-in-any-site
                // roles added above are included.
                accountID = getAccountID((Long)addUserDO.getFirstValue("AaaUser","USER_ID"));
                if((accountID != null) && (assignedRoles != null) && assignedRoles.length > 0) {
                    associateRoles(accountID, techForm);
                }
            }
        }


        // In an MDH setup where the caller holds SDOrgAdmin, granting organization admin requires
        // the caller to be an organization admin.
        if(MDHSettings.getInstance().isMDHSetup() && ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin")) {
            if(form.getIsOrgAdmin() && !MDHSettings.getInstance().isOrganizationAdmin()) {
                throw new Exception("You cannot add this role for the user....!");
            }

            if(accountID == null && addUserDO.containsTable("AaaAccount") ) {
                accountID = (Long)addUserDO.getFirstRow("AaaAccount").get("ACCOUNT_ID");
            }
        }
        // Add approver limit details for user.
        if(isPOApprover != null && isPOApprover) {
            String limitType = form.getApproveLimit();
            Double limitCost = new Double(-1);
            if("LIMITED".equals(limitType)){
                limitCost = new Double(form.getApproveLimitValue());
            }
            else{
                limitCost = new Double(-1);
            }
            Row aaaRow = addUserDO.getFirstRow("AaaUser");
            Long user_id = (Long)aaaRow.get("USER_ID");
            POUtil.addApproverDetails(user_id, limitCost, null, true, "test");
        }

        return addUserDO;
    }

        /**
     * <b>updateUserGroupDetails:</b>updates the queues associated with a user.
     * If the user is imported from AD, LDAP or CSV the queues are not updated.
     * @param form the requester form
     * @param updtDO update dataObject
     * @throws Exception
     */
    public void updateUserGroupDetails(RequesterDefForm form,DataObject updtDO) throws Exception{
        Boolean isImportFromCSV = form.getImportFromCSV();
        Boolean fromAD = form.getImportFromAD();;
        Boolean isFromLDAP = form.getImportFromLDAP();
        /* The queues to be associated*/
        String[] associatedQueues = form.getAssociatedQueues();
        if(updtDO.containsTable("AaaUser") && !updtDO.isEmpty() ) {
            Long createdID = (Long)updtDO.getFirstRow("AaaUser").get("USER_ID");
            // Queues change only when none of the AD, CSV or LDAP import flags is true, with a
            // null flag counting as false. associatedQueues may be null, in which case no queue
            // rows are added.
            boolean isUpdateGroups = (((fromAD == null || !fromAD)) && ((isImportFromCSV == null || !isImportFromCSV)) && ((isFromLDAP == null || !isFromLDAP)));
            if (isUpdateGroups) {
                setQueueAssociation(associatedQueues, createdID);
            }
        }
    }

    /**
     * Updates roles without the default site roles.
     */
    public void updateUserRoleDetails(RequesterDefForm form,String userType , DataObject updtDO) throws Exception
    {
        this.updateUserRoleDetails(form,userType,updtDO,false);
    }

    /**
     * @param form the requester form
     * @param userType String
     * @param updtDO update dataObject
     * @param addDefaultSiteRoles boolean
     * @throws Exception
     */
    public void updateUserRoleDetails(RequesterDefForm form,String userType , DataObject updtDO,boolean addDefaultSiteRoles) throws Exception
    {

    }

    /**
     * Stores an API key for the login when the form has one. An existing key record is updated
     * with the encrypted key, status "active" and a validity from the expiry text, or -1 when that
     * text is blank. Otherwise TechnicianKeyUtil adds a new record. A blank key changes nothing,
     * and the expiry text must parse as a long.
     */
    public void setTechnicianKeyInfo(RequesterDefForm form, Long loginID) throws Exception {
        try {
            String techAPIKey = form.getSdpAPIKey();
            if (techAPIKey != null && !techAPIKey.equals("")) {
                String apiExpiryTime = form.getApiKeyExpiry();
                DataObject techKeyDO = TechnicianKeyUtil.getInstance().getTechnicianKeyInfo(loginID);
                if (techKeyDO != null && !techKeyDO.isEmpty()) {
                    Hashtable updateHash = new Hashtable();
                    updateHash.put("TECHNICIANKEY", TechnicianKeyUtil.getInstance().getEncryptedTechKey(techAPIKey));
                    updateHash.put("STATUS", "active");
                    if (apiExpiryTime != null && !apiExpiryTime.equals("")) {
                        updateHash.put("VALIDITY", new Long(apiExpiryTime));
                    } else {
                        updateHash.put("VALIDITY", new Long("-1"));
                    }
                    logger.log(Level.FINE, "Key already present for technician. Updating");
                    TechnicianKeyUtil.getInstance().updateTechnicianKeyInfo(updateHash, techKeyDO);
                } else {
                    logger.log(Level.FINE, "Key not present for technician. Adding");
                    TechnicianKeyUtil.getInstance().addTechnicianKeyInfo(techAPIKey, apiExpiryTime, loginID);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Returns domain ID to name pairs, sorted by ServiceDeskUtil and turned into a list. Under an
     * MSP license with an account, only domains mapped to that account are returned.
     */
    public ArrayList getDomains(Long accountID) throws Exception {
        SelectQueryImpl query = new SelectQueryImpl(new Table("DomainInfo"));
        query.addSelectColumn(Column.getColumn("DomainInfo", "*"));
        if (ServiceDeskUtil.getInstance().isMSPLicense() && accountID != null) {
            query.addSelectColumn(Column.getColumn("DomainAccountMapping", "*"));
            Join domainAccountMapping = new Join("DomainInfo", "DomainAccountMapping", new String[] { "DOMAINID" }, new String[] { "DOMAINID" }, Join.INNER_JOIN);
            Criteria selectCriteria = new Criteria(Column.getColumn("DomainAccountMapping", "ACCOUNTID"), accountID, QueryConstants.EQUAL);
            query.addJoin(domainAccountMapping);
            query.setCriteria(selectCriteria);
        }
        DataObject domainsDO = DataAccessUtil.getInstance().get(query);
        Iterator iterator = domainsDO.getRows("DomainInfo");
        HashMap list = new HashMap();
        while (iterator.hasNext()) {
            Row row = (Row) iterator.next();
            String domainName = (String) row.get("DOMAINNAME");
            Long domainId = (Long) row.get("DOMAINID");
            list.put(domainId, domainName);
        }
        LinkedHashMap sortedMap = ServiceDeskUtil.getInstance().getSortedMap(list);
        return ServiceDeskUtil.getAsArrayList(sortedMap);
    }

    public Long getUserIdToUpdate(String emailAddress, String loginName, String domainName) throws Exception {
        return getUserIdToUpdate(emailAddress, loginName, domainName, null);
    }

    public Long getUserIdToUpdate(String emailAddress, String loginName, String domainName, Long accountID) throws Exception {
        return getUserIdToUpdate(emailAddress, loginName, domainName, accountID, null, null);
    }

    public Long getUserIdToUpdate(String emailAddress, String loginName, String domainName, Long accountID, String isFrom) throws Exception {
        return getUserIdToUpdate(emailAddress, loginName, domainName, accountID, isFrom, null);
    }

    /**
     * Finds the user an import should update. It tries the login name and domain first. Then, when
     * e-mail-based import is on or isFrom is "csv", it tries the e-mail: AD imports use
     * findUserByEmailId and others use getUserId. Last, it tries the login name with a null
     * domain. Each lookup runs only if the one before found nothing.
     */
    public Long getUserIdToUpdate(String emailAddress, String loginName, String domainName, Long accountID, String isFrom, String userType) throws Exception {
        Long userId = getInstance().getUserIdForUserDomainNames(loginName, domainName, accountID);
        if (userId == null) {
            boolean isEmailIDBased = ServiceDeskUtil.getInstance().isEmailIDBasedUserImportEnabled();
            if(!isEmailIDBased) {
            	isEmailIDBased = ((isFrom!=null)?("csv").equals(isFrom):false);
            }
            // A null or blank e-mail skips the e-mail step.
            if (isEmailIDBased && (emailAddress != null) && (!"".equals(emailAddress.trim()))) {
                if(!"AD".equals(isFrom)) {
                	userId = getInstance().getUserId(emailAddress, accountID);
                	}
                else{
                	userId = getInstance().findUserByEmailId(emailAddress);
                }
            }
            if (userId == null) {
                userId = getInstance().getUserIdForUserDomainNames(loginName, null, accountID);
            }
        }
        return userId;
    }

    /**
     * Returns the accounts holding the role with their login and user, sorted by user name. Left
     * joins keep role grants whose account, login or user is missing.
     */
    public DataObject getTechniciansWithRole(Long roleId) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("SDAuthorizedRole", "ROLE_ID"), roleId, QueryConstants.EQUAL);
        String[] joinCol1 = { "ACCOUNT_ID" };
        String[] joinCol2 = { "ACCOUNT_ID" };
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("SDAuthorizedRole"));
        Join j1 = new Join("SDAuthorizedRole", "AaaAccount", joinCol1, joinCol2, Join.LEFT_JOIN);
        sq.addJoin(j1);

        String[] joinCol21 = { "LOGIN_ID" };
        String[] joinCol22 = { "LOGIN_ID" };
        Join j2 = new Join("AaaAccount", "AaaLogin", joinCol21, joinCol22, Join.LEFT_JOIN);
        sq.addJoin(j2);

        String[] joinCol31 = { "USER_ID" };
        String[] joinCol32 = { "USER_ID" };
        Join j3 = new Join("AaaLogin", "AaaUser", joinCol31, joinCol32, Join.LEFT_JOIN);
        sq.addJoin(j3);

        sq.addSelectColumn(Column.getColumn("SDAuthorizedRole", "ROLE_ID"));
        sq.addSelectColumn(Column.getColumn("SDAuthorizedRole", "ACCOUNT_ID"));
        sq.addSelectColumn(Column.getColumn("SDAuthorizedRole", "SDROLEID"));
        sq.addSelectColumn(Column.getColumn("AaaAccount", "ACCOUNT_ID"));
        sq.addSelectColumn(Column.getColumn("AaaAccount", "LOGIN_ID"));
        sq.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
        sq.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));
        sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
        sq.setCriteria(crit);
        sq.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
        DataObject techDO = DataAccessUtil.getInstance().get(sq);
        return techDO;
    }

    /**
     * Removes the users as service-request approvers: their SRApproverDetails rows, then their
     * EscalateToN entries in every escalate-to list of ServiceApproverMapping. An empty list
     * throws. With no mapping rows, the second delete is skipped.
     */
    public static void deleteApproverDetails(List<Long> users) throws Exception {
        if (users.isEmpty()) {
            throw new Exception("No Users selected to delete!!!");
        }
        Criteria criteria = new Criteria(Column.getColumn("SRApproverDetails", "APPROVER"), users.toArray(), QueryConstants.IN);
        ResourcesUtil.getInstance().delete(criteria);
        SelectQuery serviceApproverSelect = new SelectQueryImpl(Table.getTable("ServiceApproverMapping"));
        serviceApproverSelect.addSelectColumn(Column.getColumn("ServiceApproverMapping", "SERVICEAPPROVERID"));
        serviceApproverSelect.addSelectColumn(Column.getColumn("ServiceApproverMapping", "ESCALATETOID"));
        DataObject escalateToIdsData = DataAccessUtil.getInstance().get(serviceApproverSelect);
        ArrayList<Long> escalateToIds = new ArrayList<>();
        Iterator it = escalateToIdsData.getRows("ServiceApproverMapping");
        while (it.hasNext()) {
            Row r = (Row) it.next();
            escalateToIds.add((Long) r.get("ESCALATETOID"));
        }
        if (escalateToIds.size() == 0) {
            return;
        }
        Criteria delCriteria = new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), escalateToIds.toArray(), QueryConstants.IN);
        delCriteria = delCriteria.and(new Criteria(Column.getColumn("EscalateToN", "USERID"), users.toArray(), QueryConstants.IN));
        ResourcesUtil.getInstance().delete(delCriteria);
    }

    /**
     * Removes technician data from a user. Associated sites are removed in every build. In the
     * asset build, the user status row is removed, sessions end and every granted role is dropped.
     * In MSP/SCP builds with maps enabled, the location row is removed.
     */
    public void moveTechToRequester(Long userId) throws Exception {
        TechSiteMappingUtil.getInstance().deleteAssociatedSites(userId);
        if (ServiceDeskUtil.getInstance().isAssetBuild()) {
            Criteria crt = new Criteria(new Column("AaaUserStatus", "USER_ID"), userId, QueryConstants.EQUAL);
            ResourcesUtil.getInstance().delete(crt);
            Long accId = getAccountIdForUser(userId);
            invalidateSessions(accId);
            if (accId != null) {
                crt = new Criteria(new Column("SDAuthorizedRole", "ACCOUNT_ID"), accId, QueryConstants.EQUAL);
                ResourcesUtil.getInstance().delete(crt);
            }
        }
        if (ServiceDeskUtil.isMSPOrSCP()) {
            if (ServiceDeskUtil.getInstance().IS_MAPS_ENABLED) {
                Criteria crt = new Criteria(new Column("UserLocation", "USERID"), userId, QueryConstants.EQUAL);
                ResourcesUtil.getInstance().delete(crt);
            }
        }
    }

    /**
     * Replaces a technician's site associations from the form, then clears the technician from the
     * rules, queues and SLA escalations of the sites they no longer have. It is skipped for AD,
     * CSV or LDAP imports, and for API calls that send an empty site array.
     */
    public void updateUserSiteDetails(RequesterDefForm form, DataObject updtDO) throws Exception {
        Boolean isImportFromCSV = form.getImportFromCSV();
        Boolean fromAD = form.getImportFromAD();
        Boolean isFromLDAP = form.getImportFromLDAP();
        String userID = form.getUserID();
        String[] associatedSites = form.getAssociatedSites();
        String isAdmin = null;
        String moduleName = "";
        boolean isFromApi = form.getIsFromAPI();
        boolean isAssetExplorer = ServiceDeskUtil.getInstance().isAssetBuild();
        // sites are not touched for users imported from AD, CSV or LDAP
        boolean isUpdateSite = (((fromAD == null) || (!fromAD)) && ((isImportFromCSV == null) || (!isImportFromCSV)) && ((isFromLDAP == null) || (!isFromLDAP)));

        if (updtDO.containsTable("AaaUser")) {
            if (!updtDO.isEmpty() && (!isFromApi || associatedSites.length!=0) && isUpdateSite) {
                // Previous sites are kept as strings, with "null" for the no-site entry, in the
                // marker form clearTechAssociation expects.
                Vector pre_asso_sites = new Vector();
                ArrayList sites = TechSiteMappingUtil.getInstance().getAssociatedSites(new Long(userID));
                Iterator it = sites.iterator();

                while (it.hasNext()) {
                    Long siteID = (Long) it.next();
                    if (siteID == null) {
                        pre_asso_sites.add("null");
                    } else {
                        pre_asso_sites.add(siteID.toString());
                    }
                }
                logger.log(Level.FINE, "pre_asso_sites before 33--->" + pre_asso_sites);
                // Existing associations are deleted before the new ones are built.
                TechSiteMappingUtil.getInstance().deleteAssociatedSites(new Long(userID));
                Long createdID = (Long) updtDO.getFirstRow("AaaUser").get("USER_ID");
                DataObject sitedObj = null;
                if (associatedSites == null) {
                    associatedSites = new String[] { "null" };
                }
                if ((associatedSites != null) && (associatedSites.length > 0)) {
                    if (form instanceof TechnicianDefForm) {
                        TechnicianDefForm form2 = (TechnicianDefForm) form;
                        String[] assignedRoles = form2.getAssignedRoles();
                        if (assignedRoles != null) {
                            try {
                                // When technicians edit themselves, no site counts as dropped.
                                // Otherwise each kept site is removed from the previous list, so
                                // only dropped sites remain; for example, previous
                                // {"2","5","null"} and new {"5"} leave {"2","null"}.
                                if (!createdID.equals(ServiceDeskUtil.getInstance().getUserId())) {
                                    for (int i = 0; i < associatedSites.length; i++) {
                                        // For the "null" marker with an account present, the
                                        // form's roles grow by the two not-in-any-site roles; for
                                        // example, 2 roles become 4.
                                        if (associatedSites[i].equals("null") && (getAccountID(createdID) != null)) {
                                            if (assignedRoles == null) {
                                                throw new Exception("No Roles Assigned for this user");
                                            }
                                            String[] assignedRoles1 = new String[assignedRoles.length + 2];
                                            for (int j = 0; j < assignedRoles.length; j++) {
                                                assignedRoles1[j] = assignedRoles[j];
                                            }
                                            assignedRoles1[assignedRoles.length] = getRoleId("Resources not in any site").toString();
                                            assignedRoles1[assignedRoles.length + 1] = getRoleId("ViewRequestsNotInAnySite").toString();
                                            form2.setAssignedRoles(assignedRoles1);
                                        }
                                        logger.log(Level.FINE, "pre_asso_sites before 1--->" + pre_asso_sites);
                                        if (pre_asso_sites.contains(associatedSites[i].toString())) {
                                            pre_asso_sites.remove(associatedSites[i]);
                                        }
                                    }
                                } else {
                                    pre_asso_sites.removeAllElements();
                                }
                            } catch (ServiceDeskException sde) {
                                logger.log(Level.WARNING, "Login for the user is not present so no need to associate the not in anysite roles.");
                            } catch (Exception ge) {
                                logger.log(Level.SEVERE, "Exception occurred while trying to associate roles to the user", ge);
                            }
                        }
                    }
                    sitedObj = setSiteAssociation(associatedSites, isAdmin, createdID, isAssetExplorer);
                }

                if (sitedObj != null) {
                    ResourcesUtil.getInstance().add(sitedObj);
                }

                if (isUpdateSite) {
                    Vector techVector = new Vector();
                    techVector.add(new Long(userID));
                    // The technician goes in as a Long, so clearTechAssociation's contains checks
                    // match the Long USERID values.
                    clearTechAssociation(pre_asso_sites, techVector);
                }
            }
        }
    }

    /**
     * Reads the account ID through RememberMeUtil.
     */
    public Long getAccountIdForUser(Long userId) throws Exception {
        return new RememberMeUtil().getAccountID(userId);
    }

    public String[] getUserIDList(String[] ciIDArray) throws Exception {
        return null;
    }

    public Long[] getUserCiidArray(String[] userIds) throws Exception {
        return null;
    }

    /**
     * Builds a TechnicianDefForm from request parameters, using the first value of REQUESTERID,
     * EMAILID, CONTACTNUMBER, MOBILENO and DEPARTMENTID, and sets the user's CI type on it. FROM
     * set to INLINE marks an edit from the request module. Errors are logged, not thrown.
     */
    public void updateUserDetails(String userID, Map requestParameterMap) {
        try {
            logger.log(Level.FINE, "Update - user {0} attributes being updated", new String[] { userID });
            TechnicianDefForm tdf = new TechnicianDefForm();
            tdf.setUserID(userID);
            Long userCiId = CMDBUtil.getInstance().getCIIDForUser(new Long(userID));
            Long userCITypeId = CMDBUtil.getInstance().getCITypeId(userCiId);
            tdf.setCiTypeId(userCITypeId.toString());
            HashMap<String, String> additionalFieldReturnMap = new HashMap<>();
            String[] userName = (String[]) requestParameterMap.get("REQUESTERID");
            if ((userName != null) && (!"".equals(userName[0]))) {
                tdf.setFullName(userName[0]);
                additionalFieldReturnMap.put("CI_CI_CINAME", userName[0]);
            }
            String[] email = (String[]) requestParameterMap.get("EMAILID");
            if ((email != null) && (!"".equals(email[0]))) {
                tdf.setEmail(email[0]);
            }
            String[] contactNum = (String[]) requestParameterMap.get("CONTACTNUMBER");
            if ((contactNum != null) && (!"".equals(contactNum[0]))) {
                tdf.setPhone(contactNum[0]);
            }
            String[] mobileNum = (String[]) requestParameterMap.get("MOBILENO");
            if ((mobileNum != null) && (!"".equals(mobileNum[0]))) {
                tdf.setMobile(mobileNum[0]);
            }
            String[] deptID = (String[]) requestParameterMap.get("DEPARTMENTID");
            if ((deptID != null) && (!"".equals(deptID[0]))) {
                tdf.setDeptName(deptID[0]);
            }
            String[] module = (String[]) requestParameterMap.get("FROM");
            if ((module != null) && (!"".equals(module[0]))) {
                if ("INLINE".equals(module[0])) {
                    tdf.setIsFromRequest(true);
                }
            }
            Iterator keyItr = requestParameterMap.keySet().iterator();
            while (keyItr.hasNext()) {
                String parameter = (String) keyItr.next();
                String[] valueArr = (String[]) requestParameterMap.get(parameter);
                String value = "";
                if (valueArr != null) {
                    value = valueArr[0];
                }
                if(parameter.contains("IMPACT") && !MDHSettings.getInstance().isOrganizationAdmin() || (!parameter.startsWith("ATTRIBUTE_") && parameter.contains("IMPACT"))) {
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception during user Update - user {0}", new String[] { userID });
            e.printStackTrace();
        }
    }

    /**
     * Clears REPORTINGTO on every SDUser that reports to any of the given IDs, then writes those
     * rows in one update.
     */
    public void updateReportingto(Object[] userid) throws Exception {
        logger.log(Level.FINE, "Going to delete reporting to user !!::{0}", userid.toString());
        Criteria reportingCrit = new Criteria(Column.getColumn("SDUser", "REPORTINGTO"), userid, QueryConstants.IN);
        DataObject reportingToDo = DataAccessUtil.getInstance().get("SDUser", reportingCrit);
        Iterator it = reportingToDo.getRows("SDUser");
        Row report_row = null;
        while (it.hasNext()) {
            report_row = (Row) it.next();
            report_row.set("REPORTINGTO", (Long) null);
            reportingToDo.updateRow(report_row);
        }
        ResourcesUtil.getInstance().update(reportingToDo);
    }

    /**
     * Wraps the escaped name in a span. Technicians viewing a VIP get the vip-name-xs class with a
     * "VIP user" title. A null name yields "<span>null</span>", because StringBuffer appends null
     * as "null".
     */
    public String getRequesterNameWithVIPIcon(String reqName, Boolean isVIP) throws Exception {
        if ((isVIP != null) && isVIP && ("Technician".equals(ServiceDeskUtil.getInstance().getUserType()))) {
            StringBuffer value = new StringBuffer();
            value.append("<span class=\"vip-name-xs\" title=\"VIP user\">");
            value.append(escapeHtml(reqName));
            value.append("</span>");
            return value.toString();
        }
        StringBuffer value = new StringBuffer();
        value.append("<span>");
        value.append(escapeHtml(reqName));
        value.append("</span>");
        return value.toString();
    }

    /**
     * Escapes the five HTML-special characters and returns null for null input. For example, a<b &
     * "c" becomes a&lt;b &amp; &quot;c&quot;.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Renders the VIP marker from the row's ISVIPUSER value.
     */
    public void setVIPIconWithName (TransformerContext tableContext) throws Exception {
        setVIPIconWithName(tableContext,null);
    }

    /**
     * Acts only when is_vipuser is an allowed API key. It picks the VIP flag and rewrites the
     * rendered VALUE, or TRIMMED_VALUE when VALUE is empty, with the span from
     * getRequesterNameWithVIPIcon.
     */
    public void setVIPIconWithName (TransformerContext tableContext,String propName) throws Exception {
    	if ((UserAPIUtil.getInstance().getAllowedAPIKeys().contains("is_vipuser"))) {
            Boolean isVIPUser = (Boolean) tableContext.getAssociatedPropertyValue("ISVIPUSER");
            if(propName != null) {
            	Boolean isOnBehalfVIPUser = (Boolean) tableContext.getAssociatedPropertyValue("ONBEHALFOFVIP"); 
            	// For requester columns the on-behalf-of flag wins only when it is true. For
            	// on-behalf-of columns it replaces the requester's flag in every case, even when
            	// null.
            	if(("Requester".equals(propName) || "REQUESTER_NAME".equals(propName)) && ((isOnBehalfVIPUser != null) && (isOnBehalfVIPUser))) {
            		isVIPUser = isOnBehalfVIPUser;	
            	} else if("OnBehalfOf".equals(propName) || "OBOUSER_NAME".equals(propName)) {
            		isVIPUser = isOnBehalfVIPUser;
            	}
            }
            String reqName = (String) tableContext.getRenderedAttributes().get("VALUE");
            String attrKey = "VALUE";
            if ("".equals(reqName)) {
                reqName = (String) tableContext.getRenderedAttributes().get("TRIMMED_VALUE");
                attrKey = "TRIMMED_VALUE";
            }
            String value = getRequesterNameWithVIPIcon(reqName, isVIPUser);
            tableContext.getRenderedAttributes().put(attrKey, value);
        }
    }

    /**
     * This method is used to get userid basedon the objectguid
     * of the user
     * @param objectGUID
     * @return Long user id based on the objectguid
     * @throws Exception
     */
    public static Long getUserIdBasedOnObjectGUID(String objectGUID) throws Exception {
        // Only ACTIVE users inside the MDH user criteria count. With several matches, the first
        // ADUserProps row wins.
        Long userid = null;
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("SDUser"));
        sq.addSelectColumn(Column.getColumn("ADUserProps", "*"));
        sq.addSelectColumn(Column.getColumn("SDUser", "*"));
        Join j = new Join("SDUser", "ADUserProps", new String[] { "USERID" }, new String[] { "USERID" }, Join.LEFT_JOIN);
        sq.addJoin(j);
        Criteria crit = new Criteria(Column.getColumn("ADUserProps", "OBJECTGUID"), objectGUID, QueryConstants.EQUAL);
        crit = crit.and(new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", QueryConstants.EQUAL));
        crit = crit.and(MDHSettings.getInstance().getUserCriteria("SDUser"));
        sq.setCriteria(crit);
        DataObject getUserIDForGUID = DataAccessUtil.getInstance().get(sq);
        if(!getUserIDForGUID.isEmpty() && getUserIDForGUID.containsTable("ADUserProps"))
        {
            Row r1 = getUserIDForGUID.getFirstRow("ADUserProps");
            userid = (Long)r1.get("USERID");
        }
        return userid;
    }

	/**
	 * Adds or updates the user's ADUserProps row with DN, GUIDs and principal name. When
	 * userUpdatedBasedOnGUID is false and no row exists, a new row is added. When a row exists,
	 * the flag switches to true and the update path runs instead. Errors are logged and swallowed.
	 */
	public static void addingObjectGUIDForUser(Long userid, String objectGuid,String disN,String lookupObjectGUID, String userPrincipalName,boolean userUpdatedBasedOnGUID)
	{
		try 
		{
			
			Row r1 = new Row("ADUserProps");
			r1.set("USERID",userid);
			
			DataObject adImportDO = DataAccessUtil.getInstance().get("ADUserProps", r1);
			r1.set("DISTINGUISHEDNAME", disN);
			r1.set("OBJECTGUID", objectGuid);
			r1.set("LOOKUP_OGUID",lookupObjectGUID);
			r1.set("USERPRINCIPALNAME",userPrincipalName);
			
			if(!userUpdatedBasedOnGUID)	
			{
				if(adImportDO.containsTable("ADUserProps"))
				{
					userUpdatedBasedOnGUID=true;
							
					logger.log(Level.INFO,"USER ID {0} is not updated based on objectguid and already an entry exist in aduserprops for that userid",userid);
				}
				else
				{
					adImportDO.addRow(r1);	
					ResourcesUtil.getInstance().add(adImportDO);
				}
			}
			
			
			if(userUpdatedBasedOnGUID)
			{
				logger.log(Level.INFO,"User ID {0} is updated based on object guid",userid);
				adImportDO.updateRow(r1);
				ResourcesUtil.getInstance().update(adImportDO);
			}

		} catch (Exception e) {
			logger.log(Level.INFO,"Exception while adding entry in ADUSERPROPS table {0}",e.getMessage());
			e.printStackTrace();
		}
	}

	
	/**
	 * Returns the manager's user ID for a distinguished name only when exactly one ACTIVE user
	 * inside the MDH user criteria has it. No match, several matches and errors all give null.
	 */
	public static Long checkForReportingTo(String managerDisN)
	{
		Long managerUserID = null;
		try
		{
				SelectQueryImpl  sq = new SelectQueryImpl(Table.getTable("SDUser"));
				sq.addSelectColumn(Column.getColumn("ADUserProps", "*"));
				sq.addSelectColumn(Column.getColumn("SDUser", "*"));
				Join j = new Join("SDUser","ADUserProps",new String [] {"USERID"},new String [] {"USERID"},Join.LEFT_JOIN);
				sq.addJoin(j);
				
				Criteria crit =  new Criteria(Column.getColumn("ADUserProps", "DISTINGUISHEDNAME"), managerDisN, QueryConstants.EQUAL);
				crit = crit.and(new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", QueryConstants.EQUAL));
				crit  = crit.and(MDHSettings.getInstance().getUserCriteria("SDUser"));
				sq.setCriteria(crit);
				
				DataObject getUserIDForDisN = DataAccessUtil.getInstance().get(sq);
				
				if(!getUserIDForDisN.isEmpty() && getUserIDForDisN.containsTable("ADUserProps") && getUserIDForDisN.size("ADUserProps") == 1)
				{
					Row r1 = getUserIDForDisN.getFirstRow("ADUserProps");
					managerUserID = (Long)r1.get("USERID");
				}
			
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"Exception while checking for manager based on DisN {0}",e);
		}
		return managerUserID;		
	}

	
	//To get all user roles
	public Map getUserRoles() throws Exception {
		// Role ID to name map from AdminSelectQueryUtil's role query, kept under USER_ROLES and
		// tied to AaaRole and SDRoles. The LinkedHashMap keeps the query's order.
		SelectQuery sqImpl = null;
		Map roles = (Map) CacheUtil.getFromCache("USER_ROLES");
		if (roles == null) {
			roles = new LinkedHashMap();
			sqImpl = AdminSelectQueryUtil.getInstance().getRoleSelectQuery();
			DataObject dObject = ResourcesUtil.getInstance().get(sqImpl);

			if (dObject.containsTable("AaaRole")) {
				Iterator it = dObject.getRows("AaaRole");
				while (it.hasNext()) {
					Row roleRow = (Row) it.next();
					Long role_id = (Long) roleRow.get("ROLE_ID");
					String role_Name = (String) roleRow.get("NAME");
					roles.put(role_id, role_Name);
				}
			}
			List tableNames = new ArrayList();
			tableNames.add("AaaRole");
			tableNames.add("SDRoles");
			CacheUtil.addToCache("USER_ROLES", roles, tableNames);
		}
		return roles;
	}

	
	//To get requester's secondary mail IDs
	public Vector getRequesterSecondaryEmail(Long userID) throws Exception{
		// Errors are printed and an empty Vector is returned.
		Vector mailvector = new Vector();
		try{
			Criteria userCrit = new Criteria(Column.getColumn("RequesterEMailIDs","USERID"),(Object)userID,QueryConstants.EQUAL);
			mailvector = DBUtilities.getInstance().getResultVector("RequesterEMailIDs",userCrit,"EMAILID");
			return mailvector;
		}catch (Exception e) {
			e.printStackTrace();
		}
		return mailvector;
	}

	
	//To get requester's secondary mail IDs, one per line
	public String getSecondaryEmailofRequester(Long userID) throws Exception{
		// Joins the addresses with newlines; for example, {"a","b","c"} gives "a\nb\nc", and no
		// addresses give "".
		Vector mailList = getRequesterSecondaryEmail(userID);
		StringBuilder mailIdSB=new StringBuilder();
		int mailSize = mailList.size();
		for(int j=0;j<mailSize;j++) {
			if(j !=0 && j < mailSize) {
				mailIdSB.append("\n");
			}
			mailIdSB.append(mailList.get(j));
		}
		return mailIdSB.toString();
	}

		
	//To check if secondary mail id already exists
	public boolean checkSecondaryReqEmail(Long userID, String[] mailArray) throws Exception{
		// True when any of the given addresses is already a secondary address of the user. Errors
		// give false.
		try{
				Criteria userCrit = new Criteria(Column.getColumn("RequesterEMailIDs","USERID"),(Object)userID,QueryConstants.EQUAL);
				Criteria mailcrit =new Criteria(Column.getColumn("RequesterEMailIDs","EMAILID"),mailArray,QueryConstants.IN);
				DataObject dataObject = DataAccessUtil.getInstance().get("RequesterEMailIDs", userCrit.and(mailcrit));
			return dataObject.containsTable("RequesterEMailIDs");
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}

	
	//To update requester's secondary mail IDs
	private void updateRequesterEmailIdsToDB(DataObject doToAddMail, String emailList, Long userId, Boolean isImportedUser) throws Exception {
		// Imported users keep their stored secondary addresses and get the list added on top;
		// others have theirs deleted first. The deletion is written at once, while the new rows
		// only land in doToAddMail.
		if (!isImportedUser) {
			deleteUserAlternateMailIds(userId);
		}
		addRequesterEmailIdsToDB(doToAddMail, emailList, userId);
	}

	//To add requester's secondary mail IDs
	private void addRequesterEmailIdsToDB(DataObject userDO, String emailList, Object userId) throws Exception {
		// Splits on commas without trimming and skips a literal "null" token. For example,
		// "a,null,b" adds rows for a and b, and "a, b" adds " b" with its space. StringTokenizer
		// skips empty tokens, so ",," adds nothing.
		if (emailList != null) {
			StringTokenizer emails = new StringTokenizer(emailList, ",");
			Row requesterEmail = null;
			while (emails.hasMoreTokens()) {
				String listMailId = emails.nextToken();
				if(!"null".equals(listMailId)) {
					requesterEmail = new Row("RequesterEMailIDs");
					requesterEmail.set("USERID", userId);
					requesterEmail.set("EMAILID", listMailId);
					userDO.addRow(requesterEmail);
				}
			}
		}
	}

	
	/**
	 * Deletes every secondary address of the user at once.
	 */
	public void deleteUserAlternateMailIds(Long userID) throws Exception {
		Criteria emailCrit = new Criteria(Column.getColumn("RequesterEMailIDs", "USERID"), userID, QueryConstants.EQUAL);
		ResourcesUtil.getInstance().delete(emailCrit);
	}

	
	/**
	 * Lock for building the VIP list, so only one thread queries while the cache is empty.
	 */
	private static Integer syncInt = new Integer(1);

	/**
	 * Returns the IDs of VIP users from the VIPUSERS_LIST cache, building the list on a miss.
	 */
	public ArrayList getVipUserList() throws Exception {
		ArrayList vipUsers = (ArrayList)CacheUtil.getFromCache("VIPUSERS_LIST");
		if (vipUsers == null) {
			synchronized (syncInt) {
				// Checks the cache again inside the lock, so threads that waited reuse the list
				// built by the first one.
				vipUsers = (ArrayList)CacheUtil.getFromCache("VIPUSERS_LIST");
				if (vipUsers == null) {
					vipUsers = new ArrayList();
					SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("SDUser"));
					sqi.addSelectColumn(Column.getColumn("SDUser", "USERID"));
					Criteria crit = new Criteria(Column.getColumn("SDUser", "ISVIPUSER"), Boolean.valueOf(true), QueryConstants.EQUAL);
					sqi.setCriteria(crit);
					DataObject vipUserDO = DataAccessUtil.getInstance().get(sqi);
					if (vipUserDO.containsTable("SDUser")) {
						Iterator it = vipUserDO.getRows("SDUser");
						while (it.hasNext()) {
							Row vipUserRow = (Row) it.next();
							vipUsers.add((Long) vipUserRow.get("USERID"));
						}
					}
					List tableNames = new ArrayList();
					tableNames.add("SDUser");
					// The entry is tied to SDUser.
					CacheUtil.addToCache("VIPUSERS_LIST", vipUsers, tableNames);

				}
			}
		}
		return vipUsers;
	}	

	
	/**
	 * LICENSE_VIOLATED is true when the technician count exceeds NoOfUsers; for example, NoOfUsers
	 * "10" with 12 technicians. TECHNICIAN_ACTUAL_COUNT holds the licensed number and
	 * TECHNICIAN_LOGIN_COUNT the current count. An unlimited license and MDH org admins get only
	 * LICENSE_VIOLATED false. Otherwise NoOfUsers must be numeric.
	 */
	public JSONObject getLicenseDetailsJson() throws Exception {
		ConcurrentHashMap prop = ServiceDeskUtil.getInstance().getLicenseProperties();
		JSONObject licenceInfo = new JSONObject();
		String noOfUsers = (String) prop.get("NoOfUsers");
		licenceInfo.put("LICENSE_VIOLATED", false);
		if (!"unlimited".equals(noOfUsers) && !(ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin") && MDHSettings.getInstance().isMDHSetup())) {
			int noUsers = Integer.parseInt(noOfUsers);
			int techCount = getTechnicianCount();
			if (techCount > noUsers) {
				licenceInfo.put("LICENSE_VIOLATED", true);
			}
			licenceInfo.put("TECHNICIAN_ACTUAL_COUNT", noUsers);
			licenceInfo.put("TECHNICIAN_LOGIN_COUNT", techCount);
		}
		return licenceInfo;
	}

	
	//To validate the given user info is valid user or not for API
	public Long validateAndGetUserIdForAPI(JSONObject userJSON,Long currentUserId) throws Exception {
		// email_id takes precedence over name. When the lookup finds nothing but the value equals
		// the current user's e-mail or name, ignoring case, the current user's ID is returned. A
		// JSON with neither key gives null.
		Long userId = null;
		if (userJSON.has("email_id")) {
			String userEmail = userJSON.getString("email_id");
			userId = ServiceDeskUtil.getInstance().getUserIdForMail(userEmail);
			if (userId == null) {
				String currentUserEmail = ServiceDeskUtil.getInstance().getUserEMailID(currentUserId);
				if (userEmail.equalsIgnoreCase(currentUserEmail)) {
					return currentUserId;
				}
			}
		} else if (userJSON.has("name")) {
			String userName = userJSON.getString("name");
			userId = ServiceDeskUtil.getInstance().getUserIdForName(userName);
			if (userId == null) {
				String currentUserName = ServiceDeskUtil.getInstance().getUserName(currentUserId);
				if (userName.equalsIgnoreCase(currentUserName)) {
					return currentUserId;
				}
			}
		}
		return userId;
	}

	
	//To validate the given tech info is valid tech or not for API
	public Long validateAndGetTechIdForAPI(JSONObject techJSON,Long siteId,Long currentTechId) throws Exception {
		// Resolves the technician by id, then email_id, then name, where -1 from optLong means no
		// id was given. The current technician is returned without a site check. Others must pass
		// validateSiteTech, after the site is mapped through getReferedSiteID outside MSP and a
		// site of 0 is turned into null.
		ServiceDeskUtil sdUtil =  ServiceDeskUtil.getInstance();
		Long techId = techJSON.optLong("id",-1L);
		if(techId.equals(-1L)) {
			String techEmail = techJSON.optString("email_id",null);
			if(techEmail != null) {
				techId = ServiceDeskUtil.getInstance().getUserIdForMail(techEmail);
			} else {
				String techName = techJSON.optString("name",null);
				if(techName != null) {
					techId = sdUtil.getUserIdForName(techName);
				}
			}
		}
		if(techId != null && !techId.equals(-1L)) {
			if (techId.equals(currentTechId)) {
				return currentTechId;
			}
			if (!ServiceDeskUtil.isMSPLicense()) {
				siteId = ServiceDeskUtil.getInstance().getReferedSiteID(siteId, 7);
			}
			if (siteId != null && siteId.equals(0L)) {
				siteId = null;
			}
			if(TechSiteMappingUtil.getInstance().validateSiteTech(siteId, techId)) {
				return techId;
			}
		}
		return null;
	}

	
	//To validate the given tech info is valid tech or not for Work Order API
	public Long validateAndGetTechIdForWorkOrderAPI(JSONObject techJSON,Long siteId) throws Exception {
		// Same lookup as validateAndGetTechIdForAPI, without the current-technician shortcut, so
		// every technician goes through the site check.
		ServiceDeskUtil sdUtil =  ServiceDeskUtil.getInstance();
		Long techId = techJSON.optLong("id",-1L);
		if(techId.equals(-1L)) {
			String techEmail = techJSON.optString("email_id",null);
			if(techEmail != null) {
				techId = sdUtil.getUserIdForMail(techEmail);
			} else {
				String techName = techJSON.optString("name",null);
				if(techName != null) {
					techId = sdUtil.getUserIdForName(techName);
				}
			}
		}
		if(techId != null && !techId.equals(-1L)) {
			if (!ServiceDeskUtil.isMSPLicense()) {
				siteId = ServiceDeskUtil.getInstance().getReferedSiteID(siteId, 7);
			}
			if (siteId != null && siteId.equals(0L)) {
				siteId = null;
			}
			if(TechSiteMappingUtil.getInstance().validateSiteTech(siteId, techId)) {
				return techId;
			}
		}
		return null;
	}

	
	//API to get trimmed user details
	public JSONObject getTrimmedUserForAPI(Long userId, Boolean selectAll) throws Exception {
		// Builds id and name JSON for a portal user or the system user. Unless selectAll is set, a
		// user whose PortalUsers status is not ACTIVE gives null. email_id and is_vipuser appear
		// only when the allowed API keys include them. profile_pic is always present, falling back
		// to the default image path.
		if (userId != null) {
			DataObject userDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(userId);
			// The system user passes without a PortalUsers row and without the status check.
			boolean isSystemUser = userId.equals(ServiceDeskUtil.getInstance().getSystemUser());
			if (userDO.containsTable("PortalUsers") || isSystemUser) {
				if (!selectAll && !isSystemUser) {
					String isActive = (String) userDO.getFirstValue("PortalUsers", "STATUS");
					if (!"ACTIVE".equals(isActive)) {
						return null;
					}
				}
				String userName = (String) userDO.getFirstValue("AaaUser", "FIRST_NAME");
				String emailId = null;
				if (userDO.containsTable("AaaContactInfo")) {
					emailId = (String) userDO.getFirstValue("AaaContactInfo", "EMAILID");
				}
				Boolean isVIPUser = (Boolean) userDO.getFirstValue("SDUser", "ISVIPUSER");
				Set<String> allowedUserFields = UserAPIUtil.getInstance().getAllowedAPIKeys();
				JSONObject userJSON = new JSONObject().put("id", userId).put("name", userName);
				if (allowedUserFields.contains("email_id")) {
					userJSON.put("email_id", emailId == null ? JSONObject.NULL : emailId);
				}
				if (allowedUserFields.contains("is_vipuser")) {
					userJSON.put("is_vipuser", isVIPUser);
				}
				if(allowedUserFields.contains("profile_pic")) {
					JSONObject profile_pic = UserAPIUtil.getInstance().getUserProfilePicPath(userId, "user");
					if(profile_pic == null || profile_pic.equals(null)) {
						profile_pic = new JSONObject().put("content-url", "/images/default-profile-pic2.svg");
					}
					userJSON.put("profile_pic", profile_pic);
				}else {
					userJSON.put("profile_pic", new JSONObject().put("content-url", "/images/default-profile-pic2.svg"));
				}
				return userJSON;
			}
		} 
		return null;
	}

	
	//API to get trimmed technician details
	public JSONObject getTrimmedTechForAPI(Long userId) throws Exception {
		// The name comes from ServiceDeskUtil's technician map. IDs not in that map give null.
		JSONObject userJSON = null;
		if(userId != null) {
			Map allTech = ServiceDeskUtil.getInstance().getAllTechnician();
			if(allTech.containsKey(userId)) {
				userJSON = new JSONObject().put("id",userId).put("name",allTech.get(userId));
			}
		}
		return userJSON;
	}

	
	/**
	 * Filters user IDs down to technicians, in batches of BATCH_VALUE from the AD config (10000 by
	 * default), through getPortalTechnicianHelpDeskIDs. An ID counts when its array of helpdesk
	 * IDs is non-empty. Returns the IDs as strings.
	 */
	public ArrayList getTechList(ArrayList userids) throws Exception{
		ArrayList<Long> userIDs=new ArrayList<Long>();
		for (Object userid : userids) {
			userIDs.add(Long.parseLong(userid.toString()));
		}
		int div_number = 10000;
		logger.log(Level.FINE,"USERID TO ISTECHLIST IS "+userids);
		ArrayList techList = new ArrayList();
		HashMap adconfigvalues = ADUtil.getInstance().getADConfigDetails();
		if (adconfigvalues.containsKey("BATCH_VALUE")) {
			div_number = Integer.parseInt((String) adconfigvalues.get("BATCH_VALUE"));
		}
		int orig_size = 0;
		int flag=div_number;
		if(userIDs.size() >=  div_number )
		{
			
			// Batch bounds run from orig_size to div_number. With 25 IDs and a batch of 10, the
			// slices are 0–10, 10–20 and 20–25, after which div_number equals the size and the
			// loop stops.
			while (div_number <= userIDs.size()) {
				ArrayList<Long> subList = new ArrayList(userIDs.subList(orig_size, div_number));
				JSONObject techIds =UserAPIUtil.getInstance().getPortalTechnicianHelpDeskIDs(subList) ;
				if(techIds != null && techIds.length() > 0) {
					for(Long userID : subList) {
						// org.json's getJSONArray throws when the result has no entry for an ID.
						JSONArray temp =  techIds.getJSONArray(userID.toString());
						if(temp != null && temp.length() > 0) {
							techList.add(String.valueOf(userID));	
						}
					}
					
				}
				if (div_number == userIDs.size()) {
					break;
				}
				if(div_number + flag < userIDs.size()){
					orig_size += flag;
					div_number += flag;
				}else{
					orig_size += flag;
					div_number = userIDs.size();
				}
			}
		}
		else{
			// Lists shorter than one batch go in a single call.
			JSONObject techIds =UserAPIUtil.getInstance().getPortalTechnicianHelpDeskIDs(userIDs) ;
			if(techIds != null && techIds.length() > 0) {
				for(Long userID : userIDs) {
					JSONArray temp =  techIds.getJSONArray(userID.toString());
					if(temp != null && temp.length() > 0) {
						techList.add(String.valueOf(userID));	
					}
				}
				
			}
			
		}
		return techList;
	}

	
	/**
	 * Filters user IDs down to technicians using the same batching as getTechList, querying
	 * PortalUsers joined to PortalTechnicians. Shorter lists use a PortalTechnicians subquery with
	 * the helpdesk criteria from MDHSettings. Returns the IDs as strings.
	 */
	public ArrayList isTechList(String[] userid) throws Exception{
		int div_number=10000;
		logger.log(Level.FINE, "USERID TO ISTECHLIST IS " + userid);
		ArrayList techList = new ArrayList();
		HashMap adconfigvalues = ADUtil.getInstance().getADConfigDetails();
		if(adconfigvalues.containsKey("BATCH_VALUE")) {
			div_number = Integer.parseInt((String) adconfigvalues.get("BATCH_VALUE"));
		}
		int orig_size = 0;
		int flag=div_number;
		if(userid.length>=div_number){
			while (div_number <= userid.length) {
				String[] result_userid = Arrays.copyOfRange(userid, orig_size, div_number);
				SelectQueryImpl sqImpl=new SelectQueryImpl(Table.getTable("PortalUsers"));
				sqImpl.addJoin(new Join("PortalUsers", "PortalTechnicians",new String[] { "ID" },new String[] { "ID" },Join.INNER_JOIN));
				Criteria crit=new Criteria(new Column("PortalUsers","USERID"),result_userid,QueryConstants.IN);
				sqImpl.setCriteria(crit);
				sqImpl.addSelectColumn(Column.getColumn("PortalUsers","*"));
				DataObject dobj=DataAccessUtil.getInstance().get(sqImpl);
				if(dobj.containsTable("PortalUsers")){
					Iterator it=dobj.getRows("PortalUsers");
					while(it.hasNext()){
						Row r=(Row)it.next();
						techList.add(String.valueOf((Long)r.get("USERID")));
					}
				}
				if(div_number==userid.length){
					break;
				}
				if(div_number+flag<userid.length){
					orig_size+=flag;
					div_number+=flag;
				}else{
					orig_size+=flag;
					div_number=userid.length;
				}
			}
		}
		else{
			SelectQuery sqImpl=new SelectQueryImpl(Table.getTable("PortalTechnicians"));
			sqImpl.addSelectColumn(Column.getColumn("PortalTechnicians","ID"));
			MDHSettings.getInstance().updateHelpdeskCriteria(sqImpl);
			Column portalTechDerivedCol=new DerivedColumn("ID",sqImpl);
			Criteria cri=new Criteria(Column.getColumn("PortalUsers","USERID"),userid,QueryConstants.IN);
			cri=cri.and(new Criteria(Column.getColumn("PortalUsers","ID"),portalTechDerivedCol,QueryConstants.IN));
			DataObject dobj=DataAccessUtil.getInstance().get("PortalUsers",cri);
			if(dobj.containsTable("PortalUsers")){
				Iterator it=dobj.getRows("PortalUsers");
				while(it.hasNext()){
					Row r=(Row)it.next();
					techList.add(String.valueOf((Long)r.get("USERID")));
				}
			}
		}
		logger.log(Level.INFO, "THE TECH ARRAY IS  " + techList);
		return techList;
	}

	/**
	 * The list must hold Strings, or the copy into String[] throws ArrayStoreException.
	 */
	public ArrayList isTechList(ArrayList userid) throws Exception{
		return this.isTechList((String[])userid.toArray(new String[userid.size()]));
	}

	
	/**
	 * Removes technician IDs; for example, {"1","2","3"} with technician "2" gives {"1","3"}. The
	 * result is sized as input length minus technician count, so userid must not contain duplicate
	 * IDs.
	 */
	public String[] getReqOnlyArray(String[] userid) throws Exception {
		ArrayList techList = this.isTechList(userid);
		if (techList.isEmpty()) {
			return userid;
		}
		String[] tempUserArray = new String[userid.length - techList.size()];
		int j = 0;
		for (String eachUser : userid) {
			if (!techList.contains(eachUser)) {
				tempUserArray[j] = eachUser;
				j++;
			}
		}
		return tempUserArray;
	}

    public Long getDeletedTechCountForPortal() {
        return getDeletedTechCountForPortal("AD");
    }

    /**
     * Reads COUNT for the module ("AD" by default) from the cached ADConfigTechDeleteCount rows.
     * Errors are printed and leave 0.
     */
    public Long getDeletedTechCountForPortal(String importFrom) {
        Long techCount = 0L;
        try {
            DataObject dobj = getADConfigTechDeleteCountCache();
            Criteria criteria = new Criteria(Column.getColumn("ADConfigTechDeleteCount", "MODULE"), importFrom, QueryConstants.EQUAL);
            techCount = (Long) dobj.getValue("ADConfigTechDeleteCount", "COUNT", criteria);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return techCount;
    }

    /**
     * Loads every ADConfigTechDeleteCount row into the ADCONFIGTECHDELETECOUNT cache, tied to that
     * table. An empty cached object is reloaded too.
     */
    public DataObject getADConfigTechDeleteCountCache() throws Exception {
        DataObject dobj = (DataObject) CacheUtil.getFromCache("ADCONFIGTECHDELETECOUNT");
        if (dobj == null || dobj.isEmpty()) {
            dobj = DataAccessUtil.getInstance().get("ADConfigTechDeleteCount", (Criteria) null);
            List tableList = new ArrayList(1);
            tableList.add("ADConfigTechDeleteCount");
            CacheUtil.addToCache("ADCONFIGTECHDELETECOUNT", dobj, tableList);
        }
        return dobj;
    }

    /**
     * Recomputes both counts for the "AD" module.
     */
    public void updateDeletedUserAndTechCount() throws Exception {
        updateDeletedUserCount("AD");
        updateDeletedTechCount("AD");
    }

    /**
     * Recomputes both counts for the "Azure AD" module.
     */
    public void updateDeletedUserAndTechCountForAzure() throws Exception {
        updateDeletedUserCount("Azure AD");
        updateDeletedTechCount("Azure AD");
    }

    /**
     * Counts ACTIVE SDUser rows with IS_IN_AD "false" for "AD", or with IS_IN_AZURE false through
     * AzureUserIdMap for any other module. The number is stored as DELETED_REQ_COUNT in the
     * matching config. Errors are printed, and the data set and connection are closed in every
     * case.
     */
    public void updateDeletedUserCount(String importFrom) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("SDUser"));
        Criteria cri = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", QueryConstants.EQUAL);
        if("AD".equals(importFrom)){
            cri = cri.and(new Criteria(Column.getColumn("SDUser", "IS_IN_AD"), "false", QueryConstants.EQUAL));
        }else {
            Join join = new Join("SDUser","AzureUserIdMap",new String[]{"USERID"},new String[]{"USERID"},Join.LEFT_JOIN);
            sq.addJoin(join);
            cri = cri.and(new Criteria(Column.getColumn("AzureUserIdMap", "IS_IN_AZURE"), false, QueryConstants.EQUAL));
        }
        sq.setCriteria(cri);
        Column col = new Column("SDUser","USERID").count();
        col.setColumnAlias("Count");

        sq.addSelectColumn(col);
        sq.setRange(new Range(1, 0));

        RelationalAPI relapi = RelationalAPI.getInstance();
        Connection conn = null;
        DataSet ds = null;

        try {
            conn = DBUtilities.getInstance().getConnection("Get Deleted User count");
            ds = relapi.executeQuery(sq, conn);
            // Moves to the single result row, and getValue(1) reads its first column, the Count
            // alias.
            ds.next();
            if("AD".equals(importFrom)) {
                ADUtil.getInstance().updateADConfig("DELETED_REQ_COUNT", String.valueOf(ds.getValue(1)));
            }else {
                ADUtil.getInstance().updateAzureADConfig("DELETED_REQ_COUNT", String.valueOf(ds.getValue(1)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtilities.closeQuietly(ds);
            DBUtilities.closeQuietly(conn);
        }
    }

    /**
     * Visits each helpdesk that is not retired or license-expired, loads it onto the thread and
     * recounts its technicians. The thread's original helpdesk is loaded again after the loop.
     */
    public void updateDeletedTechCount(String importFrom) throws Exception {
        DataObject dobj = MDHSettings.getInstance().getHelpDeskDetailsDOCache();
        Long presentHelpDesk = MDHThreadLocal.getHelpdesk();
        if (!dobj.isEmpty()) {
            Iterator iter = dobj.getRows("HelpDeskDetails");
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                Long portalId = (Long) row.get("ID");
                if (!MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(portalId)) {
                    MDHThreadLocal.loadHelpdeskDetails(portalId);
                    updateDeletedTechCountForPortal(portalId, importFrom);
                }
            }
        }
        MDHThreadLocal.loadHelpdeskDetails(presentHelpDesk);
    }

    public void updateDeletedTechCountForPortal(Long portalId) throws Exception {
        updateDeletedTechCountForPortal(portalId, "AD");
    }

    /**
     * Validation is skipped on the thread while the count is written, and switched back on in
     * finally. An existing row for the helpdesk and module is updated; otherwise one is added.
     * Errors are logged, not thrown.
     */
    public void updateDeletedTechCountForPortal(Long portalId, String importFrom) throws Exception {
        try {
            MDHThreadLocal.setUserSkipValidation(true);
            Long techCount = getTechCountForPortal(portalId, importFrom);

            Criteria cr = new Criteria(Column.getColumn("ADConfigTechDeleteCount", "HELPDESKID"), portalId, QueryConstants.EQUAL);
            cr = cr.and(new Criteria(Column.getColumn("ADConfigTechDeleteCount", "MODULE"), importFrom, QueryConstants.EQUAL));
            DataObject dob = DataAccessUtil.getInstance().get("ADConfigTechDeleteCount", cr);
            if (!dob.isEmpty()) {
                UpdateQueryImpl uql = new UpdateQueryImpl("ADConfigTechDeleteCount");
                uql.setCriteria(cr);
                uql.setUpdateColumn("COUNT", techCount);
                ResourcesUtil.getInstance().update((uql));
            } else {
                DataObject globalConfigDO = DataAccessUtil.getInstance().constructDataObject();
                Row adRow = new Row("ADConfigTechDeleteCount");
                adRow.set("COUNT", techCount);
                adRow.set("HELPDESKID", portalId);
                adRow.set("MODULE", importFrom);
                globalConfigDO.addRow(adRow);
                ResourcesUtil.getInstance().add(globalConfigDO);
            }
        }catch(Exception e){
            logger.log(Level.SEVERE, "Error while updating deleted technician count");
            e.printStackTrace();
        }finally {
            MDHThreadLocal.setUserSkipValidation(false);
        }
    }

    /**
     * Counts ACTIVE technicians of the helpdesk, joining SDUser to PortalUsers to
     * PortalTechnicians, whose directory flag for the module is false. The count is read from cell
     * (0,0) of a custom-view model, and no model gives 0.
     */
    public Long getTechCountForPortal(Long portalId,String importFrom) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("SDUser"));
        Join j1 = new Join("SDUser", "PortalUsers", new String[]{"USERID"}, new String[]{"USERID"}, Join.INNER_JOIN);
        Join j2 = new Join("PortalUsers", "PortalTechnicians", new String[]{"ID"}, new String[]{"ID"}, Join.INNER_JOIN);
        sq.addJoin(j1);
        sq.addJoin(j2);
        Criteria cri = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", QueryConstants.EQUAL);
        if("AD".equals(importFrom)){
            cri = cri.and(new Criteria(Column.getColumn("SDUser", "IS_IN_AD"), "false", QueryConstants.EQUAL));
        }else {
            Join join = new Join("SDUser","AzureUserIdMap",new String[]{"USERID"},new String[]{"USERID"},Join.LEFT_JOIN);
            sq.addJoin(join);
            cri = cri.and(new Criteria(Column.getColumn("AzureUserIdMap", "IS_IN_AZURE"), false, QueryConstants.EQUAL));
        }
        cri = cri.and(new Criteria(Column.getColumn("PortalUsers", "HELPDESKID"), portalId, QueryConstants.EQUAL));
        sq.setCriteria(cri);
        Column col = new Column("SDUser","USERID").count();
        col.setColumnAlias("Count");

        sq.addSelectColumn(col);
        sq.setRange(new Range(1, 0));

        CustomViewManager cvMgr = ResourcesUtil.getInstance().getCustomViewManager();
        ViewData viewData = cvMgr.getData(new CustomViewRequest(sq));
        CVTableModel model = (CVTableModel) viewData.getModel();
        Long totalCount = 0L;
        if (model != null) {
            Integer count = (Integer) model.getValueAt(0, 0);
            totalCount = Long.parseLong(String.valueOf(count));
        }
        return totalCount;
    }

    /**
     * "Technician" stores DELETED_TECH_COUNT and "User" stores DELETED_REQ_COUNT. Other names
     * compute the count but store nothing.
     */
    public void updateDelUsersCount(String citypeName) throws Exception {
        String tableName = "";

        if ("Technician".equals(citypeName)) {
            tableName = "Technician";
        } else {
            tableName = "people";
        }
        Long ciCount = getADDeletedUserCount(tableName);

        if ("Technician".equals(citypeName)) {
            ADUtil.getInstance().updateADConfig("DELETED_TECH_COUNT", String.valueOf(ciCount));
        } else if ("User".equals(citypeName)) {
            ADUtil.getInstance().updateADConfig("DELETED_REQ_COUNT", String.valueOf(ciCount));
        }
    }

    /**
     * Counts SDUser rows joined to PortalUsers whose IS_IN_AD is "false", reading the result from
     * cell (0,0) of a custom-view model.
     */
    private Long getADDeletedUserCount(String citype) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("SDUser"));
        Join j = new Join("SDUser", "PortalUsers", new String[]{"USERID"}, new String[]{"USERID"}, Join.INNER_JOIN);
        sq.addJoin(j);
        Criteria cri = new Criteria(Column.getColumn("SDUser", "IS_IN_AD"), "false", QueryConstants.EQUAL);
        sq.setCriteria(cri);
        Column col = new Column("SDUser","USERID").count();
        col.setColumnAlias("Count");

        sq.addSelectColumn(col);
        sq.setRange(new Range(1, 0));

        CustomViewManager cvMgr = ResourcesUtil.getInstance().getCustomViewManager();
        ViewData viewData = cvMgr.getData(new CustomViewRequest(sq));
        CVTableModel model = (CVTableModel) viewData.getModel();
        Long totalCount = 0L;
        if (model != null) {
            Integer count = (Integer) model.getValueAt(0, 0);
            totalCount = Long.parseLong(String.valueOf(count));
        }
        return totalCount;
    }

    /**
     * This method is used to delete requesters details from database
     *
     * @param delUserID - List of user ids that has to be deleted
     * @return the result of the delete API call
     * @throws Exception
     */

    public JSONObject deleteRequestersFromAD(ArrayList delUserID) throws Exception {
        // For each ID it ends sessions and collects the account ID, then clears account locks. The
        // users are then deleted through the API, as "orguser" for MDH org admins or scheduled MDH
        // runs and as "user" outside MDH. Each entry must be a numeric String. An empty list
        // returns an empty JSON object.
        RememberMeUtil util = new RememberMeUtil();
        SecuritySettingsUtil ssutil = new SecuritySettingsUtil();
        String[] deleteUserIdList = new String[delUserID.size()];
        String[] delUserList = new String[delUserID.size()];
        Long[] delUserIdArray = new Long[delUserID.size()];
        ArrayList<Long> accountIds = new ArrayList<Long>();
        for (int i = 0; i < delUserID.size(); i++) {
            deleteUserIdList[i] = (String) delUserID.get(i);
            delUserList[i] = String.valueOf(CMDBUtil.getInstance().getCIIDForUser(Long.valueOf(Long.parseLong(deleteUserIdList[i]))));
            delUserIdArray[i] = Long.parseLong((String) delUserID.get(i));
        }
        JSONObject status = new JSONObject();
        if (deleteUserIdList.length > 0) {
            // In an MDH setup only SDOrgAdmin callers, or runs flagged isSchedule "true", may
            // delete.
            if (MDHSettings.getInstance().isMDHSetup() && !ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin") && !"true".equals(MDHThreadLocal.getAdditionalInfo("isSchedule"))) {
                throw new Exception("User does not have sufficient privilege.");
            }
            for (int i = 0; i < deleteUserIdList.length; i++) {
                util.removeAllActiveSessions(new Long(deleteUserIdList[i]));
                logger.log(Level.INFO, "Requester session remove successfully...!!!");
                accountIds.add(util.getAccountID(Long.valueOf(deleteUserIdList[i])));
            }
            if (accountIds.size() > 0) {
                ssutil.removeAccountLockDetails(accountIds);
                logger.log(Level.INFO, "Requester locked details remove successfully...!!!");
            }
            APIRequest apiRequest = null;
            Object isSchedule = MDHThreadLocal.getAdditionalInfo("isSchedule");
            if ((ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin") && MDHSettings.getInstance().isMDHSetup()) ||(MDHSettings.getInstance().isMDHSetup() && "true".equals(isSchedule))) {
                apiRequest = SDPAPIUtil.invokeAPICall("orguser", delUserIdArray, EntityOperation.DELETE);
            } else if (!MDHSettings.getInstance().isMDHSetup()) {
                apiRequest = SDPAPIUtil.invokeAPICall("user", delUserIdArray, EntityOperation.DELETE);
            }
            // The delete's result JSON from the API call is what the method returns.
            status = apiRequest.er.getResultJSON(EntityOperation.DELETE);
        }
        return status;
    }

    /**
     * Reads the user's department from the cached user personality. Null when the user has none.
     */
    public Long getUserDepartment(Long userId) throws Exception {
        DataObject userDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(userId);
        if (userDO.containsTable("UserDepartment")) {
            return (Long) userDO.getFirstValue("UserDepartment", "DEPTID");
        }
        return null;
    }

    /**
     * The site comes from the user's department definition. Null without a department.
     */
    public Long getUserSite(Long userId) throws Exception {
        DataObject userDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(userId);
        if (userDO.containsTable("DepartmentDefinition")) {
            return (Long) userDO.getFirstValue("DepartmentDefinition", "SITEID");
        }
        return null;
    }

    /**
     * The department head comes from the user's department definition.
     */
    public Long getUserDepartmentHead(Long userId) throws Exception {
        DataObject userDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(userId);
        if (userDO.containsTable("DepartmentDefinition")) {
            return (Long) userDO.getFirstValue("DepartmentDefinition", "DEPTHEADID");
        }
        return null;
    }

    /**
     * Reads the manager link from the cached SDUser row.
     */
    public Long getReportingTo(Long userId) throws Exception {
        DataObject userDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(userId);
        if (userDO.containsTable("SDUser")) {
            return (Long) userDO.getFirstValue("SDUser", "REPORTINGTO");
        }
        return null;
    }

    /**
     * Builds a map with USER_ID, FIRST_NAME, EMAILID and DEPTNAME. A missing department or contact
     * gives null values, and a null ID gives a null map.
     */
    public Map<String,Object> getUserDetails(Long userId) throws Exception {
        Map<String,Object> userDetails = null;
        if (userId != null ) {
            DataObject userDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(userId);
            Object userName = userDO.getFirstValue("AaaUser", "FIRST_NAME");
            Object deptName=null;
            if(userDO.containsTable("DepartmentDefinition")) {
                deptName = userDO.getFirstValue("DepartmentDefinition", "DEPTNAME");
            }
            Object email=null;
            if(userDO.containsTable("AaaContactInfo")){
                email=userDO.getFirstValue("AaaContactInfo", "EMAILID");
            }
            userDetails = new HashMap<String,Object>();

            userDetails.put("USER_ID", userId);
            userDetails.put("FIRST_NAME",userName);
            userDetails.put("EMAILID",email);
            userDetails.put("DEPTNAME",deptName);
        } 
        return userDetails;
    }

 

    /**
     * True only for a cached SDUser row with STATUS "ACTIVE". A null ID or a missing row gives
     * false.
     */
    public boolean isActiveUser(Long userID) throws Exception {
        if (userID != null) {
            DataObject dob = ServiceDeskUtil.getInstance().getUserFromLRUCache(userID);
            if (dob != null && dob.containsTable("SDUser")) {
                return "ACTIVE".equals((String)dob.getFirstValue("SDUser","STATUS"));
            }
        }
        return false;
    }

    /**
     * status must not be null. An unknown user gives false.
     */
    public boolean checkSDUserStatus(Long userID,String status) throws Exception{
    	if(status.equals(getSDUserStatus(userID))) {
    		return true;
    	}
		return false;
    }

    private String getSDUserStatus(Long userID) throws Exception{
    	if (userID != null) {
            DataObject dob=ServiceDeskUtil.getInstance().getUserFromLRUCache(userID);
            if(dob !=null && dob.containsTable("SDUser")){
                return (String)dob.getFirstValue("SDUser","STATUS");
            }
        }
		return null;
    }

    /**
     * Maps a PortalUsers primary key to its USERID. A null key gives null.
     */
    public Long getSDUserIDForPKValue(Long portalUserPK) throws Exception {
        Long userID = null;
        if (portalUserPK != null) {
            Criteria crit = new Criteria(Column.getColumn("PortalUsers", "ID"), portalUserPK, QueryConstants.EQUAL);
            userID = (Long) DBUtilities.getInstance().getResultObject("PortalUsers", crit, "USERID");
        }
        return userID;
    }

    public boolean isBlockedUser(Long userID) throws Exception {
        return false;
    }

    

    public String getAccMgrNameWithIcon(String reqName, Long userId) throws Exception {
        return null;
    }

    public void removePOCFromDB(Long[] userId) throws Exception {
    }

    /**
     * Lists the users in MDHUtil's SD admin map as {id} objects, adding name when required_fields
     * has a name key.
     */
    public JSONArray getTechniciansWithRole(JSONObject inputObj) throws Exception {
        JSONArray resultArr = new JSONArray();
        JSONObject requiredFields = new JSONObject();
        if (inputObj.has("required_fields")) {
            requiredFields = inputObj.getJSONObject("required_fields");
        }
        Map sdAdminMap = MDHUtil.getInstance().getSDAdminList();
        for (Iterator itr = sdAdminMap.keySet().iterator(); itr.hasNext(); ) {
            Long userId = (Long) itr.next();
            JSONObject json = new JSONObject();
            json.put("id", userId);
            if (requiredFields.has("name")) {
                json.put("name", ServiceDeskUtil.getInstance().getUserName(userId));
            }
            resultArr.put(json);
        }
        return resultArr;
    }

    /**
     * Deletes the module's DynamicNotifications rows for the CI IDs of the given users.
     */
    private void deleteDynamicNotification(Long[] moduleIds, String module) throws Exception {
        int len = moduleIds.length;
        Long[] ciIds = new Long[len];
        for (int i = 0; i < len; i++) {
            Long moduleId = moduleIds[i];
            Long userCIId = CMDBUtil.getInstance().getCIIDForUser(moduleId);
            ciIds[i] = userCIId;
        }
        Criteria crit = new Criteria(Column.getColumn("DynamicNotifications", "MODULEID"), ciIds, QueryConstants.IN);
        crit = crit.and(new Criteria(Column.getColumn("DynamicNotifications", "MODULE"), module, QueryConstants.EQUAL));
        ResourcesUtil.getInstance().delete(crit);
    }

    /**
     * Marks the users RESIGNED in SDUser instead of deleting their rows.
     */
    private void deleteUserEntries(Long[] userIds) throws Exception {

        Criteria crit = new Criteria(Column.getColumn("SDUser", "USERID"), userIds, QueryConstants.IN);
        UpdateQuery updateQuery = new UpdateQueryImpl("SDUser");
        updateQuery.setCriteria(crit);
        updateQuery.setUpdateColumn("STATUS", "RESIGNED");
        ResourcesUtil.getInstance().update(updateQuery);
    }

    public void addOrUpdateLoginNameforUser(Long userID, String loginName, String domainName) throws Exception {

    }

    public Long getUserIDForSCP(String userName, String domainName) throws Exception {
        return null;
    }

    /**
     * This method is used to find and get the SDUSER.USERID for the given Email Address.
     * If more than one ACTIVE USER's exists for provided mail address, any one USERID will return.
     *
     * @param emailAddress emailAddress using which the SDUser is searched
     * @return Long - If SDUSER found for the given email address
     * null - OtherWise
     * @throws Exception If DB is unavailable or doesn't have proper Data
     */
    public Long findUserByEmailId(String emailAddress) throws Exception {

        // Only the primary address in AaaContactInfo is searched. Secondary addresses are not,
        // unlike getUserId, and only ACTIVE SDUser rows count.
        Long userId = null;
        SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaContactInfo"));
        sq.addSelectColumn(Column.getColumn("SDUser", "USERID"));
        Join joinContactMapping = new Join("AaaContactInfo", "AaaUserContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.LEFT_JOIN);
        sq.addJoin(joinContactMapping);
        Join joinSDUser = new Join("AaaUserContactInfo", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.LEFT_JOIN);
        sq.addJoin(joinSDUser);
        Criteria criForEmail = new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), emailAddress, QueryConstants.EQUAL);
        Criteria criForActiveStatus = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE",QueryConstants.EQUAL);
        sq.setCriteria(criForEmail.and(criForActiveStatus));
        DataObject result = DataAccessUtil.getInstance().get(sq);
        if (result.containsTable("SDUser")) {
            userId = result.getFirstRow("SDUser").getLong("USERID");
        }

        return userId;
    }



}
