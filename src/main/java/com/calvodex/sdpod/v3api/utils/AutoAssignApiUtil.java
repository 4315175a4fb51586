/*
 * Streams the progress of a bulk assignment of computer assets to users back to the browser as a
 * plain-text response made of nonce-tagged script snippets. startAssign reads the selected asset
 * IDs from the AutoAssignForm stored under the request attribute "FORM". For each asset it
 * resolves an existing user or adds one by name from per-asset request parameters. When access is
 * restricted it checks site permissions, then updates the asset to the "In Use" state with that
 * user. After each entry it writes counts and a progress width through flushData, and it ends by
 * calling parent.assignDone with the success ratio.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.servicedesk.asset.form.AutoAssignForm;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.PrintWriter;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class AutoAssignApiUtil {
    
    protected static final Logger LOGGER = Logger.getLogger(AutoAssignApiUtil.class.getName());
    
    private static AutoAssignApiUtil util = null;
    
    /**
     * Creates the shared instance on the first call and returns that same object on later calls.
     */
    public static AutoAssignApiUtil getInstance() {
        if (util == null) {
            util = new AutoAssignApiUtil();
        }
        return util;
    }
    
    /**
     * Does nothing when the request has no FORM attribute. Each checkbox value is one asset ID,
     * and an exception for one asset is caught and counted, so the loop goes on with the next ID.
     */
    public void startAssign(HttpServletResponse response, HttpServletRequest request) throws Exception {
        response.setContentType("text/plain");
        PrintWriter printWriter = response.getWriter();
        AutoAssignForm aaForm = null;
        if (request.getAttribute("FORM") != null) {
            aaForm = (AutoAssignForm) request.getAttribute("FORM");
        }
        if (aaForm != null) {
            String wsIds[] = aaForm.getCheckbox();
            Boolean userSiteToAsset = aaForm.getRetainUserSiteToAsset();
            // The log prints the negation of the form's retain-user-site flag, so true here means
            // the user's site is not copied to the asset.
            LOGGER.log(Level.INFO, "Auto Assign retain the assets as it is : {0}", !userSiteToAsset);
            // The same CSP nonce goes on every script tag written below, so the page's content
            // security policy lets the browser run each snippet.
            String nonce = com.calvodex.servicedesk.security.SecurityUtil.getInstance().getCSPNonce(SecurityUtil.getCurrentRequest());
            int successCount = 0;
            int failureCount = 0;
            // The total is sent before any per-asset output, so the page can show counts and width
            // against it.
            String setTotalOp = "<script nonce=\"" + nonce + "\">" + "setTotalCount(\"" + wsIds.length + "\");" + "</script>";
            flushData(printWriter, setTotalOp);
            for (int i = 0; i < wsIds.length; i++) {
                try {
                    String wsId = wsIds[i];
                    String userId = request.getParameter("userId_" + wsId);//If there are multiple wSIds, then there will be userId's for each wSId
                    // An entry with a blank ID or without a userId_ parameter is skipped without
                    // being counted as success or failure, but the finally block still advances
                    // the progress width.
                    if (wsId != null && !wsId.trim().isEmpty() && userId != null) {
                        Long userIdLong=null;
                        // A non-blank value other than "-1" is taken as an existing user ID; a
                        // blank value or "-1" means the user is added by the name in the userName_
                        // parameter instead.
                        if (!userId.trim().isEmpty() && !"-1".equals(userId.trim())) {
                            userIdLong=new Long(userId);
                        } else {
                            userId = null;
                            String userName = request.getParameter("userName_" + wsId);//If there are multiple wSIds, then there will be userName's for each wSId
                            if (userName != null && !userName.isEmpty()) {
                                JSONObject userInputData = new JSONObject();
                                userInputData.put("dataFrom", "autoassignowner");
                                userInputData.put("name", userName);
                                APIRequest apiRequest;
                                // An organisation user is added only under MDH setup when the
                                // caller holds CreateRequester and access is not restricted. MDH
                                // setup or restricted access without those rights throws, which
                                // the outer catch counts as a failure. Otherwise a plain user is
                                // added.
                                if (MDHSettings.getInstance().isMDHSetup() && ServiceDeskUtil.getInstance().isUserContainsRole("CreateRequester") && !ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                                    apiRequest = SDPAPIUtil.invokeAPICall("orguser", null, EntityOperation.ADD, userInputData, null, null, null, false, false, false, MDHThreadLocal.getUserId(), Boolean.TRUE, null, Boolean.TRUE, Boolean.TRUE);
                                } else {
                                    if (MDHSettings.getInstance().isMDHSetup() || ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                                        LOGGER.log(Level.INFO, "User Add failed in AssetUtil");
                                        throw new Exception("User cannot be added");
                                    }
                                    apiRequest = SDPAPIUtil.invokeAPICall("user", null, EntityOperation.ADD, userInputData, null, null, null, false, false, false, MDHThreadLocal.getUserId(), Boolean.TRUE, null, Boolean.TRUE, Boolean.TRUE);
                                }
                                JSONObject status = apiRequest.er.getResultJSON(EntityOperation.ADD);
                                if (!apiRequest.er.getFinalStatus().equals(MessageType.SUCCESS)) {
                                    throw new Exception("Exception occured while adding User : " + userInputData.get("name").toString() + "So, User cannot be added");
                                }
                                // The added record sits under "orguser" or "user" depending on
                                // which entity was added, so both keys are tried.
                                JSONObject userResponseJSON = (JSONObject) status.opt("orguser");
                                if (userResponseJSON == null) {
                                    userResponseJSON = (JSONObject) status.opt("user");
                                }
                                userId = userResponseJSON.optString("id");
                            }
                        }

                        Long currentUser=ServiceDeskUtil.getInstance().getLoggedInUserID(request);
                        Long wsIdLong=new Long(wsId);
                        // Under restricted access, the logged-in user must be allowed the target
                        // user's site, where a site of -1 is treated as no site, and also the
                        // asset's site. Failing either check throws SDPAPIException, which is
                        // counted as a failure.
                        if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                            Long userSiteId = ((ServiceDeskUtil.getInstance().getUserSite(userIdLong) == -1) ? null : ServiceDeskUtil.getInstance().getUserSite(userIdLong));
                            Map loginUserAssoSites = ServiceDeskUtil.getInstance().getUserSites(currentUser);
                            if (!AssetApiUtil.getInstance().isUserAllowedForSite(currentUser, userSiteId)) {
                                throw new SDPAPIException(4002);
                            }
                            Long assetsSite = AssetDOUtil.getInstance().getSiteId(wsIdLong);
                            // && binds tighter than ||. An asset with no site needs the "Resources
                            // not in any site" role, and an asset with a site must be among the
                            // logged-in user's sites.
                            if (assetsSite == null && !ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site") || assetsSite != null && !loginUserAssoSites.containsKey(assetsSite)) {
                                throw new SDPAPIException(4002);
                            }
                        }
                        
                        // When no user ID was resolved, for example because no user name was
                        // given, the asset is not updated and successCount stays the same, yet the
                        // current count is still sent below.
                        if(userId != null){
                            Long inUseStateId = CommonAssetUtil.getInstance().getAssetStateId("In Use");
                            JSONObject inputData = new JSONObject();
                            JSONObject stateObj = new JSONObject();
                            stateObj.put("id", inUseStateId);
                            stateObj.put("name", "In Use");
                            inputData.put("state", stateObj);
                            inputData.put("retain_user_site", userSiteToAsset);
                            inputData.put("user", new JSONObject().put("id", userId));
                            
                            // State, user and retain_user_site are sent in one update call, so the
                            // asset is either set to "In Use" with its user, or the call fails and
                            // the entry is counted as a failure.
                            APIRequest apiReq = SDPAPIUtil.invokeUpdateAPI("asset_computer", wsIdLong, null, inputData, ServiceDeskUtil.getInstance().getUserId(), Boolean.FALSE, Boolean.FALSE, Boolean.TRUE, Boolean.TRUE, null, Boolean.FALSE, Boolean.FALSE);

                            if (!apiReq.er.getFinalStatus().equals(MessageType.SUCCESS)) {
                                throw new Exception("Exception occured while updating state of computer with ID: " + wsIdLong);
                            }
                            successCount++;
                        }//AutoAssign ends
                        String output="<script nonce=\""+nonce+"\">"+"setSuccessCount(\""+successCount+"\");"+"</script>";
                        flushData(printWriter,output);
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Exception occured while assigning asset in AutoAssign", e.getMessage());
                    failureCount++;
                    String output="<script nonce=\""+nonce+"\">"+"setFailureCount(\""+failureCount+"\");"+"</script>";
                    flushData(printWriter,output);
                }finally {
                    // This is an integer percentage of entries handled so far. It is written in
                    // finally, so it advances for skipped and failed entries too; for example, the
                    // 3rd of 8 IDs gives 3*100/8 = 37.
                    int width = (i+1)*100/wsIds.length;
                    String output="<script nonce=\""+nonce+"\">"+"setWidth(\""+width+"\");"+"</script>";
                    flushData(printWriter,output);
                }
            }
            // The numerator counts only successful updates, so with 8 IDs, 2 failures and 1 skip
            // the page receives "5/8".
            String countStr=successCount+"/"+wsIds.length;
            String finalop="<script nonce=\""+nonce+"\">"+"parent.assignDone(\""+countStr+"\");"+"</script>";
            flushData(printWriter, finalop);
        }
    } 
    
    /**
     * Writing and flushing together makes each snippet reach the browser as soon as it is
     * produced. A null writer is ignored.
     */
    private void flushData(PrintWriter printWriter, String output){
        if(printWriter!=null){
            printWriter.write(output);
            printWriter.flush();
        }
    }
    
}
