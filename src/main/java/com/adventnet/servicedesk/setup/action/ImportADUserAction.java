/*
 * Runs the admin page that imports users from AD. Every request first passes permission,
 * in-progress and password-policy checks. The "operation" request parameter then picks a flow.
 * "view" and "DomainName" fill the form from the stored domain settings and field mapping.
 * "ImportNow" and "RefreshOU" save the domain credentials through handleSave and leave connection
 * properties in the session under SERVER_PROPERTY. "StartImporting" reads and removes that entry,
 * so it depends on an earlier ImportNow or RefreshOU in the same session. It then runs either an
 * OU/group sync or a background import of named users.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.OUHandler;
import com.adventnet.servicedesk.asset.OUImporter;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.setup.form.ImportADUserForm;
import com.adventnet.servicedesk.setup.util.ADImporter;
import com.adventnet.servicedesk.setup.util.ADUtil;
import com.adventnet.servicedesk.setup.util.SDADMappingUtil;
import com.adventnet.servicedesk.utils.ADAuthenticationUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.ads.fw.adsync.ADSyncHandler;
import com.calvodex.ads.fw.adsync.ADSyncUtil;
import com.calvodex.ads.fw.common.domain.ADSDomainHandler;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.servicedesk.asset.util.ScanUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Holds no per-request state besides the shared logger, so each request works only through its
 * form, request and session.
 */
