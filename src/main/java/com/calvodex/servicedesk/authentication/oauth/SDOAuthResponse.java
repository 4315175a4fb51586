/*
 * Handles the OAuth provider's callback. A TEST_AUTHENTICATION state runs a configuration test: it
 * exchanges the code for a token, fetches user details, records the tested time and posts the
 * outcome to the opener popup. Any other state goes to the AuthResponse base flow. The overridden
 * hooks resolve the provider's user value to a local account by the feature's mapped property
 * (WindowsName, email, or otherwise UPN) and create users when dynamic addition is enabled.
 * Failures carry numeric codes: 60 no user, 61 no login, 62 several users, 52 addition disabled,
 * 53 addition failed, 100 internal error.
 */
package com.calvodex.servicedesk.authentication.oauth;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil;
import com.calvodex.servicedesk.utils.AuthenticationUtil;
import com.calvodex.servicedesk.utils.UserDefaultField;
import com.calvodex.servicedesk.utils.UserImportUtil;
import com.zoho.authentication.oauth.AuthResponse;
import com.zoho.authentication.oauth.OAuthException;
import com.zoho.authentication.oauth.OAuthFeature;
import com.zoho.authentication.oauth.OAuthImpl;
import com.zoho.authentication.oauth.OAuthUtil;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class SDOAuthResponse extends AuthResponse{
	private static final Logger LOGGER = Logger.getLogger(SDOAuthResponse.class.getName());

	/**
	 * Any uncaught failure marks the session as a failed login and redirects to "/". The finally
	 * block then flags SsoError when an OAuth error code is in the session and only OAuth login is
	 * enabled.
	 */
	public void handleResponse(HttpServletRequest request,HttpServletResponse response) throws IOException, OAuthException {
		
		try {

			OAuthUtil.initCache();
			SDResourceBundle bnd = new SDResourceBundle(request);

			if("TEST_AUTHENTICATION".equalsIgnoreCase(request.getParameter("state"))) {

				String type = "oauth_test_message";

				try {
					HttpSession session = request.getSession(false);
					long providerID = OAuthUtil.getProviderID((String) session.getAttribute("providerName"));
					long fid = OAuthUtil.getFeature("AUTHENTICATION", providerID);

					OAuthFeature feature = OAuthUtil.getFeatureFromCache(fid);

					OAuthImpl oauthImpl = new OAuthImpl(feature.getPid());

					// A missing or empty code raises code 6. None of the message checks below
					// match it, so it is reported as 4510 with this message.
					if(request.getParameter("code")==null || request.getParameter("code").isEmpty()) {
						throw new OAuthException("Authorization code is null.",6);
					}

					JSONObject access = oauthImpl.getToken(request.getParameter("code"), feature);
					JSONObject details = oauthImpl.getUserDetails((String)access.get("access_token"),feature);

					// The test passes only if the provider's user-details response contains the
					// feature's configured user property.
					if(details.has(feature.getUserProperty())) {
						
						//update JSON_INFO with the last tested time 
						UpdateQuery updateQuery = new UpdateQueryImpl("OAuthFeatureInfo");
						updateQuery.setCriteria(new Criteria(Column.getColumn("OAuthFeatureInfo", "FEATURE_ID"), fid, QueryConstants.EQUAL));
						// JSON_INFO is replaced with a JSON holding only tested_time, so any other
						// keys in that column are dropped.
						updateQuery.setUpdateColumn("JSON_INFO", new JSONObject().put("tested_time",System.currentTimeMillis()).toString());
						ResourcesUtil.getInstance().update(updateQuery);
						
						JSONObject v3Json = AuthenticationUtil.getV3JsonAndStatus(new JSONObject().put("message", bnd.getString("remote.success.alert")));
						AuthenticationUtil.writePostMessageAndClosePopup(v3Json,type, request, response);
					}else {
						JSONObject v3Json = AuthenticationUtil.getV3JsonAndStatus(new SDPAPIException(4510, "user property not found in the response"));
						AuthenticationUtil.writePostMessageAndClosePopup(v3Json,type, request, response);
					}
				}catch(OAuthException e) {
					JSONObject v3Json;
					// Maps provider error text to localized messages. For invalid_client, an
					// error_description mentioning "scope" selects the scope message, and anything
					// else selects the client-secret message.
					if(e.getMessage().contains("invalid_client")) {
						String errorDescription = request.getParameter("error_description");
						if(errorDescription!=null && errorDescription.contains("scope")) {
							v3Json = AuthenticationUtil.getV3JsonAndStatus(new SDPAPIException(4001, bnd.getString("auth.oauth.common.scope")));
						}else {
							v3Json = AuthenticationUtil.getV3JsonAndStatus(new SDPAPIException(4001, bnd.getString("auth.oauth.common.clientsecret")));
						}
					}else if(e.getMessage().contains("Expected value about user not received")) {
						v3Json = AuthenticationUtil.getV3JsonAndStatus(new SDPAPIException(4001, bnd.getString("auth.oauth.userprop")));
					}else {
						v3Json = AuthenticationUtil.getV3JsonAndStatus(new SDPAPIException(4510, e.getMessage()));
					}
					AuthenticationUtil.writePostMessageAndClosePopup(v3Json,type, request, response);
					
				}catch(Exception e) {

					LOGGER.log(Level.SEVERE, "Exception occurred while testing oauth response", e);
					JSONObject v3Json = AuthenticationUtil.getV3JsonAndStatus(new SDPAPIException(4004));
					AuthenticationUtil.writePostMessageAndClosePopup(v3Json,type, request, response);

				}
			}else {
				super.handleResponse(request, response);
			}

		}catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while handling oauth response", e);
			request.getSession(false).setAttribute("login_status", "failed");
			request.getSession(false).setAttribute("ERROR_MESSAGE", e.getMessage());
			request.getSession(false).setAttribute("OAUTH_errorCode", 100);
			response.sendRedirect("/");
		}
		finally {
			try {
				// getSession() here may create a session, unlike the getSession(false) calls
				// above.
				if(request.getSession().getAttribute("OAUTH_errorCode") != null && AuthenticationUtil.isOnlyOAuthEnabled()) {
					request.getSession().setAttribute("SsoError", true);
				}
			}catch(Exception e) {
				LOGGER.log(Level.SEVERE, "Exception occurred while setting samlerror attribute in session",e );
			}
		}

	}

	@Override
	protected boolean authenticate(String value) throws OAuthException {


		try {
			getUserID(value);
			return true;
		}catch(OAuthException e) {
			//Returning true for no-login (61) and more-than-one-user (62) errors
			int errorCode = e.getErrorCode();
			// Every other code, including 60, and any non-OAuth exception yields false.
			if(errorCode == 61 || errorCode == 62) {
				return true;
			}
			return false;
		}catch(Exception e) {
			return false;
		}

	}

	@Override
	protected long getUserID(String value) throws OAuthException {
		// The feature id comes from the OAuth session variables of the current request, and the
		// feature itself from the cache.
		HttpServletRequest request = SecurityUtil.getCurrentRequest();
		Map<String, Object> sessionVariables = OAuthUtil.getSessionVariables(request);

		OAuthFeature feature = OAuthUtil.getFeatureFromCache((Long) sessionVariables.get("fid"));
		String mappedProperty = feature.getMappedProperty();

		try {
			if("WindowsName".equalsIgnoreCase(mappedProperty)) {
				String domain = "-";
				// "CORP\jdoe" gives domain CORP and login jdoe. A value with no backslash keeps
				// domain "-" and the whole value as login.
				if(value.contains("\\")) {
					domain = value.substring(0, value.indexOf('\\'));
					value = value.substring(value.indexOf('\\')+1);
				}
				DataObject accDO = SDPAPIUtil.getAccountDO(value, "System", domain);
				Row row = accDO.getRow("AaaLogin");
				if(row == null) {
					throw new OAuthException("No user",60);
				}
				return (long)row.getLong("USER_ID");
			}else {

				DataObject accDO; 

				// The match is case-sensitive here, while addUserDO compares "email" ignoring
				// case. A property spelled "Email" is therefore looked up as a UPN in this method.
				if("email".equals(mappedProperty)) {
					accDO = AuthenticationUtil.getAccountDOForEmail(value);
				}else {
					accDO = AuthenticationUtil.getAccountDOForUpn(value);
				}

				// Checks run in order: zero AaaUser rows gives 60, more than one gives 62, and no
				// AaaLogin table gives 61.
				if(accDO.size("AaaUser")<=0) {
					throw new OAuthException("No user",60);

				}else if (accDO.size("AaaUser") != 1) {
					String message = "More than one user found for the given nameId address.";
					LOGGER.log(Level.SEVERE, message);
					throw new OAuthException(message, 62);
				}

				if (!accDO.containsTable("AaaLogin")) {
					String message = "The account associated with the nameId has no login";
					LOGGER.log(Level.SEVERE, message);
					throw new OAuthException(message, 61);
				}

				Row row = accDO.getRow("AaaLogin");

				return (long)row.getLong("USER_ID");
			}
		}catch(Exception e) {
			// OAuthExceptions keep their codes. Any other failure is replaced by code 100, and the
			// original exception is not passed on.
			if(e instanceof OAuthException) {
				
				throw (OAuthException) e;
			}
			throw new OAuthException("Internal Error", 100);
		}
	}

	@Override
	protected boolean validateNewUser(JSONObject details, String key) {
		// Every new user is accepted without checking the details.
		return true;
	}

	@Override
	protected long addUserDO(JSONObject userInputJson, OAuthFeature feature) throws OAuthException {
		boolean dynamicUserAdditionEnabled;
		try {
			dynamicUserAdditionEnabled = ServiceDeskUtil.getInstance().isDynamicUserAdditionEnabled();
		}catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while checking dynamic user addition",e);
			throw new OAuthException("Internal Error",100);
		}
		
		// Checked before any mapping work, so a disabled setting rejects the user with code 52 and
		// nothing is created.
		if(!dynamicUserAdditionEnabled) {
			LOGGER.log(Level.INFO, "Dynamic user addition is disabled");
			throw new OAuthException("Dynamic user addition is disabled",52);
		}
		try {
			JSONObject defaultJson = new JSONObject();
			JSONObject udfJson = new JSONObject();
			JSONObject mapping = UserImportUtil.getOAuthFieldMapFromCache(feature.getPid());

			// Only fields flagged import are copied. A key such as "default_fields.phone" puts the
			// response value into defaultJson under "phone". Any other key goes into udfJson under
			// the text after its first dot.
			for(String fieldName : mapping.keySet()) {
				JSONObject fieldJson = mapping.getJSONObject(fieldName);
				if(fieldJson.optBoolean("import")) {
					// optString yields "" for a missing response key, so absent values are skipped
					// rather than stored as empty.
					String value = userInputJson.optString(fieldJson.getString("value"));
					if(value==null || value.isEmpty()) {
						continue;
					}

					if(fieldName.startsWith("default_fields.")) {
						defaultJson.put(fieldName.split("\\.")[1], value);
					}
					else {
						udfJson.put(fieldName.split("\\.")[1], value);
					}
				}
			}

			String mappedProperty = feature.getMappedProperty();
			String userPropertyValue = (String) userInputJson.get(feature.getUserProperty());
			String loginName = userPropertyValue;
			String domain = "-";
			// For WindowsName, login name and domain come from splitting the user value and
			// override any mapped values for those fields.
			if("WindowsName".equalsIgnoreCase(mappedProperty)) {
				if(userPropertyValue.contains("\\")) {
					domain = userPropertyValue.substring(0, userPropertyValue.indexOf('\\'));
					loginName = userPropertyValue.substring(userPropertyValue.indexOf('\\')+1);
				}
				defaultJson.put(UserDefaultField.LOGIN_NAME.fieldName(), loginName);
				defaultJson.put(UserDefaultField.DOMAIN.fieldName(), domain);
			}
			else if("email".equalsIgnoreCase(mappedProperty)) {
				defaultJson.put(UserDefaultField.EMAIL.fieldName(), userPropertyValue);

			}


			// Runs on a separate thread so the isSchedule flag set in MDHThreadLocal applies only
			// to the user-creation call, not to the request thread.
			Callable<Long> callable = () -> {
				MDHThreadLocal.setAdditionalInfo("isSchedule", "true");
				JSONObject userApiJson = UserImportUtil.getJsonForUserApi(defaultJson, udfJson, "oauth");
				return UserImportUtil.addDynamicUser(userApiJson);
			};
			
			ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
			long userId;
			try {
				// get() blocks until the user is added. A failure inside arrives wrapped in an
				// ExecutionException and is rethrown below as code 53.
				userId = (long) executor.submit(callable).get();
			} finally {
				// Shutdown runs even on failure, so the single worker thread is always released.
				executor.shutdown();
			}

			LOGGER.log(Level.INFO, "User successfully created");
			
			// Only an exact "upn" property records the user value as the user's object GUID after
			// creation.
			if("upn".equals(mappedProperty)) {
				UserAdminUtil.addingObjectGUIDForUser(userId, null, null, null , userPropertyValue, false);
			}
			return userId;
		}catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while adding dynamic User",e);
			throw new OAuthException(e.getMessage(),53);
		}
	}

}
