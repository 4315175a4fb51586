/*
 * Handles the admin LDAP setup request. Callers who are not organization admins must have an MSP
 * license and the SDAccountAdmin role. The "module" request parameter then selects one action:
 * enable or disable LDAP authentication, load a domain row for editing, or import users from a
 * saved domain. With no recognized module, the submitted form is saved, and if the import button
 * was used, users are also imported over the LdapContext that the save returns. State-changing
 * branches accept only POST, and a demo build allows only editLDAP. Caught failures become
 * localized messages on the request, and the view forwarded to is "enableldap" except for
 * editLDAP.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.form.ImportLdapUserForm;
import com.adventnet.servicedesk.setup.util.ADUtil;
import com.adventnet.servicedesk.setup.util.LDAPUtil;
import com.adventnet.servicedesk.utils.ADAuthenticationUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.ssl.util.common.PKIXPathUtil;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NamingException;
import javax.naming.ldap.LdapContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ImportLdapUserAction{
   private static Logger logger = Logger.getLogger(ImportLdapUserAction.class.getName());
   /**
    * Held per instance and used only by the disableLdap branch.
    */
   private ADAuthenticationUtil authUtil = new ADAuthenticationUtil();
	public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws Exception {
		// Organization admins pass straight through. Anyone else needs both an MSP license and the
		// SDAccountAdmin role; otherwise the browser is redirected and null is returned so no
		// forward is rendered.
		if(!MDHSettings.getInstance().isOrganizationAdmin()) {
			ServiceDeskUtil.getInstance();
			if(!ServiceDeskUtil.isMSPLicense() || !ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountAdmin")) {
				response.sendRedirect("/jsp/AuthError.jsp");
				return null;
			}
		}

		request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
		ImportLdapUserForm ldapUserForm = (ImportLdapUserForm) form;
		LDAPUtil ldaputil = LDAPUtil.getInstance();
		String submit = ldapUserForm.getSubmit();
		String submitImport = ldapUserForm.getSubmitImport();
		String module = request.getParameter("module");
		
		// Schedule details are attached before dispatch, so any view forwarded to below, including
		// the error paths, has them.
		JSONObject json = ADUtil.getInstance().getLDAPScheduleDetails();
		request.setAttribute("scheduleDetails", json);
		
		ArrayList<String> operationsAllowedInDemo = new ArrayList<String>(Arrays.asList(new String[] {"editLDAP"}));
		boolean isLDAPAuthentication = false;
		// A failure to read the LDAP-auth flag is logged and treated as disabled, so the request
		// continues instead of aborting.
		try {
			isLDAPAuthentication = ldaputil.isLDAPAuthenticationEnabled();
			if(isLDAPAuthentication) {
				request.setAttribute("isLDAPAuthentication", "true");
			}
		} catch(Exception e) {
			logger.log(Level.SEVERE, "Error in checking if LDAP authentication is enabled", e);
		}
		
		
		// In a demo build only editLDAP is allowed. A request with no module is refused only when it
		// would save or import.
		if(SDDataManager.getInstance().isDemoBuild() && (module != null ? !operationsAllowedInDemo.contains(module) : (submit != null || submitImport != null)) ){
			// For example, module=importLDAP is refused here and module=editLDAP passes on to its
			// branch. A plain page load with no module and no buttons also passes and falls
			// through to the form handling.
			request.setAttribute("error",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.setup.orgdef.demoonline.jserror"));
			return mapping.findForward("enableldap");			
		}
		else if(module != null && module.equals("enableLdap")){			
			// Enabling, disabling and importing change server state, so a non-POST request gets
			// the auth-error message and nothing is changed.
			if(!"post".equalsIgnoreCase(request.getMethod())) {
				request.setAttribute("failure", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.header.autherror"));
				return mapping.findForward("enableldap");
			}
			
			Boolean isImported = new Boolean("true");
			// Authentication is enabled only if at least one LDAPAdapter row is marked as
			// imported. With none, a failure message is added and module is set to
			// enableldapfailure for the view.
			Criteria c = new Criteria(Column.getColumn("LDAPAdapter","ISIMPORTED"), isImported, QueryConstants.EQUAL);
			DataObject dObject = DataAccessUtil.getInstance().get("LDAPAdapter",c);
			
			if(dObject.isEmpty()){
				ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.ldap.enable.failure.incorrectdomaincontroller"), false);
				request.setAttribute("module", "enableldapfailure");
			}
			else{
				ldaputil.enableLDAPAuthentication();
				request.setAttribute("module", "enableldap");
			}
			return mapping.findForward("enableldap");
		}
		else if(module != null && module.equals("disableLdap")){
			if(!"post".equalsIgnoreCase(request.getMethod())) {
				request.setAttribute("failure", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.header.autherror"));
				return mapping.findForward("enableldap");
			}
			authUtil.disableLDAPAuthentication();
			
			// The disable is recorded in the admin audit history as is_ldap_authentication
			// changing from true to false.
			List<FieldDiff> historyDiffValues = new ArrayList<FieldDiff>();
			historyDiffValues.add(new FieldDiff("is_ldap_authentication", true, false));
			AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(historyDiffValues, null, AdminAuditHistoryUtil.getParamMapForAdminAudit("ldap_auth_edit", "ldap", 1L, null, null,true));
			request.setAttribute("module", "disableldap");
			return mapping.findForward("enableldap");
		}
		else if(module != null && module.equals("editLDAP")) {
			// This branch reads the LDAP_ID parameter, while the import and save paths read
			// ldapId. The row found is handed to the editldap view.
			String ldapId = request.getParameter("LDAP_ID");
			Row row = ldaputil.editLdap(ldapId);
			request.setAttribute("editRow",row);
			return mapping.findForward("editldap");
		}
		else if(module != null && module.equals("importLDAP")) {
			if(!"post".equalsIgnoreCase(request.getMethod())) {
				request.setAttribute("failure", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.header.autherror"));
				return mapping.findForward("enableldap");
			}
			// Only one import may run at a time; while one is in progress, the request gets
			// ldap.importalready.failure instead.
			if(!ldaputil.isLdapImportInProgress()) {
				try {
					String ldapId = request.getParameter("ldapId");
					Row row 	= ldaputil.editLdap(ldapId);
					// The stored row's values are loaded into the form before connecting, because
					// both the connection call and the import call receive the form.
					ldaputil.setLDAPFormValues(ldapId, ldapUserForm, row);
					
					LdapContext context = ldaputil.getLdapEnumeration(ldapId, ldapUserForm);
					TreeMap status = ldaputil.importUsers(context, ldapUserForm);
					request.setAttribute("status",status);
					request.setAttribute("importsuccess", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.ldap.savesuccess"));
					ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.ldap.savesuccess"));
					return mapping.findForward("enableldap");

				}
				catch(Exception e) {
					request.setAttribute("failure",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.ldap.importfailure"));
					ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.ldap.importfailure"), true);
				}
			}
			else {
				request.setAttribute("failure", ResourcesUtil.getInstance().getResourceBundle(request).getString("ldap.importalready.failure"));
			}
			return mapping.findForward("enableldap");
		}
		else if(("saveLDAP".equals(module) || submit != null || submitImport != null) && !"post".equalsIgnoreCase(request.getMethod())) {
			request.setAttribute("failure", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.header.autherror"));
			return mapping.findForward("enableldap");
		}
		try{
			//Setting the ldap form values on edit
			String ldapId = request.getParameter("ldapId");
			// A blank or whitespace-only ldapId is ignored, so the form keeps whatever id it was
			// bound with.
			if(ldapId!=null && !ldapId.trim().equals("")){
				ldapUserForm.setLdapId(ldapId);
			}
			// submit is checked before submitImport, so when both are present only a save happens.
			if(submit != null){
				ldaputil.saveLdap(ldapUserForm,request.getParameter("changePwd"));
				request.setAttribute("savesuccess",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.ldap.savesuccess"));
				ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.ldap.savesuccess"));
				return mapping.findForward("enableldap");
			}
			else if(submitImport != null) {
				// The save runs before the in-progress check. With an import already running, the
				// settings are still stored and only the import is skipped.
				LdapContext context = ldaputil.saveLdap(ldapUserForm,request.getParameter("changePwd"));
				if(ldaputil.isLdapImportInProgress()) {
					request.setAttribute("failure", ResourcesUtil.getInstance().getResourceBundle(request).getString("ldap.importalready.savefailure"));
				}
				else {
					TreeMap status = ldaputil.importUsers(context, ldapUserForm);
					request.setAttribute("status",status);
					request.setAttribute("importsuccess",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.ldap.savesuccess"));
					ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.ldap.savesuccess"));
				}
				return mapping.findForward("enableldap");
			}
		}catch (NamingException e) {
			logger.log(Level.SEVERE,"inside naming exception ::",e);
			String errMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.ldap.savefailure");
			// Errors are classified by substring: a message containing 52e or Invalid Credentials
			// means wrong credentials. Otherwise the cause's text is inspected.
			if(e.getMessage() != null && (e.getMessage().contains("52e") || e.getMessage().contains("Invalid Credentials"))){
				errMsg =ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.ldap.savefailure.wrongcredential");
			}else if(e.getCause() != null){
    			// These checks are not exclusive, and a later match overwrites an earlier one. For
    			// example, a cause naming both UnknownHostException and SSLHandshakeException ends
    			// with the certificate-not-imported message.
    			if(e.getCause().toString().contains("UnknownHostException")){
    				errMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.ldap.savefailure.unavailablehost");
    			}
    			if(e.getCause().toString().contains("NoSuchAlgorithmException")) {
    				errMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.ldap.savefailure.certnotavailable");
    			}
    			// PKIXPathUtil is also given the whole exception, so this can match even when the
    			// cause text names no SSLHandshakeException.
    			if(e.getCause().toString().contains("SSLHandshakeException") || PKIXPathUtil.getInstance().detectSSLHandshakeErrorFIPS(PKIXPathUtil.ErrorCode.UNKNOWN_ERROR, false, e) || (e.getCause().getMessage() != null && e.getCause().getMessage().contains("handshake completed"))) {
    				errMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.ldap.savefailure.certnotimported");
                }
			}
			request.setAttribute("failure",errMsg);
			ServiceDeskUtil.addFailureMessage(request, errMsg, true);
		}catch(DataAccessException e) {
			// A DataAccessException here is shown under alreadyexists as a duplicate-domain
			// message, while the queued failure message is the generic save failure.
			request.setAttribute("alreadyexists",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.ldap.save.failure.duplicate"));
			ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.ldap.savefailure"), true);
		}catch(ServiceDeskException se){
			request.setAttribute("failure",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.ldap.savefailure"));
				logger.log(Level.SEVERE,"Error in executing an action in importLDAPUserAction",se);
				// Messages are supplied for two error codes plus a Default_Message entry and
				// passed with the exception's error code to AssetUtil.handleException.
				Hashtable ht = new Hashtable();
				ht.put("ER_NO_DATA_EXISTS","The Domain currently does not exist in the system.  Probably it could have been deleted.");
				ht.put("ER_PASSWORD_ENCRYPT_FAILED",ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.admin.invalid.password"));
				ht.put("Default_Message","Exception while updating the Domain.");
				AssetUtil.handleException(se.getErrorCode(),request,ht);
		}catch(Exception e){
			request.setAttribute("failure",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.ldap.savefailure"));
			ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.ldap.savefailure"), true);
			logger.log(Level.SEVERE,"Error in executing an action in importLDAPUserAction",e);
		}
		// Reached after a caught save failure, or when no button was pressed, so the page is shown
		// with whatever attributes were set above.
		return mapping.findForward("enableldap");
	}

}
