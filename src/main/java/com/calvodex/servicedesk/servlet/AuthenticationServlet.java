/*
 * Serves login, logout, password-reset and mobile pre-authentication endpoints. doGet and doPost
 * pick a private handler from the request path, then from either an "action" parameter (servlet
 * path) or an operation name taken from paths under /api/v3/app_resources. Handlers write JSON
 * through AuthenticationUtil or throw SDPAPIException, which the dispatchers write as the
 * response; any other exception is logged and replaced by code 4004. The HTTP session carries
 * state between calls: the pre-auth properties call stores a public key and an OauthState that the
 * later oauthEndpoint POST reads, so that call must come first. The reset flow binds a uuid token
 * to a user in sendPasswordResetLink, and getPwdPolicy, checkNewPwd and resetPassword later accept
 * that token.
 */
package com.calvodex.servicedesk.servlet;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.authentication.internal.LoginUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.util.RememberMeUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.ads.fw.authentication.mfa.MFAMigrationHandler;
import com.calvodex.adsf.utils.SDTFAUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.authentication.oauth.util.OauthMailUtil;
import com.calvodex.servicedesk.authentication.oauth.util.OauthState;
import com.calvodex.servicedesk.authentication.oauth.util.OauthTokens;
import com.calvodex.servicedesk.authentication.oauth.util.OauthUtil;
import com.calvodex.servicedesk.authentication.util.AESUtil;
import com.calvodex.servicedesk.authentication.util.RSAUtil;
import com.calvodex.servicedesk.setup.util.SecuritySettingsUtil;
import com.calvodex.servicedesk.utils.AuthenticationUtil;
import com.calvodex.servicedesk.utils.MobileAppConfigUtil;
import com.calvodex.servicedesk.utils.MobileAuthKeyUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.oauth2.sdk.Scope;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no mutable instance fields; per-user values live only in request attributes, the HTTP
 * session or MDHThreadLocal.
 */
public class AuthenticationServlet extends HttpServlet{
	private static Logger logger = Logger.getLogger(AuthenticationServlet.class.getName());
	
