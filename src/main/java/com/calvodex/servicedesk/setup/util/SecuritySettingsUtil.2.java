package com.calvodex.servicedesk.setup.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.dto.DataTransferObject;
import com.calvodex.framework.sqlbuilder.ValidationException;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.setup.SSConstants;
import com.calvodex.servicedesk.utils.AuthenticationUtil;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the state one security settings update works from: the allowed values, the response
 * headers already applied, the list of simple toggle fields, and the audit diffs gathered while
 * the update runs.
 */
public class SecuritySettingsUtil {

    /**
     * Dereferenced without a null check in the response header section, so it must be filled
     * before a request carrying "response_headers" is applied.
     */
    private JSONObject securitySettingsAllowedValues = null;
    /**
     * Each listed field is copied as a string into the SECURITY_SETTINGS group. It must be
     * non-null before the update runs, because the loop reads it on every successful request.
     */
    private ArrayList<String> ssFields;
    /**
     * Maps each header name that is currently applied to its value. It is the baseline that ADD,
     * UPDATE and DELETE are worked out against, and it must be non-null whenever headers are sent.
     */
    private JSONObject selectedResponseHeaders = null;
    /**
     * Diffs gathered here are written as one audit record under advanced_security_settings, and
     * only when the list is non-empty.
     */
    private ArrayList<FieldDiff> fieldDiffForAdvancedSettings = new ArrayList<FieldDiff>();
    /**
     * Same as the advanced list, but for the general_security_settings audit record.
     */
    private ArrayList<FieldDiff> fieldDiffForGeneralSettings = new ArrayList<FieldDiff>();


