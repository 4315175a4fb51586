package com.calvodex.servicedesk.setup.util;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.dto.DataTransferObject;
import com.calvodex.framework.sqlbuilder.ValidationException;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.setup.SSConstants;
import com.calvodex.servicedesk.utils.FIPSUtil;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Validates security settings submitted through the API. The role lists and the allowed-values
 * JSON are held per instance, so they must be filled before validation runs.
 */
public class SecuritySettingsUtil {
	
	/**
	 * Must hold a "security_settings" object before any "response_headers" or TLS/cipher input is
	 * checked. It supplies the accepted header names and the accepted TLS versions and ciphers.
	 */
	private JSONObject securitySettingsAllowedValues  = null;
	/**
	 * Keys outside the known list that this validator still accepts without checks. It must be
	 * non-null whenever an unlisted key arrives.
	 */
	private ArrayList<String> ssFields;
    /**
     * Keys that only a user with the SDAdmin role may submit.
     */
    private ArrayList<String> keysForSDAdmin = new ArrayList<String>();
    /**
     * Keys that only a user with the SDOrgAdmin role may submit. A key in both lists needs both
     * roles.
     */
    private ArrayList<String> keysForSDOrgAdmin = new ArrayList<String>();
    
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
			List<String> skipList = new ArrayList<String>(1);
			skipList.add("rememberme_expiry_date");
			String errMsg = null;

