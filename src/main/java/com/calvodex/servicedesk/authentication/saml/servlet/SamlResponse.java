/*
 * Handles the SAML response step of single sign-on: the asserted identity is turned into a login
 * name and domain, a missing user may be created, and the HTTP session is marked as logged in. The
 * service method wraps the inherited request handling with audit recording. The getAccountDetails
 * and validateUserAccount methods override methods of the inherited servlet. Both methods share
 * state through session attributes, chiefly SAML_errorCode, which each sets on failure and which
 * service reads afterwards to raise the SsoError flag. Audit keys gathered through LoginUtil along
 * the way are written once, at the end of service.
 */
package com.calvodex.servicedesk.authentication.saml.servlet;

import com.adventnet.authentication.saml.Auth;
import com.adventnet.authentication.saml.SamlException;
import com.adventnet.authentication.saml.SamlResponseServelt;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.authentication.internal.LoginUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.util.RememberMeUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.authentication.saml.util.SDPSamlUtil;
import com.calvodex.servicedesk.utils.AuthenticationUtil;
import com.calvodex.servicedesk.utils.UserDefaultField;
import com.calvodex.servicedesk.utils.UserImportUtil;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

/**
 * SAML response servlet that looks up accounts by the SAML name ID or by IdP claims, and reports
 * each failure as a numeric status code in a SamlException.
 */
public class SamlResponse extends SamlResponseServelt {

    private static final Logger LOGGER = Logger.getLogger(SamlResponse.class.getName());