    /**
     * Applies each section only when its key is present in "security_settings", and only after
     * validation returns 200. Sections run in order and write config as they go, so a throw
     * partway through leaves the earlier sections applied. Sections that need a restart or a
     * server property change raise the status to SUCCESS_AND_WARNING.
     */
    public DataTransferObject updateSecuritySettingsData(JSONObject inputJSON) throws Exception {
        SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        DataTransferObject dto = null;
        try {
            JSONObject ssData = inputJSON.getJSONObject("security_settings");
            dto = validateSecuritySettingsInput(ssData, bnd);
            if (dto.statusCode.intValue() == 200) {
                //url rate limit
                if (ssData.has("disableThrottles")) {
                    // Compares the stored text with the input's toString(), so a JSON boolean true
                    // and the string "true" count as the same value.
                    if (!(GlobalConfigUtil.getInstance().getGlobalConfigValue("DISABLE_THROTTLES", "SECURITY_SETTINGS").equals(ssData.get("disableThrottles").toString()))) {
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
                    JSONArray available_headers = ssObj.getJSONArray("response_headers");
                    JSONObject inpHeaderjson = ssData.getJSONObject("response_headers");

                    JSONObject operation = new JSONObject();
                    JSONObject addObj = null;
                    JSONObject delObj = null;
                    JSONObject updateObj = null;

                    String headerName = null, headerValue = null;
                    // A non-empty input object is diffed against the current headers. An empty
                    // object means remove every header now applied.
                    if (inpHeaderjson.length() > 0) {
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
                    if (operation.length() > 0) {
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
                    JSONObject protocolConfig = ssData.getJSONObject("server_configuration");
                    setProtocolConfig(dto, protocolConfig);

                }
                //fetch user domain in login page

                if (ssData.has("fetch_user_domain_inlogin_page")) {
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
                        updateSecureAttachmentsConfig(isEnable, securePassword);
                    }
                }

                // Only these two fields have audit labels. Every other field in ssFields gets a
                // null label in the log message and diff.
                Map<String, String> fieldVsMsgs = new HashMap<String, String>();
                fieldVsMsgs.put("disableClipboardContentOnPasswordFields", "paste_for_password_fields");
                fieldVsMsgs.put("disableDataCompression", "http_compression");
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
                            updateHTTPCompression(updatedStr.equals("disabled"));
                            Map<String, String> httpcompresison = new HashMap<String, String>(1);
                            httpcompresison.put("HTTPCompression", updatedStr);
                            writeServerDetailsInProp(httpcompresison);
                        }
                        if (!(fieldValue.equals(GlobalConfigUtil.getInstance().getGlobalConfigValue(field, "SECURITY_SETTINGS")))) {
                            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Security Settings", fieldVsMsgs.get(field) + updatedStr, null, 2, 2);
                            addToFieldDiff(fieldDiffForAdvancedSettings, fieldVsMsgs.get(field), updatedStr.equals("disabled") ? "false" : "true", updatedStr.equals("disabled") ? "true" : "false");
                        }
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
                        // getBoolean throws when the key is missing, even when nothing else in the
                        // object was given.
                        isUserBasedLock = illegalLoginConfig.getBoolean("is_user_based_lock");
                    }
                    // parseInt throws on non-numeric text. The general catch swallows it, and all
                    // later sections are skipped.
                    int noOfAttempt = Integer.parseInt(attempt);
                    int unlockTimeInterval = Integer.parseInt(unlockTime);
                    updateBadLoginConfiguration(noOfAttempt, unlockTimeInterval, lockedMessage, Boolean.valueOf(emailNotify), Boolean.valueOf(techSpaceNotify), isUserBasedLock.toString());
                    updateNotifyTechnicianDetails(notifyTechniciansArray);
                }

                //keep me signed in
                if (ssData.has("enable_keep_me_sign")) {
                    String enableKeepMe = ssData.get("enable_keep_me_sign").toString();
                    String msg = null;
                    String oldEnableKeepMe = GlobalConfigUtil.getInstance().getGlobalConfigValue("ENABLE_KEEP_ME_SIGN_IN", "SECURITY_SETTINGS");
                    if (enableKeepMe.equals("true")) {
                        // Values of 0 or less fall back to 45 days. The diff always records "0" as
                        // the old value, whatever was stored.
                        if (ssData.has("rememberme_expiry_date")) {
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
                        ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("RememberMeDetails", "REMEMBERMEID"), null, 1));
                        if (!enableKeepMe.equals(oldEnableKeepMe)) {
                            addToFieldDiff(fieldDiffForGeneralSettings, "keep_me_signin", "true", "false");
                        }
                    }
                    ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Security Settings", "'Keep me signed in' option " + msg, null, 2, 2);
                }

                //enable forgot password
                if (ssData.has("enable_forgot_password")) {
                    // getBoolean accepts a JSON boolean or the strings "true"/"false", and throws
                    // on anything else.
                    boolean isEnabled = ssData.getBoolean("enable_forgot_password");
                    if (AuthenticationUtil.isForgotPasswordEnabled() != isEnabled) {
                        AuthenticationUtil.setForgotPasswordEnabled(isEnabled);
                        addToFieldDiff(fieldDiffForGeneralSettings, "enable_forgot_password", String.valueOf(!isEnabled), String.valueOf(isEnabled));
                        ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Security Settings", "Forgot password " + (isEnabled ? "enabled" : "disabled"), null, 2, 2);
                    }
                }

                //disable local client IP address
                if (ssData.has("disable_local_ip")) {
                    boolean isDisabled = ssData.getBoolean("disable_local_ip");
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
                    Boolean enableAV = avConfig.getBoolean("enable_AV");
                    boolean isSettingsChanged = false;
                    String msg = null;
                    // The enable flag is compared as "true"/"false" text with the stored value.
                    if (!enableAV.toString().equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("ENABLE_AV", "SECURITY_SETTINGS"))) {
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
                    boolean isDisableLastLogin = ssData.getBoolean("disableLastLogin");
                    // Defaults to "false" when nothing is stored, so the first explicit false is
                    // not counted as a change.
                    boolean existingDisableLastLogin = Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("NOTIFY_LAST_LOGIN_DETAILS", "SECURITY_SETTINGS", "false"));
                    if (isDisableLastLogin != existingDisableLastLogin) {
                        GlobalConfigUtil.getInstance().updateGlobalConfigValue("NOTIFY_LAST_LOGIN_DETAILS", "SECURITY_SETTINGS", "" + isDisableLastLogin);
                        if (isDisableLastLogin) {
                            addToFieldDiff(fieldDiffForAdvancedSettings, "last_login_details", "true", "false");
                        } else {
                            addToFieldDiff(fieldDiffForAdvancedSettings, "last_login_details", "false", "true");
                        }
                    }
                }
                //disable concurrent login
                if (ssData.has("disableConcurrentLogin")) {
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
            // Any other failure is printed and swallowed. Changes already written stay in place,
            // and the caller gets dto as it stood, which is null if the failure came before
            // validation finished.
            e.printStackTrace();
        }
        return dto;
    }

}