			Iterator it = ssData.keys();
			while (it.hasNext()) {
				String inputKey = it.next().toString();
				// "avConfig" is checked only when AV is enabled. Host and service must then be
				// non-blank, and the port must be 1 to 65535.
				if("avConfig".equals(inputKey)){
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
						if(jObj.getInt("av_port")<1||jObj.getInt("av_port")>65535) throw new ValidationException(bnd.getString("sdp.admin.credentiallibrary.validport"), SSConstants.INVALID_DATA);
					}
				}
				else if(keysLsit.contains(inputKey)){

					// The role checks run before any value check, so a user without the role is
					// refused even when the value is valid.
					if (this.keysForSDAdmin.contains(inputKey)) {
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
							ArrayList acceptHeadersList = jsonArrayToArrayList(allHeadersList.getJSONArray("response_headers"));
							ArrayList<String> allowedValue = null;
							JSONObject headerNameChange = new JSONObject();
							// Renames are queued instead of applied here so the key set being
							// iterated is not changed mid-loop.
							Iterator<String> iter = inpHeaderjson.keys();
							while(iter.hasNext())
							{
								String regex = null;
								String headerName = iter.next();
								// Values are lowercased first, so the patterns without (?i) still
								// accept mixed case.
								String headerValue = inpHeaderjson.getString(headerName).toLowerCase();
								String[] multiValues = null;
								if("Cache-Control".equalsIgnoreCase(headerName)) {
									regex = "(?iu)^(public|private|no-(cache|transform|store)|(s-|)max-age=\\d{1,7}|(must|proxy)-revalidate)$";
									if(!acceptHeadersList.contains(headerName)) {
										headerNameChange.put(headerName,"Cache-Control");
										headerName = "Cache-Control";
									}
									// Tokens may be separated by spaces or commas. For example,
									// "no-store max-age=600" becomes "no-store,max-age=600" and
									// both tokens must match.
									headerValue = headerValue.replaceAll(" ", ",");
									multiValues = headerValue.split(",");
								}else if("Content-Security-Policy".equalsIgnoreCase(headerName)) {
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
									headerValue = headerValue.replaceAll(" ", ",").replaceAll(";", ",");
									multiValues = headerValue.split(",");
								}else if("X-XSS-Protection".equalsIgnoreCase(headerName)) {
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
                                        headerValue = headerValue.trim();
                                        // Headers without a token split must match as a whole
                                        // trimmed value.
                                        if( !headerValue.matches(regex)){
											errMsg = bnd.getString("sdp.security.settings.api.invalid.headervalue.err.msg", new Object[]{headerValue,headerName});
											throw new ValidationException(errMsg, SSConstants.INVALID_DATA);
										}
                                    }
								}else {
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
								    String oldHeaderName = (String)i.next();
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
						if(illegalLoginConfig != null && illegalLoginConfig.length() > 0){
							int tempAttempt = 0;
		    				String attempt = illegalLoginConfig.optString("no_of_bad_login_allowed");
		    				String unlockTime = illegalLoginConfig.optString("auto_unlock_interval_time");
							// Attempts must be an integer from 3 to 10. An unlock time given
							// without attempts is rejected as a missing attempt count.
							if(!("".equals(attempt)) && !("null".equals(attempt))){
								try{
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

		    						String notifyTechnician=null;
		    						String notifyTechnicianSpace=null;
		    						if(illegalLoginConfig.has("email_notify")) {
		    							notifyTechnician = illegalLoginConfig.get("email_notify").toString();
		    							if(!"no".equalsIgnoreCase(notifyTechnician) && !"yes".equalsIgnoreCase(notifyTechnician) && !"true".equalsIgnoreCase(notifyTechnician) 
		    									&& !"false".equalsIgnoreCase(notifyTechnician) && !"".equals(notifyTechnician) && !"null".equals(notifyTechnician)) { 
		    								errMsg = bnd.getString("sdp.security.settings.api.invalid.data.err.msg", new Object[]{notifyTechnician,inputKey});
		    								throw new ValidationException(errMsg, SSConstants.INVALID_DATA);
		    							}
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
		    							if(illegalLoginConfig.has("notify_locked_account_to")){
		    								if(illegalLoginConfig.get("notify_locked_account_to") instanceof JSONArray) {
		    									notifyTechniciansArray = illegalLoginConfig.getJSONArray("notify_locked_account_to");
		    								}else if(illegalLoginConfig.get("notify_locked_account_to") instanceof String) {
		    									String notifyTechniciansStr = illegalLoginConfig.getString("notify_locked_account_to");
		    									if("".equals(notifyTechniciansStr) || "null".equals(notifyTechniciansStr)){
		    										errMsg = bnd.getString("sdp.security.settings.api.invalid.json.value.errmsg",new Object[]{"notify_locked_account_to"});
		    										throw new ValidationException(errMsg, SSConstants.INVALID_DATA);
		    									}else{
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
		    														if(!MDHSettings.getInstance().isOrganizationAdmin(techId)) {
		    															errMsg = bnd.getString("sdp.security.settings.api.invalid.technician.error.msg",new Object[]{ServiceDeskUtil.getInstance().getUserName(techId)});
		    															throw new ValidationException(errMsg, SSConstants.INVALID_DATA);
		    														}
		    													}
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
							String scheme = null;
							if(!protocolConfig.has("port") && !protocolConfig.has("protocol")){
								errMsg = bnd.getString("sdp.security.settings.api.invalid.protocol.madatory.key.errmsg");
								throw new ValidationException(errMsg, SSConstants.INVALID_DATA);
							}

							if(protocolConfig.has("port")){
								boolean isOldServerPort=false;
								int webPort=0;
								try {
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
									if(isRestartServerRequired()) {
										String strOldPort = getPropertyValue("WebPort");
										if(strPort.equals(strOldPort)) {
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
								scheme = protocolConfig.getString("protocol");
								// Protocol must be http or https in any case, or empty or "null".
								// In FIPS mode only https is accepted, and empty is refused too.
								if((!"".equals(scheme) && !"null".equals(scheme) && !"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme))
										|| (FIPSUtil.isFIPSModeEnabled() && !"https".equalsIgnoreCase(scheme))) {
									errMsg = bnd.getString("sdp.security.settings.api.invalid.protocol.errmsg");
									throw new ValidationException(errMsg, SSConstants.INVALID_DATA);
								}
							}
							// TLS and ciphers are checked only when the protocol is exactly
							// lowercase "https" and both keys are present. Each entry must be in
							// the allowed lists, and neither list may be empty.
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

						JSONObject userRestrictedFields = ssData.getJSONObject(inputKey);
						String restrictionType = userRestrictedFields.getString("restriction_type"); //NO I18N
						JSONArray restrictedFields = userRestrictedFields.getJSONArray("restricted_fields"); //NO I18N

						handleAddOrUpdateOperationOfRestrictedFields(restrictionType, restrictedFields);
						
					}
				}
				else if(!skipList.contains(inputKey) && !ssFields.contains(inputKey)){
					throw new ValidationException(bnd.getString("sdp.security.settings.api.invalid.json.key.errmsg", new Object[]{inputKey}), SSConstants.INVALID_KEY);
				}
			}
			dto.statusCode = 200;
		    dto.message = "success";
		}catch(ValidationException ve){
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
}
