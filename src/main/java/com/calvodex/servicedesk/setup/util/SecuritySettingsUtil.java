/*
 * Reads, checks and applies the help desk's security settings, and also holds helpers for locked
 * accounts and the password policy. The constructor loads three sources into fields: the
 * allowed-values JSON, the port and scheme from TrayIconInfo.xml, and the current response headers
 * from the default-headers XML. Every later instance method reads those fields, so the constructor
 * must finish first. getSecuritySettingsDetails builds the settings JSON the client sees.
 * updateSecuritySettingsData first calls validateSecuritySettingsInput, then writes each section
 * to global config, database tables, XML files or old_server_config.properties, and gathers
 * FieldDiff entries for the admin audit history. The static methods use no instance state and
 * handle lock cleanup and password policy checks.
 */
package com.calvodex.servicedesk.setup.util;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.servicedesk.utils.AuthenticationUtil;
import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.framework.dto.DataTransferObject;
import com.calvodex.framework.sqlbuilder.ValidationException;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.setup.SSConstants;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import java.util.HashMap;
import java.util.Iterator;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.utils.FIPSUtil;
import java.net.ServerSocket;
import java.util.List;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.util.Arrays;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import com.calvodex.servicedesk.security.VulnerabilityUtil;
import com.calvodex.servicedesk.ssl.util.ImportSSLUtil;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import javax.xml.XMLConstants;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.authentication.internal.LoginUtil;
import com.adventnet.ds.query.Join;
import com.calvodex.servicedesk.notification.util.TechnicianSpaceUtil;
import java.io.InputStreamReader;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.taskengine.util.PersistenceUtil;
import java.sql.Timestamp;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import javax.servlet.http.HttpServletRequest;

/**
 * Each instance reads its config files once, in the constructor, and works from those copies
 * afterwards. An instance created before a file changed keeps the older values until a new
 * instance is built. The static members need no instance and read the database or global config
 * directly on each call.
 */
public class SecuritySettingsUtil{
    
	private static Logger logger = Logger.getLogger(SecuritySettingsUtil.class.getName());

	
	/**
	 * Must hold a "security_settings" object before any "response_headers" or TLS/cipher input is
	 * checked. It supplies the accepted header names and the accepted TLS versions and ciphers.
	 */
	private JSONObject securitySettingsAllowedValues  = null;
	/**
	 * Holds "port" and "protocol" as text read from TrayIconInfo.xml. getWebServerPort and
	 * getRequestScheme read it. getSecuritySettingsDetails passes it to
	 * readServerTLSCiphersConfig, which adds TLS, cipher and selfSigned keys to this same object,
	 * so those keys stay on the field for later calls on the instance.
	 */
	private JSONObject serverConfiguration = null;

    /**
     * Maps each header name that is currently applied to its value. It is the baseline that ADD,
     * UPDATE and DELETE are worked out against, and it must be non-null whenever headers are sent.
     */
    private JSONObject selectedResponseHeaders = null;

    /**
     * The config paths are built from this property. If it is unset, they begin with "null".
     */
    private String serverHome = System.getProperty("server.dir");
	private String separator = File.separator;

    /**
     * Each listed field is copied as a string into the SECURITY_SETTINGS group. It must be
     * non-null before the update runs, because the loop reads it on every successful request.
     */
    private ArrayList<String> ssFields;
	/**
	 * Keys that only SDAdmin holders may submit. validateSecuritySettingsInput checks these lists
	 * before any value check. No key appears in both lists, so each key needs at most one role.
	 */
	private ArrayList<String> keysForSDAdmin = new ArrayList<>();
	/**
	 * Keys that only SDOrgAdmin holders may submit. The two ssFields entries are listed here too,
	 * and the ssFields branch of validation reads this list for its own role check.
	 */
	private ArrayList<String> keysForSDOrgAdmin = new ArrayList<>();	
	/**
	 * Filled by the general-settings sections of updateSecuritySettingsData and by
	 * setProtocolConfig, updateTlsCiphers and updateBadLoginConfiguration. The whole list is sent
	 * as one general_security_settings audit record at the end of an update.
	 */
	private ArrayList<FieldDiff> fieldDiffForGeneralSettings = new ArrayList<>();

    /**
     * Diffs accumulate across calls on the same instance and are never cleared here.
     */
    private ArrayList<FieldDiff> fieldDiffForAdvancedSettings = new ArrayList<>();
	
	/**
	 * The steps run in order inside one try, and any exception is only printed, so construction
	 * itself never fails. A throw from readSecuritySettingsAllowedValues, for example when the
	 * file is missing, skips every later step. The server and header fields then stay null.
	 */
	public SecuritySettingsUtil(){
		try{
			ssFields = new ArrayList<>(2);
			ssFields.add("disableClipboardContentOnPasswordFields");
			ssFields.add("disableDataCompression");
			
			// Everything after this depends on the allowed values. readSecurityHeaders filters
			// header names through them, and both validation and getSecuritySettingsDetails read
			// the header, TLS and cipher lists from them.
			securitySettingsAllowedValues = readSecuritySettingsAllowedValues();
			// readServerConfig catches its own errors and returns an empty object. This line
			// therefore never aborts the constructor, and an empty object later yields port 0 and
			// a null scheme from the two getters.
			serverConfiguration = readServerConfig();
			// readSecurityHeaders also catches its own errors and returns whatever it collected. A
			// damaged header file gives an empty or partial map, not a failed constructor.
			selectedResponseHeaders = readSecurityHeaders();


			keysForSDAdmin.add("secure_attachments");
			keysForSDAdmin.add("disable_local_ip");
			keysForSDOrgAdmin.add("inactive_session_timeout");
			keysForSDOrgAdmin.add("fetch_user_domain_inlogin_page");
			keysForSDOrgAdmin.add("enable_domain_dropdown");
			keysForSDOrgAdmin.add("stop_uploading_scanned_xml");
			keysForSDOrgAdmin.add("response_headers");
			keysForSDOrgAdmin.add("bad_login_configuration");
			keysForSDOrgAdmin.add("server_configuration");
			keysForSDOrgAdmin.add("enable_keep_me_sign");
			keysForSDOrgAdmin.add("enable_forgot_password");
			keysForSDOrgAdmin.add("rememberme_expiry_date");
			keysForSDOrgAdmin.add("disableClipboardContentOnPasswordFields");
			keysForSDOrgAdmin.add("disableDataCompression");
			keysForSDOrgAdmin.add("disableConcurrentLogin");
			keysForSDOrgAdmin.add("removeExifMetadata");
			keysForSDOrgAdmin.add("disableThrottles");
			keysForSDOrgAdmin.add("disableLastLogin");
			keysForSDOrgAdmin.add("enablePushNotificationForURLAccessViolation");

		} catch(Exception ex) {
			ex.printStackTrace();
		}
	
	}

	/**
	 * Returns the field itself, not a copy, so a caller that edits the returned object changes
	 * what this instance validates against.
	 */
	public JSONObject getSecuritySettingsAllowedValues(){
		return securitySettingsAllowedValues;
	}

	/**
	 * Fills inputJson["security_settings"] according to the caller's roles and directory mode. It
	 * adds "allowed_values" only when the caller already put that key in inputJson. Every
	 * exception is printed and swallowed, so callers get back inputJson with whatever was filled
	 * in before the failure.
	 */
	public JSONObject getSecuritySettingsDetails(JSONObject inputJson) throws Exception{
		try{
	
			JSONObject ssDetails = new JSONObject();
			// Callers in the ESM directory, or callers holding SDAdmin or SDOrgAdmin, take this
			// branch. All other callers fall through to the else branch at the end.
			if((MDHThreadLocal.isESMDirectory() || ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) || ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin"))
			{
				// Login-page, header, server, lockout and antivirus details are added only when
				// there is no MDH setup, or when there is one and the request is in the ESM
				// directory. In an MDH setup outside that directory this block is skipped, and
				// only the later per-directory fields are added.
				if((MDHSettings.getInstance().isMDHSetup() && MDHThreadLocal.isESMDirectory()) || !MDHSettings.getInstance().isMDHSetup()){

				String strDomainSearch = "";
				String enableDomainSearch = "yes";
				// With no ShowFilteredDomainList stored, domain search is reported as "yes". Only
				// a stored value that Boolean.parseBoolean does not read as true turns it to "no".
				// For example, "false" gives "no" and "TRUE" gives "yes".
				strDomainSearch = GlobalConfigUtil.getInstance().getGlobalConfigValue("ShowFilteredDomainList", "LoginInfo");
				if(strDomainSearch != null && !Boolean.parseBoolean(strDomainSearch))
					enableDomainSearch = "no";

				// The client sees "yes" or "no". The update accepts these, and also true or false,
				// and stores "true" or "false".
				ssDetails.put("fetch_user_domain_inlogin_page", enableDomainSearch);
				
				String isDomainDropDownEnabled ="no";
				// Reported as "yes" or "no" like the flag above. The update maps these back before
				// handing the value to updateDomainDropDownSettings.
				if(ServiceDeskUtil.getInstance().isDomainDropDownEnabled())
				{
					isDomainDropDownEnabled = "yes";
				}
				ssDetails.put("enable_domain_dropdown",isDomainDropDownEnabled);

				// equals is called on the stored value directly, so a missing
				// ENABLE_KEEP_ME_SIGN_IN throws here. The outer catch then returns inputJson
				// without any security_settings key, because nothing has been stored under that
				// key yet.
				String enableKeepMe = GlobalConfigUtil.getInstance().getGlobalConfigValue("ENABLE_KEEP_ME_SIGN_IN","SECURITY_SETTINGS");

				if(enableKeepMe.equals("true")){

					// 45 days is reported when no expiry is stored. A stored value that is not a
					// number makes parseInt throw into the outer catch. rememberme_expiry_date is
					// present in the output only while keep-me-signed-in reads "true".
					int noOfExpireDays = 45; 

					String strExpireDays = GlobalConfigUtil.getInstance().getGlobalConfigValue("JUNK_COOKIE_EXPIRE_DATE","SECURITY_SETTINGS");

					if(strExpireDays != null )
						noOfExpireDays = Integer.parseInt(strExpireDays);

					ssDetails.put("rememberme_expiry_date", noOfExpireDays);
				}

				// enable_forgot_password is added only when the option is on. A missing key in the
				// response means it is off.
				if(AuthenticationUtil.isForgotPasswordEnabled()){
					ssDetails.put("enable_forgot_password", true);
				}

				// getBadLoginConfig catches its own errors and returns a possibly partial object,
				// so this call does not end the method.
				JSONObject badLoginConfig = getBadLoginConfig();

				// length() > 0 means TrayIconInfo.xml gave at least one SDP-PROPERTIES element.
				// readServerConfig always sets both port and protocol for such an element, so
				// getString finds the key. Under http the TLS and cipher keys are not added.
				if( (serverConfiguration.length()>0) && "https".equals(serverConfiguration.getString("protocol")) ){
					serverConfiguration = readServerTLSCiphersConfig(serverConfiguration);
				}

				// Each ssFields entry is read under its own name from the SECURITY_SETTINGS group
				// and returned as stored text. A missing value appears as JSON null or is left
				// out, depending on how org.json treats a null put.
				for (String field : ssFields) {
					ssDetails.put(field, GlobalConfigUtil.getInstance().getGlobalConfigValue(field, "SECURITY_SETTINGS"));
				}

				// Returned as the stored text, unlike disableLastLogin further down, which is
				// inverted before it is reported.
				String disableConcurrentLogin = GlobalConfigUtil.getInstance().getGlobalConfigValue("DISABLE_CONCURRENT_LOGIN", "SECURITY_SETTINGS");

				ssDetails.put("inactive_session_timeout", GlobalConfigUtil.getInstance().getGlobalConfigValue("INACTIVE_SESSION_TIMEOUT", "SECURITY_SETTINGS"));
				// This is the header map read at construction. addSecurityHeaders writes the XML
				// file but does not refresh this field, so an update made through this instance is
				// not reflected here.
				ssDetails.put("response_headers", selectedResponseHeaders);
				ssDetails.put("enable_keep_me_sign", enableKeepMe);
				ssDetails.put("bad_login_configuration", badLoginConfig);
				// Carries port and protocol as text from TrayIconInfo.xml. Under https it also
				// carries supported_tls, supported_ciphers and, when the certificate summary can
				// be read, selfSigned.
				ssDetails.put("server_configuration", serverConfiguration);
				ssDetails.put("disableConcurrentLogin", disableConcurrentLogin);

				ssDetails.put("enablePushNotificationForURLAccessViolation", GlobalConfigUtil.getInstance().getGlobalConfigValue("PUSH_NOTIFICATION_FOR_URL_ACCESS_VIOLATION", "SECURITY_SETTINGS"));
				ssDetails.put("removeExifMetadata", GlobalConfigUtil.getInstance().getGlobalConfigValue("REMOVE_EXIF_METADATA", "SECURITY_SETTINGS"));
				ssDetails.put("disableThrottles",GlobalConfigUtil.getInstance().getGlobalConfigValue("DISABLE_THROTTLES", "SECURITY_SETTINGS"));
				
																
				JSONObject avConfigs =  new JSONObject();
				// All four antivirus values are returned as stored text. The object is built even
				// when scanning is off, so host, port and service show whatever was last saved
				// while scanning was on. The output key is "enable_av", while validation and the
				// update read "enable_AV".
				avConfigs.put("av_service", GlobalConfigUtil.getInstance().getGlobalConfigValue("AV_SERVICE", "SECURITY_SETTINGS"));
				avConfigs.put("av_port", GlobalConfigUtil.getInstance().getGlobalConfigValue("AV_PORT", "SECURITY_SETTINGS"));
				avConfigs.put("av_host", GlobalConfigUtil.getInstance().getGlobalConfigValue("AV_HOST", "SECURITY_SETTINGS"));
				avConfigs.put("enable_av", GlobalConfigUtil.getInstance().getGlobalConfigValue("ENABLE_AV", "SECURITY_SETTINGS"));
			
				ssDetails.put("avConfig", avConfigs);										

				// security_settings is stored before the allowed values are built. If building
				// them throws, the caller still receives the settings, because the stored object
				// is the same ssDetails instance.
				inputJson.put("security_settings",ssDetails);


				// Only the presence of "allowed_values" matters. Whatever the caller put there is
				// replaced by the block built below.
				if(inputJson.has("allowed_values")){

					JSONObject tempAllowedVal = new JSONObject();

					// These read the allowed-values JSON loaded at construction. A file without
					// security_settings, or without these arrays, throws here, and the catch
					// returns inputJson with the settings already stored.
					tempAllowedVal.put("response_headers", securitySettingsAllowedValues.getJSONObject("security_settings").getJSONArray("response_headers"));

					JSONObject tempTls = new JSONObject();
					tempTls.put("tls_version", securitySettingsAllowedValues.getJSONObject("security_settings").getJSONObject("tls_and_ciphers").getJSONArray("tls_version"));
					tempTls.put("ciphers", securitySettingsAllowedValues.getJSONObject("security_settings").getJSONObject("tls_and_ciphers").getJSONArray("ciphers"));

					tempAllowedVal.put("tls_and_ciphers", tempTls );


					// The candidate recipients are every holder of the SDOrgAdmin role, each with
					// id, name and email_id. A failed query gives an empty array rather than an
					// error.
					JSONArray notifyTechnicianObj = getAllNotifyTechncianDetails();
					tempAllowedVal.put("notify_technician_list", notifyTechnicianObj );

					inputJson.put("allowed_values", tempAllowedVal);
				}
		}

			// This runs for privileged callers whether or not the MDH block above ran. It adds
			// attachment, local-IP and restricted-field data only outside the ESM directory.
			if (!MDHThreadLocal.isESMDirectory()){


				JSONObject secureAttachObj = new JSONObject();
				String isEnableStr = "no";
				// authkey is added only when protection is on. It carries the stored help desk
				// attachment password as AttachmentUtil returns it.
				if(AttachmentUtil.getInstance().isAttachmentsStoredAsPasswordProtected()){
					isEnableStr = "yes";
					secureAttachObj.put("authkey", AttachmentUtil.getInstance().getSecurePasswordForHelpDesk());
				}
				secureAttachObj.put("is_enabled", isEnableStr );
				ssDetails.put("secure_attachments",secureAttachObj);
				// disable_local_ip appears only when the option is on. A missing key means local
				// IP addresses are not disabled.
				if(AuthenticationUtil.isLocalIPDisabled())
					ssDetails.put("disable_local_ip",true);

				// Restricted technician fields are reported only on asset builds. Validation
				// likewise handles user_restricted_fields only when isAssetBuild is true.
				if(ServiceDeskUtil.getInstance().isAssetBuild()){

					JSONObject userRestrictedFieldObj = new JSONObject();
					handleViewOperationOfRestrictedFields(userRestrictedFieldObj);
					ssDetails.put("user_restricted_fields",userRestrictedFieldObj);	
				}

			}

			// The stored flag says whether to notify and defaults to "false", and the response
			// reports its inverse. For example, stored "true" gives disableLastLogin false, and
			// nothing stored gives true.
			boolean isDisableLastLogin = Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("NOTIFY_LAST_LOGIN_DETAILS", "SECURITY_SETTINGS", "false"));
			ssDetails.put("disableLastLogin", !isDisableLastLogin);
			// ssDetails was stored under security_settings only inside the MDH block. This put
			// covers the path where that block was skipped, and otherwise re-stores the same
			// object.
			inputJson.put("security_settings",ssDetails);

			}
			else{
				// Users holding only the HelpdeskConfig role get just the local IP setting
				if(AuthenticationUtil.isLocalIPDisabled())
					ssDetails.put("disable_local_ip",true);
				
				inputJson.put("security_settings",ssDetails);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		// The same inputJson passed in is returned, filled in place.
		return inputJson;
	}

		/**
		 * Reads the technician row from the cached UserFieldSettings DataObject and adds
		 * restriction_type and restricted_fields to the given object. With no technician row the
		 * object is left empty. For example, stored "a,b" where only a is still configurable gives
		 * [{id:a, name:<display name of a>}, {id:b, name:"(<deleted label>)"}].
		 */
		private void handleViewOperationOfRestrictedFields(JSONObject userRestrictedFieldObj) throws Exception{

			DataObject dObj = UserAPIUtil.getInstance().getUserFieldSettingsCacheDo();

			Criteria userLoginTypeCriteria = new Criteria(Column.getColumn("UserFieldSettings","USER_TYPE"), "Technician", QueryConstants.EQUAL);
            
            // The display-name map is fetched once and used for every field name below. It also
            // decides which stored names count as deleted.
            Map<String,String> configurableAPIKeysToDisplayName = UserAPIUtil.getInstance().getConfigurableAPIKeysToDisplayName("techRestrictedFields");

			dObj = dObj.getDataObject("UserFieldSettings", userLoginTypeCriteria);

			if(dObj!=null && !dObj.isEmpty() && dObj.containsTable("UserFieldSettings") ){

				String restrictedType = (String)dObj.getFirstValue("UserFieldSettings", "RESTRICTED_TYPE");
				
				userRestrictedFieldObj.put("restriction_type", restrictedType);
                
                String restrictedFields = (String)dObj.getFirstValue("UserFieldSettings","RESTRICTED_FIELDS");
                
                JSONArray restrictedFieldArray = new JSONArray();

                if(restrictedFields!=null && !restrictedFields.isEmpty()){

                    // split does no trimming, so a stored "a, b" looks up " b" with a leading
                    // space. That name is then shown with the deleted-field label.
                    String delimitedRestrictedFields[] = restrictedFields.split(",");
                    
                    for(String fieldName : delimitedRestrictedFields){
                        String fieldDisplayName = configurableAPIKeysToDisplayName.get(fieldName);
                        if(!configurableAPIKeysToDisplayName.containsKey(fieldName)){
                            fieldDisplayName = "("+ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg("sdp.settings.user.restriction.deleted.fields")+")";
                        }
                        JSONObject jObj = new JSONObject();
                        jObj.put("id", fieldName);
                        jObj.put("name", fieldDisplayName);
                        restrictedFieldArray.put(jObj);
                    }
                }
				
				userRestrictedFieldObj.put("restricted_fields", restrictedFieldArray);
			}
		}


    /**
     * Applies each section only when its key is present in "security_settings", and only after
     * validation returns 200. Sections run in order and write config as they go, so a throw
     * partway through leaves the earlier sections applied. Sections that need a restart or a
     * server property change raise the status to SUCCESS_AND_WARNING.
     */
    public DataTransferObject updateSecuritySettingsData(JSONObject inputJSON) throws Exception {
        // The bundle is built for the current user and passed to validation for its error
        // messages. Nothing else in this method uses it.
        SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        // dto stays null until validation returns. The general catch checks for null before
        // setting any status.
        DataTransferObject dto = null;
        try {
            // A missing or non-object security_settings throws here, before dto exists. The method
            // then returns null instead of a status.
            JSONObject ssData = inputJSON.getJSONObject("security_settings");
            // Validation can already write the user_restricted_fields settings to the database
            // before it returns. A failing status from here does not mean that nothing was saved.
            dto = validateSecuritySettingsInput(ssData, bnd);
            // Nothing is applied unless validation returned exactly 200. Otherwise the validation
            // dto is returned with its error code and message.
            if (dto.statusCode.intValue() == 200) {
                //url rate limit
                if (ssData.has("disableThrottles")) {
                    // Compares the stored text with the input's toString(), so a JSON boolean true
                    // and the string "true" count as the same value.
                    if (!(GlobalConfigUtil.getInstance().getGlobalConfigValue("DISABLE_THROTTLES", "SECURITY_SETTINGS").equals(ssData.get("disableThrottles").toString()))) {
                        // The value is saved as its text form, so a JSON true and the string
                        // "true" both store "true". Any other spelling that validation accepts is
                        // stored as sent and takes the else branch below.
                        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("DISABLE_THROTTLES", "SECURITY_SETTINGS", ssData.get("disableThrottles").toString());
                        if (ssData.get("disableThrottles").toString().equals("true")) {
                            addToFieldDiff(fieldDiffForAdvancedSettings, "disable_throttle", "true", "false");
                            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "URL rate limit configuration", "Rate limit Disabled", null, 2, 2);
                            // Turning rate limiting off also forces the URL access violation
                            // notification off, and records that as its own diff and log entry.
                            if (GlobalConfigUtil.getInstance().getGlobalConfigValue("PUSH_NOTIFICATION_FOR_URL_ACCESS_VIOLATION", "SECURITY_SETTINGS").equals("true")) {
                                addToFieldDiff(fieldDiffForAdvancedSettings, "url_access_violation", "true", "false");
                                GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("PUSH_NOTIFICATION_FOR_URL_ACCESS_VIOLATION", "SECURITY_SETTINGS", "false");
                                ServiceDeskUtil.getInstance().populateSystemLog("Admin", "URL rate limit configuration", "Notification Disabled", null, 2, 2);
                            }

                        } else {
                            addToFieldDiff(fieldDiffForAdvancedSettings, "disable_throttle", "false", "true");
                            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "URL rate limit configuration", "Rate limit Enabled", null, 2, 2);
                        }
                        // Throttle changes set only SUCCESS. Later sections can still raise the
                        // status to SUCCESS_AND_WARNING.
                        dto.statusCode = SSConstants.SUCCESS;
                    }
                    // Reads the stored flag after the write above. This means a request that
                    // re-enables throttles can also set the notification in the same call, while a
                    // request made with throttles disabled ignores the notification value.
                    if (GlobalConfigUtil.getInstance().getGlobalConfigValue("DISABLE_THROTTLES", "SECURITY_SETTINGS").equals("false") && ssData.has("enablePushNotificationForURLAccessViolation")) {
                        if (!(GlobalConfigUtil.getInstance().getGlobalConfigValue("PUSH_NOTIFICATION_FOR_URL_ACCESS_VIOLATION", "SECURITY_SETTINGS").equals(ssData.get("enablePushNotificationForURLAccessViolation").toString()))) {
                            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("PUSH_NOTIFICATION_FOR_URL_ACCESS_VIOLATION", "SECURITY_SETTINGS", ssData.get("enablePushNotificationForURLAccessViolation").toString());
                            if (ssData.get("enablePushNotificationForURLAccessViolation").toString().equals("true")) {
                                addToFieldDiff(fieldDiffForAdvancedSettings, "url_access_violation", "false", "true");
                                ServiceDeskUtil.getInstance().populateSystemLog("Admin", "URL rate limit configuration", "Notification Enabled", null, 2, 2);
                            } else {
                                addToFieldDiff(fieldDiffForAdvancedSettings, "url_access_violation", "true", "false");
                                ServiceDeskUtil.getInstance().populateSystemLog("Admin", "URL rate limit configuration", "Notification Disabled", null, 2, 2);
                            }
                            dto.statusCode = SSConstants.SUCCESS;
                        }
                    }
                }

                //security headers
                if (ssData.has("response_headers")) {
                    // Only header names in the allowed list are considered. Input keys that are
                    // not in that list are dropped silently.
                    JSONObject ssObj = securitySettingsAllowedValues.getJSONObject("security_settings");
                    // The loop walks this allowed list rather than the input. The order of entries
                    // inside ADD, UPDATE and DELETE follows the order in securitysettings.json.
                    JSONArray available_headers = ssObj.getJSONArray("response_headers");
                    JSONObject inpHeaderjson = ssData.getJSONObject("response_headers");

                    // operation collects up to three objects, ADD, UPDATE and DELETE, each mapping
                    // header names to values. This is the shape addSecurityHeaders reads.
                    JSONObject operation = new JSONObject();
                    JSONObject addObj = null;
                    JSONObject delObj = null;
                    JSONObject updateObj = null;

                    String headerName = null, headerValue = null;
                    // A non-empty input object is diffed against the current headers. An empty
                    // object means remove every header now applied.
                    if (inpHeaderjson.length() > 0) {
                        // For example, with current headers {X-Frame-Options: deny} and input
                        // {X-Frame-Options: sameorigin, Referrer-Policy: no-referrer}, the
                        // operation becomes UPDATE {X-Frame-Options: sameorigin} plus ADD
                        // {Referrer-Policy: no-referrer}. Any allowed header that is currently set
                        // but absent from the input goes into DELETE.
                        for (int i = 0; i < available_headers.length(); i++) {
                            headerName = available_headers.getString(i);
                            headerValue = null;
                            if (inpHeaderjson.has(headerName) && !selectedResponseHeaders.has(headerName)) {
                                headerValue = inpHeaderjson.getString(headerName);
                                if (addObj == null) {
                                    addObj = new JSONObject();
                                }
                                addObj.put(headerName, headerValue);
                                // Putting the same object again only replaces the reference with
                                // itself. Later headers are added to addObj, so the map under
                                // "ADD" keeps growing.
                                operation.put("ADD", addObj);

                            } else if (inpHeaderjson.has(headerName) && selectedResponseHeaders.has(headerName)) {
                                headerValue = inpHeaderjson.getString(headerName);
                                // A header whose value is unchanged produces no operation, so
                                // resending the current set leaves the operation empty.
                                if (headerValue.equals(selectedResponseHeaders.getString(headerName))) {
                                    continue;
                                }
                                if (updateObj == null) {
                                    updateObj = new JSONObject();
                                }
                                updateObj.put(headerName, headerValue);
                                operation.put("UPDATE", updateObj);

                            } else if (!inpHeaderjson.has(headerName) && selectedResponseHeaders.has(headerName)) {
                                // Deletions found by the diff carry an empty value, but the
                                // clear-all branch below carries the current value.
                                headerValue = "";
                                if (delObj == null) {
                                    delObj = new JSONObject();
                                }
                                delObj.put(headerName, headerValue);
                                operation.put("DELETE", delObj);
                            }

                        }

                    } else if (selectedResponseHeaders.length() > 0) {
                        // Every header read at construction is queued under DELETE with its
                        // current value. For Access-Control-Allow-Origin that value is the decoded
                        // origin list.
                        for (Iterator it = selectedResponseHeaders.keys(); it.hasNext(); ) {
                            String header = (String) it.next();
                            headerValue = selectedResponseHeaders.getString(header);
                            if (delObj == null) {
                                delObj = new JSONObject();
                            }
                            delObj.put(header, headerValue);
                            operation.put("DELETE", delObj);
                        }
                    }
                    // An empty operation, such as resending the current headers unchanged, writes
                    // no file and no property.
                    if (operation.length() > 0) {
                        // addSecurityHeaders rethrows its failures. They end here in the general
                        // catch with GENERAL_FAILURE, and every later section is skipped.
                        addSecurityHeaders(operation);
                        // The ModifyHeader property is written once. The warning status is set
                        // here only when it is first written, though the restart check near the
                        // end can still raise it.
                        if (getPropertyValue("ModifyHeader") == null) {
                            Map<String, String> map = new HashMap<String, String>();
                            map.put("ModifyHeader", "true");
                            writeServerDetailsInProp(map);
                            dto.statusCode = SSConstants.SUCCESS_AND_WARNING;
                        }
                    }
                }
                //server protocol config
                if (ssData.has("server_configuration")) {
                    // Validation has already checked the port, including a bind test for a new
                    // one, and the protocol before this runs.
                    JSONObject protocolConfig = ssData.getJSONObject("server_configuration");
                    // The returned dto is the same object passed in. Its status changes are
                    // already visible here, so the return value is not needed.
                    setProtocolConfig(dto, protocolConfig);

                }
                //fetch user domain in login page

                if (ssData.has("fetch_user_domain_inlogin_page")) {
                    // After the normalisation below, "yes" and "no" are stored as "true" and
                    // "false". Spellings such as "TRUE" that validation accepts are stored as
                    // sent.
                    String isEnableDomainSearch = ssData.getString("fetch_user_domain_inlogin_page");
                    // Normalised so that "no" becomes false and "yes", "" or "null" become true.
                    // Any other text, such as "true" or "false", is passed on unchanged.
                    if ("no".equalsIgnoreCase(isEnableDomainSearch)) {
                        isEnableDomainSearch = "false";
                    } else if ("yes".equalsIgnoreCase(isEnableDomainSearch) || "".equals(isEnableDomainSearch) || "null".equals(isEnableDomainSearch)) {
                        isEnableDomainSearch = "true";
                    }
                    // The diff is recorded only on a real change, but the config write below runs
                    // every time the key is sent.
                    if (isEnableDomainSearch != null && !isEnableDomainSearch.equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue("ShowFilteredDomainList", "LoginInfo"))) {
                        if ("true".equalsIgnoreCase(isEnableDomainSearch)) {
                            addToFieldDiff(fieldDiffForAdvancedSettings, "domain_filtering", "false", "true");
                        } else {
                            addToFieldDiff(fieldDiffForAdvancedSettings, "domain_filtering", "true", "false");
                        }
                    }
                    GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("ShowFilteredDomainList", "LoginInfo", isEnableDomainSearch);
                }

                //enable domain dropdown

                if (ssData.has("enable_domain_dropdown")) {
                    // The same normalisation as the domain search flag. Here the result goes to
                    // updateDomainDropDownSettings instead of being written to global config
                    // directly.
                    String isDomainDropDownEnabled = ssData.getString("enable_domain_dropdown");
                    if ("no".equalsIgnoreCase(isDomainDropDownEnabled)) {
                        isDomainDropDownEnabled = "false";
                    } else if ("yes".equalsIgnoreCase(isDomainDropDownEnabled) || "".equals(isDomainDropDownEnabled) || "null".equals(isDomainDropDownEnabled)) {
                        isDomainDropDownEnabled = "true";
                    }
                    if (isDomainDropDownEnabled != null && !isDomainDropDownEnabled.equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue("enableDomainDropdown", "LoginInfo"))) {
                        if ("true".equalsIgnoreCase(isDomainDropDownEnabled)) {
                            addToFieldDiff(fieldDiffForAdvancedSettings, "domain_dropdown", "false", "true");
                        } else {
                            addToFieldDiff(fieldDiffForAdvancedSettings, "domain_dropdown", "true", "false");
                        }
                    }
                    ServiceDeskUtil.getInstance().updateDomainDropDownSettings(isDomainDropDownEnabled);
                }

                //secure attachments
                if (ssData.has("secure_attachments")) {
                    JSONObject secureAttachConfig = ssData.getJSONObject("secure_attachments");
                    // getString throws when is_enabled is missing. Validation read the same key,
                    // so a request that reached this point carries it.
                    String isEnableStr = secureAttachConfig.getString("is_enabled");
                    boolean isEnable = Boolean.FALSE;
                    String securePassword = null;
                    // Unlike the login page flags, an empty value or "null" means disabled here.
                    // Any value other than "yes" also leaves the feature disabled.
                    if ("no".equalsIgnoreCase(isEnableStr) || "".equals(isEnableStr) || "null".equals(isEnableStr)) {
                        isEnable = Boolean.FALSE;
                    } else if ("yes".equalsIgnoreCase(isEnableStr)) {
                        isEnable = Boolean.TRUE;
                        // The auth key is read only when enabling, and getString throws if it is
                        // absent.
                        securePassword = secureAttachConfig.getString("authkey");
                    }
                    // The key arrives RSA encrypted and is compared after decryption with the
                    // stored password. Changing the password while the feature stays on still
                    // triggers an update. The && skips decryption when disabling.
                    if (isEnable != AttachmentUtil.getInstance().isAttachmentsStoredAsPasswordProtected() || (isEnable && !SecurityUtil.getInstance().decryptDataWithRSA(securePassword).equals(AttachmentUtil.getInstance().getSecurePasswordForHelpDesk()))) {
                        // The key is passed still encrypted. updateSecureAttachmentsConfig
                        // decrypts it again itself. Its failures arrive as a ValidationException
                        // and are reported through the ValidationException catch.
                        updateSecureAttachmentsConfig(isEnable, securePassword);
                    }
                }

                // Only these two fields have audit labels. Every other field in ssFields gets a
                // null label in the log message and diff.
                Map<String, String> fieldVsMsgs = new HashMap<String, String>();
                fieldVsMsgs.put("disableClipboardContentOnPasswordFields", "paste_for_password_fields");
                fieldVsMsgs.put("disableDataCompression", "http_compression");
                // ssFields values were only role-checked during validation, not value-checked, so
                // any text reaches the normalisation below.
                for (String field : ssFields) {
                    if (ssData.has(field)) {
                        String fieldValue = ssData.get(field).toString();
                        // The fields name a "disable" option, so input "true" is logged as
                        // "disabled". Blank or "null" input is stored as "false", and any other
                        // text is stored unchanged and logged as "enabled".
                        String updatedStr = "enabled";
                        if ("true".equals(fieldValue)) {
                            updatedStr = "disabled";
                        } else if ("".equals(fieldValue) || "null".equals(fieldValue) || "false".equals(fieldValue)) {
                            fieldValue = "false";
                        }
                        // Both comparisons read the value stored before this request, so they must
                        // run before the write at the end of the loop body.
                        if (field.equals("disableDataCompression") && !(fieldValue.equals(GlobalConfigUtil.getInstance().getGlobalConfigValue(field, "SECURITY_SETTINGS")))) {
                            // A "disabled" update means compression off. For example, input "true"
                            // for disableDataCompression calls updateHTTPCompression(true), which
                            // sets compression="off" on every Connector.
                            updateHTTPCompression(updatedStr.equals("disabled"));
                            Map<String, String> httpcompresison = new HashMap<String, String>(1);
                            httpcompresison.put("HTTPCompression", updatedStr);
                            // The HTTPCompression property is written on every change to this
                            // field, not only the first, so a restart is flagged whenever
                            // compression changes.
                            writeServerDetailsInProp(httpcompresison);
                        }
                        if (!(fieldValue.equals(GlobalConfigUtil.getInstance().getGlobalConfigValue(field, "SECURITY_SETTINGS")))) {
                            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Security Settings", fieldVsMsgs.get(field) + updatedStr, null, 2, 2);
                            addToFieldDiff(fieldDiffForAdvancedSettings, fieldVsMsgs.get(field), updatedStr.equals("disabled") ? "false" : "true", updatedStr.equals("disabled") ? "true" : "false");
                        }
                        // The config write runs for every field that was sent, changed or not.
                        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(field, "SECURITY_SETTINGS", fieldValue);
                    }
                }

                //inactive session timeout (in minutes)
                String sessionTimeout = ssData.has("inactive_session_timeout") ? ssData.get("inactive_session_timeout").toString() : null;
                if (sessionTimeout != null && !(sessionTimeout.equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("INACTIVE_SESSION_TIMEOUT", "SECURITY_SETTINGS")))) {
                    String oldSessionTimeout = GlobalConfigUtil.getInstance().getGlobalConfigValue("INACTIVE_SESSION_TIMEOUT", "SECURITY_SETTINGS");
                    // The stale property is removed before the new one is written, so only one
                    // timeout entry is kept.
                    if (getPropertyValue("inactive_session_timeout") != null) {
                        ArrayList<String> removeList = new ArrayList<String>(1);
                        removeList.add("inactive_session_timeout");
                        removeAttributeFromRestartProperties(removeList);
                    }
                    Map<String, String> map = new HashMap<String, String>(1);
                    map.put("inactive_session_timeout", sessionTimeout);
                    // The timeout is written to the restart properties as well as to global
                    // config. The properties file then shows a restart is pending, and
                    // isRestartServerRequired can raise the warning later in this call.
                    writeServerDetailsInProp(map);
                    // The new value is audited with a " minutes" suffix, while the old value is
                    // recorded raw.
                    addToFieldDiff(fieldDiffForGeneralSettings, "inactive_session_timout", oldSessionTimeout, sessionTimeout + " minutes");
                    GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("INACTIVE_SESSION_TIMEOUT", "SECURITY_SETTINGS", sessionTimeout);
                }

