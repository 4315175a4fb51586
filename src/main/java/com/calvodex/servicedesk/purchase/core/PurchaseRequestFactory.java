package com.calvodex.servicedesk.purchase.core;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.core.BusinessObject;
import com.calvodex.framework.dto.DataTransferObject;
import com.calvodex.framework.sqlbuilder.DOManager;
import com.calvodex.framework.sqlbuilder.UnauthorizedAccessException;
import com.calvodex.framework.sqlbuilder.ValidationException;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.purchase.PRConstants;
import com.calvodex.servicedesk.purchase.dto.PRDataTransferObject;
import com.calvodex.servicedesk.purchase.form.PurchaseApprovalForm;
import com.calvodex.servicedesk.purchase.repository.PurchaseRepository;
import com.calvodex.servicedesk.purchase.repository.PurchaseRequestRepository;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;
import java.util.ArrayList;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class PurchaseRequestFactory implements BusinessObject {
    private PurchaseRequestRepository repository = null;
    private static Logger logger = Logger.getLogger(PurchaseRequestFactory.class.getName());

    public PurchaseRequestFactory() {
        this.repository = new PurchaseRequestRepository();
    }

    /**
     * Creates a purchase request from the "purchaserequests" JSON. Handled failures are reported
     * through the status code and message of the returned object rather than thrown.
     */
    public PRDataTransferObject addPurchaseRequest(JSONObject jsonObj) throws Exception {

        PRDataTransferObject dto = new PRDataTransferObject();
        try {

            // The feature check runs first, before any input is read.
            if (!ServiceDeskUtil.getInstance().isPurchaseRequestEnabled()) {
                throw new ValidationException(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.po.nopermission"), PRConstants.AUTHORIZATION_FAILURE.intValue());
            }

            PurchaseRepository purchaseRepository = new PurchaseRepository();

            // Service request links are validated only on a service desk build.
            if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
                validateServiceRequest(jsonObj);
            }

             // approval_details is taken out before the DataObject is built, so it is never stored
             // with the request; its levels are created one by one through the API once the
             // request has an id.
             JSONObject newjsonObj = jsonObj.optJSONObject("purchaserequests");
             JSONArray approvalArray = newjsonObj.optJSONArray("approval_details");
             newjsonObj.remove("approval_details");
             JSONObject finalJson = new JSONObject().put("purchaserequests",newjsonObj);

            DataObject dObj = new DOManager().getDataObject(finalJson);
            addPRUDFInformationInDO(jsonObj, dObj, true);
            validatePR(null, dObj);
            setProductDetails(dObj); // code to add product details in master if not available.
            setServiceDetails(dObj);
            if (dObj != null) {

                // Default inputs, the work order update, history and the insert share one
                // transaction; the DataAccessException and general catch blocks roll it back.
                repository.beginTransaction();
                dObj = repository.updateDefaultInputs(dObj, true);

                if (dObj.containsTable("WOToPurchaseRequests")) {
                    AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                    sdpBridge.updateHasPRForWorkOrder((Long)dObj.getFirstRow("WOToPurchaseRequests").get("WORKORDERID"),false);
                }

                purchaseRepository.addHistory(dObj);
                // The id is read from the DataObject returned by add, not from the one passed in.
                dObj = repository.add(dObj);
                repository.commitTransaction();

                Row pRow = dObj.getFirstRow("PurchaseRequest");
                Long prId = (Long) pRow.get("REQUESTID");

                // Set only when at least one approval level was supplied.
                Boolean isApprovalConfigured = false;
                if(approvalArray != null && approvalArray.length()!=0){

                    if(approvalArray.length() > 0){
                        isApprovalConfigured = true;
                    }

                    // One object is reused for every level, but name, rule and approvals are
                    // overwritten on each pass, so nothing carries over from the previous level.
                    JSONObject approvallevel = new JSONObject();
                    String apiurl = "/purchase_requests/"+prId+"/approval_levels";
                    for (int i=0;i<approvalArray.length();i++){

                        JSONObject approvalObj = (JSONObject) approvalArray.get(i);
                        JSONArray approvals = new JSONArray();
                        JSONObject ruleMap = new JSONObject();

                        // Levels are numbered from 1 in array order: index 0 gives "Level 1",
                        // index 2 gives "Level 3".
                        int level = i+1;
                        approvallevel.put("name","Level "+level);
                        ruleMap.put("type","condition");
                        ruleMap.put("value",approvalObj.optString("approval_condition"));

                        approvallevel.put("rule",ruleMap);

                        JSONArray approvers = approvalObj.optJSONArray("approvers");
                        for(int j=0 ;j<approvers.length();j++) {
                            JSONObject approver = new JSONObject();
                            JSONObject approval = new JSONObject();
                            // optLong yields 0 when an entry has no approver value.
                            approver.put("id",approvers.optJSONObject(j).optLong("approver"));
                            approval.put("approver",approver);
                            approvals.put(approval);
                        }
                        approvallevel.put("approvals",approvals);

                        // Each level is added after the commit, outside the transaction, so a
                        // failed call leaves the request in place; the user audit entry is written
                        // only for a call that succeeded.
                        APIRequest api  =SDPAPIUtil.invokeAddAPI("pr_approval_level", apiurl, approvallevel,MDHThreadLocal.getUserId() , Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(false),null, Boolean.valueOf(false), Boolean.FALSE);
                        if (SDPAPIUtil.isAPICallSuccessfull(api)) {
                            JSONObject userAudit = new JSONObject();
                            userAudit.put("action", EntityOperation.ADD);
                            userAudit.put("module", "pr_approval_level");
                            userAudit.put("module_id", prId);
                            userAudit.put("sub_module", "pr_approval");
                            userAudit.put("mode", "application");
                            UserAuditUtil.getInstance().addUserAuditLogs(userAudit, null);
                        }
                        }
                    }


                dto.setDataObject(dObj);

                // Failures past this point are printed and swallowed, so the response still
                // reports success for a request that was already committed.
                try{
                    if (dObj.containsTable("PurchaseRequest")) {
                        updateRecentItem((Long)dObj.getFirstRow("PurchaseRequest").get("REQUESTID"));
                        dto.setRequestId((Long)dObj.getFirstRow("PurchaseRequest").get("REQUESTID"));
                        JSONObject responseJSON = dto.getResponseJSON();
                        responseJSON.put("addedRequestId", dto.getRequestId());
                        // When approval levels were sent, the approval notification goes out
                        // instead of the open-status notification.
                        if(isApprovalConfigured)
                            resendApprovalNotification(dObj);
                        else if (ServiceDeskUtil.getInstance().isOutgoingMailConfigured() && (Long)dObj.getFirstRow("PurchaseRequest").get("STATUSID") == new PurchaseRepository().getStatusID("Open") && NotificationFactory.getInstance().isNotificationEnabled("PROpenNotification")) {
                            PurchaseApprovalForm formObj = new PurchaseApprovalForm();
                            formObj.setRequestId(dto.getRequestId());
                            formObj.setEnableMailNotify(true);
                            new PurchaseFactory("PurchaseRequest").updatePRStatus(formObj , "Open");
                        }
                      }
                }catch (Exception e) {
                    e.printStackTrace();
                }

                dto.statusCode = PRConstants.SUCCESS;
                dto.message = "success";
            }
        } catch (UnauthorizedAccessException uae) {
            uae.printStackTrace();
            dto.statusCode = PRConstants.AUTHORIZATION_FAILURE;
            dto.message = uae.getMessage();
        } catch (ValidationException ve) {
            ve.printStackTrace();
            dto.statusCode = ve.getErrorCode();
            dto.message = ve.getMessage();
        } catch (DataAccessException dae) {
            dae.printStackTrace();
            repository.rollbackTransaction();
            // Error code 1004 is answered with the localized mandatory-field message; any other
            // code passes the database message through.
            if (dae.getErrorCode() == 1004) {
                dto.statusCode = PRConstants.DATABASE_FAILURE;
                dto.message = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.api.errormessage.mandatory.isempty");
            } else {
                dto.statusCode = PRConstants.DATABASE_FAILURE;
                dto.message = dae.getMessage();
            }
        } catch (Exception exp) {
            exp.printStackTrace();
            dto.statusCode = PRConstants.GENERAL_FAILURE;
            dto.message = exp.getMessage();
            repository.rollbackTransaction();
        }
        return dto;
    }

    /**
     * Sends an empty approval_details list through the ordinary update path.
     */
    public DataTransferObject deleteApprovalDetails(Long requestId) throws Exception{
        JSONObject approvalDetails = new JSONObject();
        approvalDetails.put("approval_details",new ArrayList());
        JSONObject inputData = new JSONObject();
        inputData.put("purchaserequests", approvalDetails);
        return updatePurchaseRequest(requestId, inputData);
    }
    public DataTransferObject addApprovalDetails(Long requestId , JSONObject inputData) throws Exception{
        return updatePurchaseRequest(requestId, inputData);
    }

    /**
     * Under restricted access, each service request id must pass the access check, and the first
     * id that fails stops validation. Only then is the whole set checked for association with a
     * purchase request. An absent or empty service_requests list skips all checks.
     */
    private void validateServiceRequest(JSONObject jsonObj) throws Exception {
        JSONObject tempJson = jsonObj.getJSONObject("purchaserequests");
        if (tempJson.has("service_requests")) {
            JSONArray tempJsonArray = tempJson.getJSONArray("service_requests");
            if (tempJsonArray != null && tempJsonArray.length() > 0) {
                Long[] serviceRequestIds = new Long[tempJsonArray.length()];
                for (int i = 0 ;i < tempJsonArray.length();i++) {
                    serviceRequestIds[i] = tempJsonArray.getJSONObject(i).getLong("service_request_id");
                    if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
                        AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                        if(!sdpBridge.checkUserAccessPersmission(serviceRequestIds[i])){
                             throw new ValidationException(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.requests.unable.to.associate.sr.to.pr"));
                        }
                    }
                }
                if (!new PurchaseRequestRepository().canAssociateSRToPR(serviceRequestIds)) {
                    throw new ValidationException(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.requests.cannot.createpr.to.sr"));
                }
            }
        }
    }

    /**
     * Adds the request to the user's recent items and links the new item id to the request.
     * Exceptions are printed and never rethrown.
     */
    public void updateRecentItem(Long purchaseRequestId) throws Exception {
        try {
            DataObject dObject  = ServiceDeskUtil.getInstance().updateRecentItemsList(purchaseRequestId, "PurchaseRequest", ServiceDeskUtil.getInstance().getUserId());
            if (dObject != null && dObject.containsTable("RecentItems")) {

                Long itemId = (Long) dObject.getFirstRow("RecentItems").get("ITEMID");
                dObject = repository.createNewEmptyDataObject();
                Row rowObj = new Row("PurchaseRequestRI");
                rowObj.set("REQUESTID", purchaseRequestId);
                rowObj.set("ITEMID", itemId);
                dObject.addRow(rowObj);
                repository.add(dObject);
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

}