	/**
	 * Each branch either writes a response or throws, so the two catch blocks always produce an
	 * API-formatted error rather than a container error page.
	 */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String uri = SecurityUtil.getRequestPath(request);
		try {
			if(uri.equals("/ResetPassword")) {
				// Passes the incoming query string through unchanged, so the forgot-password page
				// receives the same parameters.
				response.sendRedirect("/jsp/ForgotPassword.jsp?" + request.getQueryString());
			}
			else if(uri.equals("/servlet/AuthenticationServlet")) {
				// A missing action is null; every comparison is written constant-first, so null
				// falls through to the final else and throws instead of failing with a
				// NullPointerException.
				String action = request.getParameter("action");
				if("getPwdPolicy".equals(action)) {
					handleGetPasswordPolicy(request, response);
				}
				else if("checkNewPwd".equals(action)) {
					handleCheckNewPassword(request, response);
				}
				else if("isServiceStarted".equals(action)) {
					checkServiceStarted(request, response);
				}
				else {
					throw new SDPAPIException(4001);
				}
			}
			else if(uri.startsWith("/api/v3/app_resources")) {
				// Unlike the servlet path above, an unknown operation here is written directly
				// with the offending name echoed in the message, rather than thrown.
				String operation = AuthenticationUtil.getOperationName(request);
				if("properties".equals(operation)) {
					handlePropertiesCall(request, response);
				}
				else if("domains".equals(operation)) {
					handleDomainsCall(request, response);
				}
				else {
					AuthenticationUtil.writeResponse(response, new SDPAPIException(4001, new JSONObject().put("message", "Unknown Operation : '"+operation+"'")));
				}
			}
			else {
				throw new SDPAPIException(4001);
			}
		} 
		catch (SDPAPIException ex) {
			AuthenticationUtil.writeResponse(response, ex);
		} 
		catch (Exception e) {
			logger.log(Level.SEVERE,"Internal Error",e);
			AuthenticationUtil.writeResponse(response,new SDPAPIException(4004));
		}
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		request.removeAttribute("ZSEC_REQUEST_PATH");
		String uri = SecurityUtil.getRequestPath(request);
		// Starts as "" so the catch blocks and the audit flush below can compare it safely even
		// when the path is not under app_resources or an exception occurs before it is assigned;
		// "" matches no operation.
		String operation = "";
		try {
			// startsWith here, versus equals in doGet, accepts any path that begins with the
			// servlet path.
			if(uri.startsWith("/servlet/AuthenticationServlet")) {
				String action = request.getParameter("action");
				if("sendPasswordResetLink".equals(action)) {
					handleSendPasswordResetLink(request, response);
				}
				else if("resetPassword".equals(action)) {
					handleResetPassword(request, response);
				}
				else if("oauthEndpoint".equals(action)) {
					// The OAuth provider's callback carries the state value; only a state whose
					// module parameter is mobile_pre_auth is handled, and a missing state or any
					// other module leaves the response untouched here.
					String state = request.getParameter("state");
					if(state != null && !state.isEmpty()) {
						// The state parsed from the parameter only selects the handler;
						// doPostForMobilePreAuth passes the copy kept in the session to
						// parseCodeResponse.
						Map<String, String> stateParams = OauthState.parse(state).getParams();
						String module = stateParams.get("module");
						if("mobile_pre_auth".equals(module)) {
							doPostForMobilePreAuth(request, response);
						}
					}
				}
				else {
					AuthenticationUtil.writeResponse(response, new SDPAPIException(4001, new JSONObject().put("message", "Unknown action : '"+action+"'")));
				}
			}
			else if(uri.startsWith("/api/v3/app_resources")) {
				operation = AuthenticationUtil.getOperationName(request);
				if("authenticate".equals(operation)) {
					handleAuthenticateCall(request, response);
				}
				else if("logout".equals(operation)) {
					handleLogoutCall(request, response);
				}
				else if("post_mfa".equals(operation)) {
					handlePostMfaCall(request, response);
				}
				else {
					AuthenticationUtil.writeResponse(response, new SDPAPIException(4001, new JSONObject().put("message", "Unknown Operation : '"+operation+"'")));
				}
			}
		} 
		catch (SDPAPIException ex) {
			// For authenticate, the IfNotExist variants are used, while the handlers call
			// addUserAuditKeys directly, so a reason a handler has already recorded (such as the
			// 403 for an outdated mobile app) is meant to stay in place.
			AuthenticationUtil.writeResponse(response, ex);
			if("authenticate".equals(operation)) {
				LoginUtil.getInstance().addUserAuditKeysIfNotExist(request, "message", "Internal Error");
				LoginUtil.getInstance().addUserAuditKeysIfNotExist(request, "status_code", String.valueOf(HttpServletResponse.SC_INTERNAL_SERVER_ERROR));
			}
		} 
		catch (Exception e) {
			logger.log(Level.SEVERE,"Internal Error",e);
			if("authenticate".equals(operation)) {
				LoginUtil.getInstance().addUserAuditKeysIfNotExist(request, "message", "Internal Error");
				LoginUtil.getInstance().addUserAuditKeysIfNotExist(request, "status_code", String.valueOf(HttpServletResponse.SC_INTERNAL_SERVER_ERROR));
			}
			AuthenticationUtil.writeResponse(response,new SDPAPIException(4004));
		}
		// Runs after the response is written and only for mobile requests that collected at least
		// one audit key; authenticate passes the request, and logout passes null, matching
		// handleLogoutCall, which stores its keys against a null request.
		if("authenticate".equals(operation) && AuthenticationUtil.isRequestFromMobileApp(request) && !LoginUtil.getInstance().getUserAuditKeys(request).isEmpty()) {
			LoginUtil.getInstance().addUserAuditRecord(request);
		}
		else if("logout".equals(operation) && AuthenticationUtil.isRequestFromMobileApp(request) && !LoginUtil.getInstance().getUserAuditKeys(request).isEmpty()) {
			LoginUtil.getInstance().addUserAuditRecord(null);
		}
	}
	
	/**
	 * Completes the mobile pre-auth OAuth flow started by handlePropertiesCall. It reads the
	 * OauthState and public key that the earlier call put in the session, exchanges the code for
	 * tokens, encrypts them for the app and returns them in a hidden div. If the session has no
	 * mobilePreAuthState, getParams fails outside the try, and doPost's generic catch writes a
	 * 4004 through writeResponse instead of a hidden div.
	 */
	private void doPostForMobilePreAuth(HttpServletRequest request, HttpServletResponse response) throws Exception {
		OauthState sessionState = (OauthState) request.getSession().getAttribute("mobilePreAuthState");
		Map<String, String> stateParams = sessionState.getParams();
		OauthUtil util = OauthUtil.getInstance();
		JSONObject v3Json;
		try {
			// Parses the authorization code from the callback parameters, checked against the
			// session state; any failure from here on lands in the catch and becomes a 4004 hidden
			// div.
			AuthorizationCode authorizationCode = util.parseCodeResponse(request.getParameterMap(), sessionState);
			// credId comes from the session state, which handlePropertiesCall filled from the
			// pre_auth_cred_id configuration value.
			String credId = stateParams.get("credId");
			JSONObject oauthJson = OauthMailUtil.getInstance().getOauthClientJson(credId);
			OauthTokens tokens = util.obtainTokensFromCode(oauthJson, authorizationCode, null, false, null, AuthenticationUtil.getRedirectUri());
			// Both the refresh token and the ID token are required because both are returned to
			// the app; a missing one throws into the catch below.
			if(tokens.getRefreshToken() == null || tokens.getRefreshToken().getValue() == null) {
				throw new NullPointerException("Refresh Token Not Found!");
			}
			if(tokens.getIdToken() == null || tokens.getIdToken().getValue() == null) {
				throw new NullPointerException("IDToken Not Found!");
			}
			// A fresh AES secret is generated for every call. The app recovers aes_secret with its
			// RSA private key and then uses it to decrypt id_token and refresh_token.
			String aesSecret = AESUtil.generateSecret();
			// Stored from the Pre-Auth-Public-Key request header by handlePropertiesCall; without
			// it nothing can be encrypted for the app, so the call fails.
			String rsaPublicKey = (String) request.getSession().getAttribute("Pre-Auth-Public-Key");
			if(rsaPublicKey == null || rsaPublicKey.isEmpty()) {
				throw new Exception("Pre-Auth-Public-Key is not found in session!");
			}
			String encryptedClientId = RSAUtil.encrypt(oauthJson.getString("clientid"), rsaPublicKey);
			String encryptedClientSecret = RSAUtil.encrypt(oauthJson.getString("clientsecret"), rsaPublicKey);
			// The short values (client id, client secret, AES secret) are RSA-encrypted directly,
			// while the tokens go through AES, because RSA can only encrypt inputs smaller than
			// its key.
			String encryptedAesSecret = RSAUtil.encrypt(aesSecret, rsaPublicKey);
			String encryptedIdToken = AESUtil.encrypt(tokens.getIdToken().getValue(), aesSecret);
			String encryptedRefreshToken = AESUtil.encrypt(tokens.getRefreshToken().getValue(), aesSecret);
			JSONObject preAuthProps = new JSONObject();
			preAuthProps.put("client_id", encryptedClientId);
			preAuthProps.put("client_secret", encryptedClientSecret);
			preAuthProps.put("aes_secret", encryptedAesSecret);
			preAuthProps.put("id_token", encryptedIdToken);
			preAuthProps.put("refresh_token", encryptedRefreshToken);
			preAuthProps.put("token_uri", oauthJson.get("tokenurl"));
			// Only the access token's lifetime is returned; the access token itself is not
			// included in preAuthProps.
			preAuthProps.put("expires_in", tokens.getAccessToken().getLifetime());
			JSONObject loginProps = AuthenticationUtil.getBasePropsJson(request);
			loginProps.put("pre_auth_details", preAuthProps);
			JSONObject resultObj = new JSONObject();
			resultObj.put("login_props", loginProps);
			v3Json = AuthenticationUtil.getV3JsonAndStatus(resultObj);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error occurred in doPostForMobilePreAuth", e);
			v3Json = AuthenticationUtil.getV3JsonAndStatus(new SDPAPIException(4004));
		}
		// Both success and failure are written with writeHiddenDiv, because this response answers
		// the provider's callback rather than a direct API call.
		AuthenticationUtil.writeHiddenDiv(v3Json, response);
	}

	/**
	 * Finishes a login after MFA, using the POST_AUTHN_DATA request attribute; without it the call
	 * is rejected with 4001. A successful Login result issues keys and roles for the user; a
	 * successful SensitiveResources result is echoed back; anything else is returned unchanged
	 * with status 400.
	 */
	private void handlePostMfaCall(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject postAuthnData = (JSONObject) request.getAttribute("POST_AUTHN_DATA");
		if(postAuthnData != null) {
			if("success".equals(postAuthnData.optString("authn_result")) && "Login".equals(postAuthnData.optString("module_name"))) {
				// Fixed to true. The Login module name matches the one handleAuthenticateCall
				// sends when it forwards a mobile login to the MFA pre-authentication path.
				boolean callFromMobileApp = true;
				String username = null;
				String domain = null;
				// getLong throws if user_id is absent, and doPost's generic catch turns that into
				// 4004.
				Long userId = postAuthnData.getLong("user_id");
				username = (String) ServiceDeskUtil.getInstance().getLoginNameFor(userId);
				domain = ServiceDeskUtil.getInstance().getDomainNameForUserId(userId);
				JSONObject resultJson = AuthenticationUtil.populateKeyAndRoles(username,domain,callFromMobileApp,request);
				// Mirrors handleAuthenticateCall's non-MFA path: technician status is recorded
				// except in asset builds.
				if(!ServiceDeskUtil.getInstance().isAssetBuild()) {
					AuthenticationUtil.addTechnicianStatus(userId);
				}
				AuthenticationUtil.writeResponse(response, resultJson);
			}
			else if("success".equals(postAuthnData.optString("authn_result")) && "SensitiveResources".equals(postAuthnData.optString("module_name"))) {
				AuthenticationUtil.writeResponse(response, postAuthnData);
			}
			else {
				// The MFA result is passed through as is, with status 400, so the client sees the
				// failure details unchanged.
				APIFrameworkUtil.writeResponse(response, postAuthnData.toString(), "application/json", 400);
			}
		}
		else {
			AuthenticationUtil.writeResponse(response, new SDPAPIException(4001, new JSONObject().put("message", "Invalid input for the operation")));
		}
	}

	/**
	 * Serves the password policy only for a token that isUuidValid accepts; otherwise it throws
	 * 4001, which doGet writes out.
	 */
	private static void handleGetPasswordPolicy(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String uuid = request.getParameter("token");
        if(!AuthenticationUtil.isUuidValid(uuid)) {
        	throw new SDPAPIException(4001, new JSONObject().put("message", "The token is not valid"));
		}
		JSONObject jsonResponse = SecuritySettingsUtil.getPasswordPolicy();
		response.setContentType("application/json");
		response.setHeader("Content-disposition","attachment; filename=response.txt");
		response.setCharacterEncoding("UTF-8");
		response.getWriter().print(jsonResponse);
	}

	/**
	 * Checks a candidate password against the policy. When input_data carries a token, the token
	 * must be valid and the user's id is added as USERID for validateNewPassword; without a token,
	 * only the supplied JSON is validated.
	 */
	private static void handleCheckNewPassword(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject inputJson = new JSONObject(request.getParameter("input_data"));
		if(inputJson.has("token")) {
			String uuid = inputJson.getString("token");
			if(!AuthenticationUtil.isUuidValid(uuid)) {
				throw new SDPAPIException(4001, new JSONObject().put("message", "The token is not valid"));
			}
			Long userId = AuthenticationUtil.getUserId(uuid);
			inputJson.put("USERID", userId);
		}
		String newPwd = inputJson.getString("newPwd");
		// newPwd arrives RSA-encrypted and is replaced by its plaintext before validation. The
		// reply only says Success or Failure, without the rule that failed.
		newPwd = com.calvodex.servicedesk.security.SecurityUtil.getInstance().decryptDataWithRSA(newPwd);
		inputJson.put("newPwd", newPwd);
		JSONObject jsonResponse = new JSONObject();
		if(SecuritySettingsUtil.validateNewPassword(inputJson)) {
			jsonResponse.put("status", "Success");
		}
		else {
			jsonResponse.put("status", "Failure");
		}
		response.setContentType("application/json");
		response.setHeader("Content-disposition","attachment; filename=response.txt");
		response.setCharacterEncoding("UTF-8");
		response.getWriter().print(jsonResponse);
	}

	/**
	 * Sends a reset link. Every exit writes the same localized "link sent" message, including an
	 * unknown user, a missing email, duplicate accounts, a disabled feature, missing mail
	 * configuration and unexpected errors, because the logAndThrow results are caught by the outer
	 * catch. The reply therefore does not reveal which case occurred.
	 */
	private static void handleSendPasswordResetLink(HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			if(!AuthenticationUtil.canAllowForgotPassword()) {
				throw AuthenticationUtil.logAndThrow("Forgot Password option is not enabled");
			}
			String username = request.getParameter("username");
			String domain = request.getParameter("domain");
			// The "Not in Domain" entry that handleDomainsCall adds for local_auth is mapped to
			// "-", the same placeholder handleAuthenticateCall uses for a null domain.
			if("Not in Domain".equalsIgnoreCase(domain)) {
				domain = "-";
			}
			Long userId = null;
			Long portalId = null;
			String emailid = request.getParameter("email");
			Boolean isPasswordResetlink = false;
			// With email-based forgot-password under MSP or SCP, the user is found from the email
			// parameter and username is replaced by that user's login name; otherwise the user is
			// found from username and domain. isPasswordResetlink is true only under an SCP
			// license.
			if(ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.IS_EMAIL_BASED_FORGOTPASSWORD) {
				if(ServiceDeskUtil.isSCPLicense()) {
					isPasswordResetlink = true;
				}
				DataObject dObj = UserAdminUtil.getInstance().getAllPortalUserDO(emailid, isPasswordResetlink);
				// Without an AaaUser row, userId stays null and the request takes the "No user
				// found" exit below.
				if(dObj.containsTable("AaaUser")) {
					Row aaaUserRow = dObj.getFirstRow("AaaUser");
					userId = (Long) aaaUserRow.get("USER_ID");
					username = (String) ServiceDeskUtil.getInstance().getLoginNameFor(userId);
				}
				if(dObj.containsTable("PortalUsers")) {
					portalId = (Long) dObj.getFirstRow("PortalUsers").get("HELPDESKID");
				}
			} else {
				try {
					 // A lookup failure gets the same generic reply as every other outcome.
					 userId = new RememberMeUtil().getUserId(username,domain);
				} catch(Exception e) {
					logger.log(Level.SEVERE, "Unexpected error occurred while getting userid", e);
					AuthenticationUtil.writeResponse(response,new JSONObject().put("message", new SDResourceBundle(request).getString("auth.forgotPassword.link.sent")));
					return;
				}
			}
			if(userId == null) {
				logger.log(Level.SEVERE, "No user found");
				AuthenticationUtil.writeResponse(response,new JSONObject().put("message", new SDResourceBundle(request).getString("auth.forgotPassword.link.sent")));
				return;
			}
			Long accountId = null;
			// Under an MSP license, outgoing mail is checked for the account that owns the user's
			// site, so accountId is only resolved there; other licenses check the default help
			// desk.
			if(ServiceDeskUtil.isMSPLicense()) {
				Long userSiteId = UserAdminUtil.getInstance().getUserSite(userId);
				accountId = MSPFactory.getAccountUtil().getAccountForSite(userSiteId);
			}
			
			if(ServiceDeskUtil.isMSPLicense()) {
				if(!ServiceDeskUtil.getInstance().isOutgoingMailConfigured(accountId)) {
					throw AuthenticationUtil.logAndThrow("Outgoing email is not configured");
				}
			} else {
				if(!ServiceDeskUtil.getInstance().isDefaultHelpDeskOutgoingMailConfigured()) {
					throw AuthenticationUtil.logAndThrow("Outgoing email is not configured");
				}
			}

			// In asset builds only portal technicians get a link; requesters receive the generic
			// reply.
			if(ServiceDeskUtil.getInstance().isAssetBuild()) {
				if(!MDHUsers.getInstance().isPortalTechnician(userId)) {
					logger.log(Level.SEVERE, "Requesters are not allowed to reset password");
					AuthenticationUtil.writeResponse(response,new JSONObject().put("message", new SDResourceBundle(request).getString("auth.forgotPassword.link.sent")));
					return;
				}
			}
			String email = ServiceDeskUtil.getInstance().getUserEMailID(userId);
			if(email == null || email.trim().isEmpty()) {
				logger.log(Level.SEVERE, "No email found for the user");
				AuthenticationUtil.writeResponse(response,new JSONObject().put("message", new SDResourceBundle(request).getString("auth.forgotPassword.link.sent")));
				return;
			}
			// No link is sent when more than one AaaUser row shares the address.
			if(AuthenticationUtil.getAccountDOForEmail(email).size("AaaUser") > 1) {
				logger.log(Level.SEVERE, "More than one user present for the given email, so not sending email");
				AuthenticationUtil.writeResponse(response,new JSONObject().put("message", new SDResourceBundle(request).getString("auth.forgotPassword.link.sent")));
				return;
			}
			// The uuid is bound to the user before the task is queued, so the token in the mail
			// already resolves through getUserId when it is used.
			String uuid = AuthenticationUtil.generateUuid();
			AuthenticationUtil.assignUuid(userId, uuid);
			JSONObject data = new JSONObject();
			data.put("uuid", uuid);
			data.put("from", "forgot_password");
			data.put("userId", userId);
			data.put("username", username);
			data.put("domain", domain);
			data.put("email", email);
			data.put("isCommonNotification", true);
			ResourcesUtil resUtil = ResourcesUtil.getInstance();
			// The mail is queued as an asynchronous task, so a sending failure never reaches this
			// response.
			resUtil.getTaskEngine().executeAsynchronously(resUtil.getTaskClassName("PasswordResetNotificationTemplate"), 10L, null, null, -1, data, "PasswordResetNotification");
			AuthenticationUtil.writeResponse(response,new JSONObject().put("message", new SDResourceBundle(request).getString("auth.forgotPassword.link.sent")));
		} catch(Exception e) {
			logger.log(Level.SEVERE, "Unexpected error occurred while sending password reset link", e);
			AuthenticationUtil.writeResponse(response,new JSONObject().put("message", new SDResourceBundle(request).getString("auth.forgotPassword.link.sent")));
		}
	}

	/**
	 * Resets a password from a reset token. It validates the token, decrypts and compares both
	 * password fields, and updates the user through the internal update API as the system user.
	 * Only afterwards does it consume the token, end the user's sessions and queue a confirmation
	 * mail.
	 */
	private static void handleResetPassword(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String uuid = request.getParameter("token");
		if(!AuthenticationUtil.isUuidValid(uuid)) {
			throw AuthenticationUtil.logAndThrow("The link has expired or is invalid");
		}
		Long userId = AuthenticationUtil.getUserId(uuid);
		String newPwd = request.getParameter("newPwd");
		String confirmNewPwd = request.getParameter("confirmNewPwd");
		newPwd = com.calvodex.servicedesk.security.SecurityUtil.getInstance().decryptDataWithRSA(newPwd);
		confirmNewPwd = com.calvodex.servicedesk.security.SecurityUtil.getInstance().decryptDataWithRSA(confirmNewPwd);
		// Objects.equals compares the decrypted values without a NullPointerException when either
		// one is null.
		if(!Objects.equals(newPwd, confirmNewPwd)) {
			throw AuthenticationUtil.logAndThrow("Passwords do not match");
		}

		try {
			// Sets the isSchedule thread-local flag only if it is not already "true", and the
			// finally block removes it only in that case, so a flag set by the caller is left
			// intact.
			boolean isSchedule = "true".equals(MDHThreadLocal.getAdditionalInfo("isSchedule"));
			try {
				if(!isSchedule) {
					MDHThreadLocal.setAdditionalInfo("isSchedule", "true");
				}
				JSONObject userApiJson = new JSONObject();
				userApiJson.put("password", newPwd);
				HashMap transientObj = new HashMap();
				transientObj.put("isForgotPassword", "true");
				// Updates the orguser entity when MDH is set up and user otherwise, passing
				// isForgotPassword as a transient marker.
				APIRequest apiRequest = SDPAPIUtil.invokeUpdateAPI(MDHSettings.getInstance().isMDHSetup() ? "orguser" : "user", userId, null, userApiJson, ServiceDeskUtil.getInstance().getSystemUser(), false, false, true, false, transientObj, false, false);
				if(!SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
					// Reads only the first message of the first error and maps known texts to
					// friendlier ones; anything unrecognized is logged at INFO and reported as
					// 4004.
					JSONArray messageJson = apiRequest.er.getMessages().get(0).getMessagesJSON(null, false).optJSONArray("messages");
					String message = messageJson.getJSONObject(0).getString("message");
					if("password cannot be the same as loginname".equals(message)) {
						throw AuthenticationUtil.logAndThrow("Username and Password cannot be the same");
					}
					if(message.startsWith("Password should not be same as your")) {
						throw AuthenticationUtil.logAndThrow(message);
					}
					if(ServiceDeskUtil.isMSPOrSCP() && "department".equals(messageJson.getJSONObject(0).optString("field"))) {
						throw AuthenticationUtil.logAndThrow("Unable to reset password. Please contact your system administrator. You are seeing this message because your username is not associated with any account, site or department.");
					}
					logger.log(Level.INFO, "Exception occurred while updating user password: {0}", messageJson);
					throw new SDPAPIException(4004);
				}
		
				// The success message is written before the token is removed and the sessions are
				// ended.
				AuthenticationUtil.writeResponse(response,new JSONObject().put("message", new SDResourceBundle(request).getString("sdp.pwdpolicy.pwdupdated")));
		
				// Removing the token stops the link from being reused, and removeAllActiveSessions
				// ends existing sessions for the user after the change.
				AuthenticationUtil.removeUuid(uuid);
				new RememberMeUtil().removeAllActiveSessions(userId);
				String email = ServiceDeskUtil.getInstance().getUserEMailID(userId);
				String username = ServiceDeskUtil.getInstance().getUserName(userId);
				JSONObject data = new JSONObject();
				// from is success_mail, while the link mail in handleSendPasswordResetLink uses
				// forgot_password; both go through the same task class.
				data.put("from", "success_mail");
				data.put("userId", userId);
				data.put("username", username);
				data.put("email", email);
				data.put("isCommonNotification", true);
				ResourcesUtil resUtil = ResourcesUtil.getInstance();
				resUtil.getTaskEngine().executeAsynchronously(resUtil.getTaskClassName("PasswordResetNotificationTemplate"), 10L, null, null, -1, data, "PasswordResetNotification");
			} finally {
				if(!isSchedule) {
					MDHThreadLocal.removeAdditionalInfo("isSchedule");
				}
			}
		} catch (Exception e) {
			// SDPAPIException values pass through unchanged so their messages reach the client;
			// anything else becomes 4004.
			if( e instanceof SDPAPIException) {
				throw e;
			}
			throw new SDPAPIException(4004);
		}
	}

	/**
	 * Works in two modes. With is_pre_auth=true it starts the OAuth pre-auth flow: it stores the
	 * app's public key and an OauthState in the session and redirects to the provider, whose
	 * callback later reaches doPost action=oauthEndpoint, which needs both values. Otherwise it
	 * returns login and security properties as JSON. Any exception becomes 4004.
	 */
	private static void handlePropertiesCall(HttpServletRequest request, HttpServletResponse response) throws SDPAPIException {
		try {
			if("true".equals(request.getParameter("is_pre_auth"))) {
				if(!MobileAppConfigUtil.isPreAuthEnabled()) {
					// When pre-auth is not configured, the error is written as a hidden div, the
					// same form the callback result takes, rather than thrown.
					SDPAPIException exception = new SDPAPIException(4510, new JSONObject().put("message", "Azure pre-authentication details are not configured in the application. Please contact your administrator."));
					AuthenticationUtil.writeHiddenDiv(AuthenticationUtil.getV3JsonAndStatus(exception), response);
					return;
				}
				String rsaPublicKey = request.getHeader("Pre-Auth-Public-Key");
				if(rsaPublicKey == null || rsaPublicKey.isEmpty()) {
					// A missing header becomes 4004 through the catch below.
					throw new Exception("Pre-Auth-Public-Key header is not found!");
				}
				request.getSession().setAttribute("Pre-Auth-Public-Key", rsaPublicKey);
				OauthUtil util = OauthUtil.getInstance();
				Object oauthCredId = MobileAppConfigUtil.getMobileAppConfigurationsAsJson("SECURITY_SETTINGS").getString("pre_auth_cred_id");
				HashMap<String, String> oauthStateProps = new HashMap<>();
				oauthStateProps.put("module", "mobile_pre_auth");
				oauthStateProps.put("credId", oauthCredId.toString());
				// The same OauthState object is stored in the session and passed to getAuthUri as
				// the OAuth state. doPost routes the callback on its module value, and
				// doPostForMobilePreAuth reads credId back from it.
				OauthState state = new OauthState(oauthStateProps);
				request.getSession().setAttribute("mobilePreAuthState", state);
				JSONObject oauthJson = util.getOauthClientJson(oauthCredId);
				Properties customProperties = new Properties();
				String scope = oauthJson.getString("scope");
				URI authUri = util.getAuthUri(oauthJson, Scope.parse(scope), state, customProperties, AuthenticationUtil.getRedirectUri());
				response.sendRedirect(authUri.toString());
				return;
			} else {
				JSONObject resultObj = new JSONObject();
				resultObj.put("login_props", AuthenticationUtil.getBasePropsJson(request));
				resultObj.put("security_props", MobileAppConfigUtil.getSecurityPropsForMobileApp());
				AuthenticationUtil.writeResponse(response, resultObj);
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new SDPAPIException(4004);
		}
	}

	/**
	 * Lists the login domains for a username and auth_type. When the domain dropdown is disabled,
	 * the list is empty for any auth_type, and an unknown auth_type is rejected with 4001 only
	 * when the dropdown is enabled.
	 */
	private static void handleDomainsCall(HttpServletRequest request, HttpServletResponse response)throws Exception {
		JSONObject jsonObject = AuthenticationUtil.ensureAndGetJson(request, "input_data");
		String username = AuthenticationUtil.ensureAndGetString(jsonObject, "username");
		String authType = AuthenticationUtil.ensureAndGetString(jsonObject, "auth_type");
		ArrayList<String> domains = new ArrayList<>();
		if(AuthenticationUtil.isDomainDropdownEnabled()) {
			if("local_auth".equals(authType)) {
				if(AuthenticationUtil.isDomainFilteringEnabled()) {
					domains = AuthenticationUtil.searchLocalAuthDomain(username);
				}
				else {
					domains = AuthenticationUtil.getAllDomainForLogin(true);
					// Index 0 puts "Not in Domain" first for local_auth;
					// handleSendPasswordResetLink maps that label back to "-".
					domains.add(0, "Not in Domain");
				}
			}
			else if("ad_auth".equals(authType)) {
				if(AuthenticationUtil.isDomainFilteringEnabled()) {
					domains = AuthenticationUtil.searchDomain(username);
				}
				else {
					domains = AuthenticationUtil.getAllDomainForLogin(true);
				}
			}
			else {
				throw new SDPAPIException(4001);
			}
		}
		else {
			logger.log(Level.INFO, "Domain Dropdown is disabled. Hence, not returning domain names of the given user");
		}
		// With the dropdown disabled, the reply is {"domains_list":[]}.
		JSONObject resultObj = new JSONObject().put("domains_list", new JSONArray(domains));
		AuthenticationUtil.writeResponse(response, resultObj);
	}

	/**
	 * Logs out a mobile device by removing the auth key held for this token and device pair. Audit
	 * keys are stored against a null request and flushed by doPost through
	 * addUserAuditRecord(null). If removal fails or throws, the reply is still written normally,
	 * with logout_status set to failure.
	 */
	private static void handleLogoutCall(HttpServletRequest request, HttpServletResponse response)throws Exception {
		// The AUTHTOKEN header takes precedence over the parameter; if neither is present, techKey
		// is null and is passed through as is.
		String techKey = request.getHeader("AUTHTOKEN") != null ? request.getHeader("AUTHTOKEN"): request.getParameter("AUTHTOKEN");
		String deviceUid = AuthenticationUtil.getDeviceUid(request);
		if(deviceUid != null && !deviceUid.isEmpty()) {
			JSONObject resultJSON = new JSONObject();
			try {
				boolean removed = MobileAuthKeyUtil.removeMobileAuthKey(techKey, deviceUid);
				if(removed) {
					LoginUtil.getInstance().addUserAuditKeys(null, "message", "Success");
					LoginUtil.getInstance().addUserAuditKeys(null, "status_code", String.valueOf(HttpServletResponse.SC_OK));
					resultJSON.put("logout_status", "success");
				}
				else {
					LoginUtil.getInstance().addUserAuditKeys(null, "message", "internal error");
					LoginUtil.getInstance().addUserAuditKeys(null, "status_code", String.valueOf(HttpServletResponse.SC_INTERNAL_SERVER_ERROR));
					resultJSON.put("logout_status", "failure");
				}
			}
			catch(Exception e) {
				String message = "Exception occurred while removing mobile auth key";
				logger.log(Level.SEVERE, message, e);
				LoginUtil.getInstance().addUserAuditKeys(null, "message", message);
				LoginUtil.getInstance().addUserAuditKeys(null, "status_code", String.valueOf(HttpServletResponse.SC_INTERNAL_SERVER_ERROR));
				resultJSON.put("logout_status", "failure");
			}
			AuthenticationUtil.writeResponse(response, resultJSON);
		}
		else {
			String message = "device-uid is missing";
			LoginUtil.getInstance().addUserAuditKeys(null, "message", message);
			// The audit records status 500 while the thrown exception carries code 4001.
			LoginUtil.getInstance().addUserAuditKeys(null, "status_code", "500");
			throw new SDPAPIException(4001, new JSONObject().put("message", message));
		}
	}

	/**
	 * Logs a user in. Mobile apps below the compatible version are refused, and the audit keeps
	 * the reason. Apps that send the mobile-app-version header log in with
	 * SKIP_TWO_FACTOR_AUTHENTICATION set, and their second factor is then driven by the MFA
	 * forward below. Apps without the header never reach the MFA step.
	 */
	private static void handleAuthenticateCall(HttpServletRequest request, HttpServletResponse response)throws Exception {
		boolean callFromMobileApp = AuthenticationUtil.isRequestFromMobileApp(request);
		if(callFromMobileApp && !AuthenticationUtil.isMobileAppCompatible(request)) {
			String message = "Please upgrade your mobile application to continue";
			LoginUtil.getInstance().addUserAuditKeys(request, "message", message);
			LoginUtil.getInstance().addUserAuditKeys(request, "status_code", "403");
			throw new SDPAPIException(4510, new JSONObject().put("message", message));
		}
		JSONObject inputJson = AuthenticationUtil.ensureAndGetJson(request, "input_data");
		// Checking if the mobile-app-version header is present to differentiate between new and old mobile app version and accordingly call mfa
		Boolean headercheckforMFA = request.getHeader("mobile-app-version") != null ? true : false;
		if(callFromMobileApp && headercheckforMFA) {
			request.getSession().setAttribute("SKIP_TWO_FACTOR_AUTHENTICATION", Boolean.TRUE);
		}
		// The finally block removes the skip flag even when authenticateUser throws, so it never
		// outlives this call in the session.
		try {
			AuthenticationUtil.authenticateUser(inputJson, request);
		} finally {
			request.getSession().removeAttribute("SKIP_TWO_FACTOR_AUTHENTICATION");
		}
		String username = AuthenticationUtil.ensureAndGetString(inputJson, "username");
		String domain = AuthenticationUtil.getDomainFromInputJson(inputJson);
		// All three conditions must hold. For example, with the header present and two-factor
		// enabled for the user but disabled for the mobile app, mfaEnabled is false and keys are
		// issued directly below.
		boolean mfaEnabled = headercheckforMFA && SDTFAUtil.getInstance().isTwoFactorAuthEnabled(username, domain) && AuthenticationUtil.isTwoFactorAuthEnabledForMobileApp();
		if(mfaEnabled) {
			// A null domain becomes "-", the placeholder also used by the reset flow.
			String mfaDomain = domain == null ? "-" : domain;
			// Under an SCP license the decision uses the user id found from the login name;
			// otherwise it uses username and domain.
			boolean isTFA_ApplicableforUser = ServiceDeskUtil.isSCPLicense()? MSPFactory.getMSPDeskUtil().isTFA_ApplicableforUser(ServiceDeskUtil.getInstance().getUserIdFromLoginName(username)) : AuthenticationUtil.isTFARequiredForUser(username,mfaDomain);
			if(isTFA_ApplicableforUser) {
				MFAMigrationHandler.migrateTFAtoMFAEnrollment(username, mfaDomain);
				// The forward happens within the same request, so the MFA endpoint writes the
				// response and this method returns without issuing keys; handlePostMfaCall issues
				// them once MFA reports success for module Login.
				request.getRequestDispatcher("/ids-authn/v1/mfa/preauthn?module_name=Login"+
						"&user_name="+URLEncoder.encode(username)+
						"&domain_name="+URLEncoder.encode(mfaDomain)).forward(request, response);
				return;
			}
		}
		JSONObject resultJson = AuthenticationUtil.populateKeyAndRoles(username,domain,callFromMobileApp,request);
		// Technician status is recorded here only for header-sending apps that skipped MFA, and
		// never in asset builds; after MFA, handlePostMfaCall does it instead.
		if(headercheckforMFA && !mfaEnabled && !ServiceDeskUtil.getInstance().isAssetBuild()) {
			Long userId = new RememberMeUtil().getUserId(username,domain);
			AuthenticationUtil.addTechnicianStatus(userId);
		}
		AuthenticationUtil.writeResponse(response, resultJson);
	}

	/**
	 * Reports the static iS_SERVICE_STARTED flag without checking any token, so it answers before
	 * login.
	 */
	private static void checkServiceStarted(HttpServletRequest request, HttpServletResponse response) {
		JSONObject resultObj = new JSONObject();
		resultObj.put("is_service_started", ServiceDeskUtil.iS_SERVICE_STARTED);
		AuthenticationUtil.writeResponse(response, resultObj);
	}

}