    /**
     * Tags the audit with the SAML mode first, so that later steps add to the same audit entry.
     */
    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        LoginUtil loginUtil = LoginUtil.getInstance();
        loginUtil.addUserAuditKeys(req, "mode_of_authentication", "SAML");
        try {
            // Exceptions from the inherited handling are logged and swallowed, so the error flag
            // check and the audit record below still run after a failure.
            super.service(req, resp);
        } catch (Exception e) {
        	LOGGER.log(Level.SEVERE, "Exception occurred while calling service", e);
        }
        try{
            // SAML_errorCode is the attribute that getAccountDetails and validateUserAccount set
            // on failure. SsoError is raised only when SAML is the sole enabled login method.
            if (req.getSession().getAttribute("SAML_errorCode") != null && AuthenticationUtil.isOnlySamlEnabled()) {
                req.getSession().setAttribute("SsoError", true);
            }
        } catch (Exception e) {
        	LOGGER.log(Level.SEVERE, "Exception occurred while setting samlerror attribute in session", e);
        }
        // Writes the keys collected during this request as one audit record.
        loginUtil.addUserAuditRecord(req);
    }

    /**
     * Resolves the login name and domain as the userName and domain properties. Any failure is
     * caught here and stored in the session instead of being thrown. The domain property is always
     * set, and an empty string stands for no domain.
     */
    @Override
    protected Properties getAccountDetails(HttpServletRequest request, Auth auth) {
        LoginUtil loginUtil = LoginUtil.getInstance();
        Properties props = new Properties();
        String username = null;
        String domain = null;
        try {
            // The primary IdP is the default. Under an MSP license the IdP is chosen per request.
            long idpId = SDPSamlUtil.getPrimaryIdpId();
            Map<String, List<String>> attributes = auth.getAttributes();
            String nameId = auth.getNameId();
            if (ServiceDeskUtil.isMSPLicense()) {
                idpId = SDPSamlUtil.getInstance().getIdpId(request);
            }
            String nameIdFormat = auth.getNameIdFormat();
            LOGGER.log(Level.INFO, "NameIdFormat: {0}", nameIdFormat);
            // Only the SAML 1.1 unspecified and emailAddress name ID formats are resolved locally.
            // Every other format goes to the inherited lookup in the else branch.
            if ("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified".equals(nameIdFormat) || "urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress".equals(nameIdFormat)) {
                DataObject accDO;
                if("urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress".equals(nameIdFormat)) {
                // With the email format the name ID is matched against user email. With the
                // unspecified format it is matched as a UPN.
                accDO = AuthenticationUtil.getAccountDOForEmail(nameId);
                } else {
                    accDO = AuthenticationUtil.getAccountDOForUpn(nameId);
                }
                // The number of AaaUser rows picks the case: zero takes the name from claims, one
                // takes it from the account's login row, and more than one is ambiguous (code 62).
                if (accDO.size("AaaUser") <= 0) {
                    try {
                        // No matching account: take the login name from the claims
                        username = UserImportUtil.limitField(SDPSamlUtil.getIdpClaimValue(idpId, attributes, UserDefaultField.LOGIN_NAME.fieldName()), 100);
                    }
                    catch (Exception e) {
                        String message = "Unable to obtain login name from Claims due to " + e.getMessage();
                        loginUtil.addUserAuditKeys(request, "message", message);
                        loginUtil.addUserAuditKeys(request, "status_code", "60");
                        LOGGER.log(Level.SEVERE, message, e);
                        // Code 60 is rethrown and then caught by the outer handler, which records
                        // it in SAML_errorCode.
                        throw new SamlException(message, 60);
                    }
                    try {
                        JSONObject fieldMap = SDPSamlUtil.getSamlFieldMapFromCache(idpId);
                        JSONObject domainJson = fieldMap.optJSONObject(UserDefaultField.DOMAIN.fieldName());
                        // The domain claim is read only when the IdP field mapping marks the
                        // domain field for import. Otherwise the domain stays null and later
                        // becomes the empty string.
                        if (domainJson != null && domainJson.optBoolean("import")) {
                            domain = UserImportUtil.limitField(SDPSamlUtil.getIdpClaimValue(idpId, attributes, UserDefaultField.DOMAIN.fieldName()), 100);
                        }
                    }
                    catch (Exception e) {
                        // A domain failure is not fatal, and login goes on without a domain.
                        String message = "Unable to obtain domain name from Claims due to " + e.getMessage() + ". Hence proceeding without domain.";
                        LOGGER.log(Level.SEVERE, message, e);
                    }
                }
                else if (accDO.size("AaaUser") == 1) {
                	// A user without an AaaLogin row has nothing to log in as, which is code 61.
                	if(accDO.containsTable("AaaLogin")){
	                    Row row = accDO.getRow("AaaLogin");
	                    username = String.valueOf(row.get("NAME"));
	                    domain = String.valueOf(row.get("DOMAINNAME"));
	                    LOGGER.log(Level.INFO, "User found for the nameId");
                	}else{
                		String message = "The account associated with the nameId has no login";
                		LOGGER.log(Level.SEVERE, message);
                		loginUtil.addUserAuditKeys(request, "message", message);
                        loginUtil.addUserAuditKeys(request, "status_code", "61");
                        throw new SamlException(message, 61);
                	}
                }
                else {
                    String message = "More than one user found for the given nameId address.";
                    loginUtil.addUserAuditKeys(request, "message", message);
                    loginUtil.addUserAuditKeys(request, "status_code", "62");
                    LOGGER.log(Level.SEVERE, message);
                    throw new SamlException(message, 62);
                }
            }
            else {
                // Other formats reuse the inherited result. Its userName and domain are copied out
                // so that the shared normalisation below applies to them too.
                props = super.getAccountDetails(request,auth);
                username=props.getProperty("userName");
                domain=props.getProperty("domain");
            }
        }
        catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting account details", ex);
            // The IfNotExist variants keep the more specific message and status code set by the
            // inner branches, such as 60 or 62. Code 100 is only a fallback.
            loginUtil.addUserAuditKeysIfNotExist(request, "message", ex.getMessage());
            loginUtil.addUserAuditKeysIfNotExist(request, "status_code", "100");
            // A SamlException keeps its own code, and any other exception maps to 100. The service
            // method reads this attribute after the inherited handling returns.
            request.getSession(false).setAttribute("SAML_errorCode", ex instanceof SamlException ? ((SamlException) ex).getErrorCode() : 100);
        }
        // A null username is left out, so the property stays absent or keeps the value from the
        // inherited lookup.
        if (username != null) {
            props.setProperty("userName", username);
        }
        // A null or blank domain becomes the empty string. For example, a domain of "  " is stored
        // as "".
        if (domain == null || domain.trim().isEmpty()) {
            domain = "";
        }
        props.setProperty("domain", domain);
        try {
            // The user id is looked up only for the log line. A failed lookup is logged and does
            // not affect the result.
            Long userId = new RememberMeUtil().getUserId(username, domain);
            LOGGER.log(Level.INFO, "SAML Authentication started for the user with userId: {0}", userId);
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "SAML Authentication started for user with unknown userId", e);
        }
        return props;
    }

    /**
     * Returns true once the session is marked as authenticated for loginName and domain. When no
     * account exists and dynamic user addition is on, the user is created first. Every failure
     * clears the saml attribute, stores the status code in the session and returns false instead
     * of throwing.
     */
    protected boolean validateUserAccount(String loginName, String domain, HttpServletRequest request, Auth auth) throws Exception {
        // With no login name (for example, getAccountDetails failed) the login is abandoned at
        // once.
        if (loginName == null) {
            request.getSession(false).removeAttribute("saml");
            return false;
        }
        long idpId = SDPSamlUtil.getPrimaryIdpId();
        if (ServiceDeskUtil.isMSPLicense()) {
            idpId = SDPSamlUtil.getInstance().getIdpId(request);
        }
        String nameIdFormat = auth.getNameIdFormat();
        LoginUtil loginUtil = new LoginUtil();
        try {
            // The account is looked up under the System service name together with the login name
            // and domain.
            DataObject accDO = AuthDBUtil.getAccountDO(loginName, "System", domain);
            if (accDO.isEmpty()) {
                LOGGER.log(Level.INFO, "User account is not available. Hence, going to create new user account");
                LOGGER.log(Level.FINE, "username :: {0} :: domain name :: {1}", new Object[] {loginName, domain});
                // Without dynamic user addition an unknown user ends with code 52.
                if (ServiceDeskUtil.getInstance().isDynamicUserAdditionEnabled()) {
                    try {
                        JSONObject defaultJson = new JSONObject();
                        JSONObject udfJson = new JSONObject();
                        Map<String, List<String>> attributes = auth.getAttributes();
                        // Under an MSP license the new user must belong to an account. The account
                        // id is found from the login domain, then from the SP of this request. If
                        // neither gives an id, the account name is read directly from the IdP
                        // claims.
                        if (ServiceDeskUtil.isMSPLicense()) {
                            String accountName = null;
                            Long accountId = SDPSamlUtil.getInstance().getAccountIDFromLoginDomain(domain);
                            if (accountId == null) {
                                Long spID = SDPSamlUtil.getInstance().getSpId(request);
                                accountId = SDPSamlUtil.getInstance().getAccountIDFromSpId(spID);
                            }
                            if (accountId == null) {
                                Long spID = SDPSamlUtil.getInstance().getSpId(request);
                                accountName = SDPSamlUtil.getInstance().getIdpClaimValue(spID, idpId, attributes, UserDefaultField.ACCOUNT.fieldName(), false);
                            }
                            else {
                                accountName = MSPFactory.getAccountUtil().getAccountName(accountId);
                            }
                            if (accountName != null) {
                                defaultJson.put(UserDefaultField.ACCOUNT.fieldName(), accountName);
                            }
                            else {
                                // This exact message is compared in the catch below to choose code
                                // 101, so the two strings must stay the same.
                                throw new Exception("Account cannot be determined for given user");
                            }
                        }
                        defaultJson.put(UserDefaultField.LOGIN_NAME.fieldName(), loginName);
                        if (domain != null) {
                            defaultJson.put(UserDefaultField.DOMAIN.fieldName(), domain);
                        }
                        // With the email name ID format the name ID itself becomes the user's
                        // email. The mapping loop below then skips the email field so that this
                        // value is not overwritten.
                        if("urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress".equals(nameIdFormat)){
                            defaultJson.put(UserDefaultField.EMAIL.fieldName(), auth.getNameId());
                        }

                        JSONObject mapping = SDPSamlUtil.getSamlFieldMapFromCache(idpId);
                        // Each field marked for import takes the first value of its mapped IdP
                        // attribute. Fields whose names start with udf go to udfJson. Domain,
                        // login name, account and, in the email format case, email are skipped
                        // because they are set above. For example, an imported phone field whose
                        // attribute holds ["555"] adds phone = 555 to defaultJson.
                        for (String fieldName : mapping.keySet()) {
                            if (mapping.getJSONObject(fieldName).optBoolean("import")) {
                                List<String> values = attributes.get(SDPSamlUtil.getIdpFieldName(idpId, fieldName));
                                if (values != null) {
                                    String value = values.get(0);
                                    if (fieldName.startsWith("udf")) {
                                        udfJson.put(fieldName, value);
                                    }
                                    else if ((!UserDefaultField.isDomainOrLoginName(fieldName)) && ((!"urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress".equals(nameIdFormat)) || !UserDefaultField.isEmail(fieldName)) && !fieldName.equals("account")) {
                                        defaultJson.put(fieldName, value);
                                    }
                                }
                            }
                        }

                        // The user is added on a separate thread flagged as a scheduled task
                        Callable<Void> callable = () -> {
                            // The flag is thread-local, so it has to be set inside the callable to
                            // apply on the worker thread that adds the user.
                            MDHThreadLocal.setAdditionalInfo("isSchedule", "true");
                            JSONObject userApiJson = UserImportUtil.getJsonForUserApi(defaultJson, udfJson, "saml");
                            UserImportUtil.addDynamicUser(userApiJson);
                            return null;
                        };

                        ExecutorService executor = Executors.newSingleThreadScheduledExecutor();
                        try {
                            // The call to get() blocks until the user is added, so the lookup
                            // below sees the new account. A failure on the worker thread comes
                            // back here as an ExecutionException and ends as code 53.
                            executor.submit(callable).get();
                        } finally {
                            // The executor is shut down even after a failure, so its worker thread
                            // does not outlive the request.
                            executor.shutdown();
                        }
                        Long userId = AuthUtil.getUserId(loginName, domain);
                        // With the unspecified name ID format, the name ID is passed to
                        // addingObjectGUIDForUser along with the new user id.
                        if("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified".equals(nameIdFormat)) {
                             UserAdminUtil.addingObjectGUIDForUser(userId,null,null,null, auth.getNameId(),false);
                        }
                        LOGGER.log(Level.INFO, "User successfully created");
                        request.getSession().setAttribute("isUserLoggingIn", "true");
                        request.getSession().setAttribute("LoggedUserId", userId);
                        loginUtil.addUserAuditKeys(request, "message", "User successfully created & authenticated");
                        loginUtil.addUserAuditKeys(request, "status_code", "200");
                        request.getSession().setAttribute("SDLoginStatus", "Authenticated");
                        request.getSession().setAttribute("AUTO_RELOAD_FLAG", true);
                    }
                    catch (Exception ex) {
                        LOGGER.log(Level.SEVERE, "Exception occurred while creating user", ex);
                        // Only the account failure thrown above under MSP gets code 101. Every
                        // other creation failure gets code 53.
                        if (ServiceDeskUtil.isMSPLicense() && "Account cannot be determined for given user".equals(ex.getMessage())) {
                            loginUtil.addUserAuditKeys(request, "messages", "Account cannot be determined for given user");
                            loginUtil.addUserAuditKeys(request, "status_code", "101");
                            throw new SamlException("Account cannot be determined for given user", 101);
                        }
                        loginUtil.addUserAuditKeys(request, "messages", "Exception occurred while creating user");
                        loginUtil.addUserAuditKeys(request, "status_code", "53");
                        throw new SamlException("Exception occurred while creating user", 53);
                    }
                }
                else {
                    LOGGER.log(Level.INFO, "Dynamic user addition is disabled. Hence, not creating the user/login. Going to redirect to login page");
                    loginUtil.addUserAuditKeys(request, "loginName", loginName);
                    loginUtil.addUserAuditKeys(request, "message", "No such user account");
                    loginUtil.addUserAuditKeys(request, "status_code", "52");
                    throw new SamlException("No such user account", 52);
                }
            }

            // A newly created user also continues through these shared login steps, so the session
            // attributes are set a second time.
            Long userId = AuthUtil.getUserId(loginName, domain);
            // A concurrent login for the same user ends with code 100 before this session is
            // registered in the concurrent login map.
            if (loginUtil.isUserAlreadyLogin(request, userId, true)) {
                LOGGER.log(Level.SEVERE, "User Already Logged in");
                loginUtil.addUserAuditKeys(request, "message", "User Already Logged in");
                loginUtil.addUserAuditKeys(request, "status_code", "100");
                throw new SamlException("User Already Logged in", 100);
            }
            loginUtil.AddUserToConcurrentLoginCheckMap(request, userId, true);
            // Drops the user's cached pending approvals count, so it is rebuilt after login.
            MultiLevelApprovalUtil.getInstance().dropPendingApprovalsCountCacheForUser(userId);
            request.getSession().setAttribute("isUserLoggingIn", "true");
            request.getSession().setAttribute("LoggedUserId", userId);
            loginUtil.addUserAuditKeys(request, "status_code", "200");
            loginUtil.addUserAuditKeys(request,"userId",String.valueOf(userId));
            request.getSession().setAttribute("SDLoginStatus", "Authenticated");
            request.getSession().setAttribute("AUTO_RELOAD_FLAG", true);
             // Technician status is added only for native mobile sessions outside the asset build.
             if (!ServiceDeskUtil.getInstance().isAssetBuild() && "true".equals(request.getSession().getAttribute("isMobileNative"))) {
                 AuthenticationUtil.addTechnicianStatus(userId); 
             }
            return true;
        }
        catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception occurred while validating user account", ex);
            HttpSession session = request.getSession(false);
            // Clearing saml and setting login_status to failed marks the session as failed.
            // getSession(false) reuses the session used earlier in the request.
            session.removeAttribute("saml");
            session.setAttribute("login_status", "failed");
            // As in getAccountDetails, a SamlException keeps its code and anything else maps to
            // 100. Audit keys already set by the inner branches are kept.
            int errorCode = ex instanceof SamlException ? ((SamlException) ex).getErrorCode() : 100;
            session.setAttribute("SAML_errorCode", errorCode);
            loginUtil.addUserAuditKeysIfNotExist(request, "status_code", String.valueOf(errorCode));
            loginUtil.addUserAuditKeysIfNotExist(request, "message", ex.getMessage());
            return false;
        }
    }
}
