/*
 * Handles two jobs for Azure AD domains in the v3 API: checking a domain's client credentials by
 * fetching an access token, and building the sync configuration JSON. addOrUpdateDomainCredentials
 * requests the token, and on success addOrUpdateDomainCredentialsAPICall stores it as the domain's
 * azure_credential under /azure_domains/{id}. getAzureConfiguration combines the full and delta
 * sync schedules from getScheduleDetails, the local password settings from
 * getLocalAuthConfigDetails, and the deleted-user ribbon flags from getDeleteSyncConfig. No state
 * is held apart from the lazily created shared instance.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.setup.util.ADUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.azure.UserSyncUtil;
import com.calvodex.servicedesk.setup.util.SecuritySettingsUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.zoho.mickey.azure.AzureADSyncUtil;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AzureADUtil {
    
    private static final Logger LOGGER = Logger.getLogger(AzureADUtil.class.getName());
    
    private static AzureADUtil azureADUtil = null;
    
    /**
     * Creates the shared instance on the first call and returns the same object afterwards.
     */
    public static AzureADUtil getInstance() throws Exception
    {
        if(azureADUtil == null)
        {
            azureADUtil = new AzureADUtil();
        }
        return azureADUtil;
    }
    
    /**
     * Every result carries status and status_code from the token call. On failure it adds a
     * readable message and stores nothing. On success it saves the token, and returns the token
     * and its expiry to the caller only when convenienceOperation is "get_access_token".
     */
    public JSONObject addOrUpdateDomainCredentials(EntityBeanObject entityJSON,String convenienceOperation) throws Exception {
        JSONObject apiResult = new JSONObject();
        HashMap<String, String> accessTokenResult = AzureADSyncUtil.getInstance().getAccessTokenUsingAPI(entityJSON.getString("client_id"), entityJSON.getString("client_secret"), entityJSON.getString("token_url"));
        apiResult.put("status",accessTokenResult.get("status"));
        apiResult.put("status_code", accessTokenResult.get("status_code"));
        if("failure".equals(accessTokenResult.get("status"))){
            // The failure message is itself a JSON string, so it is parsed to read its "error"
            // field before mapping that to a domain error message.
            JSONObject errorMessage = new JSONObject(accessTokenResult.get("message"));
            apiResult.put("message", UserSyncUtil.getInstance().getDomainErrorMessage(errorMessage.getString("error")));
        }else{
            if("get_access_token".equals(convenienceOperation)){
                apiResult.put("access_token",accessTokenResult.get("access_token"));
                apiResult.put("access_token_expiry", accessTokenResult.get("access_token_expiry"));
            }
            // When azure_credential is not JSON null, the existing credential's id is passed on so
            // it is updated; otherwise null leads to a new credential being added.
            Long credentialID = (entityJSON.get("azure_credential") != JSONObject.NULL) ? Long.valueOf(entityJSON.getJSONObject("azure_credential").getLong("id"))  : null;
            addOrUpdateDomainCredentialsAPICall(accessTokenResult, entityJSON.getEntityOrRelationName(), entityJSON.getId(),credentialID);
        }
        return apiResult;
        
    }

    /**
     * Chooses UPDATE when credentialID is given and ADD when it is null, and sends the domain id,
     * token and expiry under the domain's path. A failed call is only logged with the response
     * messages, not thrown, so the caller still returns the token status as success.
     */
    private void addOrUpdateDomainCredentialsAPICall(HashMap<String, String> accessTokenResult,String entityOrRelationName, Long entityId,Long credentialID) throws Exception {
        JSONObject tokenJSON = new JSONObject();
        EntityOperation operation = EntityOperation.ADD; 
        if(credentialID != null){
            tokenJSON.put("id", credentialID);
            operation = EntityOperation.UPDATE;
        }
        tokenJSON.put("domain_id", entityId);
        tokenJSON.put("access_token", accessTokenResult.get("access_token"));
        tokenJSON.put("access_token_expiry", accessTokenResult.get("access_token_expiry"));
        APIRequest apiRequest = null;
        if(operation == EntityOperation.ADD)
        {
            apiRequest = SDPAPIUtil.invokeAddAPI("azure_credential", "/azure_domains/" + entityId, tokenJSON,MDHThreadLocal.getUserId(), false, false, true, false, null, true, true, false);
        }else
        {
            apiRequest = SDPAPIUtil.invokeUpdateAPI("azure_credential",credentialID, "/azure_domains/" + entityId, tokenJSON,MDHThreadLocal.getUserId(), false, false, true, false, null, true, true, false);
        }
        boolean isAPICallSuccessful = SDPAPIUtil.isAPICallSuccessfull(apiRequest);
        if (isAPICallSuccessful) {
            LOGGER.log(Level.INFO, "Azure:::credentials added/updated for the domain:::" + entityId);
        } else {
            JSONObject status = apiRequest.er.getResultJSON(operation);
            LOGGER.log(Level.WARNING, "Azure:::Error while updating credentials for the domain:::" + entityId + ". Reason:::" + status.getJSONObject("response_status").getJSONArray("messages"));
        }
    }
    /**
     * Dates inside the schedules are formatted for the current user, whose ID is read once and
     * passed to both schedule lookups.
     */
    public JSONObject getAzureConfiguration() throws Exception{
        JSONObject configJSON = new JSONObject();
        JSONObject scheduleJSON = new JSONObject();
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        JSONObject fullSyncDetails = getScheduleDetails("AzureFullUserSyncSchedule", userId);
        scheduleJSON.put("fullSync", fullSyncDetails);
        JSONObject deltaSyncDetails = getScheduleDetails("AzureDeltaUserSyncSchedule", userId);
        scheduleJSON.put("deltaSync", deltaSyncDetails);
        configJSON.put("schedule", scheduleJSON);
        configJSON.put("localAuthConfig", getLocalAuthConfigDetails());
        configJSON.put("deleteSync", getDeleteSyncConfig());
        return configJSON;
    }
    
    /**
     * Reports how many requesters and technicians the sync marked deleted, and which parts of the
     * deleted-users ribbon to show. This depends on MDH setup and the SDOrgAdmin and SDAdmin
     * roles, and a null or zero count is treated as none. The requester count comes from
     * Long.parseLong, which throws when the stored value is missing or not numeric.
     */
    public JSONObject getDeleteSyncConfig() throws Exception {
        JSONObject deleteSyncConfig = new JSONObject();
        // PART I --  Performing initialization
        Boolean isMDHsetup= MDHSettings.getInstance().isMDHSetup();
        Boolean isESM=MDHUsers.getInstance().isUserContainsRole("SDOrgAdmin");
        Boolean isSDAdmin=MDHUsers.getInstance().isUserContainsRole("SDAdmin");
        
        // PART II -- Fetching deleted user & Tech count
        Long userCount = Long.parseLong(UserSyncUtil.getInstance().getAzureConfigData("DELETED_REQ_COUNT"));
        deleteSyncConfig.put("deletedUserCount", userCount);
        
        Long techCount = UserAdminUtil.getInstance().getDeletedTechCountForPortal("Azure AD");
        deleteSyncConfig.put("deletedTechCount", techCount);
    
        // PART III  -- Decide what to show based on roles and setup
        if (!isMDHsetup && isSDAdmin && ((userCount != null && userCount != 0) || (techCount != null && techCount != 0))
                || (isMDHsetup && isSDAdmin && techCount != null && techCount != 0 && !isESM) 
                || (isESM && userCount != null && userCount != 0)) {
            
            // The ribbon shows in three cases: an SDAdmin without MDH setup who has any deleted
            // users; under MDH setup, an SDAdmin who is not SDOrgAdmin and has deleted
            // technicians; or an SDOrgAdmin with deleted requesters. For example, an SDAdmin under
            // MDH setup with 0 technicians and 4 requesters gets no ribbon unless also SDOrgAdmin.
            deleteSyncConfig.put("deleteSyncRibbonNeeded", true);
            
             // Case: Show User Count under link if Non-MDH setup (or) ESM Role
            if ((userCount != null && userCount != 0)
                    && (isESM || !isMDHsetup)) {
                deleteSyncConfig.put("deleteSyncUserCountNeeded", true);
            } else {
                deleteSyncConfig.put("deleteSyncUserCountNeeded", false);
            }

            // Case: Show 'and' if User count' and 'Tech Count' Exists and its not MDH setup(Non MDH)
            if (!isMDHsetup && (userCount != null && userCount != 0)
                    && (techCount != null && techCount != 0)) {
                // For example, without MDH setup, 2 deleted requesters and 3 deleted technicians
                // set all three part flags to true.
                deleteSyncConfig.put("deleteSyncAndNeeded", true);
            } else {
                deleteSyncConfig.put("deleteSyncAndNeeded", false);
            }

            // Case: Show Tech Count under link if NON-MDH (or) Non-ESM Role
            if ((techCount != null && techCount != 0)
                    && (!isESM || !isMDHsetup)) {
                // Under MDH setup an SDOrgAdmin never gets the technician count, so that ribbon
                // lists only requesters.
                deleteSyncConfig.put("deleteSyncTechCountNeeded", true);
            } else {
                deleteSyncConfig.put("deleteSyncTechCountNeeded", false);
            }

        } else {
            // Without a ribbon only the two counts and this flag are returned, and the three part
            // flags are absent.
            deleteSyncConfig.put("deleteSyncRibbonNeeded", false);
        }

        return deleteSyncConfig;
    }
    
    /**
     * Describes the local password settings: whether a password policy applies and what it is,
     * whether passwords are random, and, when they are not random, whether the predefined password
     * is valid.
     */
    private JSONObject getLocalAuthConfigDetails() throws Exception{
        JSONObject localAuthConfigJSON = new JSONObject();
        Boolean isPwdPolicyEnabled = SecuritySettingsUtil.isPasswordPolicyEnabled();
        localAuthConfigJSON.put("pwdPolicyEnabled", isPwdPolicyEnabled);
        if(isPwdPolicyEnabled){
            localAuthConfigJSON.put("pwdPolicy", SecuritySettingsUtil.getPasswordPolicy());
        }
        Boolean isRandomPwd = ServiceDeskUtil.getInstance().isRandomPasswordEnabled();
        localAuthConfigJSON.put("isRandomPwd", isRandomPwd);
        if(!isRandomPwd){
            localAuthConfigJSON.put("isValidPredefinedPasswed", ADUtil.getInstance().validPredefinedPassword());
        }
        // The notification keys are only set here, when the requester login-info email is off and
        // the build is not an asset build. Otherwise they are absent rather than true. An
        // SDOrgAdmin under MDH setup gets the ESM notification page and its section name; everyone
        // else gets the setup wizard page under the admin section.
        if(!NotificationStringParser.getInstance().isNotificationEnabled("EMail_Requester_On_Login_Info") && !(ServiceDeskUtil.getInstance().isAssetBuild())){
            String url = "";
            String section = "";
            com.adventnet.servicedesk.utils.SDResourceBundle bnd = new com.adventnet.servicedesk.utils.SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
            if(MDHSettings.getInstance().isMDHSetup() && MDHUsers.getInstance().isUserContainsRole("SDOrgAdmin")){
                url = "<a href=\"ESM.do?type=notification-roles\" class=\"text-link\" target=\"_blank\" rel=\"noopener noreferrer\">"+bnd.getString("sdp.admin.notificationrules.header")+"</a>";
                section = bnd.getString("sdp.reports.customReport.generalSettings");
            }else{
                url = "<a href=\"SetUpWizard.do?forwardTo=notDefconfig\" class=\"text-link\" target=\"_blank\" rel=\"noopener noreferrer\">"+bnd.getString("sdp.admin.notificationrules.header")+"</a>";
                section = bnd.getString("sdp.header.admin");
            }
            localAuthConfigJSON.put("notificationEnabled", false);
            localAuthConfigJSON.put("notificationUrl", url);
            localAuthConfigJSON.put("notificationSection", section);
        }
        return localAuthConfigJSON;
    }
    
    /**
     * Returns an empty object when the schedule is missing or empty, and returns only "-" date
     * placeholders when there is no Task_Input row. Otherwise the enabled flag and next-run date
     * come from ADMIN_STATUS, and the previous-run date is filled in whether or not the schedule
     * is enabled.
     */
    private JSONObject getScheduleDetails(String scheduleName,Long userId) throws Exception{
        JSONObject scheduleJSON = new JSONObject();
        DataObject scheduleDO = ADUtil.getInstance().getScheduleObject(scheduleName);
        if(scheduleDO != null && !scheduleDO.isEmpty()){
            Row taskInputRow = scheduleDO.getRow("Task_Input");
            if(taskInputRow != null){
                Integer statusId = (Integer)taskInputRow.get("ADMIN_STATUS");
                if(statusId == 3){
                    // Enabled
                    scheduleJSON.put("isEnabled", true);
                    Row periodicRow = scheduleDO.getRow("Periodic");
                    if(periodicRow != null){
                        Long hours = (Long)periodicRow.get("TIME_PERIOD");
                        // Integer division by 24 drops any remainder, so 168 gives 7 and 36 gives
                        // 1. scheduleDays is absent when there is no Periodic row.
                        hours = hours/24L;
                        scheduleJSON.put("scheduleDays", hours);
                    }
                    Long date = ((Timestamp) taskInputRow.get("SCHEDULE_TIME")).getTime();
                    String personalizedNextScheduleDate=ServiceDeskUtil.getTimeAsString(userId, date, "-");
                    // Each date is returned twice, as epoch milliseconds and as text formatted for
                    // the user, with "-" in both when there is no value.
                    scheduleJSON.put("nextSheduleDate", date);
                    scheduleJSON.put("personalizedNextScheduleDate", personalizedNextScheduleDate);
                }else{
                    // Disabled
                    scheduleJSON.put("isEnabled", false);
                    scheduleJSON.put("nextSheduleDate", "-");
                    scheduleJSON.put("personalizedNextScheduleDate", "-");
                }    
                // Previous Schedule Date    
                Timestamp previousRun = (Timestamp) taskInputRow.get("EXECUTION_START_TIME");
                if(previousRun != null){
                    Long date = previousRun.getTime();
                    String personalizedPreviousScheduleDate=ServiceDeskUtil.getTimeAsString(userId, date, "-");
                    scheduleJSON.put("previousSheduleDate", date);
                    scheduleJSON.put("personalizedPreviousScheduleDate", personalizedPreviousScheduleDate);
                }else{
                    scheduleJSON.put("previousSheduleDate", "-");
                    scheduleJSON.put("personalizedPreviousScheduleDate", "-");
                }
            }else{
                // With no Task_Input row, isEnabled is left out entirely, so callers see only "-"
                // for all four dates.
                scheduleJSON.put("nextSheduleDate", "-");
                scheduleJSON.put("personalizedNextScheduleDate", "-");
                scheduleJSON.put("previousSheduleDate", "-");
                scheduleJSON.put("personalizedPreviousScheduleDate", "-");
            }
        }
        return scheduleJSON;
    }
}