                //unsuccessful login attempts
                if (ssData.has("bad_login_configuration")) {
                    // When the value is not a JSON object, for example JSON null, everything falls
                    // back to these defaults: -1 for attempts and unlock time, the default
                    // message, no notifications and no user-based lock.
                    String attempt = "-1";
                    String unlockTime = "-1";
                    String lockedMessage = "Your Account has been locked. Please contact your administrator or try later";
                    String emailNotify = "false";
                    String techSpaceNotify = "false";
                    JSONArray notifyTechniciansArray = null;
                    Boolean isUserBasedLock = Boolean.FALSE;

                    if (ssData.get("bad_login_configuration") instanceof JSONObject) {
                        JSONObject illegalLoginConfig = ssData.getJSONObject("bad_login_configuration");
                        // optString returns "" for a missing key, which the blank check just below
                        // turns into -1.
                        attempt = illegalLoginConfig.optString("no_of_bad_login_allowed");
                        unlockTime = illegalLoginConfig.optString("auto_unlock_interval_time");
                        // A blank attempt count resets the unlock time as well. A blank unlock
                        // time alone stays blank, and parseInt below throws on it.
                        if ("".equals(attempt) || "null".equals(attempt)) {
                            attempt = "-1";
                            unlockTime = "-1";
                        }
                        if (illegalLoginConfig.has("message_for_locked_account")) {
                            lockedMessage = illegalLoginConfig.getString("message_for_locked_account");
                            if ("".equals(lockedMessage) || "null".equals(lockedMessage)) {
                                lockedMessage = "Your Account has been locked. Please contact your administrator or try later";
                            }
                        }
                        if (illegalLoginConfig.has("email_notify")) {
                            emailNotify = illegalLoginConfig.get("email_notify").toString();
                            // Anything other than these four spellings counts as true.
                            if ("no".equals(emailNotify) || "".equals(emailNotify) || "null".equals(emailNotify) || "false".equals(emailNotify)) {
                                emailNotify = "false";
                            } else {
                                emailNotify = "true";
                            }
                        }
                        if (illegalLoginConfig.has("technician_space_notify")) {
                            techSpaceNotify = illegalLoginConfig.get("technician_space_notify").toString();
                            if ("no".equals(techSpaceNotify) || "".equals(techSpaceNotify) || "null".equals(techSpaceNotify) || "false".equals(techSpaceNotify)) {
                                techSpaceNotify = "false";
                            } else {
                                techSpaceNotify = "true";
                            }
                        }
                        if ("true".equals(emailNotify) || "true".equals(techSpaceNotify)) {
                            // The recipient array is required only when a notification is on, and
                            // getJSONArray throws if it is missing. Otherwise null is passed on.
                            notifyTechniciansArray = illegalLoginConfig.getJSONArray("notify_locked_account_to");
                        }
                        // A missing key keeps the current lock mode.
                        isUserBasedLock = illegalLoginConfig.optBoolean("is_user_based_lock", new LoginUtil().isAccountLockUserBased());
                    }
                    // parseInt throws on non-numeric text. The general catch reports it, and all
                    // later sections are skipped.
                    int noOfAttempt = Integer.parseInt(attempt);
                    int unlockTimeInterval = Integer.parseInt(unlockTime);
                    // The parsed limits and normalised flags go to updateBadLoginConfiguration,
                    // which writes the profile rows and global config. That helper and the next
                    // one print and swallow their own exceptions, so a failed database write in
                    // either leaves the returned status unchanged.
                    updateBadLoginConfiguration(noOfAttempt, unlockTimeInterval, lockedMessage, Boolean.valueOf(emailNotify), Boolean.valueOf(techSpaceNotify), isUserBasedLock.toString());
                    // A null array, which is what turning both notifications off produces, deletes
                    // every stored recipient.
                    updateNotifyTechnicianDetails(notifyTechniciansArray);
                }