public class ImportADUserAction {
	private static Logger logger = Logger.getLogger(ImportADUserAction.class.getName());
	/**
	 * Returns the forward for the page to render, or null when the operation matches no branch;
	 * error paths put an "ErrorMsg" request attribute and forward to AuthError.
	 */
	public ActionForward execute( ActionMapping mapping, ActionForm actionForm, HttpServletRequest request,HttpServletResponse response) throws java.lang.Exception
    {
		SDResourceBundle bnd = new SDResourceBundle(request);
		 //In MDH setups only the organization admin may configure the AD user import.
		if (MDHSettings.getInstance().isMDHSetup() && (!MDHSettings.getInstance().isOrganizationAdmin())) {
			request.setAttribute("ErrorMsg",
					bnd.getString("esm.asset.activedirectory.configuration.errormessage"));
			return mapping.findForward("AuthError");
		}
   
        // Outside MDH setups the caller needs role SDAdmin, or SDAccountAdmin when the MSP license
        // is active; MDH setups were already settled by the organization-admin check above.
        if (!MDHSettings.getInstance().isMDHSetup() && (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) && //No I18N
				!(ServiceDeskUtil.isMSPLicense() && ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountAdmin"))) { //NO I18N
			request.setAttribute("ErrorMsg",bnd.getString("asset.activedirectory.configuration.errormessage"));
			return mapping.findForward("AuthError");
		}
		// A request is refused while any AD process is listed as running; the manual sync below
		// adds "ADUserSyncManual" to that list, so a second import started meanwhile is turned
		// away here.
		if(!ADUtil.getCurrentADProgressList().isEmpty()) {
			request.setAttribute("ErrorMsg",bnd.getString("sdp.ad.anotherprocess.inprogress"));
			return mapping.findForward("AuthError");
		}
		if (!ADUtil.getInstance().validPredefinedPassword()) {
			request.setAttribute("ErrorMsg", bnd.getString("sdp.admin.ad.localauth.passwordpolicymismatch"));
			return mapping.findForward("AuthError");
		}
		ImportADUserForm adUserForm = (ImportADUserForm) actionForm;
		adUserForm.getSubmit();
		String selectOUs = adUserForm.getSelectOUs();
		String importUser = adUserForm.getImportUser();

		String selectedDomain = adUserForm.getDomainName();
		String domainID = null;
        // Boolean.valueOf(String) gives false for null or any text other than "true" in any letter
        // case, so a missing isRefresh parameter means false.
        boolean isRefresh = Boolean.valueOf(request.getParameter("isRefresh"));
  		// OUorGroup "yes" picks the OU/group sync in StartImporting; ouenable and groupenable
  		// count as set only when equal to "on".
  		String allOU=	request.getParameter("OUorGroup");
		String ouEnabled = request.getParameter("ouenable");
		String groupEnabled = request.getParameter("groupenable");
		// The view branch needs the form to carry no domain, OU selection or import user, with
		// "view" given either as a request parameter or as a request attribute.
		if(selectedDomain == null && selectOUs == null 
				&& importUser == null && ("view".equals(request.getParameter("operation")) || "view".equals(request.getAttribute("operation")))){
			ServiceDeskUtil.getInstance();
			// Under the MSP license the domain fields are not pre-filled; only the AD config map
			// is put in the session.
			if (!ServiceDeskUtil.isMSPLicense()) {
				// The default domain comes from the AD authentication settings; setADFieldNames
				// still runs when it is null, and then looks the mapping up with null, the same
				// key it uses for the defaults.
				Properties adProp = ADAuthenticationUtil.getInstance().getADInfo();
				String domain = adProp.getProperty("Domain");
				if (domain != null) {
					setFormData(adUserForm, domain, request);
				}
				loadDomainDetails(adUserForm, request);
				setADFieldNames(adUserForm, domain, request);
			}
			
			HashMap adConfigHM = ADUtil.getInstance().getADConfigDetails();
			HttpSession session = request.getSession();
			// The DomainName branch reloads this session map only when it is absent.
			session.setAttribute("adconfig", adConfigHM);
			return mapping.findForward("GetActiveDirDetails");
		}
		else if(("ImportNow".equals(request.getParameter("operation")) || "RefreshOU".equals(request.getParameter("operation"))) && 
				(!ServiceDeskUtil.isMSPLicense() || selectedDomain != null && !"-1".equals(selectedDomain))) { 
			// State-changing operations are accepted only over POST; any other method gets status
			// 400 and the AuthError page.
			if (!"post".equalsIgnoreCase(request.getMethod())) {
        		response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        		return mapping.findForward("AuthError");
        	}
			String serverName = adUserForm.getServerName();
			String domainName = adUserForm.getDomainName();
			logger.log(Level.INFO,"OU importing...serverName :{0} :: domainName :{1}",new Object[]{SecurityUtil.getInstance().getMaskedContent(serverName),SecurityUtil.getInstance().getMaskedContent(domainName)}); //NO I18N
			// handleSave must run first, because it stores a domain that is not saved yet, so the
			// lookup below finds its DOMAINID and password; it turns its errors into page
			// messages, so this flow goes on even after a failed save.
			handleSave(adUserForm, request);
			if("ImportNow".equals(request.getParameter("operation"))){
				 // The field mapping is saved only for ImportNow, once the domain is stored;
				 // RefreshOU keeps the stored mapping.
				 updateADFieldNames(adUserForm, selectedDomain, request);
			}
			String userName = adUserForm.getUserName();
			String userPassword = null;

			// The domain is read again after the save so the password and id below are the stored
			// values, not the form's.
			DataObject dObject = ScanUtil.getInstance().getDomainInfo(domainName);

			if ((!dObject.isEmpty()) && dObject.containsTable("PasswordInfo")) {
				Row row = dObject.getFirstRow("PasswordInfo");
				userPassword = (String) row.get("DOMAINPASSWORD");

			}
			if ((!dObject.isEmpty()) && dObject.containsTable("DomainInfo")) {
				Row r = dObject.getFirstRow("DomainInfo");	
				domainID = String.valueOf((Long) r.get("DOMAINID"));
			}
			// Properties.setProperty throws on a null value, so a domain with no PasswordInfo row
			// gets an empty password instead.
			if (userPassword == null) {
				userPassword = "";
			}
			String objectType = "user"; //NO I18N
			// The importer and the values beside it are request attributes for the SelectOU page.
			OUImporter ouImporter = new OUImporter(domainName, serverName, userName, userPassword, objectType, isRefresh,
					true);
			request.setAttribute("OUIMPORTER", ouImporter);
			request.setAttribute("domainName", domainName);
			request.setAttribute("isRefresh", isRefresh);
			request.setAttribute("objectType", objectType);
		
			// This session entry hands the connection data to StartImporting, which takes domainid
			// from it and then removes it.
			Properties serverProperty = new Properties();
			serverProperty.setProperty("domainName", domainName);
			serverProperty.setProperty("serverName", serverName);
			serverProperty.setProperty("userName", userName);
			serverProperty.setProperty("userPassword", userPassword);
			serverProperty.setProperty("domainid", domainID);
			
	        HttpSession session = request.getSession();

		    session.setAttribute("SERVER_PROPERTY", serverProperty);
			return mapping.findForward("SelectOU");
		} else if ("StartImporting".equals(request.getParameter("operation"))) {
        	if (!"post".equalsIgnoreCase(request.getMethod())) {
        		response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        		return mapping.findForward("AuthError");
        	}
        	setFormData(adUserForm, selectedDomain, request);// need to set
																// login name
																// and password
			String[] selectedOUs = adUserForm.getSelectedOUs();
			// This loginName is the admin's own name from the session, used only for the system
			// log; the loginName read from the form further down is the list of users to import.
			String userName = (String) request.getSession().getAttribute("loginName");
			StringBuffer delBuf = new StringBuffer();
			delBuf.append("User:" + userName + " trying to import users from Active Directory\n"); // NO I18N
			ErrorLogUtil.getInstance().populateCommonSystemLog("Admin", "Active Directory", delBuf.toString(), "", 2, 4);// No I18N
	        
	        //Loading properties from SERVER SESSION
	        HttpSession session = request.getSession();
	        // The entry is removed after reading, so each ImportNow or RefreshOU feeds a single
	        // StartImporting; a repeated submit needs a fresh ImportNow or RefreshOU first.
	        Properties serverProperty = (Properties)session.getAttribute("SERVER_PROPERTY");
	        domainID = serverProperty.getProperty("domainid");
	        session.removeAttribute("SERVER_PROPERTY");
				String loginName = adUserForm.getUserLogin();
				HttpSession httpsession = request.getSession();
		        /**
		         * This attribute tells whether the ImportADUserAction is called by selecting a single user to
		         * import or all users to import.
		         */
		        session.setAttribute("singleUser", "false"); //No i18n
		        // The audit entry for the import configuration is written before any sync starts,
		        // keyed by the stored domain id.
		        AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory((List) null, 
					null, AdminAuditHistoryUtil.getParamMapForAdminAudit(
						"user_import_configuration_edit", //No I18n
						"active_directory_domain", //No i18n
						Long.valueOf(domainID), null, null ,Boolean.valueOf("true"))); //No i18n 				
			Long longDomainID=Long.parseLong(domainID);
			// "yes" syncs the configured groups and OUs of the whole domain; any other value
			// imports only the users named in the form.
			if(allOU.equalsIgnoreCase("yes")) {
				String inputMethod= request.getParameter("inputMethod");
				// Each source is handled on its own: when its flag is "on" it is enabled and its
				// selection stored, otherwise its sync is disabled for the domain, so a request
				// with both flags off disables both.
				if (groupEnabled!=null && "on".equals(groupEnabled)) {
					ADUtil.getInstance().updateDomainBasedADConfigTable("GROUP_BASED_IMPORT_ENABLED","true",longDomainID);
					String groupNames = adUserForm.getJsonGroupObject();
					ADUtil.getInstance().groupSync(groupNames, selectedDomain, longDomainID);
				}
				else{
					ADUtil.getInstance().disableGroupSync(selectedDomain, longDomainID);
				}
				if(ouEnabled!=null && "on".equals(ouEnabled)) {
					ADUtil.getInstance().updateDomainBasedADConfigTable("OU_BASED_IMPORT_ENABLED","true",longDomainID);
					OUHandler ouhandler = new OUHandler();
					ouhandler.markSelectedOUs(selectedOUs,selectedDomain,"user");
				}
				else{
					ADUtil.getInstance().disableOUSync(selectedDomain, longDomainID);
				}
				// The in-progress marker is set inside the try and cleared in finally, so an
				// exception during sync still frees the check at the top of execute.
				try{ 
					ADUtil.updateProgressToCurrentADImportList("ADUserSyncManual",true);
					ADUtil.getInstance().syncOUAndUpdateOUListToFWTables(selectedDomain, longDomainID);
					// Only "manual" runs the sync in this request thread; any other value only
					// logs, leaving the saved settings for a scheduled run.
					if("manual".equals(inputMethod)) {
						logger.log(Level.INFO,"Manual import selected");
						Properties domainProp = ADSDomainHandler.getDomainCredentialValues(selectedDomain);

						// perform a full sync when user sync is already configured for the domain
						Long domainId = (Long) domainProp.get("DOMAIN_ID");
						if (ADSyncUtil.isSyncConfigured(domainId, new String[] { "user", "user_fromgroup" })) {
							domainProp.put("DOMAIN_ID", domainProp.get("DOMAIN_ID").toString());
							domainProp.put("PERFORM_FULL_SYNC", "true");
						} else {
							domainProp.remove("DOMAIN_ID");
						}

						ADSyncHandler.synchronizeData(domainProp, new String[] { "user", "user_fromgroup" }, false, true);
						ADUtil.getInstance().updateADImportTime();
						ADUtil.getInstance().updateADImportUser();
						logger.log(Level.INFO,"Manual import completed");
					}
					else{
						logger.log(Level.INFO,"schedule import selected");
					}
				}finally {
					ADUtil.updateProgressToCurrentADImportList("ADUserSyncManual",false);
				}
				// The deleted-user check follows only a manual run, only when SYNC_DELETED_USER is
				// "true", and runs after the progress marker is cleared.
				if(("manual").equals(inputMethod)) {
					HashMap adconfighm = ADUtil.getInstance().getADConfigDetails();
					if("true".equals(adconfighm.get("SYNC_DELETED_USER"))) { //No I18N
						ADUtil.getInstance().checkDeletedUsersInSDUser(Long.parseLong(domainID), selectedDomain,MDHSettings.getInstance().isMDHSetup(),adconfighm);
					}
				}
			}
			else{
				// The count is the number of comma-separated pieces: "a,b,c" gives 3, and since
				// String.split drops trailing empty strings, "a,b," gives 2.
				request.setAttribute("total_users", loginName.split("\\,").length);
				// Credential, user, helpdesk and org-admin flag are read here on the request
				// thread and installed on the worker below, whose finally block clears them again,
				// so the worker runs under this caller's context and leaves none behind.
				final Long finalDomainID=Long.parseLong(domainID);
				final Credential credential = ServiceDeskUtil.getInstance().getLoggedInUserCredentials();
				final Long userId = MDHThreadLocal.getUserId();
				final Long helpdeskID = MDHThreadLocal.getHelpdesk();
				final boolean isOrgAdminOperationEnabled = MDHThreadLocal.isOrgAdminOperationEnabled();

				// The import runs in the background and the response returns at once to
				// ImportDetails; failures in the worker are only logged.
				new  Thread() {  
					@Override
					public void run() {
						try{
							AuthUtil.setUserCredential(credential);
							MDHThreadLocal.setUserId(userId);
	                        MDHThreadLocal.loadHelpdeskDetails(helpdeskID);
	                        MDHThreadLocal.setOrgAdminOperation(isOrgAdminOperationEnabled);
							ADImporter adImporter=new ADImporter();
							adImporter.importSelectedUsers(selectedDomain,finalDomainID,loginName,httpsession,false);
							ADUtil.getInstance().updateADImportTime();
							ADUtil.getInstance().updateADImportUser();
						}
						catch(Exception e){
							logger.log(Level.SEVERE,"Error in single user import",e);
						}
						finally {
							AuthUtil.flushCredentials();
			                MDHThreadLocal.removeUser();
			                MDHThreadLocal.removeHelpdesk();
			                MDHThreadLocal.setOrgAdminOperation(false);
						}
					}
				}.start();
			}			
		return mapping.findForward("ImportDetails");  //No i18n
        }
		
		
       else if ("DomainName".equals(request.getParameter("operation")) && !selectedDomain.equals("-1")) { //No i18n
    	   if (!"post".equalsIgnoreCase(request.getMethod())) {
           		response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
           		return mapping.findForward("AuthError");
           	}
           // setFormData resets and fills the connection fields, setADFieldNames the mapping
           // checkboxes, and loadDomainDetails the domain list for the same page.
           setFormData(adUserForm, selectedDomain, request);
           setADFieldNames(adUserForm, selectedDomain, request);
   		loadDomainDetails(adUserForm, request);
		HttpSession session = request.getSession();
		if(session.getAttribute("adconfig")==null){
			HashMap adConfigHM = ADUtil.getInstance().getADConfigDetails();
			session.setAttribute("adconfig", adConfigHM);
		}
		return mapping.findForward("ShowActiveDirectoryDetails");
       }
		// Any other operation, or a request that fails the guards of every branch, yields a null
		// forward.
		return null;
    }
	
    
    /**
     * Puts every stored domain and the form's current domain in the request, for the domain
     * drop-down and its selected entry.
     */
    protected void loadDomainDetails(ImportADUserForm adUserForm, HttpServletRequest request) throws java.lang.Exception
    {
    	request.setAttribute("domainList", ScanUtil.getInstance().getAllDomainInfo());
    	request.setAttribute("selectDomain", adUserForm.getDomainName());
    }
    
    /**
     * Server, login name and password are cleared before the lookup, so a domain with no stored
     * rows shows empty fields, not the submitted ones; the password is never filled from storage.
     * The LDAPS flag is set only for a stored domain, and errors are only logged.
     */
    private void setFormData(ImportADUserForm adUserForm, String selectedDomain, HttpServletRequest request)throws java.lang.Exception {
    		
    	adUserForm.setDomainName(selectedDomain);
    	adUserForm.setServerName("");
    	adUserForm.setUserName("");
    	adUserForm.setUserPassword("");
		try {
	    		DataObject dObject = ScanUtil.getInstance().getDomainInfo(selectedDomain);
	    			if(! dObject.isEmpty()) {
	    					if( dObject.containsTable("SDActiveDirectoryInfo") ){
	    						Row row1 = dObject.getFirstRow("SDActiveDirectoryInfo");
	    						adUserForm.setServerName((String)row1.get("SERVER_NAME"));
	    					}
	    					if( dObject.containsTable("DomainLoginInfo") ){
	    						Row row2 = dObject.getFirstRow("DomainLoginInfo");
	    						adUserForm.setUserName((String)row2.get("DOMAINLOGINNAME"));
	    					}
							adUserForm.setIsLdaps(ADSDomainHandler.isLDAPSSLEnabled(selectedDomain));
	    		 }
		}			
		catch(Exception e) {
			logger.log(Level.SEVERE,"Exception in setting form data",e);
		}
	}
    
    	    
    /**
     * Saves the server name, login name and password submitted for the form's domain. Edits are
     * made on a clone of the domain data. A domain that is not stored yet is stored first. Nothing
     * is saved when the domain has no DOMAINID. Errors are turned into page messages instead of being thrown.
     */
    protected void handleSave(ImportADUserForm adUserForm, HttpServletRequest request) throws java.lang.Exception {
    	try{
			List<FieldDiff> historyDiffValues = new ArrayList<>();
			String domainName = adUserForm.getDomainName();
			// changePwd counts as set when it is non-empty and not "false"; only then is the
			// submitted password written.
			String pwdChanged = request.getParameter("changePwd"); //No I18N
	    	final String tableName = "DomainInfo"; //No i18n
	    	final String tableName1 = "DomainLoginInfo"; //No i18n
	    	final String tableName2 = "PasswordInfo";  //No i18n
	    	final String tableName3 = "SDActiveDirectoryInfo"; //No i18n
	    	DataObject dObject = ScanUtil.getInstance().getDomainInfo(domainName);
	    	// The name is trimmed only for this test; a blank name with no stored domain leaves
	    	// dObject empty, so nothing is saved.
	    	if(dObject.isEmpty() && domainName != null && !domainName.trim().isEmpty()) {
	    		// A domain named on the page that is not stored yet is stored first, then saved as a stored one
	    		ADUtil.getInstance().addOrUpdateDomainDetailsInFWTable(domainName, adUserForm.getUserName(), "", adUserForm.getServerName(), null, Boolean.valueOf(request.getParameter("isLdaps")));
	    		dObject = ScanUtil.getInstance().getDomainInfo(domainName);
	    	}
	
	    	if(!dObject.isEmpty()) {
			    	dObject = (DataObject)dObject.clone();
			    	Row row = dObject.getFirstRow(tableName);
					String domainPassword = null; 

			    	if(row.get("DOMAINID")!=null){	    	
			    		// changePwd is set when a new password was submitted
			    		if(pwdChanged!=null && !"".equals(pwdChanged) && !pwdChanged.equals("false")){   //No i18n

			    			Row row2=null;
			    			// The submitted password arrives RSA-encrypted and is decrypted here;
			    			// an empty one stays empty, so a set changePwd with a blank field
			    			// stores an empty password.
			    			String password = adUserForm.getUserPassword().trim();
							if (!password.equals("")) {
								password = SecurityUtil.getInstance().decryptDataWithRSA(password);
							}
			    			if(dObject.containsTable(tableName2)){
				    			row2 = dObject.getFirstRow(tableName2);
				   				row2.set("DOMAINPASSWORD",password);
				    			dObject.updateRow(row2);
			    			}
			    			else {
				    			row2 = new Row("PasswordInfo"); //No I18N
				    			row2.set("DOMAINPASSWORD",password);
				    			dObject.addRow(row2);
			    			}
							// The password change is audited with the same masked text on both
							// sides, so the value itself never reaches the history.
							historyDiffValues.add(new FieldDiff("password","xxxxxxx","xxxxxxx")); //No i18n
			    			
							Row row1 = null;
							
				    		if( dObject.containsTable(tableName1) ){
				    			row1 = dObject.getFirstRow(tableName1);
								String oldDomainLoginName = row1.getString("DOMAINLOGINNAME"); //No i18n
				    			row1.set("DOMAINLOGINNAME", adUserForm.getUserName());
				    			dObject.updateRow(row1);
								historyDiffValues.add(new FieldDiff("domain_login_name",oldDomainLoginName,adUserForm.getUserName())); //No i18n
				    		}
				    		else {
				    			// A new login row is linked to the password row and to the domain
				    			// through PASSWORDID and DOMAINID.
				    			row1 = new Row(tableName1);
				    			row1.set("DOMAINLOGINNAME", adUserForm.getUserName());
				    			row1.set("PASSWORDID",row2.get("PASSWORDID"));
				    			row1.set("DOMAINID",row.get("DOMAINID"));
				    			dObject.addRow(row1);
								historyDiffValues.add(new FieldDiff("domain_login_name",null,adUserForm.getUserName())); //No i18n
				    		}
							domainPassword = password;
			    		}
			    		else {

			    			Row row2 = null;
			    			if(dObject.containsTable(tableName2)){
				    			row2 = dObject.getFirstRow(tableName2);
			    			}
			    			else {
				    			row2 = new Row("PasswordInfo"); //No I18N
				    			row2.set("DOMAINPASSWORD","");//No I18N
				    			dObject.addRow(row2);
								historyDiffValues.add(new FieldDiff("password",null,"")); //No i18n
			    			}
				    		Row row1 = null;

				    		if( dObject.containsTable(tableName1) ){
				    			row1 = dObject.getFirstRow(tableName1);
								String oldDomainLoginName = row1.getString("DOMAINLOGINNAME"); //No i18n
				    			row1.set("DOMAINLOGINNAME", adUserForm.getUserName());
				    			dObject.updateRow(row1);
								if(!oldDomainLoginName.equals(row1.getString("DOMAINLOGINNAME"))) {	 //No I18N
									historyDiffValues.add(new FieldDiff("domain_login_name",oldDomainLoginName,adUserForm.getUserName())); //No i18n
								}
				    		}
				    		else {
				    			row1 = new Row(tableName1);
				    			row1.set("DOMAINLOGINNAME", adUserForm.getUserName());
				    			row1.set("PASSWORDID",row2.get("PASSWORDID"));
				    			row1.set("DOMAINID",row.get("DOMAINID"));
				    			dObject.addRow(row1);
								historyDiffValues.add(new FieldDiff("domain_login_name",null,adUserForm.getUserName())); //No i18n
				    		}
								
							// domainPassword carries the stored password into the table update
							// after the commit.
							domainPassword = (String)row2.get("DOMAINPASSWORD");  //no i18n
				    		
			    		}
						Row row3=null;
        		// The domain controller row is updated or created the same way, with an audit
        		// entry when the name changed or the row is new.
        		if(dObject.containsTable(tableName3)) {
            		row3 = dObject.getFirstRow(tableName3);
					String oldDCName = row3.getString("SERVER_NAME"); //No I18N
                    row3.set("SERVER_NAME", adUserForm.getServerName());
					dObject.updateRow(row3);
					if(!oldDCName.equals(row3.getString("SERVER_NAME"))) { //No I18N
						historyDiffValues.add(new FieldDiff("domain_controller_name",oldDCName,adUserForm.getServerName())); //No I18N
					}
        		}
        		else {
					row3 = new Row(tableName3);
					row3.set("SERVER_NAME", adUserForm.getServerName()); //No i18n
					row3.set("DOMAIN_ID", row.get("DOMAINID"));
					dObject.addRow(row3);
					historyDiffValues.add(new FieldDiff("domain_controller_name",null,adUserForm.getServerName())); //No i18n
			    }
			    // The domain update and the AD-authentication save share one user transaction; on
			    // any failure it is rolled back and the exception rethrown, to be turned into a
			    // page message by the outer catch.
			    try {
				    ResourcesUtil.getInstance().getUserTransaction().begin();
					dObject = ResourcesUtil.getInstance().update(dObject);
					ADAuthenticationUtil.getInstance().saveDomainForADAuthentication((Long)row.get("DOMAINID"));
					ResourcesUtil.getInstance().getUserTransaction().commit();
					// This table update runs after the commit, outside the transaction.
					ADUtil.getInstance().addOrUpdateDomainDetailsInFWTable(domainName, adUserForm.getUserName(), domainPassword, adUserForm.getServerName(), null, Boolean.valueOf(request.getParameter("isLdaps")));
					// The LDAPS flag is saved only for ImportNow: a missing isLdaps parameter
					// means false, and updateLDAPSSL runs only when the stored value differs, with
					// an audit entry.
					if("ImportNow".equals(request.getParameter("operation"))) {
								adUserForm.setIsLdaps(request.getParameter("isLdaps") == null ? false :Boolean.parseBoolean(request.getParameter("isLdaps")));
						Boolean isLDAPSEnabled = ADSDomainHandler.isLDAPSSLEnabled(domainName);
						if(!isLDAPSEnabled.equals(adUserForm.getIsLdaps())) {
							ADSDomainHandler.updateLDAPSSL(domainName,Boolean.parseBoolean(request.getParameter("isLdaps")),new boolean[]{false});
							historyDiffValues.add(new FieldDiff("is_ldaps",isLDAPSEnabled,adUserForm.getIsLdaps())); //No i18n
						}
					}
					// One audit record holds every field change from this save, and none is
					// written when nothing changed.
					if(!historyDiffValues.isEmpty()) {
						AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(historyDiffValues, null,AdminAuditHistoryUtil.getParamMapForAdminAudit("edit", "active_directory_domain", row.getLong("DOMAINID"),null,null,Boolean.valueOf("true")));  //No i18n
					}
				}
				catch(Exception e) {
					AssetUtil.rollback();
					throw e;
				}
	    	}
	    	}
    	}catch(ServiceDeskException sde) {
    		// Error code ER_PASSWORD_ENCRYPT_FAILED is shown as an invalid-password message; other
    		// codes fall back to the Default_Message text.
    		Hashtable ht = new Hashtable();
    		ht.put("ER_PASSWORD_ENCRYPT_FAILED",ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.admin.invalid.password"));	
    		ht.put("Default_Message",ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.admin.adconfig.fail"));	
            ServiceDeskUtil.getInstance().handleException(sde.getErrorCode(), request,ht);
			logger.log(Level.SEVERE,"Exception while saving the domain details.",sde);
    	}
    	catch(Exception e) {
			logger.log(Level.SEVERE,"Exception while saving the domain details",e);
			ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.admin.adconfig.fail"), false);
    	}
    }

	/**
	 * Replaces the domain's field mapping: all of its SDADFieldMap rows are deleted, then the
	 * form's mapping is inserted and its attribute list pushed to the sync objects. Errors are
	 * only logged, so ImportNow goes on.
	 */
	private void updateADFieldNames(ImportADUserForm adUserForm, String selectedDomain, HttpServletRequest request) {
		SDADMappingUtil mapUtil = SDADMappingUtil.getInstance();
		try {
			Properties uiProps = getSelectedProps(adUserForm,request);
			DataObject domainInfo = ScanUtil.getInstance().getDomainInfo(selectedDomain);
			Row row = domainInfo.getFirstRow("DomainInfo");
			Long domainId = (Long) row.get("DOMAINID");
			// Boolean.parseBoolean gives false for a missing parameter, so ALLOW_NULL_UPDATION is
			// stored as "false" unless the page sends "true".
			Boolean allowNullUpdation = Boolean.parseBoolean(request.getParameter("allowNullUpdation"));
			// The delete and the flag update depend on a DOMAINID, while the insert runs in either
			// case.
			if(domainId!=null){
				Criteria cr1 = new Criteria(Column.getColumn("SDADFieldMap", "DOMAIN_ID"),domainId,QueryConstants.EQUAL); //No I18N
                DBUtilities.getInstance().deleteRecord(cr1);
				ADUtil.getInstance().populateDomainBasedADConfigTableEntries(domainId,"ALLOW_NULL_UPDATION",String.valueOf(allowNullUpdation));
			}
			mapUtil.insertSDADMapping(domainId,uiProps); 
			updateAttributesInMETable((String)row.get("DOMAINNAME"), uiProps);
		} catch (Exception ex) {
			logger.log(Level.SEVERE,"Problem in updating the SD AD field mapping: "+SecurityUtil.getInstance().getMaskedContent(selectedDomain), ex);
		}

	}
	
	/**
	 * Finds the enabled "user" sync objects of the domain by joining on DOMAIN_ID and filtering by
	 * DOMAIN_NAME, then sets the attributes from the selected mapping on all of them; with no
	 * matching objects nothing is updated.
	 */
	private void updateAttributesInMETable(String domainName, Properties selectedAttributes) throws Exception{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSADSyncObjects"));
		Join join = new Join("ADSADSyncObjects", "ADSDomainConfiguration", new String[]{"DOMAIN_ID"}, new String[]{"DOMAIN_ID"},Join.LEFT_JOIN); //No I18N
		sq.addJoin(join);
		sq.addSelectColumn(new Column("ADSADSyncObjects", "OBJECT_ID"));
		sq.addSelectColumn(new Column("ADSDomainConfiguration", "DOMAIN_ID"));
		Criteria crit = new Criteria(new Column("ADSDomainConfiguration", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
		crit = crit.and(new Criteria(new Column("ADSADSyncObjects", "IS_ENABLED"), true, QueryConstants.EQUAL));
		crit = crit.and(new Criteria(new Column("ADSADSyncObjects", "OBJECT_TYPE"), "user", QueryConstants.EQUAL));
		sq.setCriteria(crit);
		DataObject dObject = DataAccessUtil.getInstance().get(sq);
		List<String> attributes = ADUtil.getInstance().getAttributeListForDomain(domainName, selectedAttributes);
		if(!dObject.isEmpty()) {
			Iterator iterator= dObject.getRows("ADSADSyncObjects");
			ArrayList<Long> objectIds = new ArrayList<Long>();
			while(iterator.hasNext()){
				Row row = (Row)iterator.next();
				objectIds.add((Long)row.get("OBJECT_ID"));
			}
			ADSyncUtil.updateObjectAttributes(objectIds, attributes);
		}
	}
	
	/**
	 * Builds the mapping from the form: a standard field is taken only when its checkbox value is
	 * exactly "true" and its AD name is non-empty. With phone "true" and phoneField
	 * "telephoneNumber" it adds phone=telephoneNumber; with phone "on" the field is skipped.
	 */
	private Properties getSelectedProps(ImportADUserForm adUserForm, HttpServletRequest request){
		
		SDADMappingUtil mapUtil = SDADMappingUtil.getInstance();
		Properties changedProps = new Properties();
		String adFieldName = null;
		
		if("true".equals(adUserForm.getPhone())) {
			adFieldName = adUserForm.getPhoneField();
			if(!mapUtil.isNullOrEmpty(adFieldName)) {
				changedProps.setProperty("phone",adFieldName);
			}
		}
		if("true".equals(adUserForm.getMobile())) {
			adFieldName = adUserForm.getMobileField();
			if(!mapUtil.isNullOrEmpty(adFieldName)) {
				changedProps.setProperty("mobile",adFieldName);
			}
		}
		if("true".equals(adUserForm.getDepartment())) {
			adFieldName = adUserForm.getDepartmentField();
			if(!mapUtil.isNullOrEmpty(adFieldName)) {
				changedProps.setProperty("department",adFieldName);
			}
		}
		if("true".equals(adUserForm.getOffice())) {
			adFieldName = adUserForm.getOfficeField();
			if(!mapUtil.isNullOrEmpty(adFieldName)) {
				// The office field is stored under the key "site" and the job field under
				// "jobTitle"; setADFieldNames reads the same keys back.
				changedProps.setProperty("site",adFieldName);
			}
		}
		if("true".equals(adUserForm.getJob())) {
			adFieldName = adUserForm.getJobField();
			if(!mapUtil.isNullOrEmpty(adFieldName)) {
				changedProps.setProperty("jobTitle",adFieldName);
			}
		}
		if("true".equals(adUserForm.getEmail())) {
			adFieldName = adUserForm.getEmailField();
			if(!mapUtil.isNullOrEmpty(adFieldName)) {
				changedProps.setProperty("email",adFieldName);
			}
		}
		if("true".equals(adUserForm.getReportingTo())) {
				adFieldName = adUserForm.getReportingToFieldValue();
				if(!mapUtil.isNullOrEmpty(adFieldName)) {
					changedProps.setProperty("reportingTo",adFieldName);
				}
			}
		if("true".equals(adUserForm.getEmployeeid())) {
				adFieldName = adUserForm.getEmployeeidField();
				if(!mapUtil.isNullOrEmpty(adFieldName)) {
					changedProps.setProperty("employeeid",adFieldName);
				}
		}
		Map requestParamsMap = request.getParameterMap();
		// Extra mappings from the request parameters are added last, so one with the same key as a
		// standard field replaces it.
		changedProps.putAll(SDADMappingUtil.getInstance().getSelectedFieldMappings(requestParamsMap));
		return changedProps;
	}
	
	
	/**
	 * For each standard field a stored mapping wins and ticks its checkbox; otherwise the default
	 * AD name is shown with the checkbox "false". Allow-null-updation stays false for a domain
	 * that is not stored.
	 */
	private void setADFieldNames(ImportADUserForm adUserForm, String selectedDomain, HttpServletRequest request) {
		try{
		SDADMappingUtil mapUtil = SDADMappingUtil.getInstance();
		Properties mapProps = mapUtil.getSDADMapping(selectedDomain);
		Properties defaultProps = mapUtil.getSDADMapping(null);
		Long domainid = null;
		boolean isNullUpdationAllowed = false;
		DataObject domainDo = ScanUtil.getInstance().getDomainInfo(selectedDomain);
			if(!domainDo.isEmpty()) {
				Row row = domainDo.getFirstRow("DomainInfo");
				domainid=((Long)row.get("DOMAINID")).longValue();
				isNullUpdationAllowed = ADUtil.getInstance().isImportEnabled(domainid, "ALLOW_NULL_UPDATION");
			}
			String value = mapUtil.getADFieldName("phone",mapProps);
			if(!mapUtil.isNullOrEmpty(value)) {
				adUserForm.setPhone("true");
				adUserForm.setPhoneField(value);
			}
			else {
				value = mapUtil.getADFieldName("phone", defaultProps);
				adUserForm.setPhoneField(value);
				adUserForm.setPhone("false");
			}
			value = mapUtil.getADFieldName("mobile", mapProps);
			if(!mapUtil.isNullOrEmpty(value)) {
				adUserForm.setMobile("true");
				adUserForm.setMobileField(value);
			}
			else{
				value = mapUtil.getADFieldName("mobile", defaultProps);
				adUserForm.setMobileField(value);
				adUserForm.setMobile("false");
			}
			value = mapUtil.getADFieldName("department", mapProps);
			if(!mapUtil.isNullOrEmpty(value)) {
				adUserForm.setDepartment("true");
				adUserForm.setDepartmentField(value);
			}
			else{
				value = mapUtil.getADFieldName("department", defaultProps);
				adUserForm.setDepartmentField(value);
				adUserForm.setDepartment("false");
			}
			value = mapUtil.getADFieldName("site", mapProps);
			if(!mapUtil.isNullOrEmpty(value)) {
				adUserForm.setOffice("true");
				adUserForm.setOfficeField(value);
			}
			else{
				value = mapUtil.getADFieldName("site",defaultProps);
				adUserForm.setOffice("false");
				adUserForm.setOfficeField(value);
			}
			value = mapUtil.getADFieldName("jobTitle",mapProps);
			if(!mapUtil.isNullOrEmpty(value)) {
				adUserForm.setJob("true");
				adUserForm.setJobField(value);
			}
			else{
				 value = mapUtil.getADFieldName("jobTitle", defaultProps);
				 adUserForm.setJob("false");
				 adUserForm.setJobField(value);
			}
			value = mapUtil.getADFieldName("email", mapProps);
			if(!mapUtil.isNullOrEmpty(value)) {
				adUserForm.setEmail("true");
				adUserForm.setEmailField(value);
			}
			else{
				value = mapUtil.getADFieldName("email", defaultProps);
				adUserForm.setEmail("false");
				adUserForm.setEmailField(value);
			}
			value = mapUtil.getADFieldName("reportingTo",mapProps);
			if(!mapUtil.isNullOrEmpty(value)) {
				adUserForm.setReportingTo("true");
				adUserForm.setReportingToFieldValue(value);
			}
			else{
				value = mapUtil.getADFieldName("reportingTo", defaultProps);
				adUserForm.setReportingTo("false");
				adUserForm.setReportingToFieldValue(value);
			}
			value = mapUtil.getADFieldName("employeeid",mapProps);
			if(!mapUtil.isNullOrEmpty(value)) {
				adUserForm.setEmployeeid("true");
				adUserForm.setEmployeeidField(value);
			}
			else{
				value = mapUtil.getADFieldName("employeeid", defaultProps);
				adUserForm.setEmployeeid("false");
				adUserForm.setEmployeeidField(value);
			}
			adUserForm.setAllowNullUpdation(isNullUpdationAllowed);  
			// Both lists are built from the domain's stored mapping and passed to the page as
			// request attributes.
			request.setAttribute("attributeDetailsList",SDADMappingUtil.getInstance().getConfiguredAdditionalFields(mapProps,selectedDomain));
			request.setAttribute("additionalFieldsDetailsList",SDADMappingUtil.getInstance().getConfiguredUserAdditionalFields(mapProps,selectedDomain));    	
		}
		catch(Exception ex){
			logger.log(Level.SEVERE,"Exception in setting AD field names",ex);
		}
  		
	}

    
    
    
   
}
