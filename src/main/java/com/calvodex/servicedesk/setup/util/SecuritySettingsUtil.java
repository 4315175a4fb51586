package com.calvodex.servicedesk.setup.util;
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
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SecuritySettingsUtil{
    
	private static Logger logger = Logger.getLogger(SecuritySettingsUtil.class.getName());
	private JSONObject securitySettingsAllowedValues = null;
	private JSONObject serverConfiguration = null;
	private JSONObject selectedResponseHeaders = null;
	private String serverHome = System.getProperty("server.dir");
	private String separator = File.separator;
	private ArrayList<String> ssFields;
	private ArrayList<String> keysForSDAdmin = new ArrayList<>();
	private ArrayList<String> keysForSDOrgAdmin = new ArrayList<>();	
	private ArrayList<FieldDiff> fieldDiffForGeneralSettings = new ArrayList<>();
	private ArrayList<FieldDiff> fieldDiffForAdvancedSettings = new ArrayList<>();
	
	public SecuritySettingsUtil(){
		try{
			ssFields = new ArrayList<>(2);
			ssFields.add("disableClipboardContentOnPasswordFields");
			ssFields.add("disableDataCompression");
			
			securitySettingsAllowedValues = readSecuritySettingsAllowedValues();
			serverConfiguration = readServerConfig();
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

	public JSONObject getSecuritySettingsAllowedValues(){
		return securitySettingsAllowedValues;
	}

	public JSONObject getSecuritySettingsDetails(JSONObject inputJson) throws Exception{
		try{
	
			JSONObject ssDetails = new JSONObject();
			if((MDHThreadLocal.isESMDirectory() || ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) || ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin"))
			{
				if((MDHSettings.getInstance().isMDHSetup() && MDHThreadLocal.isESMDirectory()) || !MDHSettings.getInstance().isMDHSetup()){

				String strDomainSearch = "";
				String enableDomainSearch = "yes";
				strDomainSearch = GlobalConfigUtil.getInstance().getGlobalConfigValue("ShowFilteredDomainList", "LoginInfo");
				if(strDomainSearch != null && !Boolean.parseBoolean(strDomainSearch))
					enableDomainSearch = "no";

				ssDetails.put("fetch_user_domain_inlogin_page", enableDomainSearch);
				
				String isDomainDropDownEnabled ="no";
				if(ServiceDeskUtil.getInstance().isDomainDropDownEnabled())
				{
					isDomainDropDownEnabled = "yes";
				}
				ssDetails.put("enable_domain_dropdown",isDomainDropDownEnabled);

				String enableKeepMe = GlobalConfigUtil.getInstance().getGlobalConfigValue("ENABLE_KEEP_ME_SIGN_IN","SECURITY_SETTINGS");

				if(enableKeepMe.equals("true")){

					int noOfExpireDays = 45; 

					String strExpireDays = GlobalConfigUtil.getInstance().getGlobalConfigValue("JUNK_COOKIE_EXPIRE_DATE","SECURITY_SETTINGS");

					if(strExpireDays != null )
						noOfExpireDays = Integer.parseInt(strExpireDays);

					ssDetails.put("rememberme_expiry_date", noOfExpireDays);
				}

				if(AuthenticationUtil.isForgotPasswordEnabled()){
					ssDetails.put("enable_forgot_password", true);
				}

				JSONObject badLoginConfig = getBadLoginConfig();

				if( (serverConfiguration.length()>0) && "https".equals(serverConfiguration.getString("protocol")) ){
					serverConfiguration = readServerTLSCiphersConfig(serverConfiguration);
				}

				for (String field : ssFields) {
					ssDetails.put(field, GlobalConfigUtil.getInstance().getGlobalConfigValue(field, "SECURITY_SETTINGS"));
				}

				String disableConcurrentLogin = GlobalConfigUtil.getInstance().getGlobalConfigValue("DISABLE_CONCURRENT_LOGIN", "SECURITY_SETTINGS");

				ssDetails.put("inactive_session_timeout", GlobalConfigUtil.getInstance().getGlobalConfigValue("INACTIVE_SESSION_TIMEOUT", "SECURITY_SETTINGS"));
				ssDetails.put("response_headers", selectedResponseHeaders);
				ssDetails.put("enable_keep_me_sign", enableKeepMe);
				ssDetails.put("bad_login_configuration", badLoginConfig);
				ssDetails.put("server_configuration", serverConfiguration);
				ssDetails.put("disableConcurrentLogin", disableConcurrentLogin);

				ssDetails.put("enablePushNotificationForURLAccessViolation", GlobalConfigUtil.getInstance().getGlobalConfigValue("PUSH_NOTIFICATION_FOR_URL_ACCESS_VIOLATION", "SECURITY_SETTINGS"));
				ssDetails.put("removeExifMetadata", GlobalConfigUtil.getInstance().getGlobalConfigValue("REMOVE_EXIF_METADATA", "SECURITY_SETTINGS"));
				ssDetails.put("disableThrottles",GlobalConfigUtil.getInstance().getGlobalConfigValue("DISABLE_THROTTLES", "SECURITY_SETTINGS"));
				
																
				JSONObject avConfigs =  new JSONObject();
				avConfigs.put("av_service", GlobalConfigUtil.getInstance().getGlobalConfigValue("AV_SERVICE", "SECURITY_SETTINGS"));
				avConfigs.put("av_port", GlobalConfigUtil.getInstance().getGlobalConfigValue("AV_PORT", "SECURITY_SETTINGS"));
				avConfigs.put("av_host", GlobalConfigUtil.getInstance().getGlobalConfigValue("AV_HOST", "SECURITY_SETTINGS"));
				avConfigs.put("enable_av", GlobalConfigUtil.getInstance().getGlobalConfigValue("ENABLE_AV", "SECURITY_SETTINGS"));
			
				ssDetails.put("avConfig", avConfigs);										

				inputJson.put("security_settings",ssDetails);


				if(inputJson.has("allowed_values")){

					JSONObject tempAllowedVal = new JSONObject();

					tempAllowedVal.put("response_headers", securitySettingsAllowedValues.getJSONObject("security_settings").getJSONArray("response_headers"));

					JSONObject tempTls = new JSONObject();
					tempTls.put("tls_version", securitySettingsAllowedValues.getJSONObject("security_settings").getJSONObject("tls_and_ciphers").getJSONArray("tls_version"));
					tempTls.put("ciphers", securitySettingsAllowedValues.getJSONObject("security_settings").getJSONObject("tls_and_ciphers").getJSONArray("ciphers"));

					tempAllowedVal.put("tls_and_ciphers", tempTls );


					JSONArray notifyTechnicianObj = getAllNotifyTechncianDetails();
					tempAllowedVal.put("notify_technician_list", notifyTechnicianObj );

					inputJson.put("allowed_values", tempAllowedVal);
				}
		}

			if (!MDHThreadLocal.isESMDirectory()){


				JSONObject secureAttachObj = new JSONObject();
				String isEnableStr = "no";
				if(AttachmentUtil.getInstance().isAttachmentsStoredAsPasswordProtected()){
					isEnableStr = "yes";
					secureAttachObj.put("authkey", AttachmentUtil.getInstance().getSecurePasswordForHelpDesk());
				}
				secureAttachObj.put("is_enabled", isEnableStr );
				ssDetails.put("secure_attachments",secureAttachObj);
				if(AuthenticationUtil.isLocalIPDisabled())
					ssDetails.put("disable_local_ip",true);

				if(ServiceDeskUtil.getInstance().isAssetBuild()){

					JSONObject userRestrictedFieldObj = new JSONObject();
					handleViewOperationOfRestrictedFields(userRestrictedFieldObj);
					ssDetails.put("user_restricted_fields",userRestrictedFieldObj);	
				}

			}

			boolean isDisableLastLogin = Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("NOTIFY_LAST_LOGIN_DETAILS", "SECURITY_SETTINGS", "false"));
			ssDetails.put("disableLastLogin", !isDisableLastLogin);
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
		return inputJson;
	}

		private void handleViewOperationOfRestrictedFields(JSONObject userRestrictedFieldObj) throws Exception{

			DataObject dObj = UserAPIUtil.getInstance().getUserFieldSettingsCacheDo();

			Criteria userLoginTypeCriteria = new Criteria(Column.getColumn("UserFieldSettings","USER_TYPE"), "Technician", 0);
            
            Map<String,String> configurableAPIKeysToDisplayName = UserAPIUtil.getInstance().getConfigurableAPIKeysToDisplayName("techRestrictedFields");

			dObj = dObj.getDataObject("UserFieldSettings", userLoginTypeCriteria);

			if(dObj!=null && !dObj.isEmpty() && dObj.containsTable("UserFieldSettings") ){

				String restrictedType = (String)dObj.getFirstValue("UserFieldSettings", "RESTRICTED_TYPE");
				
				userRestrictedFieldObj.put("restriction_type", restrictedType);
                
                String restrictedFields = (String)dObj.getFirstValue("UserFieldSettings","RESTRICTED_FIELDS");
                
                JSONArray restrictedFieldArray = new JSONArray();

                if(restrictedFields!=null && !restrictedFields.isEmpty()){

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
}