                //keep me signed in
                if (ssData.has("enable_keep_me_sign")) {
                    // toString lets a JSON boolean and its string form compare alike, so true and
                    // "true" both enable.
                    String enableKeepMe = ssData.get("enable_keep_me_sign").toString();
                    String msg = null;
                    String oldEnableKeepMe = GlobalConfigUtil.getInstance().getGlobalConfigValue("ENABLE_KEEP_ME_SIGN_IN", "SECURITY_SETTINGS");
                    // Only the exact text "true" enables. Any other accepted value, such as "yes"
                    // or "false", takes the disabling branch.
                    if (enableKeepMe.equals("true")) {
                        // Values of 0 or less fall back to 45 days. The diff always records "0" as
                        // the old value, whatever was stored.
                        if (ssData.has("rememberme_expiry_date")) {
                            // getInt accepts a JSON number or numeric text, so 30 and "30" both
                            // give 30. The value is compared with the stored text and saved as
                            // "30" only when it differs.
                            Integer noOfDays = ssData.getInt("rememberme_expiry_date");
                            if (noOfDays == null || noOfDays <= 0) {
                                noOfDays = 45;
                            }
                            if (!noOfDays.toString().equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("JUNK_COOKIE_EXPIRE_DATE", "SECURITY_SETTINGS"))) {
                                GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("JUNK_COOKIE_EXPIRE_DATE", "SECURITY_SETTINGS", noOfDays.toString());
                                addToFieldDiff(fieldDiffForGeneralSettings, "authentication_days", "0", noOfDays.toString() + " days");
                            }
                        }
                        msg = "enabled";
                        if (!enableKeepMe.equals(oldEnableKeepMe)) {
                            addToFieldDiff(fieldDiffForGeneralSettings, "keep_me_signin", "false", "true");
                            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("ENABLE_KEEP_ME_SIGN_IN", "SECURITY_SETTINGS", "true");
                        }
                    } else {
                        msg = "disabled";
                        // Disabling resets the expiry to -1 and clears remember-me rows on every
                        // request that sends a non-"true" value, even when the option was already
                        // off.
                        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("ENABLE_KEEP_ME_SIGN_IN", "SECURITY_SETTINGS", "false");
                        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("JUNK_COOKIE_EXPIRE_DATE", "SECURITY_SETTINGS", "-1");
                        // removes every stored remember-me entry
                        ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("RememberMeDetails", "REMEMBERMEID"), null, QueryConstants.NOT_EQUAL));
                        if (!enableKeepMe.equals(oldEnableKeepMe)) {
                            addToFieldDiff(fieldDiffForGeneralSettings, "keep_me_signin", "true", "false");
                        }
                    }
                    // A log line is written whenever the key is sent, even when nothing changed.
                    ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Security Settings", "'Keep me signed in' option " + msg, null, 2, 2);
                }

                //enable forgot password
                if (ssData.has("enable_forgot_password")) {
                    // getBoolean accepts a JSON boolean or the strings "true"/"false", and throws
                    // on anything else.
                    boolean isEnabled = ssData.getBoolean("enable_forgot_password");
                    // This flag is kept by AuthenticationUtil, not in the SECURITY_SETTINGS group
                    // used by most other sections. Nothing is written when the stored value
                    // already matches.
                    if (AuthenticationUtil.isForgotPasswordEnabled() != isEnabled) {
                        AuthenticationUtil.setForgotPasswordEnabled(isEnabled);
                        addToFieldDiff(fieldDiffForGeneralSettings, "enable_forgot_password", String.valueOf(!isEnabled), String.valueOf(isEnabled));
                        ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Security Settings", "Forgot password " + (isEnabled ? "enabled" : "disabled"), null, 2, 2);
                    }
                }

                //disable local client IP address
                if (ssData.has("disable_local_ip")) {
                    boolean isDisabled = ssData.getBoolean("disable_local_ip");
                    // Like forgot password, the flag is kept by AuthenticationUtil and is written
                    // only on a real change.
                    if (AuthenticationUtil.isLocalIPDisabled() != isDisabled) {
                        AuthenticationUtil.setLocalIPDisabled(isDisabled);
                        // This change is audited at once as its own record under
                        // general_security_settings, apart from the batched general diffs, and no
                        // system log entry is written.
                        Map paramap = new HashMap();
                        paramap.put("module", "security_settings");
                        paramap.put("entityId", 1L);
                        paramap.put("operation", "edit");
                        paramap.put("subEntityModule", "general_security_settings");
                        paramap.put("name", "Security settings have been successfully updated");
                        ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<FieldDiff>();
                        addToFieldDiff(fieldDiffArrayList, "disable_local_ip", String.valueOf(!isDisabled), String.valueOf(isDisabled));
                        AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null, paramap);
                    }
                }

                //antivirus scan for file uploads
                if (ssData.has("avConfig")) {
                    JSONObject avConfig = ssData.getJSONObject("avConfig");
                    // getBoolean throws when enable_AV is missing or is not boolean text.
                    // Validation read the same key, so a request that reached here carries it.
                    Boolean enableAV = avConfig.getBoolean("enable_AV");
                    boolean isSettingsChanged = false;
                    String msg = null;
                    // The enable flag is compared as "true"/"false" text with the stored value.
                    if (!enableAV.toString().equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("ENABLE_AV", "SECURITY_SETTINGS"))) {
                        // updateICAPConfig rewrites security-properties.xml and then stores
                        // ENABLE_AV. Its exceptions end the whole update in the general catch.
                        updateICAPConfig(enableAV);
                        isSettingsChanged = true;
                        msg = "option " + (enableAV ? "enabled" : "disabled");
                        if (enableAV) {
                            addToFieldDiff(fieldDiffForAdvancedSettings, "antivirus_scan", "false", "true");
                        } else {
                            addToFieldDiff(fieldDiffForAdvancedSettings, "antivirus_scan", "true", "false");
                        }
                    }
                    // Host, port and service are compared and saved only while scanning is
                    // enabled. Host and service are trimmed before both the comparison and the
                    // write.
                    if (enableAV) {
                        if (!avConfig.getString("av_host").trim().equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("AV_HOST", "SECURITY_SETTINGS"))) {
                            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("AV_HOST", "SECURITY_SETTINGS", avConfig.getString("av_host").trim());
                            isSettingsChanged = true;
                        }
                        // The port is compared as text. 1344 and "1344" are equal, while "01344"
                        // counts as a change and is stored as "01344".
                        if (!avConfig.get("av_port").toString().equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("AV_PORT", "SECURITY_SETTINGS"))) {
                            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("AV_PORT", "SECURITY_SETTINGS", avConfig.get("av_port").toString());
                            isSettingsChanged = true;
                        }
                        if (!avConfig.getString("av_service").trim().equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("AV_SERVICE", "SECURITY_SETTINGS"))) {
                            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("AV_SERVICE", "SECURITY_SETTINGS", avConfig.getString("av_service").trim());
                            isSettingsChanged = true;
                        }
                    }
                    // Any antivirus change returns a warning, and the AVScan property is written
                    // only once.
                    if (isSettingsChanged) {
                        if (getPropertyValue("AVScan") == null) {
                            Map<String, String> map = new HashMap<String, String>();
                            map.put("AVScan", "true");
                            writeServerDetailsInProp(map);
                        }
                        dto.statusCode = SSConstants.SUCCESS_AND_WARNING;
                        // When only host, port or service changed, the log line says "settings
                        // updated" and no toggle diff is recorded.
                        if (msg == null) {
                            msg = "settings updated";
                        }
                        ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Security Settings", "Antivirus scan for file uploads " + msg, null, 2, 2);
                    }
                }
                //Notify Last Login Details
                if (ssData.has("disableLastLogin")) {
                    // getBoolean accepts a JSON boolean or the strings "true" and "false", and
                    // throws on anything else, which ends in the general catch.
                    boolean isDisableLastLogin = ssData.getBoolean("disableLastLogin");
                    // The stored notify flag defaults to "false" when nothing is stored, so the
                    // first explicit true is not counted as a change.
                    boolean existingDisableLastLogin = !Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("NOTIFY_LAST_LOGIN_DETAILS", "SECURITY_SETTINGS", "false"));
                    if (isDisableLastLogin != existingDisableLastLogin) {
                        // The stored flag is the inverse of the input, so disableLastLogin true
                        // stores "false". This section uses updateGlobalConfigValue rather than
                        // addOrUpdateGlobalConfig.
                        GlobalConfigUtil.getInstance().updateGlobalConfigValue("NOTIFY_LAST_LOGIN_DETAILS", "SECURITY_SETTINGS", "" + !isDisableLastLogin);
                        if (isDisableLastLogin) {
                            addToFieldDiff(fieldDiffForAdvancedSettings, "last_login_details", "true", "false");
                        } else {
                            addToFieldDiff(fieldDiffForAdvancedSettings, "last_login_details", "false", "true");
                        }
                    }
                }
                //disable concurrent login
                if (ssData.has("disableConcurrentLogin")) {
                    // Compared and stored as text, as with disableThrottles. Any accepted value
                    // other than "true" is recorded in the diff and log as enabling concurrent
                    // login.
                    if (!(GlobalConfigUtil.getInstance().getGlobalConfigValue("DISABLE_CONCURRENT_LOGIN", "SECURITY_SETTINGS").equals(ssData.get("disableConcurrentLogin").toString()))) {
                        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("DISABLE_CONCURRENT_LOGIN", "SECURITY_SETTINGS", ssData.get("disableConcurrentLogin").toString());
                        if (ssData.get("disableConcurrentLogin").toString().equals("true")) {
                            addToFieldDiff(fieldDiffForGeneralSettings, "concurrent_login", "false", "true");
                            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Concurrent Login", "Concurrent Login Disabled", null, 2, 2);
                        } else {
                            addToFieldDiff(fieldDiffForGeneralSettings, "concurrent_login", "true", "false");
                            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Concurrent Login", "Concurrent Login Enabled", null, 2, 2);
                        }
                        // A change to concurrent login always returns a warning.
                        dto.statusCode = SSConstants.SUCCESS_AND_WARNING;
                    }
                }
                //Remove Exif Metadata
                if (ssData.has("removeExifMetadata")) {
                    // Compared and stored as text, like the flags above. A change here also sets
                    // the warning status.
                    if (!(GlobalConfigUtil.getInstance().getGlobalConfigValue("REMOVE_EXIF_METADATA", "SECURITY_SETTINGS").equals(ssData.get("removeExifMetadata").toString()))) {
                        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("REMOVE_EXIF_METADATA", "SECURITY_SETTINGS", ssData.get("removeExifMetadata").toString());
                        if (ssData.get("removeExifMetadata").toString().equals("true")) {
                            addToFieldDiff(fieldDiffForGeneralSettings, "Exif_metadata", "false", "true");
                            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Exif Metadata", "Removal Of Exif Metadata Disabled", null, 2, 2);
                        } else {
                            addToFieldDiff(fieldDiffForGeneralSettings, "Exif_metadata", "true", "false");
                            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Exif Metadata", "Removal Of Exif Metadata Enabled", null, 2, 2);
                        }
                        // A change to EXIF removal always returns a warning.
                        dto.statusCode = SSConstants.SUCCESS_AND_WARNING;
                    }
                }
                // This can raise the warning even when this request changed nothing that needs a
                // restart.
                if (isRestartServerRequired()) {
                    dto.statusCode = SSConstants.SUCCESS_AND_WARNING;
                }
                // populate Advanced security settings admin audit history
                if (fieldDiffForAdvancedSettings.size() > 0) {
                    // Each category gets at most one audit record per call, and only when it has
                    // diffs.
                    AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffForAdvancedSettings, null, getParamMapForAuditHistory("edit", "advanced_security_settings"));
                }
                // populate general security settings admin audit history
                if (fieldDiffForGeneralSettings.size() > 0) {
                    // General-setting diffs also come from setProtocolConfig, updateTlsCiphers and
                    // updateBadLoginConfiguration. They are audited together with the ones
                    // gathered in this method.
                    AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffForGeneralSettings, null, getParamMapForAuditHistory("edit", "general_security_settings"));
                }
            }
        } catch (ValidationException ve) {
            ve.printStackTrace();
            // The status code and message come from the exception. dto must already be assigned
            // here, so this path expects the throw to happen after validation returned.
            dto.statusCode = ve.getErrorCode();
            dto.message = ve.getMessage();
        } catch (Exception e) {
            // Any other failure is printed and reported as a general failure. Changes already
            // written stay in place, and dto is null if the failure came before validation
            // finished.
            e.printStackTrace();
            if (dto != null) {
                dto.statusCode = SSConstants.GENERAL_FAILURE;
                dto.message = e.getMessage();
            }
        }
        // Returns null only when the failure came before validation finished. Otherwise it returns
        // the dto with the last status set.
        return dto;
    }

    
	// Checks every key of the submitted security settings and reports the result as status code and message.
	private DataTransferObject validateSecuritySettingsInput(JSONObject ssData, SDResourceBundle bnd) throws Exception {
    	// Validation stops at the first bad key. A ValidationException supplies its own code and
    	// message, and any other exception maps to GENERAL_FAILURE. Only a full pass yields 200
    	// and "success".
    	DataTransferObject dto = new DataTransferObject();
		try {
			// Keys with a branch below get value checks. "disable_local_ip" and "disableLastLogin"
			// pass after the role checks alone.
			List<String> keysLsit = new ArrayList<String>();
			keysLsit.add("response_headers");
			keysLsit.add("enable_keep_me_sign");
			keysLsit.add("enable_forgot_password");
			keysLsit.add("disable_local_ip");
			keysLsit.add("fetch_user_domain_inlogin_page"); //NO I18N
            keysLsit.add("enable_domain_dropdown"); //NO I18N
			keysLsit.add("bad_login_configuration");
			keysLsit.add("server_configuration"); 
			keysLsit.add("inactive_session_timeout");
			keysLsit.add("secure_attachments");
            keysLsit.add("user_restricted_fields"); //NO I18N
            keysLsit.add("disableThrottles"); //No i18n
			keysLsit.add("disableConcurrentLogin");
			keysLsit.add("removeExifMetadata");
            keysLsit.add("disableLastLogin");//NO I18N
			keysLsit.add("enablePushNotificationForURLAccessViolation");
			// rememberme_expiry_date gets no role or value check of its own. Its value is checked
			// when enable_keep_me_sign is "true".
			List<String> skipList = new ArrayList<String>(1);
			skipList.add("rememberme_expiry_date");
			String errMsg = null;

			// Keys are checked in the iteration order of the JSON object. org.json keeps keys in a
			// hash map, so with several bad keys, which one gets reported does not follow request
			// order.
			Iterator it = ssData.keys();
			while (it.hasNext()) {
				String inputKey = it.next().toString();
				// "avConfig" is checked only when AV is enabled. Host and service must then be
				// non-blank, and the port must be 1 to 65535.
				if("avConfig".equals(inputKey)){
					// getJSONObject and getBoolean throw when avConfig is not an object or lacks
					// enable_AV. That ends in GENERAL_FAILURE rather than an INVALID_DATA status.
					JSONObject jObj = ssData.getJSONObject("avConfig");
					if(jObj.getBoolean("enable_AV")){
						String val=jObj.getString("av_host");
						if(val.trim().length()==0){
							throw new ValidationException(bnd.getString("sdp.common.emptymessage", new Object[] { bnd.getString("sdp.discovery.sccm.host") }), SSConstants.INVALID_DATA);
						}
						val=jObj.getString("av_service");
						if(val.trim().length()==0){
							throw new ValidationException(bnd.getString("sdp.common.emptymessage", new Object[] { bnd.getString("sdp.itil.common.service.item.name") }), SSConstants.INVALID_DATA);
						}
						// For example, a port of 0 or 70000 is rejected with the valid-port
						// message, while 1344 passes.
						if(jObj.getInt("av_port")<1||jObj.getInt("av_port")>65535) throw new ValidationException(bnd.getString("sdp.admin.credentiallibrary.validport"), SSConstants.INVALID_DATA);
					}
				}
				else if(keysLsit.contains(inputKey)){

					// The role checks run before any value check, so a user without the role is
					// refused even when the value is valid.
					if (this.keysForSDAdmin.contains(inputKey)) {
						// This exception is not a ValidationException. It lands in the general
						// catch, and the dto reports GENERAL_FAILURE with the exception's message.
						if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {	// NO I18N
							throw new SDPAPIException(4002);
						}
					}
					
					if (this.keysForSDOrgAdmin.contains(inputKey)) {
						if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin")) { //NO I18N
							throw new SDPAPIException(4002);
						}
					}
					if ("inactive_session_timeout".equals(inputKey)) {
						// optInt yields 0 for a missing or non-numeric value, so such input fails
						// the first test before getInt can throw. Accepted range is 1 to 1440.
						if (!(ssData.optInt(inputKey) > 0) || !(ssData.getInt(inputKey) <= 1440)) {
							throw new ValidationException(bnd.getString("sdp.security.settings.max.session.timout"), SSConstants.INVALID_DATA);
						}
					}
					else if("response_headers".equals(inputKey)) {
						JSONObject inpHeaderjson = null;
						// An object is validated. An empty string, the text "null" or a JSON null
						// mean no headers to check. Any other value is rejected.
						if(ssData.get(inputKey) instanceof JSONObject) {
							inpHeaderjson = ssData.getJSONObject(inputKey);
						}else if(ssData.get(inputKey) instanceof String) {
							String inpHeaderjsonStr = ssData.getString(inputKey);
							if(!"".equals(inpHeaderjsonStr) && !"null".equals(inpHeaderjsonStr)){
								errMsg = bnd.getString("sdp.security.settings.api.invalid.json.value.errmsg", new Object[]{inputKey});
								throw new ValidationException(errMsg, SSConstants.INVALID_DATA);
							}
						}else if(!ssData.isNull(inputKey)){
							errMsg = bnd.getString("sdp.security.settings.api.invalid.json.value.errmsg", new Object[]{inputKey});
							throw new ValidationException(errMsg, SSConstants.INVALID_DATA);
						}
						
						// Header names match case-insensitively. A name whose exact spelling is
						// not in the allowed list is queued for renaming to its canonical spelling
						// once the loop ends.
						if(inpHeaderjson != null && inpHeaderjson.length() > 0) {
							JSONObject allHeadersList = securitySettingsAllowedValues.getJSONObject("security_settings");
							// acceptHeadersList holds the exact spellings from
							// securitysettings.json. The case-insensitive name matches below
							// decide whether a rename is needed.
							ArrayList acceptHeadersList = jsonArrayToArrayList(allHeadersList.getJSONArray("response_headers"));
							ArrayList<String> allowedValue = null;
							JSONObject headerNameChange = new JSONObject();
							// Renames are queued instead of applied here so the key set being
							// iterated is not changed mid-loop.
							Iterator<String> iter = inpHeaderjson.keys();
							while(iter.hasNext())
							{
								String regex = null;
								// headerName keeps the name as sent until a branch below swaps in
								// the canonical spelling, which later checks and messages then
								// use.
								String headerName = iter.next();
								// Values are lowercased first, so the patterns without (?i) still
								// accept mixed case.
								String headerValue = inpHeaderjson.getString(headerName).toLowerCase();
								String[] multiValues = null;
								if("Cache-Control".equalsIgnoreCase(headerName)) {
									// For example, "no-cache, max-age=600" becomes
									// "no-cache,max-age=600" and both tokens pass. max-age allows
									// at most seven digits, so "max-age=12345678" fails.
									regex = "(?iu)^(public|private|no-(cache|transform|store)|(s-|)max-age=\\d{1,7}|(must|proxy)-revalidate)$";
									if(!acceptHeadersList.contains(headerName)) {
										headerNameChange.put(headerName,"Cache-Control");
										headerName = "Cache-Control";
									}
									// Tokens may be separated by spaces or commas. For example,
									// "no-store max-age=600" becomes "no-store,max-age=600" and
									// both tokens must match.
									headerValue = headerValue.replaceAll(", ", ",").replaceAll(" ", ",");
									multiValues = headerValue.split(",");
								}else if("Content-Security-Policy".equalsIgnoreCase(headerName)) {
									// For example, "default-src 'self'" becomes
									// "default-src;'self'" and splits into two tokens.
									regex = "(?iu)^((default|img|script|style|font|frame|object|connect)-src|'self'|'none'|'unsafe-inline'|'unsafe-eval'|data:|https:|\\*)$";
									if(!acceptHeadersList.contains(headerName)) {
										headerNameChange.put(headerName,"Content-Security-Policy");
										headerName = "Content-Security-Policy";
									}
									// Tokens are split on spaces or semicolons. Tokens that fail
									// the pattern are tolerated. This header is refused only when
									// its whole value holds "<" or ">".
									headerValue = headerValue.replaceAll(" ", ";");
									multiValues = headerValue.split(";");
								}else if("X-Content-Type-Options".equalsIgnoreCase(headerName)) {
									// Checked as one trimmed value. "nosniff" passes and
									// "nosniff,sniff" fails.
									regex = "(?iu)^(sniff|nosniff)$";
									if(!acceptHeadersList.contains(headerName)) {
										headerNameChange.put(headerName,"X-Content-Type-Options");
										headerName = "X-Content-Type-Options";
									}
								}else if("X-Frame-Options".equalsIgnoreCase(headerName)) {
									regex = "(?iu)^(sameorigin|deny)$";
									// Separators become spaces and the trimmed whole value must
									// match. For example, "deny;" becomes "deny " and then "deny".
									headerValue = headerValue.replaceAll(",", " ").replaceAll(";", " ");
									if(!acceptHeadersList.contains(headerName)) {
										headerNameChange.put(headerName,"X-Frame-Options");
										headerName = "X-Frame-Options";
									}
								}else if("Strict-Transport-Security".equalsIgnoreCase(headerName)) {
									// max-age allows up to 9 digits. Spaces and semicolons become
									// commas before splitting, so
									// "max-age=31536000;includesubdomains" yields two tokens.
									regex = "(?iu)^(max-age=\\d{1,9}|includesubdomains|preload)$";
									if(!acceptHeadersList.contains(headerName)) {
										headerNameChange.put(headerName,"Strict-Transport-Security");
										headerName = "Strict-Transport-Security";
									}
									headerValue = headerValue.replaceAll("; ", ";").replaceAll(" ", ",").replaceAll(";", ",");
									multiValues = headerValue.split(",");
								}else if("X-XSS-Protection".equalsIgnoreCase(headerName)) {
									// Only "0", or "1;mode=block" once spaces are removed, is
									// accepted. "1" on its own fails.
									regex = "(?iu)^(0|(1\\s*;\\s*mode=block))$";
									if(!acceptHeadersList.contains(headerName)) {
										headerNameChange.put(headerName,"X-XSS-Protection");
										headerName = "X-XSS-Protection";
									}
									// All spaces are removed, so "1; mode=block" is checked as
									// "1;mode=block".
									headerValue = headerValue.replaceAll(" ", "");
								}else if("Access-Control-Allow-Origin".equalsIgnoreCase(headerName)) {
									regex = "^(ht|f)tp(s?)\\:\\/\\/[\\w\\.\\-\\:]+|trusted$";
									if(!acceptHeadersList.contains(headerName)) {
										headerNameChange.put(headerName,"Access-Control-Allow-Origin");
										headerName = "Access-Control-Allow-Origin";
									}
									// A comma-separated list with spaces removed. Each entry is
									// checked on its own.
									multiValues = headerValue.replaceAll(" ", "").split(",");
								}
								else if("Referrer-Policy".equalsIgnoreCase(headerName)) {
									// Checked as one trimmed token.
									// "strict-origin-when-cross-origin" passes, while
									// "no-referrer, origin" fails.
									regex = "^((no-referrer(-when-downgrade)?)|(origin(-when-cross-origin)?)|same-origin|(strict-origin(-when-cross-origin)?)|unsafe-url)$";
									if(!acceptHeadersList.contains(headerName)) {
										headerNameChange.put(headerName,"Referrer-Policy");
										headerName = "Referrer-Policy";
									}
								}
								else if("Expect-CT".equalsIgnoreCase(headerName)) {
									// Parts must appear in the order enforce, max-age, report-uri,
									// comma-separated once spaces are removed. For example,
									// "enforce, max-age=86400" becomes "enforce,max-age=86400".
									regex = "^(enforce)?(,max-age=[0-9]+)?(,report-uri='(http|https):\\/\\/.*')?$";
									if(!acceptHeadersList.contains(headerName)) {
										headerNameChange.put(headerName,"Expect-CT");
										headerName = "Expect-CT";
									}
									headerValue = headerValue.replaceAll(" ", "");
								}
								else if("Feature-Policy".equalsIgnoreCase(headerName)) {
									// For example, "camera 'none'; microphone 'self'" becomes
									// "camera 'none';microphone 'self'", and both directives
									// match.
									regex = "^(accelerometer|ambient-light-sensor|autoplay|battery|camera|display-capture|document-domain|encrypted-media|fullscreen|geolocation|gyroscope|layout-animations|legacy-image-formats|magnetometer|microphone|midi|oversized-images|payment|picture-in-picture|publickey-credentials-get|screen-wake-lock|sync-xhr|unoptimized-images|unsized-media|usb|vibrate|vr|wake-lock|xr|xr-spatial-tracking|web-share) ('none'|\\*|'src' (http|https):\\/\\/.+|'self' (http|https):\\/\\/.+|'src'|'self')$";
									if(!acceptHeadersList.contains(headerName)) {
										headerNameChange.put(headerName,"Feature-Policy");
										headerName = "Feature-Policy";
									}
									// Directives are split on ";". Each must be one feature name,
									// one space, then one allowlist form.
									multiValues = headerValue.replaceAll("  ", " ").replaceAll(("; "), ";").split(";");
								}
								else if(!acceptHeadersList.contains(headerName)){
									errMsg = bnd.getString("sdp.security.settings.api.invalid.header.name.errmsg", new Object[]{headerName});
									throw new ValidationException(errMsg, SSConstants.INVALID_DATA);
								}
								if(regex != null ) {
                                    // Tokenised headers are checked token by token and fail on the
                                    // first bad one. The error message shows that token untrimmed.
                                    if(multiValues != null)
                                    {
                                        String value=null;
                                        for (String val:multiValues)
                                        {
                                            value=val.trim();
                                            if( "Content-Security-Policy".equals(headerName) && (headerValue.indexOf("<") > -1 || headerValue.indexOf(">") > -1)){
                                            	errMsg = bnd.getString("sdp.security.settings.api.invalid.headervalue.err.msg", new Object[]{val,headerName});
												throw new ValidationException(errMsg, SSConstants.INVALID_DATA);
                                            }
                                            // A blank token is rejected even when the pattern
                                            // would match it. For example, "a,,b" fails on the
                                            // empty middle token.
                                            if( "".equals(value) || (!"".equals(value) && !val.matches(regex)))
                                            {
                                                if(!"Content-Security-Policy".equals(headerName)) {
                                                    errMsg = bnd.getString("sdp.security.settings.api.invalid.headervalue.err.msg", new Object[]{val,headerName});
                                                    throw new ValidationException(errMsg, SSConstants.INVALID_DATA);
                                                }
                                            }
                                        }
                                    }
                                    else
                                    {
                                        // X-Content-Type-Options, X-Frame-Options,
                                        // X-XSS-Protection, Referrer-Policy and Expect-CT take
                                        // this whole-value path.
                                        headerValue = headerValue.trim();
                                        // Headers without a token split must match as a whole
                                        // trimmed value.
                                        if( !headerValue.matches(regex)){
											errMsg = bnd.getString("sdp.security.settings.api.invalid.headervalue.err.msg", new Object[]{headerValue,headerName});
											throw new ValidationException(errMsg, SSConstants.INVALID_DATA);
										}
                                    }
								}else {
                                    // Headers without a pattern accept any value that has no "<"
                                    // or ">".
                                    headerValue = headerValue.trim();
                                    if(headerValue.indexOf("<") > -1 || headerValue.indexOf(">") > -1){
                                     	errMsg = bnd.getString("sdp.security.settings.api.invalid.headervalue.err.msg", new Object[]{headerValue,headerName});
										throw new ValidationException(errMsg, SSConstants.INVALID_DATA);
                                    }
                                }
							}

							// Renaming edits the nested object in place, so the caller's ssData
							// carries canonical header names afterwards.
							if(headerNameChange.length() > 0 ) {
								Iterator<String> i = headerNameChange.keys();
								while (i.hasNext()) { 
								    String oldHeaderName = i.next();
								    String newHeaderName = headerNameChange.getString(oldHeaderName);
								    // Supplying both a variant and the canonical spelling of one
								    // header, such as "cache-control" and "Cache-Control", is
								    // rejected as a duplicate.
								    if(inpHeaderjson.has(newHeaderName)) {
								    	errMsg = bnd.getString("sdp.admin.custom.security.headers.already.congfig.err.msg",new Object[]{newHeaderName});
										throw new ValidationException(errMsg, SSConstants.INVALID_DATA);
								    }
								    String headerValue = inpHeaderjson.getString(oldHeaderName);
								    inpHeaderjson.remove(oldHeaderName);
                                    inpHeaderjson.put(newHeaderName, headerValue);
								}
							}
						}
					}
					else if("enable_keep_me_sign".equals(inputKey)){
						// toString turns a JSON true into "true", so both the boolean and the
						// string take the expiry check below.
						String enableKeepMe=ssData.get("enable_keep_me_sign").toString();
                    	// Expiry is checked only when the flag reads exactly "true". It then
                    	// requires "rememberme_expiry_date", and a missing value fails through the
                    	// general catch.
                    	if(enableKeepMe.equals("true")){
                    		Integer noOfDays  = ssData.getInt("rememberme_expiry_date");
                    		if (noOfDays != null ) {
								// Negative days get their own message. Otherwise the range is 1 to
								// 365, so 0 and 366 both fail.
								if(noOfDays < 0){
									errMsg = bnd.getString("sdp.security.settings.api.negative.value.errmsg");
									throw new ValidationException(errMsg, SSConstants.INVALID_DATA);
								}
								if(noOfDays < 1 || noOfDays > 365){
									errMsg = bnd.getString("sdp.security.settings.api.max.expired.time.errmsg");
									throw new ValidationException(errMsg, SSConstants.INVALID_DATA);
								}
							}
                    	}
					}
					else if("fetch_user_domain_inlogin_page".equals(inputKey)) { //NO I18N
						String isEnable = ssData.getString("fetch_user_domain_inlogin_page"); //NO I18N
						// Accepted flag values are yes, no, true or false in any case, plus an
						// empty string or the text "null". The same rule holds for the other flag
						// keys below.
						if(!"no".equalsIgnoreCase(isEnable) && !"yes".equalsIgnoreCase(isEnable) && !"true".equalsIgnoreCase(isEnable) //NO I18N
								 && !"false".equalsIgnoreCase(isEnable) && !"".equals(isEnable) && !"null".equals(isEnable)) { //NO I18N
							 errMsg = bnd.getString("sdp.security.settings.api.invalid.data.err.msg", new Object[]{isEnable,inputKey});
							 throw new ValidationException(errMsg, SSConstants.INVALID_DATA);
						}
					}
                    else if("enable_domain_dropdown".equals(inputKey)) { //NO I18N
		    			String isEnable = ssData.getString("enable_domain_dropdown");
		      			if(!"no".equalsIgnoreCase(isEnable) && !"yes".equalsIgnoreCase(isEnable) && !"true".equalsIgnoreCase(isEnable) 
                        			&& !"false".equalsIgnoreCase(isEnable) && !"".equals(isEnable) && !"null".equals(isEnable)) { 
                			errMsg = bnd.getString("sdp.security.settings.api.invalid.data.err.msg", new Object[]{isEnable,inputKey});
                        	throw new ValidationException(errMsg, SSConstants.INVALID_DATA);
                    	}
                    }
					else if("bad_login_configuration".equals(inputKey)){
						JSONObject illegalLoginConfig = null;
						// An empty or "null" string is rejected here, unlike for
						// "response_headers". Only an object value goes through the checks below.
						if(ssData.get(inputKey) instanceof JSONObject) {
							// Only a JSON object reaches the detailed checks. A JSON null passes
							// here, and the update then falls back to the -1 defaults.
							illegalLoginConfig = ssData.getJSONObject("bad_login_configuration");
						}else if(ssData.get(inputKey) instanceof String) {
							String illegalLoginConfigStr = ssData.getString(inputKey);
							if("".equals(illegalLoginConfigStr) || "null".equals(illegalLoginConfigStr)){
								errMsg = bnd.getString("sdp.security.settings.api.invalid.json.value.errmsg", new Object[]{inputKey});
								throw new ValidationException(errMsg, SSConstants.INVALID_DATA);
							}
						}else if(!ssData.isNull(inputKey)){
							errMsg = bnd.getString("sdp.security.settings.api.invalid.json.value.errmsg", new Object[]{inputKey});
							throw new ValidationException(errMsg, SSConstants.INVALID_DATA);
						}
						// An empty object skips every check. In the update it gives blank
						// attempts, so attempts and unlock time both become -1 and lockout is
						// turned off.
						if(illegalLoginConfig != null && illegalLoginConfig.length() > 0){
							int tempAttempt = 0;
		    				String attempt = illegalLoginConfig.optString("no_of_bad_login_allowed");
		    				String unlockTime = illegalLoginConfig.optString("auto_unlock_interval_time");
							// Attempts must be an integer from 3 to 10. An unlock time given
							// without attempts is rejected as a missing attempt count.
							if(!("".equals(attempt)) && !("null".equals(attempt))){
								try{
									// For example, "5" passes, "2" or "11" get the range message,
									// and "abc" gets the non-integer message.
									tempAttempt = Integer.parseInt(attempt);
									// This ValidationException is not a NumberFormatException, so
									// it passes straight out of the catch below.
									if(tempAttempt > 10 || tempAttempt < 3){
										errMsg = bnd.getString("sdp.security.settings.api.max.attempt.errmsg");
										throw new ValidationException(errMsg, SSConstants.INVALID_DATA);
									}
								}catch(NumberFormatException nfe){
									errMsg = bnd.getString("sdp.security.settings.api.non.int.value.errmsg", new Object[]{"illegal login attempt"});
									throw new ValidationException(errMsg, SSConstants.INVALID_DATA);
								}
							}
							else if(("".equals(attempt) || "null".equals(attempt)) && !("".equals(unlockTime)) && !("null".equals(unlockTime))){
								errMsg = bnd.getString("sdp.security.settings.api.mandatory.data.errmsg", new Object[]{"attempt"});
								throw new ValidationException(errMsg, SSConstants.INVALID_DATA);
							}
		    				// Once attempts are set, an unlock time is mandatory.
		    				if(tempAttempt > 0){
		    					if( !("".equals(unlockTime)) && !("null".equals(unlockTime))){
		    						try{
										int tempUnlockTime = Integer.parseInt(unlockTime);
										// 0 or less gets the mandatory-value message. Values 1 to
										// 4 and above 3000 get the range message, so the usable
										// range is 5 to 3000.
										if(tempUnlockTime < 1){
											errMsg = bnd.getString("sdp.security.settings.api.mandatory.data.errmsg",new Object[]{"unlock time"});
											throw new ValidationException(errMsg, SSConstants.INVALID_DATA);
										}
										if(tempUnlockTime > 3000 || tempUnlockTime < 5){
											errMsg = bnd.getString("sdp.security.settings.api.max.unlock.time.errmsg");
											throw new ValidationException(errMsg, SSConstants.INVALID_DATA);
										}
									}catch(NumberFormatException nfex){
										errMsg = bnd.getString("sdp.security.settings.api.non.int.value.errmsg", new Object[]{"illegal login unlock time"});
										throw new ValidationException(errMsg, SSConstants.INVALID_DATA);
									}
									if(illegalLoginConfig.has("message_for_locked_account")){
										String lockedMessage = illegalLoginConfig.getString("message_for_locked_account");
										// The locked-account message may hold at most 250
										// characters.
										if(lockedMessage.length() > 250){
											errMsg = bnd.getString("sdp.security.settings.api.max.locked.info.errmsg");
											throw new ValidationException(errMsg, SSConstants.INVALID_DATA);
										}
									}

		    						// null means the flag was not sent. Both flags default to null
		    						// here, and the recipient checks depend on whether either was
		    						// sent.
		    						String notifyTechnician=null;
		    						String notifyTechnicianSpace=null;
		    						if(illegalLoginConfig.has("email_notify")) {
		    							notifyTechnician = illegalLoginConfig.get("email_notify").toString();
		    							if(!"no".equalsIgnoreCase(notifyTechnician) && !"yes".equalsIgnoreCase(notifyTechnician) && !"true".equalsIgnoreCase(notifyTechnician) 
		    									&& !"false".equalsIgnoreCase(notifyTechnician) && !"".equals(notifyTechnician) && !"null".equals(notifyTechnician)) { 
		    								errMsg = bnd.getString("sdp.security.settings.api.invalid.data.err.msg", new Object[]{notifyTechnician,inputKey});
		    								throw new ValidationException(errMsg, SSConstants.INVALID_DATA);
		    							}
		    							// Only lowercase "no" and "false" normalise to false.
		    							// Every other accepted spelling, including "", "null",
		    							// "NO" and "False", counts as true for the checks below.
		    							if("no".equals(notifyTechnician) || "false".equals(notifyTechnician)){
		    								notifyTechnician="false";
		    							}
		    							else{
		    								notifyTechnician="true";
		    							}
		    						}
		    						if(illegalLoginConfig.has("technician_space_notify")){
		    							notifyTechnicianSpace = illegalLoginConfig.get("technician_space_notify").toString();
		    							if(!"no".equalsIgnoreCase(notifyTechnicianSpace) && !"yes".equalsIgnoreCase(notifyTechnicianSpace) && !"true".equalsIgnoreCase(notifyTechnicianSpace) //NO I18N
		    									&& !"false".equalsIgnoreCase(notifyTechnicianSpace) && !"".equals(notifyTechnicianSpace) && !"null".equals(notifyTechnicianSpace)) { //NO I18N
		    								errMsg = bnd.getString("sdp.security.settings.api.invalid.data.err.msg", new Object[]{notifyTechnicianSpace,inputKey});
		    								throw new ValidationException(errMsg, SSConstants.INVALID_DATA);
		    							}
		    							if("no".equals(notifyTechnicianSpace) || "false".equals(notifyTechnicianSpace)){
		    								notifyTechnicianSpace="false";
		    							}
		    							else {
		    								notifyTechnicianSpace="true";
		    							}
		    						}
		    						// When either notification flag is sent,
		    						// "notify_locked_account_to" must be present. It may be a JSON
		    						// array or array text.
		    						if(notifyTechnician != null || notifyTechnicianSpace != null){
		    							JSONArray notifyTechniciansArray = null;
		    							// A notify flag sent without any notify_locked_account_to
		    							// key fails in the else branch below with the
		    							// empty-notification message.
		    							if(illegalLoginConfig.has("notify_locked_account_to")){
		    								if(illegalLoginConfig.get("notify_locked_account_to") instanceof JSONArray) {
		    									notifyTechniciansArray = illegalLoginConfig.getJSONArray("notify_locked_account_to");
		    								}else if(illegalLoginConfig.get("notify_locked_account_to") instanceof String) {
		    									String notifyTechniciansStr = illegalLoginConfig.getString("notify_locked_account_to");
		    									if("".equals(notifyTechniciansStr) || "null".equals(notifyTechniciansStr)){
		    										errMsg = bnd.getString("sdp.security.settings.api.invalid.json.value.errmsg",new Object[]{"notify_locked_account_to"});
		    										throw new ValidationException(errMsg, SSConstants.INVALID_DATA);
		    									}else{
		    										// new JSONArray parses the text. Text that is not
		    										// array JSON throws a JSONException, which ends in
		    										// GENERAL_FAILURE.
		    										notifyTechniciansArray = new JSONArray(notifyTechniciansStr);
		    									}
		    								}else if(!illegalLoginConfig.isNull("notify_locked_account_to")){
		    									errMsg = bnd.getString("sdp.security.settings.api.invalid.json.value.errmsg", new Object[]{"notify_locked_account_to"});
		    									throw new ValidationException(errMsg, SSConstants.INVALID_DATA);
		    								}
		    								// With any notification on, recipients must be a
		    								// non-empty array. Each entry must be an object
		    								// carrying "id", "name" or "email_id".
		    								if("true".equals(notifyTechnician) || "true".equals(notifyTechnicianSpace)){
		    									if(notifyTechniciansArray != null && notifyTechniciansArray.length() > 0){
		    										JSONObject techDetails=null;
		    										boolean isUserHaveEmailID = false;
		    										// Each recipient is checked in order, and the first
		    										// bad entry ends validation.
		    										for(int i=0;i< notifyTechniciansArray.length();++i){
		    											Long techId=null;
		    											if(notifyTechniciansArray.get(i) instanceof JSONObject) {
		    												techDetails = notifyTechniciansArray.getJSONObject(i);
		    											}else if(notifyTechniciansArray.get(i) instanceof String) {
		    												String techDetailsStr = notifyTechniciansArray.getString(i);
		    												if(!"".equals(techDetailsStr) && !"null".equals(techDetailsStr)){
		    													errMsg = bnd.getString("sdp.security.settings.api.invalid.json.value.errmsg",new Object[]{"notify_locked_account_to"});
		    													throw new ValidationException(errMsg, SSConstants.INVALID_DATA);
		    												}else{
		    													notifyTechniciansArray= new JSONArray(techDetailsStr);
		    												}
		    											}else{
		    												errMsg = bnd.getString("sdp.security.settings.api.invalid.json.value.errmsg",new Object[]{"notify_locked_account_to"});
		    												throw new ValidationException(errMsg, SSConstants.INVALID_DATA);
		    											}
		    											if (techDetails != null && techDetails.length() > 0){
		    												if(techDetails.has("id") || techDetails.has("name") || techDetails.has("email_id")) {
		    													if(techDetails.has("id")) {
		    														// The id may be a JSON integer or numeric text.
		    														// Every id given must belong to an organization
		    														// admin.
		    														if(techDetails.get("id") instanceof Integer) {
		    															techId=(long)techDetails.getInt("id");
		    														}else if(techDetails.get("id") instanceof String) {
		    															try{
		    																techId = Long.parseLong(techDetails.getString("id"));
		    															}catch(NumberFormatException nfe){
		    																errMsg = bnd.getString("sdp.security.settings.api.non.int.value.errmsg", new Object[]{"technician ID"});
		    																throw new ValidationException(errMsg, SSConstants.INVALID_DATA);
		    															}
		    														}else {
		    															errMsg = bnd.getString("sdp.security.settings.api.invalid.json.value.errmsg", new Object[]{"notify technician ID"});
		    															throw new ValidationException(errMsg, SSConstants.INVALID_DATA);
		    														}
		    														// The error names the technician through
		    														// getUserName. An id that resolves to no user still
		    														// reaches that lookup.
		    														if(!MDHSettings.getInstance().isOrganizationAdmin(techId)) {
		    															errMsg = bnd.getString("sdp.security.settings.api.invalid.technician.error.msg",new Object[]{ServiceDeskUtil.getInstance().getUserName(techId)});
		    															throw new ValidationException(errMsg, SSConstants.INVALID_DATA);
		    														}
		    													}
		    													// Entries that carry only name or email_id set no
		    													// techId, so they never count toward the email
		    													// requirement checked after the loop.
		    													if(techId != null) {
		    														String emailId = ServiceDeskUtil.getInstance().getUserEMailID(techId);
		    														if(emailId != null) {
		    															isUserHaveEmailID = true;
		    														}
		    													}
		    												}else {
		    													errMsg = bnd.getString("sdp.security.settings.api.invalid.json.key.errmsg", new Object[]{"notify_locked_account_to"});
		    													throw new ValidationException(errMsg, SSConstants.INVALID_KEY);
		    												}
		    											}else{
		    												errMsg = bnd.getString("sdp.security.settings.api.invalid.json.value.errmsg",new Object[]{"notify_locked_account_to"});
		    												throw new ValidationException(errMsg, SSConstants.INVALID_DATA);
		    											}
		    										}
		    										// Email notification needs at least one recipient
		    										// whose id resolves to an email address.
		    										if(!isUserHaveEmailID && "true".equals(notifyTechnician)){
		    											errMsg = bnd.getString("sdp.security.settings.api.invalid.notification.noemail.error.msg");
		    											throw new ValidationException(errMsg, SSConstants.INVALID_DATA);
		    										}
		    									}else{
		    										errMsg = bnd.getString("sdp.security.settings.api.invalid.json.value.errmsg",new Object[]{"notify_locked_account_to"});
		    										throw new ValidationException(errMsg, SSConstants.INVALID_DATA);
		    									}
		    								}else{
		    									// With both notifications off, a non-empty recipient
		    									// list is rejected.
		    									if("false".equals(notifyTechnician) && "false".equals(notifyTechnicianSpace) && (notifyTechniciansArray != null && notifyTechniciansArray.length() > 0)){
		    										errMsg = bnd.getString("sdp.security.settings.api.invalid.notification.type.error.msg");
		    										throw new ValidationException(errMsg, SSConstants.INVALID_DATA);
		    									}
		    								}
		    							}else{
		    								errMsg = bnd.getString("sdp.security.settings.api.invalid.notification.empty.error.msg");
		    								throw new ValidationException(errMsg, SSConstants.INVALID_DATA);
		    							}
		    						}
		    					}else{
		    						// With attempts set but a blank or "null" unlock time, the
		    						// mandatory unlock-time message is raised.
		    						errMsg = bnd.getString("sdp.security.settings.api.mandatory.data.errmsg",new Object[]{"unlock time"});
		    						throw new ValidationException(errMsg, SSConstants.INVALID_DATA);
		    					}
		    				}else if(tempAttempt != 0){
		    					errMsg = bnd.getString("sdp.security.settings.api.non.int.value.errmsg", new Object[]{"illegal login attempt"});
		    					throw new ValidationException(errMsg, SSConstants.INVALID_DATA);
		    				}
						}
					}
					else if("server_configuration".equals(inputKey)){
						JSONObject protocolConfig = null;
						if(ssData.get(inputKey) instanceof JSONObject) {
							protocolConfig = ssData.getJSONObject("server_configuration");
						}else if(ssData.get(inputKey) instanceof String) {
							String protocolConfigStr = ssData.getString(inputKey);
							if(!"".equals(protocolConfigStr) && !"null".equals(protocolConfigStr)){
								errMsg = bnd.getString("sdp.security.settings.api.invalid.json.value.errmsg", new Object[]{inputKey});
								throw new ValidationException(errMsg, SSConstants.INVALID_DATA);
							}
						}else if(!ssData.isNull(inputKey)){
							errMsg = bnd.getString("sdp.security.settings.api.invalid.json.value.errmsg", new Object[]{inputKey});
							throw new ValidationException(errMsg, SSConstants.INVALID_DATA);
						}
						
						// An empty, "null" or JSON-null value leaves this null and ends in the
						// NO_DATA_FOUND error below. At least one of "port" and "protocol" is
						// required.
						if(protocolConfig != null && protocolConfig.length() > 0 ) {
							// scheme starts as the current scheme, so the TLS check below still
							// runs when the request gives only a port.
							String scheme = getRequestScheme();
							if(!protocolConfig.has("port") && !protocolConfig.has("protocol")){
								errMsg = bnd.getString("sdp.security.settings.api.invalid.protocol.madatory.key.errmsg");
								throw new ValidationException(errMsg, SSConstants.INVALID_DATA);
							}

							if(protocolConfig.has("port")){
								boolean isOldServerPort=false;
								int webPort=0;
								try {
									// getInt accepts a JSON number or numeric text, so 8443 and
									// "8443" give the same port.
									Integer strPort = protocolConfig.getInt("port");
									if (strPort == null){
										errMsg = bnd.getString("sdp.security.settings.api.port.empty.errmsg");
										throw new ValidationException(errMsg, SSConstants.INVALID_DATA);
									}
									// The port already in use by the web server is accepted
									// without a bind test.
									if(strPort == getWebServerPort()) {
										isOldServerPort=true;
									}else{
										webPort=strPort;
									}
									// While a restart is pending, the port stored as WebPort,
									// which is the one the server started on, also counts as old.
									// Switching back to it needs no bind test.
									if(isRestartServerRequired()) {
										String strOldPort = getPropertyValue("WebPort");
										if(String.valueOf(strPort).equals(strOldPort)) {
											isOldServerPort=true;
										}
									}
									// A new port must be 1 to 65534. A new port is also probed by
									// binding and closing a socket, and any bind failure is
									// reported as port in use.
									if(!isOldServerPort){
										ServerSocket sock=null;
										try{
											if(webPort<=0 || webPort>=65535) {
												errMsg = bnd.getString("sdp.security.settings.api.port.outof.range.errmsg");
												throw new ValidationException(errMsg, SSConstants.INVALID_DATA);
											}
											// The probe socket binds on all local addresses and is
											// closed in finally. Nothing keeps the port reserved
											// after validation.
											sock = new ServerSocket(webPort);
										}
										catch(ValidationException ve){
											errMsg = bnd.getString("sdp.security.settings.api.port.outof.range.errmsg");
											throw new ValidationException(errMsg, SSConstants.INVALID_DATA);
										}
										catch(Exception e){
											errMsg = bnd.getString("sdp.security.settings.api.port.already.occupied.errmsg", new Object[]{strPort});
											throw new ValidationException(errMsg, SSConstants.INVALID_DATA);
										}
										finally {
											if(sock != null) {
												sock.close();
											}
										}
									}
								}catch(NumberFormatException nfe){
									errMsg = bnd.getString("sdp.security.settings.api.non.int.value.errmsg", new Object[]{"port"});
									throw new ValidationException(errMsg, SSConstants.INVALID_DATA);
								}
							}
							if(protocolConfig.has("protocol")){
								// For example, "HTTPS" passes the check, but only exact lowercase
								// "https" later enables the TLS and cipher checks.
								scheme = protocolConfig.getString("protocol");
								// Protocol must be http or https in any case, or empty or "null".
								// In FIPS mode only https is accepted, and empty is refused too.
								if((!"".equals(scheme) && !"null".equals(scheme) && !"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme))
										|| (FIPSUtil.isFIPSModeEnabled() && !"https".equalsIgnoreCase(scheme))) {
									errMsg = bnd.getString("sdp.security.settings.api.invalid.protocol.errmsg");
									throw new ValidationException(errMsg, SSConstants.INVALID_DATA);
								}
								// As in setProtocolConfig, empty or "null" keeps the current scheme.
								if("".equals(scheme) || "null".equals(scheme)) {
									scheme = getRequestScheme();
								}
							}
							// TLS and ciphers are checked only when the protocol given, or else the
							// current one, is exactly lowercase "https" and both keys are present.
							// Each entry must be in the allowed lists, and neither list may be empty.
							if("https".equals(scheme) && protocolConfig.has("supported_tls") && protocolConfig.has("supported_ciphers")) {
								JSONArray tls=null;
								JSONArray ciphers =null;
								try {
									tls = protocolConfig.getJSONArray("supported_tls");
									ciphers = protocolConfig.getJSONArray("supported_ciphers");
								}catch(Exception e) {
									errMsg = bnd.getString("sdp.security.settings.api.invalid.json.value.errmsg", new Object[]{"TLS/Ciphers"});
									throw new ValidationException(errMsg, SSConstants.INVALID_DATA);
								}
								// Entries must match the allowed names exactly, with case and
								// spacing as in securitysettings.json.
								ArrayList tls_list = jsonArrayToArrayList(securitySettingsAllowedValues.getJSONObject("security_settings").getJSONObject("tls_and_ciphers").getJSONArray("tls_version"));
								ArrayList ciphers_list = jsonArrayToArrayList(securitySettingsAllowedValues.getJSONObject("security_settings").getJSONObject("tls_and_ciphers").getJSONArray("ciphers"));
								if(tls.length() > 0){
									for(int i=0;i<tls.length();++i) {
										if(!tls_list.contains(tls.getString(i))) {
											errMsg =  bnd.getString("sdp.security.settings.api.invalid.tls.key.errmsg", new Object[]{tls.getString(i)});
											throw new ValidationException(errMsg, SSConstants.INVALID_DATA);
										}
									}
									if(ciphers.length() > 0) {
										for(int j=0;j<ciphers.length();++j) {
											if(!ciphers_list.contains(ciphers.getString(j))) {
												errMsg =  bnd.getString("sdp.security.settings.api.invalid.cipher.key.errmsg", new Object[]{ciphers.getString(j)});
												throw new ValidationException(errMsg, SSConstants.INVALID_DATA);
											}
										}
									}else{
										errMsg = bnd.getString("sdp.security.settings.api.ciphers.empty.errmsg");
										throw new ValidationException(errMsg, SSConstants.INVALID_DATA);
									}
								}else {
									errMsg = bnd.getString("sdp.security.settings.api.tls.empty.errmsg");
									throw new ValidationException(errMsg, SSConstants.INVALID_DATA);
								}
							}
						}else{
							errMsg = bnd.getString("sdp.security.settings.api.mandatory.data.errmsg",new Object[]{inputKey});
							throw new ValidationException(errMsg, SSConstants.NO_DATA_FOUND);
						}
					}
					else if("disableConcurrentLogin".equals(inputKey)) { //NO I18N
						// toString lets a JSON boolean pass as "true" or "false". The same holds
						// for the three flag keys that follow.
						String isEnable = ssData.get("disableConcurrentLogin").toString();
						if(!"no".equalsIgnoreCase(isEnable) && !"yes".equalsIgnoreCase(isEnable) && !"true".equalsIgnoreCase(isEnable) //NO I18N
								 && !"false".equalsIgnoreCase(isEnable) && !"".equals(isEnable) && !"null".equals(isEnable)) { //NO I18N
								 errMsg = bnd.getString("sdp.security.settings.api.invalid.data.err.msg", new Object[]{isEnable,inputKey});
								 throw new ValidationException(errMsg, SSConstants.INVALID_DATA);
						}
					}
					else if("disableThrottles".equals(inputKey)) { //NO I18N
						String isEnable = ssData.get("disableThrottles").toString();
						if(!"no".equalsIgnoreCase(isEnable) && !"yes".equalsIgnoreCase(isEnable) && !"true".equalsIgnoreCase(isEnable) //NO I18N
								 && !"false".equalsIgnoreCase(isEnable) && !"".equals(isEnable) && !"null".equals(isEnable)) { //NO I18N
								 errMsg = bnd.getString("sdp.security.settings.api.invalid.data.err.msg", new Object[]{isEnable,inputKey});
								 throw new ValidationException(errMsg, SSConstants.INVALID_DATA);
						}
					}
					else if("removeExifMetadata".equals(inputKey)) { //NO I18N
						String isEnable = ssData.get("removeExifMetadata").toString();
						if(!"no".equalsIgnoreCase(isEnable) && !"yes".equalsIgnoreCase(isEnable) && !"true".equalsIgnoreCase(isEnable) //NO I18N
								 && !"false".equalsIgnoreCase(isEnable) && !"".equals(isEnable) && !"null".equals(isEnable)) { //NO I18N
								 errMsg = bnd.getString("sdp.security.settings.api.invalid.data.err.msg", new Object[]{isEnable,inputKey});
								 throw new ValidationException(errMsg, SSConstants.INVALID_DATA);
						}
					}
					else if("enablePushNotificationForURLAccessViolation".equals(inputKey)) {
						String isEnable = ssData.get("enablePushNotificationForURLAccessViolation").toString();
						if(!"no".equalsIgnoreCase(isEnable) && !"yes".equalsIgnoreCase(isEnable) && !"true".equalsIgnoreCase(isEnable) //NO I18N
								 && !"false".equalsIgnoreCase(isEnable) && !"".equals(isEnable) && !"null".equals(isEnable)) { //NO I18N
								 errMsg = bnd.getString("sdp.security.settings.api.invalid.data.err.msg", new Object[]{isEnable,inputKey});
								 throw new ValidationException(errMsg, SSConstants.INVALID_DATA);
						}
					}
					else if("secure_attachments".equals(inputKey)) {

						// Any change is refused while the password-protection schedule runs. This
						// check comes before the submitted value is read.
						if(AttachmentUtil.getInstance().isPasswordProtectedAttachmentScheduleRunning()) {

							errMsg = bnd.getString("sdp.admin.security.settings.secure.attachments.schedule.running.error.msg");
							throw new ValidationException(errMsg, SSConstants.OPERATION_NOT_SUPPORTED);
						
						}

						// getJSONObject throws when the value is not an object, which ends in
						// GENERAL_FAILURE.
						JSONObject secureAttachConfig = ssData.getJSONObject(inputKey);
						String isEnable = secureAttachConfig.getString("is_enabled"); //NO I18N
						if(!"no".equalsIgnoreCase(isEnable) && !"yes".equalsIgnoreCase(isEnable) && !"true".equalsIgnoreCase(isEnable) //NO I18N
								 && !"false".equalsIgnoreCase(isEnable) && !"".equals(isEnable) && !"null".equals(isEnable)) { //NO I18N
								 errMsg = bnd.getString("sdp.security.settings.api.invalid.data.err.msg", new Object[]{isEnable,inputKey});
								 throw new ValidationException(errMsg, SSConstants.INVALID_DATA);
						}

						// When the feature is off, the remaining checks for this key are skipped
						// and the loop moves to the next key.
						if (!"yes".equalsIgnoreCase(isEnable) && !"true".equalsIgnoreCase(isEnable)) {
							continue;
						}

						if(secureAttachConfig.has("authkey")){
							String securePassword = secureAttachConfig.getString("authkey");
							// The key arrives RSA-encrypted and is compared only after decryption.
							securePassword = SecurityUtil.getInstance().decryptDataWithRSA(securePassword);
							if ("".equals(securePassword)) {
								errMsg = bnd.getString("sdp.common.error.empty", new Object[]{ inputKey });
								throw new ValidationException(errMsg, SSConstants.INVALID_DATA);
							}

							// Resubmitting the current help desk password skips the password
							// policy and the length check. A new one must pass the login user's
							// policy and be at most 50 characters.
							if (!securePassword.equals(AttachmentUtil.getInstance().getSecurePasswordForHelpDesk())) {
								// validateForPasswordRule returns "success" or a localized
								// warning. The warning becomes this error's message.
								errMsg = validateForPasswordRule( ServiceDeskUtil.getInstance().getLoginName(), securePassword);
								if (!"success".equals(errMsg)){
									throw new ValidationException(errMsg, SSConstants.INVALID_DATA);
								}

								if(securePassword.length() > 50){
									errMsg = bnd.getString("sdp.pwdpolicy.max.length.warning",new Object[]{50});
									throw new ValidationException(errMsg, SSConstants.INVALID_DATA);
								}

							}
						}else{
							errMsg = bnd.getString("sdp.security.settings.api.invalid.data.err.msg", new Object[]{"authkey",inputKey});
		    				throw new ValidationException(errMsg, SSConstants.INVALID_DATA);
						}

					} else if("user_restricted_fields".equals(inputKey) && ServiceDeskUtil.getInstance().isAssetBuild()){ //NO I18N

						// Unlike other keys, this one is applied during validation. The settings
						// row is written here, before later keys are checked, so a later invalid
						// key still leaves it saved.
						JSONObject userRestrictedFields = ssData.getJSONObject(inputKey);
						String restrictionType = userRestrictedFields.getString("restriction_type"); //NO I18N
						JSONArray restrictedFields = userRestrictedFields.getJSONArray("restricted_fields"); //NO I18N

						handleAddOrUpdateOperationOfRestrictedFields(restrictionType, restrictedFields);
						
					}
				}
				else if(ssFields.contains(inputKey)){
					// Both ssFields entries are also in the SDOrgAdmin list, so this is their only
					// check, and their values are not examined.
					if (this.keysForSDOrgAdmin.contains(inputKey) && !ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin")) { //NO I18N
						throw new SDPAPIException(4002);
					}
				}
				else if(!skipList.contains(inputKey) && !ssFields.contains(inputKey)){
					// Any other key, including misspellings of known keys, fails with INVALID_KEY.
					throw new ValidationException(bnd.getString("sdp.security.settings.api.invalid.json.key.errmsg", new Object[]{inputKey}), SSConstants.INVALID_KEY);
				}
			}
			dto.statusCode = 200;
		    dto.message = "success";
		}catch(ValidationException ve){
	    	// Failures are reported through the dto rather than thrown, so callers must check
	    	// statusCode before applying anything.
	    	ve.printStackTrace();
	    	dto.statusCode = ve.getErrorCode();
            dto.message = ve.getMessage();
        }
        catch(Exception e){
            e.printStackTrace();
            dto.statusCode = SSConstants.GENERAL_FAILURE;
    		dto.message = e.getMessage();
        }
		return dto;
	}

    /**
     * restrictionType must be exactly "all", "include" or "exclude". Any other value, including
     * null, is rejected before any field is checked.
     */
    private void handleAddOrUpdateOperationOfRestrictedFields(String restrictionType, JSONArray restrictedFields) throws Exception{
        List<String> allowedRestrictedTypes = Arrays.asList("all", "include", "exclude");
        // The message is built before the check, so it is localized even when the type is valid.
        String restrictedTypeErrorMsg = ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg("sdp.security.settings.api.invalid.json.value.errmsg", new Object[]{"restriction_type"});
        if(!allowedRestrictedTypes.contains(restrictionType)){
            throw new ValidationException(restrictedTypeErrorMsg, SSConstants.INVALID_KEY.intValue());
        }
        addOrUpdateUserFieldSettingsEntry(restrictedFields, restrictionType);
    }

    private void addOrUpdateUserFieldSettingsEntry(JSONArray restrictedFieldsArray, String restrictedType) throws Exception{
        // The web-client flag is read here, but it changes only the message used for unknown
        // fields further down.
        Boolean fromWebClient = MDHThreadLocal.isRequestFromWeb();
        String restrictedFieldErrorMsg = ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg("sdp.security.settings.api.invalid.json.value.errmsg", new Object[]{"restricted_fields"});
        // "all" must come with no fields, while "include" and "exclude" need at least one. Both
        // cases fail with the same invalid-value error.
        if(!restrictedType.equals("all") && (restrictedFieldsArray == null || restrictedFieldsArray.length() == 0)){
            throw new ValidationException(restrictedFieldErrorMsg, SSConstants.INVALID_KEY.intValue());
        }
        if(restrictedType.equals("all") && (restrictedFieldsArray!=null && restrictedFieldsArray.length() != 0)){
            throw new ValidationException(restrictedFieldErrorMsg, SSConstants.INVALID_KEY.intValue());
        }
        // Web requests get a different message, but only for the unknown-field check below. The
        // two checks above keep the original message.
        if(fromWebClient){
            restrictedFieldErrorMsg = ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg("sdp.security.settings.api.technicians.contains.deleted.field");
        }
        // The configurable technician fields decide which names are accepted. A name not in this
        // map fails the whole request, and nothing is written.
        Map<String, String> allowedConfigurableFields = UserAPIUtil.getInstance().getConfigurableAPIKeysToDisplayName("techRestrictedFields");
        String restrictedFields = null;

        // For "all" the stored field list is null. Otherwise names are comma-joined in input
        // order, e.g. ["a","b"] becomes "a,b", and duplicates are kept.
        if(!restrictedType.equals("all")){
            restrictedFields = "";
            for(int idx = 0; idx < restrictedFieldsArray.length(); idx++){
                String restrictField = restrictedFieldsArray.getString(idx);
                if (!allowedConfigurableFields.containsKey(restrictField)) {
                	throw new ValidationException(restrictedFieldErrorMsg, SSConstants.INVALID_KEY.intValue());
                }
            	
                if(!restrictedFields.isEmpty()){
                    restrictedFields += ",";
                }
                restrictedFields += restrictField;
            }
        }

        // Looks for technician rows that have a non-null RESTRICTED_TYPE. Rows with a null type
        // are not found and cannot be updated.
        Criteria cri = new Criteria(Column.getColumn("UserFieldSettings", "RESTRICTED_TYPE"), null, QueryConstants.NOT_EQUAL);
        cri = cri.and(new Criteria(Column.getColumn("UserFieldSettings", "USER_TYPE"), "Technician", QueryConstants.EQUAL));
        DataObject dObj = DataAccessUtil.getInstance().get("UserFieldSettings", cri);
        // When no technician settings row is found a new one is inserted. Otherwise the first
        // found row is updated through its ID, so later calls overwrite rather than add.
        if(dObj != null && !dObj.containsTable("UserFieldSettings")){
            Row row = new Row("UserFieldSettings");
            row.set("RESTRICTED_FIELDS", restrictedFields);
            row.set("RESTRICTED_TYPE", restrictedType);
            row.set("USER_TYPE", "Technician");
            dObj.addRow(row);
            ResourcesUtil.getInstance().add(dObj);
            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Technician Field Restriction", "Technician Fields Restriction Added", "", 2, 1);
        }
        else {
            // Only the first row's ID is used, so any other matching rows stay untouched.
            Long userFieldSettingsId = (Long) dObj.getFirstValue("UserFieldSettings", "ID");
            UpdateQuery qry = new UpdateQueryImpl("UserFieldSettings");
            qry.setUpdateColumn("RESTRICTED_FIELDS", restrictedFields);
            qry.setUpdateColumn("RESTRICTED_TYPE", restrictedType);
            qry.setUpdateColumn("USER_TYPE", "Technician");
            qry.setCriteria(new Criteria(Column.getColumn("UserFieldSettings", "ID"), userFieldSettingsId, QueryConstants.EQUAL));
            ResourcesUtil.getInstance().update(qry);
            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Technician Field Restriction", "Technician Fields Restriction Updated", "", 2, 2);
        }
    }



    /**
     * Lines are joined without separators and tabs are removed before parsing. A missing file
     * throws, but a parse failure is printed and null is returned.
     */
    private JSONObject readSecuritySettingsAllowedValues() throws Exception{
        JSONObject jsonObj = null;
        // For example, with server.dir "/opt/app" the path is
        // "/opt/app/conf/securitysettings.json".
        String path = serverHome + separator + "conf" + separator + "securitysettings.json";
        File file = new File(path);
        if(!file.exists()){
            throw new Exception("File not found : " + file);
        }
        // FileReader decodes with the platform default charset, so non-ASCII text in the file
        // depends on the host setting.
        BufferedReader reader = new BufferedReader(new FileReader(file));
        try {
            String line = null;
            StringBuilder stringBuilder = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
            }
            String jsonText = stringBuilder.toString().replaceAll("\t","");
            // A parse failure leaves jsonObj null without throwing. The constructor carries on,
            // and readSecurityHeaders then fails inside its own catch and returns an empty map.
            jsonObj = new JSONObject(jsonText);
        }
        catch(Exception e){
            e.printStackTrace();
        }
        finally {
            reader.close();
        }
        return jsonObj;
    }

    private JSONObject readSecurityHeaders() throws Exception {
        // The map is keyed by header name with trimmed values. It becomes selectedResponseHeaders,
        // the baseline for header updates.
        JSONObject responseHeaders = new JSONObject();
        try {
            // Only headers named in the response_headers list of the allowed-values JSON are
            // returned, so securitySettingsAllowedValues must be loaded first. Any failure is
            // printed, and whatever was collected so far is returned.
            ArrayList allHeadersList = jsonArrayToArrayList(securitySettingsAllowedValues.getJSONObject("security_settings").getJSONArray("response_headers"));
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = docFactory.newDocumentBuilder();
            // Every DTD or external entity the file references resolves to the local file
            // localhost.dtd in the working directory. That file is created empty if it is absent,
            // so the declared DTD is never fetched.
            builder.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    try {
                        File dtdFile = new File("localhost.dtd");
                        dtdFile.createNewFile();
                        InputSource source = new InputSource(new FileInputStream("localhost.dtd"));
                        return source;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            });
            // A missing file throws into the catch below and gives an empty map, not a failed
            // constructor.
            File file = new File(serverHome + separator + "conf" + separator + "security-defaultresponseheaders.xml");
            if(!file.exists()){
                throw new Exception("File not found : " + file);
            }
            Document document = builder.parse(file);

            String headerName = null;
            String headerValue = null;
            // getElementsByTagName returns nested header elements too, such as those under a
            // coheader. They appear only if their name is in the allowed list.
            NodeList nodes = document.getElementsByTagName("header");
            for(int i=0; i< nodes.getLength(); i++ ){
                Element initNode = (Element) nodes.item(i);
                headerName = initNode.getAttribute("name").trim();
                if(allHeadersList.contains(headerName)) {
                    headerValue = initNode.getAttribute("value").trim();
                    responseHeaders.put(headerName, headerValue);
                }
            }
            // The cross-origin header is reported as the readable origin list when an
            // allowedOrigins regex exists. Otherwise its stored value, such as "trusted", is kept.
            // Only the first matching regex is used.
            if(responseHeaders.has("Access-Control-Allow-Origin")) {
                NodeList regNodes = document.getElementsByTagName("regex");
                for (int i = 0; i < regNodes.getLength(); i++) {
                    Element regex = (Element) regNodes.item(i);
                    if (regex.getAttribute("name").equals("allowedOrigins")) {
                        String val = regex.getAttribute("value").replaceAll("\\|", ",");
                        String[] specialChars = {".", "-", "/"};
                        for (int j = 0; j < specialChars.length; j++) {
                            // The pattern is a backslash followed by the escaped character, so
                            // only escaped ".", "-" and "/" lose their backslash.
                            val = val.replaceAll("\\\\\\" + specialChars[j], specialChars[j]);
                        }
                        responseHeaders.put("Access-Control-Allow-Origin", val);

                        return responseHeaders;
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return responseHeaders;
    }


    /**
     * inpHeaders may hold ADD, UPDATE and DELETE objects mapping header names to values. They are
     * applied in that order to one parsed document, which is then written back. Each change is
     * recorded in fieldDiffForAdvancedSettings, and exceptions are printed and rethrown.
     */
    private void addSecurityHeaders(JSONObject inpHeaders) throws Exception {
        try {
            JSONObject addObj = null, updateObj = null, delObj = null;
            // getJSONObject throws when one of these keys holds something other than an object.
            // That is caught below, printed and rethrown.
            if(inpHeaders.has("ADD")) addObj = inpHeaders.getJSONObject("ADD");
            if(inpHeaders.has("UPDATE")) updateObj = inpHeaders.getJSONObject("UPDATE");
            if(inpHeaders.has("DELETE")) delObj = inpHeaders.getJSONObject("DELETE");

            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = docFactory.newDocumentBuilder();
            builder.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    try {
                        File dtdFile = new File("localhost.dtd");
                        dtdFile.createNewFile();
                        InputSource source = new InputSource(new FileInputStream("localhost.dtd"));
                        return source;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            });
            File file = new File(serverHome + separator + "conf" + separator + "security-defaultresponseheaders.xml");
            // A missing file throws before any change, so global config and the file are both left
            // as they were.
            if(!file.exists()){
                throw new Exception("File not found : " + file);

            }
            Document document = builder.parse(file);
            // New headers are appended to the first default-response-headers element.
            Node node = document.getElementsByTagName("default-response-headers").item(0);

            String headerName = null;
            String headerValue = null;
            // nodes is a live list, so later loops see elements added or removed after this call.
            NodeList nodes = document.getElementsByTagName("header");

                if ( addObj != null && addObj.length() > 0) {
                    if (addObj.has("Access-Control-Allow-Origin")) {
                        String originsRegex = addObj.getString("Access-Control-Allow-Origin");
                        if (originsRegex.equals("trusted")) {
                            addObj.put("Access-Control-Allow-Origin", "trusted");
                        } else {
                            String[] specialChars = {".", "-", "/"};
                            for (int i = 0; i < specialChars.length; i++) {
                                originsRegex = originsRegex.replaceAll("\\" + specialChars[i], "\\\\" + specialChars[i]);
                            }
                            originsRegex = originsRegex.replaceAll(" ", "").replaceAll(",", "|");
                            Element headerNode = document.createElement("regex");
                            headerNode.setAttribute("name", "allowedOrigins");
                            headerNode.setAttribute("value", originsRegex);

                            // The regexes wrapper is created under the first security element the
                            // first time an origins regex is stored.
                            if (document.getElementsByTagName("regexes").getLength() <= 0) {
                                Element regexesNode = document.createElement("regexes");
                                regexesNode.appendChild(document.adoptNode(headerNode));
                                document.getElementsByTagName("security").item(0).appendChild(document.adoptNode(regexesNode));
                            } else
                                document.getElementsByTagName("regexes").item(0).appendChild(document.adoptNode(headerNode));

                            // The header element stores the regex name "allowedOrigins" as its
                            // value. The origin list itself lives in the regex element.
                            addObj.put("Access-Control-Allow-Origin", "allowedOrigins");
                        }
                        // Adding a cross-origin header also removes OPTIONS from the disabled HTTP
                        // methods. For example, "OPTIONS,TRACE" becomes ",TRACE" and then "TRACE",
                        // and "TRACE,OPTIONS" becomes "TRACE".
                        String disableMethods = GlobalConfigUtil.getInstance().getGlobalConfigValue("DISABLED_HTTP_METHODS", "SECURITY_SETTINGS");
                        if(disableMethods.contains("OPTIONS")) {
                            // getGlobalConfigValue is called without a default, so the stored
                            // value must exist for contains to run.
                            disableMethods = disableMethods.replaceAll("(,)?OPTIONS", "").replaceAll("^,", "");
                            GlobalConfigUtil.getInstance().updateGlobalConfigValue("DISABLED_HTTP_METHODS", "SECURITY_SETTINGS", disableMethods);
                        }
                    }
                    Iterator keyIterator = addObj.keys();
                    while (keyIterator.hasNext()) {
                        headerName = (String) keyIterator.next();
                        // Values are trimmed before they are written, and the diff records the
                        // trimmed value.
                        headerValue = addObj.getString(headerName).trim();
                        addToFieldDiff(fieldDiffForAdvancedSettings, "response_header", "", headerName + " added, Value :" + headerValue);
                        // Each added header becomes a header element with name and value
                        // attributes. It is created in this document and attached to the
                        // default-response-headers element below.
                        Element headerNode = document.createElement("header");
                        headerNode.setAttribute("name", headerName);
                        headerNode.setAttribute("value", headerValue);
                        if (headerName.equals("Access-Control-Allow-Origin")) {
                            // The cross-origin header carries nested companion headers: the
                            // allowed request headers, and a preflight cache age of 1728000
                            // seconds, which is 20 days.
                            Element coheader = document.createElement("coheader");
                            Element corsAllowedHeaders = document.createElement("header");
                            corsAllowedHeaders.setAttribute("name", "Access-Control-Allow-Headers");
                            corsAllowedHeaders.setAttribute("value", "authtoken, apiclient, portalid");
                            coheader.appendChild(corsAllowedHeaders);
                            Element corsCacheHeader = document.createElement("header");
                            corsCacheHeader.setAttribute("name", "Access-Control-Max-Age");
                            corsCacheHeader.setAttribute("value", "1728000");
                            coheader.appendChild(corsCacheHeader);
                            headerNode.appendChild(coheader);
                        }
                        node.appendChild(document.adoptNode(headerNode));
                    }
                }
                if (updateObj != null && updateObj.length() > 0) {
                    if (updateObj.has("Access-Control-Allow-Origin")) {
                        // "trusted" drops any stored origin regex. Any other value is escaped and
                        // joined the same way as in ADD.
                        String originsRegex = updateObj.getString("Access-Control-Allow-Origin");
                        if (originsRegex.equals("trusted")) {
                            updateObj.put("Access-Control-Allow-Origin", "trusted");
                            // Switching the origins to "trusted" drops the first allowedOrigins
                            // regex, so no origin list is kept.
                            NodeList regexNodes = document.getElementsByTagName("regex");
                            for (int i = 0; i < regexNodes.getLength(); i++) {
                                Element regNode = (Element) regexNodes.item(i);
                                if (regNode.getAttribute("name").equals("allowedOrigins")) {
                                    regNode.getParentNode().removeChild(regNode);
                                    break;
                                }
                            }
                        } else {
                            String[] specialChars = {".", "-", "/"};
                            for (int i = 0; i < specialChars.length; i++) {
                                originsRegex = originsRegex.replaceAll("\\" + specialChars[i], "\\\\" + specialChars[i]);
                            }
                            originsRegex = originsRegex.replaceAll(" ", "").replaceAll(",", "|");
                            // The first existing allowedOrigins regex is rewritten in place. A new
                            // one is created only when none exists.
                            boolean regexAlreadyAvailable = false;
                            NodeList regexNodes = document.getElementsByTagName("regex");
                            for (int i = 0; i < regexNodes.getLength(); i++) {
                                Element regNode = (Element) regexNodes.item(i);
                                if (regNode.getAttribute("name").equals("allowedOrigins")) {
                                    // Rewriting the value in place keeps the regex element's
                                    // position and its parent regexes element unchanged.
                                    regNode.setAttribute("value", originsRegex);
                                    regexAlreadyAvailable = true;
                                    break;
                                }
                            }
                            if (!regexAlreadyAvailable) {
                                Element headerNode = document.createElement("regex");
                                headerNode.setAttribute("name", "allowedOrigins");
                                headerNode.setAttribute("value", originsRegex);
                                if (document.getElementsByTagName("regexes").getLength() <= 0) {
                                    Element regexesNode = document.createElement("regexes");
                                    regexesNode.appendChild(document.adoptNode(headerNode));
                                    document.getElementsByTagName("security").item(0).appendChild(document.adoptNode(regexesNode));
                                } else
                                    document.getElementsByTagName("regexes").item(0).appendChild(document.adoptNode(headerNode));
                            }
                            updateObj.put("Access-Control-Allow-Origin", "allowedOrigins");
                        }
                    }
                    // nodes is a live list, so it also holds any headers just added by the ADD
                    // step, and an UPDATE entry can change their values too.
                    for (int i = 0; i < nodes.getLength(); i++) {
                        Element initNode = (Element) nodes.item(i);
                        headerName = initNode.getAttribute("name").trim();
                        if (updateObj != null && updateObj.has(headerName)) {
                            headerValue = updateObj.getString(headerName);
                            // The diff records the value as stored before the update and the value
                            // sent, with no trimming.
                            addToFieldDiff(fieldDiffForAdvancedSettings, "Response header : " + headerName, initNode.getAttribute("value"), headerValue);
                            initNode.setAttribute("value", headerValue);
                        }
                    }
                }
                if (delObj != null && delObj.length() > 0) {
                    // Headers are deleted from the live "header" list while it is being walked, so
                    // each removal shifts the next element into the current index and it gets
                    // skipped. This loop repeats full passes until every requested name has been
                    // removed from delObj, or a pass removes nothing.
                    while (delObj.length() > 0) {
                        int pendingBefore = delObj.length();
                        if (delObj.has("Access-Control-Allow-Origin")) {
                            NodeList regexNodes = document.getElementsByTagName("regex");
                            for (int i = 0; i < regexNodes.getLength(); i++) {
                                Element regNode = (Element) regexNodes.item(i);
                                if (regNode.getAttribute("name").equals("allowedOrigins")) {
                                    regNode.getParentNode().removeChild(regNode);
                                    break;
                                }
                            }
                            // Deleting the cross-origin header removes the origins regex and adds
                            // OPTIONS back to the disabled methods. This reverses what ADD did.
                            String disableMethods = GlobalConfigUtil.getInstance().getGlobalConfigValue("DISABLED_HTTP_METHODS", "SECURITY_SETTINGS", "");
                            if(!disableMethods.contains("OPTIONS")) {
                                if(!disableMethods.isEmpty()) disableMethods += ",";
                                disableMethods += "OPTIONS";
                                GlobalConfigUtil.getInstance().updateGlobalConfigValue("DISABLED_HTTP_METHODS", "SECURITY_SETTINGS", disableMethods);
                            }
                        }
                        for (int i = 0; i < nodes.getLength(); i++) {
                            Element initNode = (Element) nodes.item(i);
                            headerName = initNode.getAttribute("name").trim();
                            if (delObj != null && delObj.has(headerName)) {
                                addToFieldDiff(fieldDiffForAdvancedSettings, "response_header", "", headerName + " removed");
                                // Removing the element also removes any coheader nested inside it,
                                // such as the CORS companion headers.
                                initNode.getParentNode().removeChild(initNode);
                                delObj.remove(headerName);
                            }
                        }
                        if (delObj.length() == pendingBefore) {
                            break;
                        }
                    }
                }
            // A regexes wrapper left without any regex child is removed. Whitespace text nodes are
            // ignored when checking.
            int regexesLength = document.getElementsByTagName("regexes").getLength();
            if(regexesLength > 0) {
                Boolean hasChild = false;
                Node regexesElement = document.getElementsByTagName("regexes").item(0);
                NodeList regexesChildList = regexesElement.getChildNodes();
                for(int i = 0; i < regexesChildList.getLength(); i++) {
                    if(regexesChildList.item(i).getNodeName().trim().toLowerCase().equals("regex")) {
                        hasChild = true;
                        break;
                    }
                }
                if (!hasChild) {
                    regexesElement.getParentNode().removeChild(regexesElement);
                }
            }
            // The disable-safe-headers attribute lists whichever of these two headers no longer
            // has a header element. For example, with only X-Frame-Options left it becomes
            // "X-Content-Type-Options", and with neither it becomes
            // "X-Frame-Options,X-Content-Type-Options". The attribute is dropped when both are
            // present.
            ArrayList<String> defaultSafeheaders = new ArrayList<>();
            defaultSafeheaders.add("X-Frame-Options");
            defaultSafeheaders.add("X-Content-Type-Options");
            for(int i=0; i< nodes.getLength(); i++ ) {
                Element initNode = (Element) nodes.item(i);
                headerName = initNode.getAttribute("name").trim();
                //remove the allowed Safe headers from default
                if(defaultSafeheaders.contains(headerName)) defaultSafeheaders.remove(headerName);
            }
            if(defaultSafeheaders.size() > 0) {
                // ArrayList.toString gives "[a, b]". The brackets are cut and ", " becomes ",", so
                // the attribute lists names without spaces.
                String defaultSafeheadersStr = defaultSafeheaders.toString();
                ((Element)node).setAttribute("disable-safe-headers", defaultSafeheadersStr.substring(1, defaultSafeheadersStr.length()-1).replace(", ",","));
            }
            else{
                ((Element)node).removeAttribute("disable-safe-headers");
            }
            // Edits reach the XML file only here, so an exception in any earlier step leaves the
            // file unchanged.
            writeToFile(document,file);

        }catch (Exception e){
            e.printStackTrace();
            throw e;
        }

    }

    /**
     * Opening the FileWriter truncates the file before the transform runs. Transform errors are
     * printed, not rethrown, and the writer is always flushed and closed.
     */
    private void writeToFile(Document document, File writeFile) throws Exception{

        // FileWriter encodes with the platform default charset. If this constructor throws, the
        // method ends before any transform runs.
        FileWriter writer = new FileWriter(writeFile);

        try {
            TransformerFactory fac = TransformerFactory.newInstance();
            // An empty string forbids every protocol for external DTD and stylesheet access during
            // the transform.
            fac.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            fac.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
            Transformer trans = fac.newTransformer();
            trans.setOutputProperty(OutputKeys.INDENT, "yes");
            // Only the root element is serialized, so nodes outside it, such as a DOCTYPE or
            // top-level comments, are not written back.
            DOMSource domSource = new DOMSource(document.getDocumentElement());
            StreamResult streamResult = new StreamResult(writer);
            // If the transform fails partway, the file stays truncated or partly written, because
            // errors are only printed.
            trans.transform(domSource, streamResult);

        }catch (Exception e){
            e.printStackTrace();
        }finally {
            if(writer != null) {
                try {
                    writer.flush();
                    writer.close();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Rewrites sslEnabledProtocols and ciphers in server.xml. Parse or write errors are printed
     * and swallowed, so the caller cannot tell whether the file changed.
     */
    private void updateTlsCiphers(String tls, String ciphers) throws Exception {

        try {

            // Uses the same server.xml and the same Connector match as readServerTLSCiphersConfig,
            // so what is written here is what that method reads back.
            String filePath = serverHome+ separator + "conf" + separator + "server.xml";
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            File file = new File(filePath);
            // The parser comes from VulnerabilityUtil, which is given the factory before parsing.
            Document document = VulnerabilityUtil.getInstance().applyXXEFix(factory).parse(file);

            // Both diffs are recorded with an empty old value, even if no Connector below matches.
            addToFieldDiff(fieldDiffForGeneralSettings,"tls","",tls);
            addToFieldDiff(fieldDiffForGeneralSettings,"ciphers","",ciphers);

            Element rootElement = document.getDocumentElement();
            NodeList nodeList = rootElement.getElementsByTagName("Connector");
            for(int i = 0; i < nodeList.getLength(); i++) {
                Element prop = (Element) nodeList.item(i);
                // Only a Connector that has ciphers and sslEnabledProtocols and uses this protocol
                // class is touched. Every other Connector is left as it is.
                if (prop.hasAttribute("ciphers") && prop.hasAttribute("sslEnabledProtocols") && prop.hasAttribute("protocol") && "com.calvodex.servicedesk.protocol.ExtendedHttp11Protocol".equals(prop.getAttribute("protocol"))) {
                    // For example, tls "TLSv1.2,TLSv1.3" is written as
                    // sslEnabledProtocols="TLSv1.2,TLSv1.3", replacing the whole previous list.
                    prop.setAttribute("sslEnabledProtocols", tls);
                    prop.setAttribute("ciphers", ciphers);
                }
            }

            writeToFile(document, file);

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Applies port, scheme and TLS/cipher changes. Every change here takes effect only after a
     * restart, which is flagged through old_server_config.properties and SUCCESS_AND_WARNING.
     */
    private DataTransferObject setProtocolConfig(DataTransferObject dto, JSONObject inputJson) throws Exception {

        try {

            // Both old values come from serverConfiguration as loaded at construction. After a
            // change that has not yet taken effect, a new instance may already see the values the
            // script wrote.
            int oldServerPort = getWebServerPort();
            int webServerPort = 0;
            String oldScheme = getRequestScheme();
            String scheme = null;

            if(inputJson.has("port")) {
                // getInt accepts a JSON number or numeric text, so "8443" is taken as 8443.
                Integer strWebPort = inputJson.getInt("port");
                if (strWebPort == null) {
                    webServerPort = oldServerPort;
                } else {
                    webServerPort = strWebPort;
                }
            }else{
                webServerPort = oldServerPort;
            }

            if(inputJson.has("protocol")) {
                scheme = inputJson.getString("protocol");
                // An empty string or the literal "null" from the client keeps the current scheme.
                if ("".equals(scheme) || "null".equals(scheme)) {
                    scheme = oldScheme;
                }
            }else{
                scheme = oldScheme;
            }
            
            // Objects.equals lets a null old scheme compare without throwing. A scheme change
            // alone, with the same port, still runs the script.
            if (webServerPort != oldServerPort || !Objects.equals(scheme, oldScheme)) {
                // The script's failures are logged and swallowed, so the diffs and properties
                // below are recorded even when the script failed.
                invokeChangeWebServerPort(webServerPort, scheme);
                if (webServerPort != oldServerPort) {
                    addToFieldDiff(fieldDiffForGeneralSettings,"server_port", String.valueOf(oldServerPort), String.valueOf(webServerPort));
                }
                if (!Objects.equals(scheme, oldScheme)) {
                    addToFieldDiff(fieldDiffForGeneralSettings,"sever_protocol",oldScheme,scheme);
                }
                // The properties file keeps the values the running server started with. They are
                // written only on the first change, so later edits keep the original pair. For
                // example, on 8080/http, changing to 8443/https stores WebPort=8080 and
                // RequestScheme=http.
                if (getPropertyValue("WebPort") == null) {
                    Map<String, String> serverDetails = new HashMap<>();
                    serverDetails.put("WebPort", Integer.toString(oldServerPort));
                    // An unreadable scheme is not written: a null value would fail the write.
                    if (oldScheme != null) {
                        serverDetails.put("RequestScheme", oldScheme);
                    }
                    writeServerDetailsInProp(serverDetails);
                    dto.statusCode = SSConstants.SUCCESS_AND_WARNING;
                } else if (Integer.valueOf(getPropertyValue("WebPort")).equals(webServerPort) && Objects.equals(getPropertyValue("RequestScheme"), scheme)) {

                    ArrayList deleteAttr = new ArrayList();
                    deleteAttr.add("WebPort");
                    deleteAttr.add("RequestScheme");
                    removeAttributeFromRestartProperties(deleteAttr);
                }
            }

            // Only exact lowercase "https" reaches the TLS and cipher update. Without both list
            // keys, server.xml is not touched.
            if("https".equals(scheme)){
                if(inputJson.has("supported_tls") && inputJson.has("supported_ciphers")) {
                    JSONArray tls_list = inputJson.getJSONArray("supported_tls");
                    JSONArray ciphers_list = inputJson.getJSONArray("supported_ciphers");
                    boolean isChanged = Boolean.FALSE;
                    // A switch from http to https always rewrites TLS and ciphers, because
                    // server.xml values were not in effect under http.
                    if(!scheme.equals(oldScheme)) {
                        isChanged = Boolean.TRUE;
                    } else{
                        // hasChangesInServerConfig returns false on any error, so an unreadable
                        // server.xml means no rewrite.
                        isChanged = hasChangesInServerConfig(jsonArrayToArrayList(tls_list), jsonArrayToArrayList(ciphers_list));
                    }
                    if(isChanged) {
                        // join() quotes each element, so quotes are stripped.
                        // ["TLSv1.2","TLSv1.3"] becomes TLSv1.2,TLSv1.3.
                        updateTlsCiphers(tls_list.join(",").replaceAll("\"", ""), ciphers_list.join(",").replaceAll("\"", ""));
                        // The marker is written once and never cleared here, so any later TLS edit
                        // still counts as pending.
                        if (getPropertyValue("ModifyTLSandCiphers") == null) {
                            Map<String, String> map = new HashMap<>();
                            map.put("ModifyTLSandCiphers", "true");
                            writeServerDetailsInProp(map);
                            dto.statusCode = SSConstants.SUCCESS_AND_WARNING;
                        }
                    }
                }
            }

            // The same dto that was passed in is returned, with its status possibly raised.
            return dto;

        }catch (Exception e){
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Only names in the allowed lists are compared, so values outside them never count as a
     * change. An empty input list skips its check. Any error, including missing supported_tls or
     * supported_ciphers keys, yields false.
     */
    private boolean hasChangesInServerConfig(ArrayList tls_list, ArrayList ciphers_list) throws Exception {
        try {

            JSONObject ssObj = securitySettingsAllowedValues.getJSONObject("security_settings");
            JSONArray allowedTls = ssObj.getJSONObject("tls_and_ciphers").getJSONArray("tls_version");
            JSONArray allowedCiphers = ssObj.getJSONObject("tls_and_ciphers").getJSONArray("ciphers");

            // Under http this returns the default lists from securitysettings.json. Otherwise it
            // returns the lists read from server.xml.
            JSONObject serverDetails = readServerTLSCiphersConfig(new JSONObject());

            ArrayList selectedTls = jsonArrayToArrayList(serverDetails.getJSONArray("supported_tls"));
            ArrayList selectedCiphers = jsonArrayToArrayList(serverDetails.getJSONArray("supported_ciphers"));

            // For example, with allowed [TLSv1.2, TLSv1.3], selected [TLSv1.2] and input [TLSv1.2,
            // TLSv1.3], TLSv1.3 is in the input but not selected, so this returns true.
            if(tls_list.size() > 0) {
                String tlsName = null;
                for (int i = 0; i < allowedTls.length(); i++) {
                    tlsName = allowedTls.getString(i);
                    if (tls_list.contains(tlsName) && !selectedTls.contains(tlsName)) {
                        return true;
                    } else if (!tls_list.contains(tlsName) && selectedTls.contains(tlsName)) {
                        return true;
                    }
                }
            }

            if(ciphers_list.size() > 0) {
                String ciphers = null;
                for (int i = 0; i < allowedCiphers.length(); i++) {
                    ciphers = allowedCiphers.getString(i);
                    if (ciphers_list.contains(ciphers) && !selectedCiphers.contains(ciphers)) {
                        return true;
                    } else if (!ciphers_list.contains(ciphers) && selectedCiphers.contains(ciphers)) {
                        return true;
                    }
                }
            }
            return false;

        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Stops at the first element that getString rejects and keeps the elements converted before
     * it.
     */
    private ArrayList jsonArrayToArrayList(JSONArray array) throws Exception {
        // The raw list holds Strings. Callers use it only for contains checks.
        ArrayList list = new ArrayList();
        try{
            for (int i=0; i<array.length(); i++) {
                list.add(array.getString(i));
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Reads port and protocol from TrayIconInfo.xml. The last SDP-PROPERTIES element wins, and an
     * absent attribute gives "". A missing or unreadable file gives an empty object.
     */
    private JSONObject readServerConfig() throws Exception {

        JSONObject serverDetails = new JSONObject();
        try{

            // For example, with server.dir "/opt/app" the file read is
            // "/opt/app/conf/TrayIconInfo.xml".
            File file = new File(serverHome+ separator + "conf" + separator + "TrayIconInfo.xml");
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            Document document = VulnerabilityUtil.getInstance().applyXXEFix(factory).parse(file);
            Element rootElement = document.getDocumentElement();
            NodeList nodeList = rootElement.getElementsByTagName("SDP-PROPERTIES");
            for(int i = 0; i < nodeList.getLength(); i++) {
                Element prop = (Element) nodeList.item(i);
                // Both values are stored as the raw attribute text. getWebServerPort later
                // converts the port.
                serverDetails.put("port", prop.getAttribute("WebPort"));
                serverDetails.put("protocol", prop.getAttribute("RequestScheme"));
            }

        }catch (Exception e){
            e.printStackTrace();
        }
        return serverDetails;
    }

    /**
     * Fills the given object. Under http it uses the default TLS and cipher lists, otherwise the
     * matching server.xml Connector. If no Connector matches, the TLS and cipher keys stay absent.
     * selfSigned is "false" only for HTTPS with a certificate that is not self-signed, and it is
     * absent when readServerXMLFile returns null.
     */
    public JSONObject readServerTLSCiphersConfig(JSONObject serverDetails) throws Exception {

        try{

            // The scheme comes from serverConfiguration, so it is the protocol as read at
            // construction.
            if("http".equals(getRequestScheme())){
                JSONObject ssObj = securitySettingsAllowedValues.getJSONObject("security_settings");
                JSONObject defaultValues = ssObj.getJSONObject("default_values");
                serverDetails.put("supported_tls",defaultValues.getJSONArray("tls_version"));
                serverDetails.put("supported_ciphers",defaultValues.getJSONArray("ciphers"));
            }else {
                String filePath = serverHome+ separator + "conf" + separator + "server.xml";
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                File file = new File(filePath);
                org.w3c.dom.Document document = VulnerabilityUtil.getInstance().applyXXEFix(factory).parse(file);
                Element rootElement = document.getDocumentElement();
                NodeList nodeList = rootElement.getElementsByTagName("Connector");
                for (int i = 0; i < nodeList.getLength(); i++) {
                    Element prop = (Element) nodeList.item(i);
                    if (prop.hasAttribute("ciphers") && prop.hasAttribute("sslEnabledProtocols") && prop.hasAttribute("protocol") && "com.calvodex.servicedesk.protocol.ExtendedHttp11Protocol".equals(prop.getAttribute("protocol"))) {
                        // The split does no trimming. "TLSv1.2, TLSv1.3" yields " TLSv1.3" with a
                        // leading space.
                        serverDetails.put("supported_tls", new JSONArray(prop.getAttribute("sslEnabledProtocols").split(",")));
                        serverDetails.put("supported_ciphers", new JSONArray(prop.getAttribute("ciphers").split(",")));
                    }
                }

                // readServerXMLFile returning null leaves selfSigned unset, and the rest of the
                // object is still returned.
                HashMap<String, String> serverXMLProperties = ImportSSLUtil.getInstance().readServerXMLFile();
                if (serverXMLProperties != null) {
                    JSONObject summaryJSON = ImportSSLUtil.getInstance().getSummaryInformation(serverXMLProperties);
                    // getBoolean throws when the summary lacks either key. The catch below then
                    // returns the object without selfSigned.
                    if (summaryJSON.getBoolean("isHTTPS") && !summaryJSON.getBoolean("isSelfSigned")) {
                        logger.log(Level.INFO, "selfsigned set false");
                        serverDetails.put("selfSigned", "false");
                    } else {
                        logger.log(Level.INFO, "selfsigned is set true");
                        serverDetails.put("selfSigned", "true");
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return serverDetails;
    }

    /**
     * Returns 0 if serverConfiguration is missing or has no readable port.
     */
    private int getWebServerPort() throws Exception {
        int port = 0;
        try {
            // getInt converts numeric text, so "8080" gives 8080. An empty string or a missing key
            // throws, and 0 is returned.
            port = serverConfiguration.getInt("port");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return port;
    }

    /**
     * Returns null if serverConfiguration is missing or has no readable protocol.
     */
    public String getRequestScheme() throws Exception {
        String scheme = null;
        try {
            // For example, "https" from TrayIconInfo.xml is returned as is. An empty attribute
            // gives "", not null.
            scheme = serverConfiguration.getString("protocol");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return scheme;
    }

    /**
     * Returns null when the file is absent, the key is absent or the file cannot be read.
     */
    public String getPropertyValue(String propName) throws Exception {

        String propVal = null;
        Properties prop = new Properties();
        InputStream input = null;
        try {
            // This reads serverHome/bin, while isRestartServerRequired looks in the working
            // directory. They refer to the same file only when the process runs from bin.
            File file = new File(serverHome + separator + "bin" + separator + "old_server_config.properties");
            if(!file.exists()){
                return propVal;
            }
            input = new FileInputStream(file);
            // Properties.load treats backslashes as escapes, so stored values are read back with
            // escapes applied.
            prop.load(input);
            propVal = prop.getProperty(propName);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return propVal;
    }

    /**
     * Returns null only when the file is absent. A load failure gives an empty key set.
     */
    public Set<Object> getAllPropertyValuesOfOldServerConfig() throws Exception {

        Properties prop = new Properties();
        InputStream input = null;
        try {
            File file = new File(serverHome + separator + "bin" + separator + "old_server_config.properties");
            if(!file.exists()){
                return null;
            }
            input = new FileInputStream(file);
            prop.load(input);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // The key set is backed by the Properties object. It is a view, not a separate copy.
        return prop.keySet();
    }

    /**
     * The merged file is written by hand, without Properties.store escaping. New entries come
     * first and existing ones after. If a key is both new and existing, both lines are kept and
     * Properties.load takes the later, existing value. Callers here write a key only when it is
     * absent.
     */
    public void writeServerDetailsInProp(Map map) throws Exception {

        Properties prop = new Properties();
        OutputStream output = null;
        File file = null;
        try {

            // A missing file is created empty first, so the load step is skipped and only the new
            // entries are written.
            file = new File(serverHome + separator + "bin" + separator + "old_server_config.properties");
            if(!file.exists()){
                file.createNewFile();
            }else{
                InputStream input = null;
                try {
                    input = new FileInputStream(file);
                    prop.load(input);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (input != null) {
                        try {
                            input.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // The file is reopened for writing only after its old contents were loaded into prop,
            // since opening it truncates the file.
            output = new FileOutputStream(file);
            StringBuffer sb = new StringBuffer();

            for(Object name : map.keySet()){
                // Each entry is written as key=value with no escaping. A value holding a backslash
                // or a line break reads back differently through Properties.load.
                sb.append(name.toString()+"="+map.get(name).toString());
                sb.append("\n");
            }
            
            // Existing entries are written after the new ones, so a key present in both appears
            // twice and the later line wins on load.
            for(Object propName : prop.stringPropertyNames()){
                sb.append(propName.toString()+"="+ prop.getProperty(propName.toString()));
                sb.append("\n");
            }
            // getBytes uses the platform default charset.
            output.write(sb.toString().getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(output != null){
                try {
                    output.flush();
                    output.close();
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Drops the listed keys and rewrites the rest. If the file is missing or unreadable, prop
     * stays empty, so an empty file is written and then deleted.
     */
    public void removeAttributeFromRestartProperties(ArrayList attributeList) throws Exception {
        
        Properties prop = new Properties();
        OutputStream output = null;
        File file = null;
        try {

            // The same bin path as writeServerDetailsInProp and getPropertyValue.
            file = new File(serverHome + separator + "bin" + separator + "old_server_config.properties");
            
            InputStream input = null;
            try {
                input = new FileInputStream(file);
                prop.load(input);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // Opening the stream truncates the file. The entries that are kept come only from the
            // load above.
            output = new FileOutputStream(file);
            StringBuffer sb = new StringBuffer();
            
            for(Object name : attributeList){
                if(prop.containsKey(name)) {
                    // Keys not present are ignored, so removing an absent attribute just rewrites
                    // the file as it was.
                    prop.remove(name.toString());
                }
            }

            for(Object propName : prop.stringPropertyNames()){
                sb.append(propName.toString()+"="+ prop.getProperty(propName.toString()));
                sb.append("\n");
            }
            output.write(sb.toString().getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(output != null){
                try {
                    output.flush();
                    output.close();
                    // no pending restart settings left, so drop the file
                    if(file != null){
                        if(prop.isEmpty()){
                            file.delete();
                        }
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Any existing old_server_config.properties in the working directory means a restart is
     * pending. Its contents are not checked.
     */
    public static boolean isRestartServerRequired() throws Exception {

        try {
            // For example, with user.dir "/opt/app/bin" this checks
            // "/opt/app/bin/old_server_config.properties".
            File file = new File(System.getProperty("user.dir") + File.separator + "old_server_config.properties");
            if(file.exists()) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;

    }

	/**
	 * Writes the limit and unlock interval, then records diffs, clears caches, and stores the lock
	 * mode, message and notification flags in global config. Every exception is printed and
	 * swallowed, so writes made before a failure stay in place.
	 */
	private void updateBadLoginConfiguration(int attempt, int unlockTime, String lockedMessage, boolean emailNotify,
			boolean techSpaceNotify, String isUserBasedLock) throws Exception
	{
		try	{
			// One LoginUtil instance is used for reading the old unlock interval and the old lock
			// mode, and for clearing caches.
			LoginUtil loginUtilObj = new LoginUtil();
			// Old values are read before the updates below, so the changes can be recorded as
			// diffs.
			int old_unlockTime =  loginUtilObj.getUnlockIntervalTime();
			DataObject dObj  = DataAccessUtil.getInstance().get("AaaAccAdminProfile",new Criteria(Column.getColumn("AaaAccAdminProfile", "ACCOUNTPROFILE_ID"), 2L, QueryConstants.EQUAL));
			// This assumes the profile row with id 2 exists; the updates below target the same
			// row.
			int oldAttempt =  (Integer) dObj.getFirstRow("AaaAccAdminProfile").get("ALLOWED_BADLOGIN");

			UpdateQuery uquery = new UpdateQueryImpl("AaaAccAdminProfile");
			uquery.setCriteria(new Criteria(Column.getColumn("AaaAccAdminProfile", "ACCOUNTPROFILE_ID"),2L, QueryConstants.EQUAL));
			// For example, attempt 5 writes ALLOWED_BADLOGIN=5, and unlockTime 30 writes
			// UPDATE_INTERVAL=30 just below. Disabling writes -1 to both.
			uquery.setUpdateColumn("ALLOWED_BADLOGIN", attempt);
			ResourcesUtil.getInstance().update(uquery);

			uquery = new UpdateQueryImpl("AaaPasswordProfile");
			uquery.setCriteria(new Criteria(Column.getColumn("AaaPasswordProfile", "PASSWDPROFILE_ID"),2L, QueryConstants.EQUAL));
			uquery.setUpdateColumn("UPDATE_INTERVAL", unlockTime);

			ResourcesUtil.getInstance().update(uquery);

			// Only raising the limit calls this, which clears IS_CAPTCHA_AUTH_ENABLED on locked
			// rows that have it set.
			if(oldAttempt < attempt){
				increaseNoOfAttempt();
			}
			// Switching on user-based locking calls disableCaptchaAuthFoLockedUsers on every
			// request that sends "true", not only when the mode changes.
			if("true".equals(isUserBasedLock) ){
				disableCaptchaAuthFoLockedUsers();
			}
			

			// isAccountLockUserBased is read before IS_ACCOUNT_LOCK_USER_BASED is written further
			// down, so it still reports the old mode. The write must stay after these comparisons.
			if(oldAttempt != attempt || old_unlockTime != unlockTime || !(isUserBasedLock.equals(loginUtilObj.isAccountLockUserBased().toString())))
			{	
				if(!isUserBasedLock.equals(loginUtilObj.isAccountLockUserBased().toString()))
				{
					if("true".equals(isUserBasedLock)) {
						addToFieldDiff(fieldDiffForGeneralSettings,"user_based_lock","false","true");
						addToFieldDiff(fieldDiffForGeneralSettings,"ip_based_lock","true","false");
					}
					else {
						addToFieldDiff(fieldDiffForGeneralSettings,"user_based_lock","true","false");
						addToFieldDiff(fieldDiffForGeneralSettings,"ip_based_lock","false","true");
					}
				}
				// Cached bad-login counts and captcha text are dropped whenever the limit, the
				// unlock time or the lock mode changes.
				loginUtilObj.removeAllremoveBadLoginCountForInvalidUserFromCache();
				loginUtilObj.removeAllCaptchaTextFromCache();
			}
			// The lock mode is stored on every call, whether or not it changed.
			GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("IS_ACCOUNT_LOCK_USER_BASED" , "SECURITY_SETTINGS", isUserBasedLock);
			boolean isbadLoginEnabled = Boolean.TRUE;
			// Lock settings count as configured only when both values are positive. Zero or a
			// negative value in either turns locking off and clears existing locks.
			if(attempt > 0 && unlockTime > 0){
				if(! "true".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_BAD_LOGIN_CONFIGURED", "SECURITY_SETTINGS")))
				{
					addToFieldDiff(fieldDiffForGeneralSettings,"bad_login_configured","false","true");
				}
				if(oldAttempt != attempt)
				{
					// The old value is a bare number and the new one has a unit, for example "3"
					// to "5 attempts".
					addToFieldDiff(fieldDiffForGeneralSettings,"noofattempt_for_user",String.valueOf(oldAttempt),String.valueOf(attempt)+" attempts");
				}
				if(old_unlockTime != unlockTime)
				{
					addToFieldDiff(fieldDiffForGeneralSettings,"unlock_time_for_lockeduser",String.valueOf(old_unlockTime),String.valueOf(unlockTime)+" minutes");
				}
				GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("IS_BAD_LOGIN_CONFIGURED" , "SECURITY_SETTINGS", "true");
			}
			else
			{
				if(! "false".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_BAD_LOGIN_CONFIGURED", "SECURITY_SETTINGS")))
				{
					// isbadLoginEnabled becomes false only when the stored flag was not already
					// "false". Only then are the message and notification diffs below suppressed.
					isbadLoginEnabled = Boolean.FALSE;
					addToFieldDiff(fieldDiffForGeneralSettings,"bad_login_configured","true","false");
				}
				GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("IS_BAD_LOGIN_CONFIGURED" , "SECURITY_SETTINGS", "false");
				// A null criteria reads every lock row, and their ids are used only to delete the
				// matching technician notifications.
				DataObject dObject = DataAccessUtil.getInstance().get("LockedAccountDetails", (Criteria) null);
				Iterator it = null;
				Row rowObj = null;
				ArrayList lockIds = new ArrayList();
				if(dObject.containsTable("LockedAccountDetails")){
					it = dObject.getRows("LockedAccountDetails");
					while(it.hasNext()){
						rowObj = (Row) it.next();
						lockIds.add((Long) rowObj.get("LOCK_ID"));
					}
				}
				if(lockIds.size() > 0){
					// Notifications are deleted before the lock rows. If this call throws, the
					// catch skips the lock and status deletes.
					deleteAccountLockTechnicianNotification(lockIds);
					// Comparator 1 against null matches every row. This clears all lock records
					// and all bad-login statuses, not just the ones collected above.
					DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("LockedAccountDetails", "LOCK_ID"), null, QueryConstants.NOT_EQUAL));
					DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("AaaAccBadLoginStatus", "ACCOUNT_ID"), null, QueryConstants.NOT_EQUAL));
				}
			}
			String oldLockedMsg = GlobalConfigUtil.getInstance().getGlobalConfigValue("ACCOUNT_LOCKED_INFO_MESSAGE", "SECURITY_SETTINGS");
			// The comparison ignores case. No diff is recorded while no old message is stored.
			if(isbadLoginEnabled && oldLockedMsg!=null && !oldLockedMsg.equalsIgnoreCase(lockedMessage))
			{	
				addToFieldDiff(fieldDiffForGeneralSettings,"locked_message",oldLockedMsg,lockedMessage);
			}
			String oldEmailNotify = GlobalConfigUtil.getInstance().getGlobalConfigValue("EMAIL_NOTIFICATION", "SECURITY_SETTINGS");
			if(isbadLoginEnabled && oldEmailNotify!=null && !oldEmailNotify.equalsIgnoreCase(Boolean.toString(emailNotify)))
			{	
				if("true".equalsIgnoreCase(oldEmailNotify))
				{
					addToFieldDiff(fieldDiffForGeneralSettings,"email_for_lockeduser","true","false");
				}
				else
				{
					addToFieldDiff(fieldDiffForGeneralSettings,"email_for_lockeduser","false","true");
				}
			}
			String oldTechspaceNotify = GlobalConfigUtil.getInstance().getGlobalConfigValue("TECHNICIAN_SPACE_NOTIFICATION", "SECURITY_SETTINGS");
			if(isbadLoginEnabled && oldTechspaceNotify!=null && !oldTechspaceNotify.equalsIgnoreCase(Boolean.toString(techSpaceNotify)))
			{
				if("true".equalsIgnoreCase(oldTechspaceNotify))
				{
					addToFieldDiff(fieldDiffForGeneralSettings,"tech_notification_lockeduser","true","false");
				}
				else
				{
					addToFieldDiff(fieldDiffForGeneralSettings,"tech_notification_lockeduser","false","true");
				}
			}
			GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("ACCOUNT_LOCKED_INFO_MESSAGE" , "SECURITY_SETTINGS", lockedMessage);
			GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("EMAIL_NOTIFICATION" , "SECURITY_SETTINGS", Boolean.toString(emailNotify));
			GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("TECHNICIAN_SPACE_NOTIFICATION" , "SECURITY_SETTINGS", Boolean.toString(techSpaceNotify));

		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Turns IS_CAPTCHA_AUTH_ENABLED off on every LockedAccountDetails row that has it on, then
	 * writes all those rows back in one update.
	 */
	private void increaseNoOfAttempt() throws Exception{
		try{
			// Only rows with captcha auth on are read, and the whole DataObject is saved back
			// once.
			DataObject dObject = DataAccessUtil.getInstance().get("LockedAccountDetails",
					new Criteria(Column.getColumn("LockedAccountDetails", "IS_CAPTCHA_AUTH_ENABLED"), Boolean.TRUE, QueryConstants.EQUAL));
			if(dObject.containsTable("LockedAccountDetails")){
				Row accountRow = null;
				Iterator it = dObject.getRows("LockedAccountDetails");
				while (it.hasNext()) {
					accountRow = (Row) it.next();
					if((Boolean) accountRow.get("IS_CAPTCHA_AUTH_ENABLED")) {
						accountRow.set("IS_CAPTCHA_AUTH_ENABLED", Boolean.FALSE);
						dObject.updateRow(accountRow);
					}
				}
				// A single update call persists every row changed in the loop.
				DataAccessUtil.getInstance().update(dObject);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}


	/**
	 * Brings the NotifyLockedAccountTo table in line with the given technicians. A null or empty
	 * array deletes every row.
	 */
	private void updateNotifyTechnicianDetails(JSONArray notifyTechniciansArray) throws Exception{
		try{


			if(notifyTechniciansArray == null || notifyTechniciansArray.length()<= 0){
				DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("NotifyLockedAccountTo", "TECHNICIANID"), null, QueryConstants.NOT_EQUAL));
			}
			else{

				ArrayList<Long> existingNotifyTechnicianList = new ArrayList<Long>();
				Row rowObj = null;
				// Reads every stored recipient id. The sync below compares them with the ids from
				// the request.
				DataObject dObject = DataAccessUtil.getInstance().get("NotifyLockedAccountTo", (Criteria) null);
				if(dObject.containsTable("NotifyLockedAccountTo")){
					rowObj =  null;
					Iterator it = dObject.getRows("NotifyLockedAccountTo");
					while(it.hasNext()){
						rowObj = (Row) it.next();
						existingNotifyTechnicianList.add((Long) rowObj.get("TECHNICIANID"));
					}
				}	
				JSONObject techDetails = null;
				ArrayList<Long> inputNotifyTechnicianList = new ArrayList<Long>();
				for(int i=0; i<notifyTechniciansArray.length(); i++){
					techDetails = notifyTechniciansArray.getJSONObject(i);
					// getJSONObject throws on an entry that is not an object. Entries without "id"
					// are skipped.
					if(techDetails.has("id")){
						// Ids are read with getInt and widened to Long.
						inputNotifyTechnicianList.add(Long.valueOf(techDetails.getInt("id")));
					}
				}
				ArrayList<Long> addObj = new ArrayList<Long>();
				ArrayList<Long> delObj = new ArrayList<Long>();
				Long techId = null;
				Long existingTechId = null;

				// For example, stored [1,2] with input [2,3] gives addObj [3] and delObj [1], so
				// the table ends as [2,3].
				for(int j=0; j<inputNotifyTechnicianList.size(); j++){
					techId = inputNotifyTechnicianList.get(j);
					for(int k=0; k<existingNotifyTechnicianList.size(); k++){
						existingTechId = Long.valueOf(existingNotifyTechnicianList.get(k).toString());
						if(! (addObj.contains(techId) || existingNotifyTechnicianList.contains(techId))){
							addObj.add(techId);
						}
						// Deletions are found only inside the input loop. If no input entry
						// carries an "id", nothing is removed.
						if( ! (delObj.contains(existingTechId) || inputNotifyTechnicianList.contains(existingTechId))){
							delObj.add(existingTechId);
						}
					}
					// When no technicians are stored yet, the inner loop never runs, so new ids
					// are added only by this check.
					if(! (addObj.contains(techId) || existingNotifyTechnicianList.contains(techId))){
						addObj.add(techId);
					}
				}
				if(addObj.size() > 0){
					// New recipients are added in one batch through a fresh DataObject.
					dObject = DataAccessUtil.getInstance().constructDataObject();
					for(int k=0; k<addObj.size(); k++){
						techId = addObj.get(k);
						rowObj = new Row("NotifyLockedAccountTo");
						rowObj.set("TECHNICIANID", techId);
						dObject.addRow(rowObj);
					}
					DataAccessUtil.getInstance().add(dObject);
				}
				if(delObj.size() > 0 ){
					// Comparator 8 deletes every technician id in delObj at once.
					ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("NotifyLockedAccountTo", "TECHNICIANID"), delObj.toArray(), QueryConstants.IN));
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Reports the current configuration. If the profile row is missing or the unlock time is -1,
	 * both limits are reported as the string "null". On an exception, whatever was filled in so
	 * far is returned.
	 */
	private JSONObject getBadLoginConfig() throws Exception{

		JSONObject badLoginConfig =  new JSONObject();
		try{
			int noOfAttempt =-1;
			// The unlock interval comes from LoginUtil, while the attempt limit is read directly
			// from the profile row.
			int unlockTime = new LoginUtil().getUnlockIntervalTime();

			SelectQuery query = new SelectQueryImpl(Table.getTable("AaaAccAdminProfile"));
			query.addSelectColumn(Column.getColumn("AaaAccAdminProfile", "ACCOUNTPROFILE_ID"));
			query.addSelectColumn(Column.getColumn("AaaAccAdminProfile", "ALLOWED_BADLOGIN"));
			query.setCriteria(new Criteria(Column.getColumn("AaaAccAdminProfile", "ACCOUNTPROFILE_ID"), new Long(2), QueryConstants.EQUAL));
			DataObject dObject = DataAccessUtil.getInstance().get(query);
			if(dObject.containsTable("AaaAccAdminProfile")){
				

				// ALLOWED_BADLOGIN is read through toString and parsed, so a non-numeric value
				// throws, and the partial object is returned.
				noOfAttempt = Integer.valueOf(dObject.getFirstRow("AaaAccAdminProfile").get("ALLOWED_BADLOGIN").toString());
			}
			// For example, 5 attempts with a 30-minute unlock are reported as numbers. An unlock
			// time of -1 reports both as the string "null".
			if(noOfAttempt == -1  ||  unlockTime == -1){
				badLoginConfig.put("no_of_bad_login_allowed", "null");
				badLoginConfig.put("auto_unlock_interval_time", "null");
			}
			else{
				badLoginConfig.put("no_of_bad_login_allowed", noOfAttempt);
				badLoginConfig.put("auto_unlock_interval_time", unlockTime);
			}
			String lockedMessage = GlobalConfigUtil.getInstance().getGlobalConfigValue("ACCOUNT_LOCKED_INFO_MESSAGE", "SECURITY_SETTINGS");
			if(lockedMessage == null){
				lockedMessage = "Your Account has been locked. Please contact your administrator or try later";
			}
			String emailNotify = GlobalConfigUtil.getInstance().getGlobalConfigValue("EMAIL_NOTIFICATION", "SECURITY_SETTINGS");
			if(emailNotify == null){
				// Only an exact, case-sensitive "true" maps to "yes"; anything else, including
				// null, becomes "no".
				emailNotify = "no";
			}
			else if("true".equals(emailNotify)){
				emailNotify = "yes";
			}
			else{
				emailNotify = "no";
			}

			String techSpaceNotify = GlobalConfigUtil.getInstance().getGlobalConfigValue("TECHNICIAN_SPACE_NOTIFICATION", "SECURITY_SETTINGS");
			if(techSpaceNotify == null){
				techSpaceNotify = "no";
			}
			else if("true".equals(techSpaceNotify)){
				techSpaceNotify = "yes";
			}
			else{
				techSpaceNotify = "no";
			}
			// Recipients come from LoginUtil, not from the NotifyLockedAccountTo query used
			// elsewhere in this class.
			JSONArray notifyTechnicians = new LoginUtil().getNotifyTechniciansDetails();

			badLoginConfig.put("message_for_locked_account", lockedMessage);
			badLoginConfig.put("email_notify", emailNotify);
			badLoginConfig.put("technician_space_notify", techSpaceNotify);
			badLoginConfig.put("notify_locked_account_to",notifyTechnicians);
			// The output key is isUserBasedLock, while the update reads is_user_based_lock.
			badLoginConfig.put("isUserBasedLock",new LoginUtil().isAccountLockUserBased());
			return badLoginConfig;
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return badLoginConfig;
	}


	/**
	 * Unlocks only those listed lock ids whose row is still marked as locked. User-based locks
	 * clear the bad-login status once per account; IP-based locks clear it per account and host.
	 */
	public static void unlockAccounts(ArrayList lockIds) throws Exception{
		try{
			// Only rows whose lock id is listed and that are still marked locked are read.
			// Captcha-only rows are left out.
			Criteria criteria = new Criteria(Column.getColumn("LockedAccountDetails", "LOCK_ID"), lockIds.toArray(), QueryConstants.IN);
			Criteria accLockCriteria = new Criteria(Column.getColumn("LockedAccountDetails", "IS_ACCOUNT_LOCKED"), Boolean.TRUE, QueryConstants.EQUAL);

			DataObject accountLockDO  = DataAccessUtil.getInstance().get("LockedAccountDetails",criteria.and(accLockCriteria));
			if(accountLockDO.containsTable("LockedAccountDetails")){

				// The lock mode is read once and applies to every row in this call.
				Boolean isAccLockUserBased = new LoginUtil().isAccountLockUserBased();

				// This is left null in IP-based mode and is used only when the lock is user-based.
				ArrayList<Long> accountIds = isAccLockUserBased ? new ArrayList<Long>() : null;
				Row rowObj = null;
				Long accountId = null;
				String ipaddress = null;
				Criteria cri = null;
				Iterator it = accountLockDO.getRows("LockedAccountDetails");
				while(it.hasNext())
				{
					rowObj = (Row)it.next();
					accountId = (Long) rowObj.get("ACCOUNT_ID");
					// The bad-login status rows are deleted by account, and in IP-based mode by
					// account and host as well.
					cri = new Criteria(Column.getColumn("AaaAccBadLoginStatus", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
					if(isAccLockUserBased)
					{
						if(!accountIds.contains(accountId)){
							accountIds.add(accountId);
						}
						else{
							// A repeated account has already had its status deleted, so it is
							// skipped.
							continue;
						}
					}
					else
					{
						ipaddress = (String) rowObj.get("IPADDRESS");
						cri= cri.and(Column.getColumn("AaaAccBadLoginStatus", "HOST"), ipaddress, QueryConstants.EQUAL);
					}
					// One delete runs per lock row. In user-based mode, repeated accounts are
					// skipped before this point.
					ResourcesUtil.getInstance().delete(cri);
				}
				if(isAccLockUserBased && accountIds.size() > 0)
				{
					// In user-based mode this also deletes every LockedAccountDetails row of the
					// unlocked accounts, not just the listed lock ids.
					criteria = criteria.or(new Criteria(Column.getColumn("LockedAccountDetails", "ACCOUNT_ID"), accountIds.toArray(),QueryConstants.IN));
				}
				else
				{
					criteria = criteria.and(accLockCriteria);
				}
				ResourcesUtil.getInstance().delete(criteria);
				// Notifications are deleted after the lock rows, and only for the listed lock ids.
				deleteAccountLockTechnicianNotification(lockIds);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

    /**
     * Clears lock and bad-login state for the given account ids. Lock ids of rows still marked
     * locked are collected first, so their technician notifications can be deleted after the lock
     * rows. Errors are printed and swallowed.
     */
    public void removeAccountLockDetails(ArrayList accountIds) throws Exception {
        try {
            // The IN criteria takes the account ids as an array, so an empty list still builds a
            // query.
            Criteria cri = new Criteria(Column.getColumn("LockedAccountDetails", "ACCOUNT_ID"), accountIds.toArray(), QueryConstants.IN);
            Criteria accLockCri = new Criteria(Column.getColumn("LockedAccountDetails", "IS_ACCOUNT_LOCKED"), Boolean.TRUE, QueryConstants.EQUAL);
            DataObject accountLockDO = DataAccessUtil.getInstance().get("LockedAccountDetails", cri.and(accLockCri));
            if (accountLockDO.containsTable("LockedAccountDetails")) {
                Row rowObj = null;
                Long lockId = null;
                ArrayList<Long> lockIds = new ArrayList<>();
                Iterator it = accountLockDO.getRows("LockedAccountDetails");
                while (it.hasNext()) {
                    rowObj = (Row) it.next();
                    lockIds.add((Long) rowObj.get("LOCK_ID"));
                }
                // When locking is not user-based, only rows still flagged as locked are deleted.
                // Otherwise every LockedAccountDetails row of the given accounts goes, locked or
                // not.
                if (!new LoginUtil().isAccountLockUserBased()) {
                    cri = cri.and(accLockCri);
                }
                ResourcesUtil.getInstance().delete(cri);
                if (lockIds.size() > 0) {
                    deleteAccountLockTechnicianNotification(lockIds);
                }
            }
            // Bad-login rows are cleared for all given accounts, whether or not any lock row was
            // found.
            cri = new Criteria(Column.getColumn("AaaAccBadLoginStatus", "ACCOUNT_ID"), accountIds.toArray(), QueryConstants.IN);
            // This delete runs even when the lock-row step found nothing.
            ResourcesUtil.getInstance().delete(cri);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Decides whether the current user may see locked-account details. Any exception is printed
     * and yields false.
     */
    public static boolean hasPermitToViewLockAccountsDetails() throws Exception {
        try {
            // Org admins always qualify. SDAdmin qualifies only in MSP or SCP mode.
            if (ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin") || (ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))) {
                return true;
            }
            // Technicians qualify only when listed in NotifyLockedAccountTo. Any other user type
            // is refused.
            if ("Technician".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType())) {
                // The check only tests that a NotifyLockedAccountTo row exists for the current
                // user id.
                Criteria cri = new Criteria(new Column("NotifyLockedAccountTo", "TECHNICIANID"), ServiceDeskUtil.getInstance().getUserId(), QueryConstants.EQUAL);
                DataObject dObject = DataAccessUtil.getInstance().get("NotifyLockedAccountTo", cri);
                return dObject.containsTable("NotifyLockedAccountTo");
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns null on any failure; callers must check before use.
     */
    private static DataObject getUnlockedAccountDO() throws Exception {
        // Selects lock rows whose bad-login status is older than the unlock interval.
        // deleteUnnecessaryLockedDetails uses them to clear expired locks.
        try {
            int update_interval = new LoginUtil().getUnlockIntervalTime();
            SelectQuery query = new SelectQueryImpl(Table.getTable("LockedAccountDetails"));
            query.addSelectColumn(Column.getColumn("LockedAccountDetails", "LOCK_ID"));
            query.addSelectColumn(Column.getColumn("LockedAccountDetails", "ACCOUNT_ID"));
            query.addSelectColumn(Column.getColumn("LockedAccountDetails", "IS_ACCOUNT_LOCKED"));
            query.addSelectColumn(Column.getColumn("LockedAccountDetails", "IPADDRESS"));
            query.addSelectColumn(Column.getColumn("AaaAccBadLoginStatus", "ACCOUNT_ID"));
            query.addSelectColumn(Column.getColumn("AaaAccBadLoginStatus", "HOST"));
            query.addSelectColumn(Column.getColumn("AaaAccBadLoginStatus", "UPDATEDTIME"));
            // The left join keeps lock rows with no status row, but the IPADDRESS = HOST condition
            // below needs a joined status row.
            query.addJoin(new Join("LockedAccountDetails", "AaaAccBadLoginStatus", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.LEFT_JOIN));
            Criteria cri = new Criteria(Column.getColumn("LockedAccountDetails", "IS_ACCOUNT_LOCKED"), Boolean.TRUE, QueryConstants.EQUAL);
            // Each chained call wraps the criteria built so far. This reads as (locked or
            // captcha-enabled) and IPADDRESS equal to HOST.
            cri = cri.or(Column.getColumn("LockedAccountDetails", "IS_CAPTCHA_AUTH_ENABLED"), Boolean.TRUE, QueryConstants.EQUAL);
            cri = cri.and(Column.getColumn("LockedAccountDetails", "IPADDRESS"), Column.getColumn("AaaAccBadLoginStatus", "HOST"), QueryConstants.EQUAL);
            // An interval of zero or less applies no time cutoff at all.
            if (update_interval > 0) {
                // The product is computed in int before widening to long, so intervals above 35791
                // minutes wrap. A 30-minute interval gives 1,800,000 ms.
                Long intervalTime = System.currentTimeMillis() - (update_interval * 60 * 1000);
                // The cutoff here uses comparison code 7, while the two-argument overload uses 5,
                // so the two queries are not interchangeable.
                cri = cri.and(Column.getColumn("AaaAccBadLoginStatus", "UPDATEDTIME"), intervalTime, QueryConstants.LESS_THAN);
            }
            query.setCriteria(cri);
            return DataAccessUtil.getInstance().get(query);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A null accountID or ipaddress drops that filter. Captcha-only rows are never returned here,
     * unlike the no-argument overload.
     */
    public static DataObject getUnlockedAccountDO(Long accountID, String ipaddress) throws Exception {
        // Selects lock rows still locked from the same IP as their bad-login status, optionally
        // narrowed to one account and to other IP addresses.
        try {
            int update_interval = new LoginUtil().getUnlockIntervalTime();
            SelectQuery query = new SelectQueryImpl(Table.getTable("LockedAccountDetails"));
            query.addSelectColumn(Column.getColumn("LockedAccountDetails", "LOCK_ID"));
            query.addSelectColumn(Column.getColumn("LockedAccountDetails", "ACCOUNT_ID"));
            query.addSelectColumn(Column.getColumn("LockedAccountDetails", "IS_ACCOUNT_LOCKED"));
            query.addSelectColumn(Column.getColumn("LockedAccountDetails", "IPADDRESS"));
            query.addSelectColumn(Column.getColumn("AaaAccBadLoginStatus", "ACCOUNT_ID"));
            query.addSelectColumn(Column.getColumn("AaaAccBadLoginStatus", "HOST"));
            query.addSelectColumn(Column.getColumn("AaaAccBadLoginStatus", "UPDATEDTIME"));
            query.addSelectColumn(Column.getColumn("AaaAccount", "ACCOUNT_ID"));
            query.addSelectColumn(Column.getColumn("AaaAccount", "LOGIN_ID"));
            query.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
            query.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));
            // The joins reach AaaLogin so the result carries USER_ID for each locked account.
            query.addJoin(new Join("LockedAccountDetails", "AaaAccBadLoginStatus", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("AaaAccBadLoginStatus", "AaaAccount", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("AaaAccount", "AaaLogin", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.LEFT_JOIN));
            Criteria cri = new Criteria(Column.getColumn("LockedAccountDetails", "IS_ACCOUNT_LOCKED"), Boolean.TRUE, QueryConstants.EQUAL);
            cri = cri.and(Column.getColumn("LockedAccountDetails", "IPADDRESS"), Column.getColumn("AaaAccBadLoginStatus", "HOST"), QueryConstants.EQUAL);
            if (accountID != null) {
                cri = cri.and(Column.getColumn("LockedAccountDetails", "ACCOUNT_ID"), accountID, QueryConstants.EQUAL);
            }
            if (ipaddress != null) {
                // A non-null ipaddress keeps only rows locked from a different IP address than the
                // one given.
                cri = cri.and(Column.getColumn("LockedAccountDetails", "IPADDRESS"), ipaddress, QueryConstants.NOT_EQUAL);
            }
            if (update_interval > 0) {
                // Here only status rows updated after the cutoff are kept, that is within the last
                // update_interval minutes. The product is computed in int, as in the no-argument
                // overload.
                Long intervalTime = System.currentTimeMillis() - (update_interval * 60 * 1000);
                cri = cri.and(Column.getColumn("AaaAccBadLoginStatus", "UPDATEDTIME"), intervalTime, QueryConstants.GREATER_THAN);
            }
            query.setCriteria(cri);
            return DataAccessUtil.getInstance().get(query);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A null lockId returns every locked row whose IP matches its bad-login HOST.
     */
    public static DataObject getUnlockedAccountDO(Long lockId) throws Exception {
        // Returns locked rows whose IP matches their bad-login HOST, optionally for one lock id.
        // No time cutoff is applied.
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("LockedAccountDetails"));
            query.addSelectColumn(Column.getColumn("LockedAccountDetails", "LOCK_ID"));
            query.addSelectColumn(Column.getColumn("LockedAccountDetails", "ACCOUNT_ID"));
            query.addSelectColumn(Column.getColumn("LockedAccountDetails", "IPADDRESS"));
            query.addSelectColumn(Column.getColumn("LockedAccountDetails", "IS_ACCOUNT_LOCKED"));
            query.addSelectColumn(Column.getColumn("AaaAccBadLoginStatus", "ACCOUNT_ID"));
            query.addSelectColumn(Column.getColumn("AaaAccBadLoginStatus", "HOST"));
            query.addSelectColumn(Column.getColumn("AaaAccBadLoginStatus", "UPDATEDTIME"));
            query.addJoin(new Join("LockedAccountDetails", "AaaAccBadLoginStatus", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.LEFT_JOIN));
            Criteria cri = new Criteria(Column.getColumn("LockedAccountDetails", "IS_ACCOUNT_LOCKED"), Boolean.TRUE, QueryConstants.EQUAL);
            if (lockId != null) {
                cri = cri.and(Column.getColumn("LockedAccountDetails", "LOCK_ID"), lockId, QueryConstants.EQUAL);
            }
            // The IP match is added after the optional lock id, so it always applies.
            cri = cri.and(Column.getColumn("LockedAccountDetails", "IPADDRESS"), Column.getColumn("AaaAccBadLoginStatus", "HOST"), QueryConstants.EQUAL);
            query.setCriteria(cri);
            return DataAccessUtil.getInstance().get(query);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Removes the lock rows chosen by the no-argument getUnlockedAccountDO, their notifications
     * and the joined bad-login status rows. Errors are printed and swallowed.
     */
    public static void deleteUnnecessaryLockedDetails() throws Exception {
        try {
            // A null result, which getUnlockedAccountDO returns on any failure, skips all cleanup.
            DataObject unlockAccountsDO = getUnlockedAccountDO();
            if (unlockAccountsDO != null) {
                Boolean isAccountLockUserBased = new LoginUtil().isAccountLockUserBased();
                Iterator it = null;
                // accountIds is null unless locking is user-based; every use below sits behind
                // that same flag.
                ArrayList<Long> accountIds = (isAccountLockUserBased) ? new ArrayList<>() : null;
                if (unlockAccountsDO.containsTable("LockedAccountDetails")) {
                    ArrayList lockIds = new ArrayList<>();
                    it = unlockAccountsDO.getRows("LockedAccountDetails");
                    while (it.hasNext()) {
                        Row row = (Row) it.next();
                        lockIds.add((Long) row.get("LOCK_ID"));
                        Long accId = (Long) row.get("ACCOUNT_ID");
                        // Captcha-only rows add their lock id but never their account, so they
                        // cannot widen the user-based delete.
                        if (isAccountLockUserBased && (Boolean) row.get("IS_ACCOUNT_LOCKED") && !accountIds.contains(accId)) {
                            accountIds.add(accId);
                        }
                    }
                    // Notifications are removed before the lock rows, so if this call throws, the
                    // catch skips the lock-row delete and the lock rows survive.
                    deleteAccountLockTechnicianNotification(lockIds);
                    Criteria cri = new Criteria(Column.getColumn("LockedAccountDetails", "LOCK_ID"), lockIds.toArray(), QueryConstants.IN);
                    if (isAccountLockUserBased) {
                        // In user-based mode the delete widens to every lock row of an account
                        // that was truly locked, including rows for other IP addresses.
                        cri = cri.or(Column.getColumn("LockedAccountDetails", "ACCOUNT_ID"), accountIds.toArray(), QueryConstants.IN);
                    }
                    ResourcesUtil.getInstance().delete(cri);
                }

                if (unlockAccountsDO.containsTable("AaaAccBadLoginStatus")) {
                    // Rows are copied into a list first, so deleting them does not change the row
                    // set while it is being iterated.
                    ArrayList rowObjList = new ArrayList<>();
                    it = unlockAccountsDO.getRows("AaaAccBadLoginStatus");
                    while (it.hasNext()) {
                        rowObjList.add(it.next());
                    }
                    for (int i = 0; i < rowObjList.size(); i++) {
                        // Rows are deleted from the in-memory DataObject. Nothing reaches the
                        // database until the update below.
                        unlockAccountsDO.deleteRow((Row) rowObjList.get(i));
                    }
                    if (isAccountLockUserBased) {
                        // deleteRows acts on this DataObject, so only status rows already fetched
                        // by the query can be removed.
                        unlockAccountsDO.deleteRows("AaaAccBadLoginStatus", new Criteria(Column.getColumn("AaaAccBadLoginStatus", "ACCOUNT_ID"), accountIds.toArray(), QueryConstants.IN));
                    }
                    // Persists the row deletions made on the DataObject in this block.
                    DataAccessUtil.getInstance().update(unlockAccountsDO);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the changeWebServerPort script from the working directory with the new port and scheme,
     * followed by three fixed flags. For example, on Linux with port 8443 and https it runs "sh
     * changeWebServerPort.sh 8443 https false true false". Exceptions are logged and not rethrown,
     * and the exit code is never checked.
     */
    private void invokeChangeWebServerPort(int webServerPort, String scheme) throws Exception {
        try {
            logger.log(Level.INFO, " #####Inside invokeChangeWebServerPort --->");
            Properties prop = System.getProperties();
            String osName = prop.getProperty("os.name");
            String command = null;
            if (osName != null && osName.startsWith("Windows")) {
                logger.log(Level.FINE, "OS in this system is: {0}", osName);
                // On Windows the .bat file is named without a shell prefix, so it is found
                // relative to the working directory.
                command = "changeWebServerPort.bat " + Integer.toString(webServerPort) + " " + scheme + " false true false";
                logger.log(Level.INFO, "Execute command : {0}", command);
            } else {
                logger.log(Level.FINE, "OS in this system is: {0}", osName);
                command = "sh changeWebServerPort.sh " + Integer.toString(webServerPort) + " " + scheme + " false true false";
            }
            // audit the command before it is executed
            SecurityUtil.logRemoteCommand("SecuritySettings", command);
            // exec(String) splits the command on whitespace, so scheme must not contain spaces.
            Process pro = Runtime.getRuntime().exec(command);
            String errorStr = null;
            // Only stderr is read, and the loop runs until the process closes that stream.
            BufferedReader error = new BufferedReader(new InputStreamReader(pro.getErrorStream()));
            while ((errorStr = error.readLine()) != null) {
                logger.log(Level.INFO, "Execute command Error is ---> : {0}", errorStr);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in invoking change web server port ---> ", e);
            e.printStackTrace();

        }
    }

    /**
     * Deletes account-locked security notifications tied to the given lock ids, and passes each
     * affected user's unread count to TechnicianSpaceUtil. Exceptions propagate to the caller.
     */
    private static void deleteAccountLockTechnicianNotification(ArrayList lockIds) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("DynamicNotifications"));
        // All columns of both tables are selected, so the rows carry USERID and ISREAD for the
        // count below.
        query.addSelectColumn(Column.getColumn("DynamicNotifications", "*"));
        query.addSelectColumn(Column.getColumn("UserNotifications", "*"));

        Join joinObj = new Join("DynamicNotifications", "UserNotifications", new String[]{"DYNAMICNOTIFICATIONID"}, new String[]{"DYNAMICNOTIFICATIONID"}, Join.LEFT_JOIN);
        query.addJoin(joinObj);

        // Notifications are matched to locks by MODULEID, restricted to the security module's
        // account-locked type.
        Criteria cri = new Criteria(Column.getColumn("DynamicNotifications", "MODULEID"), lockIds.toArray(), QueryConstants.IN);
        cri = cri.and(Column.getColumn("DynamicNotifications", "MODULE"), "security", QueryConstants.EQUAL);
        cri = cri.and(Column.getColumn("DynamicNotifications", "NOTIFY_TYPE"), "account-locked", QueryConstants.EQUAL);
        query.setCriteria(cri);

        DataObject dObject = DataAccessUtil.getInstance().get(query);
        // DynamicNotifications rows are deleted only when at least one UserNotifications row
        // joined; with none, the notifications stay in place.
        if (dObject.containsTable("UserNotifications")) {
            Map<Long, Integer> readCountMap = new HashMap<>();
            Row rowObj = null;
            Long userId = null;
            boolean isRead = false;
            Iterator it = dObject.getRows("UserNotifications");
            while (it.hasNext()) {
                rowObj = (Row) it.next();
                userId = (Long) rowObj.get("USERID");
                // Only unread rows are counted per user. For example, a user with three unread and
                // one read notification for these locks ends up with a count of 3.
                isRead = Boolean.valueOf(rowObj.get("ISREAD").toString());
                if (!isRead) {
                    int count = 1;
                    if (readCountMap.containsKey(userId)) {
                        count = readCountMap.get(userId);
                        count++;
                    }
                    readCountMap.put(userId, count);
                }
            }
            // Unread counts must be gathered before this delete, because the delete removes the
            // rows they are read from.
            ResourcesUtil.getInstance().delete(cri);
            if (readCountMap.size() > 0) {
                for (Long user_id : readCountMap.keySet()) {
                    // Each user with unread notifications for these locks gets one call, with that
                    // user's unread count.
                    TechnicianSpaceUtil.getInstance().updateUserViewTime(user_id, readCountMap.get(user_id));
                }
            }
        }
    }

    /**
     * One entry per user holding the SDOrgAdmin role, with keys id, name and email_id. A missing
     * or empty email is stored as the literal string "null". Exceptions are printed and swallowed,
     * so a failed query yields an empty array.
     */
    private JSONArray getAllNotifyTechncianDetails() throws Exception {
        JSONArray allTechnicians = new JSONArray();
        try {
            // The query starts from role assignments and joins out to users and contact info.
            // Users without contact info still appear through the left joins.
            SelectQuery sqImpl = new SelectQueryImpl(Table.getTable("AaaAuthorizedRole"));
            sqImpl.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
            sqImpl.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
            sqImpl.addSelectColumn(Column.getColumn("AaaUserContactInfo", "USER_ID"));
            sqImpl.addSelectColumn(Column.getColumn("AaaUserContactInfo", "CONTACTINFO_ID"));
            sqImpl.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
            sqImpl.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
            sqImpl.addJoin(new Join("AaaAuthorizedRole", "AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.LEFT_JOIN));

            sqImpl.addJoin(new Join("AaaAuthorizedRole", "AaaAccount", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.LEFT_JOIN));
            sqImpl.addJoin(new Join("AaaAccount", "AaaLogin", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.LEFT_JOIN));
            sqImpl.addJoin(new Join("AaaLogin", "AaaUser", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));

            sqImpl.addJoin(new Join("AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
            sqImpl.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.LEFT_JOIN));

            // Only holders of the SDOrgAdmin role are listed.
            sqImpl.setCriteria(new Criteria(Column.getColumn("AaaRole", "NAME"), "SDOrgAdmin", QueryConstants.EQUAL));
            DataObject dObject = DataAccessUtil.getInstance().get(sqImpl);


            // If any of the three tables is absent from the result, no technician is returned at
            // all.
            if (dObject.containsTable("AaaUser") && dObject.containsTable("AaaUserContactInfo") && dObject.containsTable("AaaContactInfo")) {
                JSONObject technician = null;
                Row rowObj = null;
                Criteria cri = null;
                Long userId = null;
                Long contactInfoID = null;
                String emailID = null;
                Iterator itr = dObject.getRows("AaaUser");
                while (itr.hasNext()) {
                    technician = new JSONObject();
                    rowObj = (Row) itr.next();
                    userId = (Long) rowObj.get("USER_ID");
                    // id is a Long here, which validation accepts as an Integer or numeric string
                    // when it is sent back.
                    technician.put("id", userId);
                    technician.put("name", (String) rowObj.get("FIRST_NAME"));

                    cri = new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), userId, QueryConstants.EQUAL);
                    // These lookups search the already fetched DataObject; they do not query the
                    // database again.
                    rowObj = dObject.getRow("AaaUserContactInfo", cri);
                    if (rowObj != null) {
                        contactInfoID = (Long) rowObj.get("CONTACTINFO_ID");
                        cri = new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"), contactInfoID, QueryConstants.EQUAL);
                        rowObj = dObject.getRow("AaaContactInfo", cri);
                        if (rowObj != null) {
                            emailID = (String) rowObj.get("EMAILID");
                            if (emailID == null || "".equals(emailID)) {
                                emailID = "null";
                            }
                        }
                    }
                    technician.put("email_id", emailID);
                    allTechnicians.put(technician);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return allTechnicians;
    }

    /**
     * Removes the given ids from NotifyLockedAccountTo, touching only ids already stored. An empty
     * table or no matching ids makes this a no-op.
     */
    public void disableAccountLockNotificationForTechnician(Long[] notificationDisabledUserIds) throws Exception {
        // Removes the given users from the recipient table, then rechecks whether the email
        // channel still has a recipient with an email address. Exceptions propagate.
        ArrayList<Long> existingNotifyTechnicianList = new ArrayList<Long>();
        Row rowObj = null;

        // A null criteria reads every stored recipient.
        DataObject dObject = DataAccessUtil.getInstance().get("NotifyLockedAccountTo", (Criteria) null);
        if (dObject.containsTable("NotifyLockedAccountTo")) {
            rowObj = null;
            Iterator it = dObject.getRows("NotifyLockedAccountTo");
            while (it.hasNext()) {
                rowObj = (Row) it.next();
                existingNotifyTechnicianList.add((Long) rowObj.get("TECHNICIANID"));
            }
        }

        if (existingNotifyTechnicianList.size() > 0) {
            ArrayList<Long> filterUserIDs = new ArrayList<Long>();
            // For example, stored [1,2,3] with input [2,4] deletes only 2, and leaves [1,3] for
            // the email check below.
            for (Long userID : notificationDisabledUserIds) {
                if (existingNotifyTechnicianList.contains(userID)) {
                    // userID is a Long, so this calls remove(Object) and removes by value.
                    // Unboxing it to int would call remove(int) and remove by index instead.
                    // Because the id leaves the list here, a duplicate id in the input fails the
                    // contains check and is deleted only once.
                    existingNotifyTechnicianList.remove(userID);
                    filterUserIDs.add(userID);
                }
            }

            if (filterUserIDs.size() > 0) {
                ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("NotifyLockedAccountTo", "TECHNICIANID"), filterUserIDs.toArray(), QueryConstants.IN));
                // With no recipients left, both notification channels are switched off.
                if (existingNotifyTechnicianList.size() == 0) {
                    GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("EMAIL_NOTIFICATION", "SECURITY_SETTINGS", "false");
                    GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("TECHNICIAN_SPACE_NOTIFICATION", "SECURITY_SETTINGS", "false");
                } else {
                    // Otherwise the email channel stays on only if some recipient's email_id
                    // differs from the localized "no email" text of the current user's bundle. The
                    // technician-space flag is not changed on this path.
                    boolean emailNotify = Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("EMAIL_NOTIFICATION", "SECURITY_SETTINGS"));
                    if (emailNotify) {
                        boolean isUserHaveEmailID = false;
                        JSONArray notifyTechnicians = new LoginUtil().getNotifyTechniciansDetails();
                        JSONObject techObj = null;
                        String emailID = null;
                        // The no-email text comes from the current user's bundle. Recipients are
                        // compared with that localized text rather than with null.
                        String commonEmail = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.common.no.email");

                        for (int i = 0; i < notifyTechnicians.length(); i++) {
                            techObj = notifyTechnicians.getJSONObject(i);
                            // getString throws when an entry lacks email_id, and the exception
                            // propagates to the caller.
                            emailID = techObj.getString("email_id");
                            if (!commonEmail.equals(emailID)) {
                                isUserHaveEmailID = true;
                                break;
                            }
                        }

                        if (!isUserHaveEmailID) {
                            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("EMAIL_NOTIFICATION", "SECURITY_SETTINGS", "false");
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets IS_CAPTCHA_AUTH_ENABLED to false on every LockedAccountDetails row whose account id is
     * currently marked locked. The subquery supplies those ids.
     */
    private void disableCaptchaAuthFoLockedUsers() throws Exception {
        // Builds an update whose IN list comes from a subquery of locked account ids, so every
        // lock row of a locked account is cleared, including rows that are not themselves locked.
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("LockedAccountDetails"));
        sql.addSelectColumn(Column.getColumn("LockedAccountDetails", "ACCOUNT_ID"));
        sql.setCriteria(new Criteria(Column.getColumn("LockedAccountDetails", "IS_ACCOUNT_LOCKED"), Boolean.TRUE, QueryConstants.EQUAL));
        Column dc = new DerivedColumn("ACCOUNT_ID", sql);
        UpdateQueryImpl uQuery = new UpdateQueryImpl("LockedAccountDetails");
        uQuery.setCriteria(new Criteria(Column.getColumn("LockedAccountDetails", "ACCOUNT_ID"), dc, QueryConstants.IN));
        uQuery.setUpdateColumn("IS_CAPTCHA_AUTH_ENABLED", Boolean.FALSE);
        DataAccessUtil.getInstance().update(uQuery);
    }

    /**
     * Returns a status/message JSON instead of throwing: any exception inside the try becomes
     * status "Failure" with the exception's message. Only the snapshot read on the next line sits
     * outside the try and can throw.
     */
    public JSONObject getUpdatePasswordPolicy(JSONObject pwd_Policy) throws Exception {
        // The snapshot is taken before any write, so addHistory compares against the policy as it
        // was at the start.
        JSONObject oldJSON = getPasswordPolicy();
        JSONObject jsonResponse = new JSONObject();
        boolean isForcePasswordReset = false;
        String status = "Success";
        String message = "Pasword policy configuration updated successully.";
        try {
            // Read once, before any write. Both enable and disable decisions compare against this
            // value.
            String pwdConfValue = GlobalConfigUtil.getInstance().getGlobalConfigValue("Password_Policy", "LocalAuth");
            String errorLogMsg = "Password policy configurations updated.";
            if (pwd_Policy.has("forcePasswordReset")) {
                /* Force password reset systemlog messages */
                String forcePasswordLogMsg = null;
                // getBoolean throws on anything other than a boolean or "true"/"false" text, and
                // the request then ends as Failure.
                isForcePasswordReset = pwd_Policy.getBoolean("forcePasswordReset");
                // "Profile 2" must exist. Without it the exception below ends the request as
                // Failure.
                DataObject pwdProfileDO = ResourcesUtil.getInstance().get("AaaPasswordProfile", new Criteria(Column.getColumn("AaaPasswordProfile", "NAME"), "Profile 2", QueryConstants.EQUAL));
                if (!pwdProfileDO.containsTable("AaaPasswordProfile")) {
                    throw new Exception("Password Profile 2 was not availble in AAAPasswordProfileTable");
                }
                Row row = pwdProfileDO.getRow("AaaPasswordProfile");
                // A null CHPASSWD_ONFL throws when it is unboxed in the comparisons below.
                Boolean chpasswd_onfl = (Boolean) row.get("CHPASSWD_ONFL");
                UpdateQuery updateProfile = new UpdateQueryImpl("AaaPasswordProfile");
                updateProfile.setCriteria(new Criteria(Column.getColumn("AaaPasswordProfile", "NAME"), "Profile 2", QueryConstants.EQUAL));
                // A write and a system log entry happen only when the requested value differs from
                // the stored CHPASSWD_ONFL. Repeating the same value changes nothing.
                if (pwd_Policy.getBoolean("forcePasswordReset") && false == chpasswd_onfl) { // if the value of force password reset sent from UI is true and already false in profile2
                    updateProfile.setUpdateColumn("CHPASSWD_ONFL", true);
                    forcePasswordLogMsg = "Force Password Reset enabled.";
                    ResourcesUtil.getInstance().update(updateProfile);
                } else if (!pwd_Policy.getBoolean("forcePasswordReset") && true == chpasswd_onfl) { // if the value of force password reset sent from UI is false and already true in profile2
                    updateProfile.setUpdateColumn("CHPASSWD_ONFL", false);
                    forcePasswordLogMsg = "Force Password Reset disabled.";
                    ResourcesUtil.getInstance().update(updateProfile);
                }
                if (forcePasswordLogMsg != null) {
                    ServiceDeskUtil.getInstance().populateSystemLog("Admin", forcePasswordLogMsg, "Password Policy", null, 2, 2);
                }
            }

            // Both states are read before anything is written. The flag changes only when the
            // stored value is exactly "false" or "true". "isPwdPolicyEnabled" must be in the
            // payload, otherwise getBoolean throws and the request ends as Failure.
            if (pwd_Policy.getBoolean("isPwdPolicyEnabled") && "false".equals(pwdConfValue)) {
                errorLogMsg = "Password policy enabled.";
                GlobalConfigUtil.getInstance().updateGlobalConfigValue("Password_Policy", "LocalAuth", "true");
            } else if ("true".equals(pwdConfValue) && !pwd_Policy.getBoolean("isPwdPolicyEnabled")) {
                GlobalConfigUtil.getInstance().updateGlobalConfigValue("Password_Policy", "LocalAuth", "false");
                // Disabling discards the request payload and writes the defaults below into the
                // rule and profile rows. The force-reset value is copied across so the history
                // entry still records it.
                pwd_Policy = getDefaultPasswordRule();
                pwd_Policy.put("forcePasswordReset", isForcePasswordReset);
                errorLogMsg = "Password policy disabled.";
            }
            if (pwd_Policy.has("min_length")) {
                UpdateQuery updateRule = new UpdateQueryImpl("AaaPasswordRule");
                updateRule.setCriteria(new Criteria(Column.getColumn("AaaPasswordRule", "NAME"), "Normal", QueryConstants.EQUAL));
                // For example, min_length 6 with the policy enabled returns status "warning". The
                // rule, profile and history steps are then skipped.
                int min_length = pwd_Policy.getInt("min_length");
                // This early return comes after the force-reset and enable/disable writes have
                // already been saved. It skips the rule, profile, login-name and history updates,
                // so a rejected request can still leave those earlier changes in place.
                if (min_length < 8 && pwd_Policy.getBoolean("isPwdPolicyEnabled")) {
                    jsonResponse.put("status", "warning");
                    jsonResponse.put("message", "Password length should not be less than 8 character.");
                    return jsonResponse;
                }
                if (pwd_Policy.has("numOf_splChar")) {
                    updateRule.setUpdateColumn("NUMOF_SPLCHAR", pwd_Policy.getInt("numOf_splChar"));
                }
                // The rule is updated only inside this block, so a payload without min_length
                // leaves special characters and mixed case unchanged.
                updateRule.setUpdateColumn("MIN_LENGTH", pwd_Policy.getInt("min_length"));
                if (pwd_Policy.has("mixed_case")) {
                    updateRule.setUpdateColumn("REQ_MIXEDCASE", pwd_Policy.getBoolean("mixed_case"));
                }
                ResourcesUtil.getInstance().update(updateRule);
                // password_age is read whenever either key is present, so it must be sent with
                // numOf_oldPass. A missing numOf_oldPass is stored as -1.
                if (pwd_Policy.has("numOf_oldPass") || pwd_Policy.has("password_age")) {
                    UpdateQuery updateProfile = new UpdateQueryImpl("AaaPasswordProfile");
                    updateProfile.setCriteria(new Criteria(Column.getColumn("AaaPasswordProfile", "NAME"), "Profile 2", QueryConstants.EQUAL));
                    if (pwd_Policy.has("numOf_oldPass")) {
                        updateProfile.setUpdateColumn("NUMOF_OLDPASSWD", pwd_Policy.getInt("numOf_oldPass"));
                    } else {
                        updateProfile.setUpdateColumn("NUMOF_OLDPASSWD", -1);
                    }
                    updateProfile.setUpdateColumn("EXP_AFTER", pwd_Policy.getInt("password_age"));
                    ResourcesUtil.getInstance().update(updateProfile);
                }
                // The system log entry is written only when min_length is present. On disable the
                // default payload always contains it.
                ServiceDeskUtil.getInstance().populateSystemLog("Admin", errorLogMsg, "Password Policy", null, 2, 2);
            }
            // LOGINNAME_INDEPNDT is written on every request that carries the key, even when it
            // already holds that value.
            if (pwd_Policy.has("loginnameindepnt")) {
                UpdateQuery updateRule = new UpdateQueryImpl("AaaPasswordRule");
                updateRule.setCriteria(new Criteria(Column.getColumn("AaaPasswordRule", "NAME"), "Normal", QueryConstants.EQUAL));
                if (pwd_Policy.getBoolean("loginnameindepnt")) {
                    updateRule.setUpdateColumn("LOGINNAME_INDEPNDT", true);
                    ResourcesUtil.getInstance().update(updateRule);
                } else {
                    updateRule.setUpdateColumn("LOGINNAME_INDEPNDT", false);
                    ResourcesUtil.getInstance().update(updateRule);
                }
            }
            // Receives the snapshot taken before any write and the final payload. After a disable,
            // that payload is the default rule.
            addHistory(oldJSON, pwd_Policy);
        } catch (Exception ex) {
            message = ex.getMessage();
            status = "Failure";
            logger.log(Level.SEVERE, "Exception is occured while updating the password policy {0}", ex);
            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Password policy configuration", ex.getMessage(), null, 1, 2);
        }
        // status and message are Success unless the catch replaced them. The early warning return
        // above skips these lines.
        jsonResponse.put("status", status);
        jsonResponse.put("message", message);
        return jsonResponse;
    }

    /**
     * These values are written when the policy is disabled. min_length 1 is below the 8-character
     * floor, but that floor applies only while isPwdPolicyEnabled is true, and here it is false.
     */
    private JSONObject getDefaultPasswordRule() {
        JSONObject defaultJson = new JSONObject();
        defaultJson.put("min_length", 1);
        defaultJson.put("mixed_case", false);
        defaultJson.put("numOf_splChar", -1);
        defaultJson.put("numOf_oldPass", -1);
        defaultJson.put("password_age", -1);
        defaultJson.put("isPwdPolicyEnabled", false);
        defaultJson.put("loginnameindepnt", false);
        return defaultJson;
    }

    /**
     * The rule and profile values are cached under PASSWORD_POLICY, keyed to the two tables. The
     * two flags below are set on every call, so they always reflect the current global config and
     * profile row.
     */
    public static JSONObject getPasswordPolicy() throws Exception {
        JSONObject jsonResponse = null;
        List tableNames = new ArrayList();
        tableNames.add("AaaPasswordRule");
        tableNames.add("AaaPasswordProfile");
        // The third argument is passed as false. A cache hit skips both table reads.
        jsonResponse = (JSONObject) CacheUtil.getFromCache("PASSWORD_POLICY", tableNames, false);
        if (jsonResponse == null) {
            jsonResponse = new JSONObject();
            // A missing "Normal" rule leaves its keys out instead of throwing.
            DataObject pwdruleDO = ResourcesUtil.getInstance().get("AaaPasswordRule", new Criteria(Column.getColumn("AaaPasswordRule", "NAME"), "Normal", QueryConstants.EQUAL));
            if (!pwdruleDO.isEmpty()) {
                Row row = pwdruleDO.getRow("AaaPasswordRule");
                jsonResponse.put("min_length", (Integer) row.get("MIN_LENGTH"));
                jsonResponse.put("mixed_case", (Boolean) row.get("REQ_MIXEDCASE"));
                jsonResponse.put("loginnameindepnt", (Boolean) row.get("LOGINNAME_INDEPNDT"));
                // -1 in NUMOF_SPLCHAR means no special-character requirement. The default rule
                // writes -1, so after a disable splChar reads false.
                if (((Integer) row.get("NUMOF_SPLCHAR")) != -1) {
                    jsonResponse.put("splChar", true);
                } else {
                    jsonResponse.put("splChar", false);
                }
                jsonResponse.put("numOf_oldPass", (Integer) row.get("NUMOF_SPLCHAR"));
            }
            // previous_password and password_age come from the "Profile 2" row. addHistory reads
            // previous_password as the old remembered-password count.
            DataObject pwdPrfoleDO = ResourcesUtil.getInstance().get("AaaPasswordProfile", new Criteria(Column.getColumn("AaaPasswordProfile", "NAME"), "Profile 2", QueryConstants.EQUAL));
            if (!pwdPrfoleDO.isEmpty()) {
                Row row = pwdPrfoleDO.getRow("AaaPasswordProfile");
                jsonResponse.put("previous_password", (Integer) row.get("NUMOF_OLDPASSWD"));
                jsonResponse.put("password_age", (Integer) row.get("EXP_AFTER"));
            }
            if (jsonResponse != null) {
                CacheUtil.addToCache("PASSWORD_POLICY", jsonResponse, tableNames);
            }
        }
        // These two keys are set after the cache step on every call. They reflect the current
        // global config and profile row even on a cache hit.
        jsonResponse.put("isPwdPolicyEnabled", isPasswordPolicyEnabled());
        jsonResponse.put("forcePasswordReset", isForcePasswordReset());
        logger.log(Level.FINE, "jsonResponse is calling {0}", jsonResponse);
        return jsonResponse;
    }

    /**
     * Requires the "Profile 2" row to exist and CHPASSWD_ONFL to be non-null. Otherwise the row
     * access or the unboxing throws.
     */
    public static boolean isForcePasswordReset() throws Exception {
        DataObject pwdPrfoleDO = ResourcesUtil.getInstance().get("AaaPasswordProfile", new Criteria(Column.getColumn("AaaPasswordProfile", "NAME"), "Profile 2", QueryConstants.EQUAL));
        Row row = pwdPrfoleDO.getRow("AaaPasswordProfile");
        // The boolean comes straight from the profile row. Nothing is cached.
        boolean isForcePWD = (Boolean) row.get("CHPASSWD_ONFL");
        return isForcePWD;
    }

    /**
     * Reads Password_Policy in the LocalAuth group on every call, with no caching.
     */
    public static boolean isPasswordPolicyEnabled() throws Exception {
        String isPwdPolicyEnabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("Password_Policy", "LocalAuth");
        // A missing value, or anything other than "true" in any letter case, counts as disabled.
        return "true".equalsIgnoreCase(isPwdPolicyEnabled);
    }

	
	/**
	 * Turns a password-change error message into localized text for the request's locale. A null
	 * errorMsg throws on the first equalsIgnoreCase.
	 */
	public static String getPasswordWarningMessage(final String errorMsg, final HttpServletRequest request)throws Exception {
		// The bundle is built from the request, so it follows the request's locale rather than the
		// current user id.
		final SDResourceBundle bnd = new SDResourceBundle(request);
		String warningSourceAttributeVal = errorMsg;
		// Only these five messages are matched, case-insensitively and in full. Any other message
		// is returned unchanged.
		if(errorMsg.equalsIgnoreCase("Old password specified does not match"))
		{
			warningSourceAttributeVal = bnd.getString("sdp.header.personalize.changepwd.failure.incorrectoldpwd");
		}
		else if(errorMsg.equalsIgnoreCase("Old password not specified"))
		{
			warningSourceAttributeVal = bnd.getString("sdp.header.personalize.changepwd.failure.oldpwdnull");
		}
		else if(errorMsg.equalsIgnoreCase("New password not specified"))
		{
			warningSourceAttributeVal = bnd.getString("sdp.header.personalize.changepwd.failure.newpwdnull");
		}
		else if(errorMsg.equalsIgnoreCase("Confirm password does not match"))
		{
			warningSourceAttributeVal = bnd.getString("sdp.header.personalize.changepwd.failure.newpwdnotequal");
		}
		else if(errorMsg.equalsIgnoreCase("Confirm password not specified"))
		{
			warningSourceAttributeVal= bnd.getString("sdp.header.personalize.changepwd.failure.cnfpwdnull");
		}
		else if(errorMsg.contains("Length of the new password is smaller than expected value of"))
		{
			// The length shown comes from the current policy's min_length, not from the message.
			warningSourceAttributeVal = bnd.getString("sdp.pwdpolicy.min.length.warning", new Object[]{(Integer)SecuritySettingsUtil.getPasswordPolicy().getInt("min_length")});
		}
		return warningSourceAttributeVal;
	}

	/**
	 * Returns "success", or the localized warning for the first broken rule. Callers compare the
	 * result with the literal "success".
	 */
	public static String validateForPasswordRule(final String loginName, final String newPassword) throws Exception {
		new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		String errorMessage = "success";
		// When the policy is disabled, "success" is returned without any check. Callers compare
		// against this literal.
		if (!isPasswordPolicyEnabled()) {
			return errorMessage;
		}
		try {
			final Criteria pwdRuleCrit = new Criteria(Column.getColumn("AaaPasswordRule", "NAME"), (Object)"Normal", QueryConstants.EQUAL);
			// The rule id is looked up by the name "Normal", the same rule row that
			// getUpdatePasswordPolicy writes.
			final Long pwdRuleID = (Long)DBUtilities.getInstance().getResultObject("AaaPasswordRule", pwdRuleCrit, "PASSWDRULE_ID");
			final Row passRuleRow = AuthDBUtil.getRowMatching("AaaPasswordRule", "PASSWDRULE_ID", (Object)pwdRuleID);
			// AuthUtil signals a broken rule by throwing, and its message is passed to
			// getPasswordWarningMessage.
			AuthUtil.validateForPasswordRule(loginName, newPassword, passRuleRow);
			
		} catch (Exception ex) {
			// The exception message from the rule check is turned into a localized warning for the
			// current request.
			final HttpServletRequest request = com.adventnet.iam.security.SecurityUtil.getCurrentRequest();
			new SecuritySettingsUtil();
			// The warning comes from the current request. If there is no current request, the
			// bundle is built from a null request.
			errorMessage = getPasswordWarningMessage(ex.getMessage(), request);
		}
		return errorMessage;
	}

	
	/**
	 * Returns false when the new password equals the current one or a remembered old one, and true
	 * otherwise. Without newPwd in the JSON, getString throws.
	 */
	public static boolean validateNewPassword(final JSONObject jsonObject) throws Exception {
    	// Without USERID, the logged-in user's password is checked.
    	Long userId = jsonObject.has("USERID") ? jsonObject.getLong("USERID") : ServiceDeskUtil.getInstance().getUserId().longValue();
        final String loginName = (String)ServiceDeskUtil.getInstance().getLoginNameFor(userId);
        final String domainName = ServiceDeskUtil.getInstance().getDomainNameForUserId(userId);
        final String newPassword = jsonObject.getString("newPwd");
    	// The account's password rows are fetched by login name, service name and domain. The
    	// result holds the profile and both current and old password rows.
    	final DataObject accountDO = AuthDBUtil.getAccountPasswordDO(loginName, "AdventNetServiceDesk", domainName);
    	// With no password record for the account, the new password is accepted.
    	if (accountDO.isEmpty()) {
    		return true;
    	}
    	final Row passProfileRow = accountDO.getFirstRow("AaaPasswordProfile");
    	// A null NUMOF_OLDPASSWD throws on unboxing.
    	final int oldpass_remembered = (Integer)passProfileRow.get("NUMOF_OLDPASSWD");
    	// When NUMOF_OLDPASSWD is -1, neither the current nor the old passwords are compared, so
    	// any new password is accepted.
    	if (oldpass_remembered != -1) {
    		final Iterator oldPassItr = accountDO.getRows("oldPass");
    		// The new password is hashed with each stored row's own salt and algorithm, so reuse
    		// is caught even after the algorithm changed.
    		if (accountDO.getRow("currentPass")!=null &&  AuthUtil.getEncryptedPassword(newPassword, accountDO.getRow("currentPass").getString("SALT"), accountDO.getRow("currentPass").getString("ALGORITHM")).equals(accountDO.getRow("currentPass").getString("PASSWORD"))) {
    			return false;
    		}
    		Row oldPassRow = null;
    		String oldPasswd = null;
    		String salt = null;
    		while (oldPassItr.hasNext()) {
    			oldPassRow = (Row)oldPassItr.next();
    			salt = (String)oldPassRow.get("SALT");
    			oldPasswd = (String)oldPassRow.get("PASSWORD");
    			final String algorithm = (String)oldPassRow.get("ALGORITHM");
    			// The first reused old password returns false, and the rest are not checked.
    			if (AuthUtil.getEncryptedPassword(newPassword, salt, algorithm).equals(oldPasswd)) {
    				return false;
    			}
    		}
    	}
    	return true;
    }

	
	/**
	 * Applies the same compression value to three server files in order: server.xml,
	 * server_http.xml and server_https.xml.
	 */
	private void updateHTTPCompression(boolean canOff) throws Exception{
		// The files are updated in order. A failure stops the rest, and files already written stay
		// changed.
		updateHTTPCompression(canOff,new File(serverHome + separator + "conf" + separator + "server.xml"));
		updateHTTPCompression(canOff,new File(serverHome + separator + "conf" + separator +"server_http.xml"));
		updateHTTPCompression(canOff,new File(serverHome + separator + "conf" + separator + "server_https.xml"));
	}

	/**
	 * Every Connector in the file gets the same compression value, and the file is always
	 * rewritten.
	 */
	private void updateHTTPCompression(boolean canOff,File file) throws Exception{
	    // Any parse or write failure is printed and rethrown, which stops the remaining files.
	    try {
	        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	        Document document = VulnerabilityUtil.getInstance().applyXXEFix(factory).parse(file);
	        Element rootElement = document.getDocumentElement();
	        NodeList nodeList = rootElement.getElementsByTagName("Connector");
	        // For example, canOff true writes compression="off" and false writes "on".
	        String val = canOff ? "off" : "on"; 
	        for (int i = 0; i < nodeList.getLength(); i++){
	        	Element prop = (Element) nodeList.item(i);
	        	prop.setAttribute("compression", val);
	        }
	        writeToFile(document, file);
	    } catch (Exception e){
	      e.printStackTrace();
	      throw e;
	    }
	}

	
	
	/**
	 * Enables protection with a new password, or disables it. It then writes an audit record and
	 * moves the password-protection schedule to start tomorrow at 01:00. Any failure becomes a
	 * ValidationException.
	 */
	private void updateSecureAttachmentsConfig(final boolean isEnable, String securePassword) throws Exception {
		try {
			// While the attachment schedule is running, the whole update is skipped without an
			// error or an audit entry.
			if(!AttachmentUtil.getInstance().isPasswordProtectedAttachmentScheduleRunning()) {
				// This list is separate from the instance diff lists. It is audited at once as its
				// own record.
				ArrayList fieldDiffArrayList = new ArrayList();
				if(isEnable) {
					// A change is audited as a password update only when a password is already
					// stored and differs. Otherwise, including when none is stored, it is audited
					// as protection switched from false to true.
					if(AttachmentUtil.getInstance().getSecurePasswordForHelpDesk() != null && !SecurityUtil.getInstance().decryptDataWithRSA(securePassword).equals(AttachmentUtil.getInstance().getSecurePasswordForHelpDesk())) {
						addToFieldDiff(fieldDiffArrayList, "file_attachment_password", "", "Updated");
					}
					else {
						addToFieldDiff(fieldDiffArrayList, "file_attachment_protection", "false", "true");
					}
					// The value arrives RSA-encrypted and is stored decrypted.
					securePassword = SecurityUtil.getInstance().decryptDataWithRSA(securePassword);
                    // Each enable adds a new AttachmentAuthConfig row, even when the password is
                    // unchanged.
                    DataObject dObject = ResourcesUtil.getInstance().constructDataObject();
                    final Row rowObj = new Row("AttachmentAuthConfig");
                    rowObj.set("AUTHENTICATIONKEY", (Object)securePassword);
                    dObject.addRow(rowObj);
                    // The row returned by add carries the generated ID used as AUTHENTICATIONID
                    // below.
                    dObject = ResourcesUtil.getInstance().add(dObject);
                    // No criteria is set on this query.
                    UpdateQuery uQuery = new UpdateQueryImpl("ESMSecureAttachmentConfig");
                    uQuery.setUpdateColumn("ISPASSWORDPROTECTED", (Object)Boolean.TRUE);
                    // getLong reads the generated ID from the row returned by add.
                    uQuery.setUpdateColumn("AUTHENTICATIONID",dObject.getFirstRow("AttachmentAuthConfig").getLong("ID"));
                    ResourcesUtil.getInstance().update(uQuery);
				}
				else {
					// Disabling only clears the reference; the stored AttachmentAuthConfig row is
					// not removed here.
					UpdateQuery uQuery = new UpdateQueryImpl("ESMSecureAttachmentConfig");
                    // AUTHENTICATIONID is set to null, so the config no longer points at any
                    // password row.
                    uQuery.setUpdateColumn("ISPASSWORDPROTECTED", (Object)Boolean.FALSE);
                    uQuery.setUpdateColumn("AUTHENTICATIONID",(Object)null);
                    addToFieldDiff(fieldDiffArrayList, "file_attachment_protection", "true", "false");
                    ResourcesUtil.getInstance().update(uQuery);
				}
				Map paramap = new HashMap();
            	paramap.put("module", "security_settings");
            	paramap.put("entityId", 1L);
    			paramap.put("operation", "edit");
                paramap.put("subEntityModule", "general_security_settings");
                paramap.put("name", "Security settings have been successfully updated");
                // This record is written before the schedule changes, so a schedule failure still
                // leaves the audit entry in place.
                AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null, paramap);
                
                String scheduleName = "PasswordProtectedAttachmentSchedule";
                String templateName = "PasswordProtectedAttachmentTemplate";
                // The task engine is taken from ResourcesUtil and used for all schedule steps
                // below.
                final Scheduler scheduler = ResourcesUtil.getInstance().getTaskEngine();
                // Next start: tomorrow at 01:00:00.000
                final GregorianCalendar cal = new GregorianCalendar(Locale.US);
                cal.setTime(new Date(System.currentTimeMillis()));
                // Calendar field 5 is DAY_OF_MONTH and 11 to 14 are HOUR_OF_DAY, MINUTE, SECOND
                // and MILLISECOND. Adding a day rolls over the month and year, so a call at 23:30
                // on 31 December gives 1 January of the next year at 01:00.
                cal.add(5, 1);
                cal.set(11, 1);
                cal.set(12, 0);
                cal.set(13, 0);
                cal.set(14, 0);
                // The schedule id is looked up by name. It is used only to find its Periodic row.
                Long scheduleID = PersistenceUtil.getIDByNameForSchedule(scheduleName);
                DataObject dObject= DataAccessUtil.getInstance().get("Periodic", new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID"), (Object)scheduleID,QueryConstants.EQUAL));
                // The start date is moved only when a Periodic row exists for this schedule.
                if(dObject.containsTable("Periodic")) {
                	Row periodicRow = dObject.getFirstRow("Periodic");
                	periodicRow.set("START_DATE", new Timestamp(cal.getTimeInMillis()));
                	dObject.updateRow(periodicRow);
                	dObject = ResourcesUtil.getInstance().update(dObject);
                }
                // The task is created with auditing on only when it has no inputs yet. Otherwise
                // admin status 4 is set to 3, and any other status is left as it is.
                if (scheduler.getAllTaskInput(scheduleName, templateName).size() == 0) {
                    final DataObject schTaskDO = ResourcesUtil.getInstance().constructDataObject();
                    final Row taskInputRow = new Row("Task_Input");
                    schTaskDO.addRow(taskInputRow);
                    // The task input row is empty. The schedule and template names identify the
                    // task.
                    scheduler.scheduleTask(scheduleName, templateName, schTaskDO, 1, 500, -1, "ServiceDeskCommon");
					scheduler.setScheduledTaskAuditStatus(scheduleName, templateName, Boolean.TRUE);
                }
				else if(scheduler.getScheduledTaskAdminStatus(scheduleName, templateName) == 4) {
					scheduler.setScheduledTaskAdminStatus(scheduleName, templateName, 3);
				}
			}
		}
		catch(Exception e) {
				logger.log(Level.INFO, "Error while updating password protected attachment configuration.");
				e.printStackTrace();
				// The message is the resource key itself, not localized text. The caller's
				// ValidationException catch reports it with UNKNOWN_ERROR.
				throw new ValidationException("sdp.admin.security.settings.secure.attachments.update.error.msg", SSConstants.UNKNOWN_ERROR.intValue());
		}
	}

	
	public boolean isEmbeddedChatOriginAddedInSecuritySettings(String origin) throws Exception {
		boolean is_added = false;
		try {
			// The "https" test is already covered by "http".
			if (origin != null && (origin.startsWith("http") || origin.startsWith("https"))) {
				if (selectedResponseHeaders.has("Access-Control-Allow-Origin")) {
					String response_headers = selectedResponseHeaders.getString("Access-Control-Allow-Origin");
					// Entries are matched exactly and are not trimmed, so in "a, b" the second
					// entry keeps its leading space. A "trusted" entry accepts any origin.
					ArrayList<String> response_headers_list = new ArrayList<String>(Arrays.asList(response_headers.split(",")));
					if (response_headers_list.contains(origin) || response_headers_list.contains("trusted")) {
						is_added = true;
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return is_added;
	}

	/**
	 * Adds or removes the icap.av.config property in security-properties.xml, then stores
	 * ENABLE_AV. Failures are printed and rethrown.
	 */
	private void updateICAPConfig(Boolean canEnableAVScan) throws Exception {
		try {
			// For example, with server.dir "/opt/app" the file is
			// "/opt/app/conf/security-properties.xml".
			File file = new File(serverHome + separator + "conf" + separator + "security-properties.xml");
	        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	        Document document = VulnerabilityUtil.getInstance().applyXXEFix(factory).parse(file);
	        NodeList list = document.getElementsByTagName("property");
	        Element icapConfig = null;
	        // icapConfig is reset each time round, so after the loop it is null unless the named
	        // property was found.
	        for(int i = 0; i < list.getLength(); i++) {
	        	icapConfig = (Element)list.item(i);
	        	if("icap.av.config".equals(icapConfig.getAttribute("name"))) {
	        		break;
	        	}
	        	icapConfig = null;
	        }
	        
	        if(canEnableAVScan) {
	        	if(icapConfig == null) {
	        		icapConfig = document.createElement("property");
	        		icapConfig.setAttribute("name", "icap.av.config");
	        		icapConfig.setAttribute("value", "com.calvodex.servicedesk.security.IcapAvConfigurationImpl");
	        		// The property is appended to the first properties element. If there is none,
	        		// this throws before the file is written.
	        		document.getElementsByTagName("properties").item(0).appendChild(icapConfig);
	        	}
	        } else if(icapConfig != null) {
	        	document.getElementsByTagName("properties").item(0).removeChild(icapConfig);
	        }
	        // The file is rewritten even when nothing changed.
	        writeToFile(document, file);
	        // The global flag is updated only after the file was written. A failed write leaves
	        // both unchanged.
	        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("ENABLE_AV", "SECURITY_SETTINGS", canEnableAVScan.toString());
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	
	/**
	 * Gives the same text as String.valueOf(value), "true" or "false".
	 */
	private String getEquivalentString(boolean value) throws Exception {
		if(value) {
			return "true";
		}
		return "false";
	}

	
	/**
	 * Compares the policy snapshot with the final payload and writes one password_policy audit
	 * record when anything differs. Exceptions from the audit call propagate.
	 */
	private void addHistory(final JSONObject oldJSON, final JSONObject newJSON) throws Exception {
		logger.log(Level.FINE, "oldJSON -> {0} , newJSON-> {1}", new String[] { oldJSON.toString(), newJSON.toString() });
	    new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
	    final HashMap<String,Object> paramMap = new HashMap<String, Object>();
	    final ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<FieldDiff>();
	    // entityId is fixed at 1, so every policy audit entry targets the same entity.
	    paramMap.put("entityId", 1L);
	    paramMap.put("module", "password_policy");
	    paramMap.put("operation", "edit");
	    // A field is audited only when both sides have the key and the values differ.
	    if(newJSON.has("forcePasswordReset") && oldJSON.has("forcePasswordReset") && newJSON.getBoolean("forcePasswordReset") != oldJSON.getBoolean("forcePasswordReset")) {
	    	fieldDiffArrayList.add(new FieldDiff("force_password_reset",getEquivalentString(oldJSON.getBoolean("forcePasswordReset")),getEquivalentString(newJSON.getBoolean("forcePasswordReset"))));
	    }
	    if(newJSON.has("isPwdPolicyEnabled") && oldJSON.has("isPwdPolicyEnabled") && newJSON.getBoolean("isPwdPolicyEnabled") != oldJSON.getBoolean("isPwdPolicyEnabled")) {
	    	fieldDiffArrayList.add(new FieldDiff("enable_password_policy",getEquivalentString(oldJSON.getBoolean("isPwdPolicyEnabled")),getEquivalentString(newJSON.getBoolean("isPwdPolicyEnabled"))));
	    }
	    
	    // This throws if newJSON lacks isPwdPolicyEnabled. Policy details are audited only when
	    // the new policy is enabled.
	    if(newJSON.getBoolean("isPwdPolicyEnabled")) {
		    if(newJSON.has("min_length") && oldJSON.has("min_length") && newJSON.getInt("min_length") != oldJSON.getInt("min_length")) {
		    	fieldDiffArrayList.add(new FieldDiff("min_length",String.valueOf(oldJSON.getInt("min_length")),String.valueOf(newJSON.getInt("min_length"))));
		    }
		    // The two sides use different keys and types. The new side is an int count, and only
		    // exactly 1 counts as true, so a count of 2 is audited as false against the old
		    // boolean.
		    if(newJSON.has("numOf_splChar") && oldJSON.has("splChar")) {
		    	boolean isSplChar = false;
		    	if(newJSON.getInt("numOf_splChar") == 1) {
		    		isSplChar = true;
		    	}
		    	if(isSplChar != oldJSON.getBoolean("splChar")) {
		    		fieldDiffArrayList.add(new FieldDiff("numof_splchar",getEquivalentString(oldJSON.getBoolean("splChar")),getEquivalentString(isSplChar)));
		    	}
		    }
		    if(newJSON.has("mixed_case") && oldJSON.has("mixed_case") && newJSON.getBoolean("mixed_case") != oldJSON.getBoolean("mixed_case")) {
		    	fieldDiffArrayList.add(new FieldDiff("mixed_case",getEquivalentString(oldJSON.getBoolean("mixed_case")),getEquivalentString(newJSON.getBoolean("mixed_case"))));
		    }
		    // The new count is read from numOf_oldPass but the old one from previous_password.
		    if(newJSON.has("numOf_oldPass") && oldJSON.has("previous_password") && newJSON.getInt("numOf_oldPass") != oldJSON.getInt("previous_password")) {
		    	fieldDiffArrayList.add(new FieldDiff("numof_oldpass",String.valueOf(oldJSON.getInt("previous_password")),String.valueOf(newJSON.getInt("numOf_oldPass"))));
		    }
		    if(newJSON.has("password_age") && oldJSON.has("password_age") && newJSON.getInt("password_age") != oldJSON.getInt("password_age")) {
		    	// Unlike the other fields, the age values are passed as Integer, not String.
		    	fieldDiffArrayList.add(new FieldDiff("password_age",Integer.valueOf(oldJSON.getInt("password_age")),Integer.valueOf(newJSON.getInt("password_age"))));
		    }
		    if(newJSON.has("loginnameindepnt") && oldJSON.has("loginnameindepnt") && newJSON.getBoolean("loginnameindepnt") != oldJSON.getBoolean("loginnameindepnt")) { 
		    	fieldDiffArrayList.add(new FieldDiff("loginname_indepndt",getEquivalentString(oldJSON.getBoolean("loginnameindepnt")),getEquivalentString(newJSON.getBoolean("loginnameindepnt"))));
		    }
	    }
	    // No audit entry is written when nothing differs.
	    if(fieldDiffArrayList.size() > 0) {
	    	try {
	    		// The flag is set only around the audit call and is removed in finally, even when
	    		// the call fails.
	    		MDHThreadLocal.setAdditionalInfo("isCommonNotification", "true");
	    		// Every diff collected above goes into a single audit call.
	    		AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList,null,paramMap);
	    	}
	    	catch(Exception ex) {
	    		throw ex;
	    	}
	    	finally {
	    		MDHThreadLocal.removeAdditionalInfo("isCommonNotification");
	    	}
	    }
	  }

	
	/**
	 * The map matches the one built in updateSecureAttachmentsConfig, plus the isCommonData flag
	 * and a caller-given operation.
	 */
	private Map getParamMapForAuditHistory(String operation,String subEntityModule) throws Exception {
		 // Builds the audit parameters used by updateSecuritySettingsData for the advanced and
		 // general records.
		 Map paramap = new HashMap();
   		 paramap.put("module", "security_settings");
   		 paramap.put("entityId", 1L);
   		 paramap.put("operation",operation);
   		 paramap.put("isCommonData", true);
   		 paramap.put("subEntityModule", subEntityModule);
         paramap.put("name", "Security settings have been successfully updated");
		 return paramap;
	}

	
	/**
	 * Accepts any list. The raw type lets callers pass both the typed instance lists and untyped
	 * local lists.
	 */
	private void addToFieldDiff(ArrayList fieldDiffArrayList, String columnName, String previousValue, String currentValue){
	    fieldDiffArrayList.add(new FieldDiff(columnName,previousValue,currentValue));
	  }
}
