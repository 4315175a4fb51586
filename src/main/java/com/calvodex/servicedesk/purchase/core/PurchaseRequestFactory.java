/*
 * Implements the purchase request operations: creating and editing requests and quotes from JSON,
 * linking requests to service requests and purchase orders, adding missing products, services and
 * software to the catalogue, and managing who receives the new-request notification. Create and
 * update calls turn JSON into a DataObject with DOManager, run the validate* checks and fill item
 * references. They then write through the shared repository field between beginTransaction and
 * commitTransaction, rolling back on data or general errors. Approval levels are written after
 * commit through internal API calls, followed by user audit entries and notifications.
 * DTO-returning methods map caught exceptions to statusCode and message.
 */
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
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.utils.WOToPOCommonUtil;
import java.util.Arrays;
import java.util.Iterator;
import java.util.logging.Level;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.calvodex.framework.sqlbuilder.Compare;
import com.calvodex.framework.sqlbuilder.QueryGenerator;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.VendorServicesUtil;
import com.calvodex.framework.sqlbuilder.APIUtil;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import java.util.LinkedHashMap;
import java.util.TreeMap;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.calvodex.servicedesk.setup.util.VendorUtil;
import com.calvodex.servicedesk.purchase.repository.PRHistory;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.calvodex.framework.sqlbuilder.AQBManager;
import com.calvodex.framework.sqlbuilder.ColumnDetails;
import com.calvodex.framework.sqlbuilder.InvalidDataException;
import com.calvodex.framework.sqlbuilder.TableDetails;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Calendar;

/**
 * Each instance owns one PurchaseRequestRepository, so the transaction begun by one method and the
 * rollback in its catch blocks act on that shared object; a nested call such as
 * removePurchaseRequest begins and commits again on the same repository.
 */
public class PurchaseRequestFactory implements BusinessObject {
    /**
     * Used by nearly every method for reads, writes and transaction control;
     * associateServiceRequestsToPR and associatePurchaseRequestsToSR declare a local variable of
     * the same name that hides it.
     */
    private PurchaseRequestRepository repository = null;
    /**
     * Used only by resendApprovalNotification; the other methods print stack traces instead of
     * logging.
     */
    private static Logger logger = Logger.getLogger(PurchaseRequestFactory.class.getName());

    public PurchaseRequestFactory() {
        this.repository = new PurchaseRequestRepository();
    }

    /**
     * Creates a request from a payload shaped {"purchaserequests": {...}}. Validation and item
     * lookups run before the transaction opens; the request, its history and any work order link
     * are committed together; approval levels, the recent item entry and the creation or approval
     * notification follow after commit. The returned DTO carries SUCCESS and the new REQUESTID, or
     * a failure code and message from the catch blocks.
     */
    public PRDataTransferObject addPurchaseRequest(JSONObject jsonObj) throws Exception {

        PRDataTransferObject dto = new PRDataTransferObject();
        try {

            // Feature gate: the ValidationException carries AUTHORIZATION_FAILURE as its code,
            // which the ValidationException catch below copies into the DTO.
            if (!ServiceDeskUtil.getInstance().isPurchaseRequestEnabled()) {
                throw new ValidationException(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.po.nopermission"), PRConstants.AUTHORIZATION_FAILURE.intValue());
            }

            PurchaseRepository purchaseRepository = new PurchaseRepository();

            // Service request links in the payload are checked for access and eligibility only in
            // the service desk build; other builds go straight to conversion.
            if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
                validateServiceRequest(jsonObj);
            }

             // optJSONObject returns the object held inside jsonObj, so removing approval_details
             // here also removes it from the caller's JSON; approval levels are not mapped by
             // DOManager and are created through the API after commit instead.
             JSONObject newjsonObj = jsonObj.optJSONObject("purchaserequests");
             JSONArray approvalArray = newjsonObj.optJSONArray("approval_details");
             newjsonObj.remove("approval_details");
             // Rewraps the stripped object under the same root key so DOManager receives the shape
             // it expects.
             JSONObject finalJson = new JSONObject().put("purchaserequests",newjsonObj);

            DataObject dObj = new DOManager().getDataObject(finalJson);
            // Appends the user-defined field row built from the same payload; see
            // addPRUDFInformationInDO for when a row is created and how it is linked to the
            // request row.
            addPRUDFInformationInDO(jsonObj, dObj, true);
            // A null requestId selects the create rules in validatePR: no stored-status check, and
            // a request without any item table is rejected with NO_DATA_FOUND.
            validatePR(null, dObj);
            // Order matters: setServiceDetails runs second, so an item name that matches both a
            // product and a service ends with the Services CATEGORYID and SERVICEINFOID while
            // keeping the COMPONENTID set by setProductDetails.
            setProductDetails(dObj); // code to add product details in master if not available.
            setServiceDetails(dObj);
            if (dObj != null) {

                // The transaction opens only after all validation, so the rollbacks in the
                // DataAccessException and Exception catches cover the writes from here to
                // commitTransaction.
                repository.beginTransaction();
                // true tells the repository this is an insert when filling default column values.
                dObj = repository.updateDefaultInputs(dObj, true);

                // When the payload links service requests, the bridge implementation is loaded by
                // class name and told about the work order of the first WOToPurchaseRequests row
                // before the insert.
                if (dObj.containsTable("WOToPurchaseRequests")) {
                    AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                    sdpBridge.updateHasPRForWorkOrder((Long)dObj.getFirstRow("WOToPurchaseRequests").get("WORKORDERID"),false);
                }

                // History rows are added to the same DataObject before add, so they are persisted
                // in the same write as the request.
                purchaseRepository.addHistory(dObj);
                dObj = repository.add(dObj);
                repository.commitTransaction();

                // REQUESTID is read from the DataObject returned by add and is used in the
                // approval level URL and audit entries below.
                Row pRow = dObj.getFirstRow("PurchaseRequest");
                Long prId = (Long) pRow.get("REQUESTID");

                // Becomes true when approval_details held at least one level; it later selects the
                // pending-approval notification instead of the open notification.
                Boolean isApprovalConfigured = false;
                if(approvalArray != null && approvalArray.length()!=0){

                    if(approvalArray.length() > 0){
                        isApprovalConfigured = true;
                    }

                    // One JSONObject is reused for every level; each pass overwrites the name,
                    // rule and approvals keys, so nothing from an earlier level is sent with a
                    // later one.
                    JSONObject approvallevel = new JSONObject();
                    String apiurl = "/purchase_requests/"+prId+"/approval_levels";
                    for (int i=0;i<approvalArray.length();i++){

                        JSONObject approvalObj = (JSONObject) approvalArray.get(i);
                        JSONArray approvals = new JSONArray();
                        JSONObject ruleMap = new JSONObject();

                        // Levels are numbered from 1 by their position in approval_details: the
                        // first entry becomes "Level 1", the third "Level 3".
                        int level = i+1;
                        approvallevel.put("name","Level "+level);
                        ruleMap.put("type","condition");
                        // optString supplies a default when approval_condition is absent, so a
                        // level without a condition is still sent with a condition-type rule.
                        ruleMap.put("value",approvalObj.optString("approval_condition"));

                        approvallevel.put("rule",ruleMap);

                        // Each level needs an approvers array; without it approvers.length()
                        // throws, which reaches the general catch and reports GENERAL_FAILURE
                        // although commitTransaction has already run.
                        JSONArray approvers = approvalObj.optJSONArray("approvers");
                        for(int j=0 ;j<approvers.length();j++) {
                            JSONObject approver = new JSONObject();
                            JSONObject approval = new JSONObject();
                            // Each approver becomes {"approver":{"id":n}}; optLong gives 0 when
                            // the approver key is missing from an entry.
                            approver.put("id",approvers.optJSONObject(j).optLong("approver"));
                            approval.put("approver",approver);
                            approvals.put(approval);
                        }
                        approvallevel.put("approvals",approvals);

                        // Each level is a separate add call against
                        // /purchase_requests/{id}/approval_levels made as the current thread user,
                        // so nothing in this method removes levels already created if a later call
                        // fails or throws.
                        APIRequest api  =SDPAPIUtil.invokeAddAPI("pr_approval_level", apiurl, approvallevel,MDHThreadLocal.getUserId() , Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(false),null, Boolean.valueOf(false), Boolean.FALSE);
                        // The user audit entry is written only for levels the API accepted; a
                        // refused call is not reflected in the returned DTO.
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

                // Post-commit extras have their own try: a failure in the recent item, response
                // JSON or notification steps is printed and the method still returns SUCCESS.
                try{
                    if (dObj.containsTable("PurchaseRequest")) {
                        // Recent item failures are already swallowed inside updateRecentItem, so
                        // this call does not interrupt the steps after it.
                        updateRecentItem((Long)dObj.getFirstRow("PurchaseRequest").get("REQUESTID"));
                        dto.setRequestId((Long)dObj.getFirstRow("PurchaseRequest").get("REQUESTID"));
                        // The new id is also published as addedRequestId in the DTO's response
                        // JSON.
                        JSONObject responseJSON = dto.getResponseJSON();
                        responseJSON.put("addedRequestId", dto.getRequestId());
                        // Requests with approval levels notify the level 1 approvers; otherwise,
                        // when outgoing mail is configured, the stored status is Open and the
                        // PROpenNotification type is enabled (see enablePRCreationNotification),
                        // the open notification is raised by re-applying the Open status with mail
                        // notification on.
                        if(isApprovalConfigured)
                            resendApprovalNotification(dObj);
                        else if (ServiceDeskUtil.getInstance().isOutgoingMailConfigured() && (Long)dObj.getFirstRow("PurchaseRequest").get("STATUSID") == new PurchaseRepository().getStatusID("Open") && NotificationFactory.getInstance().isNotificationEnabled("PROpenNotification")) {
                            PurchaseApprovalForm formObj = new PurchaseApprovalForm();
                            formObj.setRequestId(dto.getRequestId());
                            formObj.setEnableMailNotify(true);
                            // updatePRStatus is given the form with mail notification enabled, so
                            // re-applying the same status is what sends the creation notice.
                            new PurchaseFactory("PurchaseRequest").updatePRStatus(formObj , "Open");
                        }
                      }
                }catch (Exception e) {
                    e.printStackTrace();
                }

                // Reached whether or not the post-commit block above failed.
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
            // A NOT_NULL_VIOLATION, such as a mandatory column left empty in the payload, is
            // reported with the localized mandatory-field message instead of the raw database
            // text.
            if (dae.getErrorCode() == DataAccessException.NOT_NULL_VIOLATION) {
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
     * Sends {"purchaserequests":{"approval_details":[]}} through updatePurchaseRequest;
     * JSONObject.put wraps the empty list as an empty JSONArray, which drives the branch there
     * that deletes every existing approval level and sets the request back to Open.
     */
    public DataTransferObject deleteApprovalDetails(Long requestId) throws Exception{
        JSONObject approvalDetails = new JSONObject();
        approvalDetails.put("approval_details",new ArrayList());
        JSONObject inputData = new JSONObject();
        inputData.put("purchaserequests", approvalDetails);
        return updatePurchaseRequest(requestId, inputData);
    }
    /**
     * Expects the updatePurchaseRequest payload shape with the levels under
     * purchaserequests.approval_details; the full update path runs, including approver validation
     * and level recreation.
     */
    public DataTransferObject addApprovalDetails(Long requestId , JSONObject inputData) throws Exception{
        return updatePurchaseRequest(requestId, inputData);
    }

    /**
     * Rejects the payload when a listed service request is not accessible to a restricted user or
     * the set as a whole cannot be linked to a request. getJSONObject and getLong throw
     * JSONException when the root object or a service_request_id is missing.
     */
    private void validateServiceRequest(JSONObject jsonObj) throws Exception {
        JSONObject tempJson = jsonObj.getJSONObject("purchaserequests");
        if (tempJson.has("service_requests")) {
            JSONArray tempJsonArray = tempJson.getJSONArray("service_requests");
            if (tempJsonArray != null && tempJsonArray.length() > 0) {
                Long[] serviceRequestIds = new Long[tempJsonArray.length()];
                for (int i = 0 ;i < tempJsonArray.length();i++) {
                    serviceRequestIds[i] = tempJsonArray.getJSONObject(i).getLong("service_request_id");
                    // Under restricted access the check runs per id, and the first inaccessible id
                    // stops the loop with a ValidationException.
                    if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
                        // A fresh bridge instance is created by reflection for every id checked.
                        AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                        if(!sdpBridge.checkUserAccessPersmission(serviceRequestIds[i])){
                             throw new ValidationException(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.requests.unable.to.associate.sr.to.pr"));
                        }
                    }
                }
                // Eligibility is decided by the repository for all collected ids in one call after
                // the loop.
                if (!new PurchaseRequestRepository().canAssociateSRToPR(serviceRequestIds)) {
                    throw new ValidationException(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.requests.cannot.createpr.to.sr"));
                }
            }
        }
    }

    /**
     * Adds the request to the current user's recent items and records the returned item id against
     * the request in PurchaseRequestRI. Every exception is printed and swallowed, so callers never
     * see a failure from this method.
     */
    public void updateRecentItem(Long purchaseRequestId) throws Exception {
        try {
            DataObject dObject  = ServiceDeskUtil.getInstance().updateRecentItemsList(purchaseRequestId, "PurchaseRequest", ServiceDeskUtil.getInstance().getUserId());
            // A row is linked only when updateRecentItemsList returns a DataObject with a
            // RecentItems row; a null result or a missing table leaves PurchaseRequestRI
            // untouched.
            if (dObject != null && dObject.containsTable("RecentItems")) {

                // Only the first RecentItems row's ITEMID is linked.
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

	/**
	 * Applies a partial edit to an existing request. DOManager diffs the payload against the
	 * stored record, validation and approver checks run, edits that a created PO forbids are
	 * reverted, and then one transaction reconciles the approval levels, adds history rows and
	 * saves the request. After commit it resends approval notifications when approvers or level
	 * state changed and, in the service desk build, detaches service requests left on another
	 * site.
	 */
	public PRDataTransferObject updatePurchaseRequest(Long requestId, JSONObject jsonObj) throws Exception {
		PRDataTransferObject dto = new PRDataTransferObject();
		try {
			if (!ServiceDeskUtil.getInstance().isPurchaseRequestEnabled()) {
				throw new ValidationException(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.po.nopermission"), PRConstants.AUTHORIZATION_FAILURE);
			}

			// Site access is checked against the stored site before the payload is read, so a user
			// who cannot reach the request's current site gets NO_SITE_PERMISSION without any
			// further processing.
			if (!TechSiteMappingUtil.getInstance().siteTechAccessibility(repository.getPurchaseRequestSiteId(requestId))) {
				SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
				throw new ValidationException(bnd.getString("sdp.purchase.request.cannot.add.pr.nopermissions"), PRConstants.NO_SITE_PERMISSION);
			}
			DataObject dObj = null;
			// Replaced by the payload's approval_details below; as in addPurchaseRequest, the key
			// is removed from the caller's nested object before the diff is built.
			JSONArray approvalArray = new JSONArray();
			try {

				JSONObject newjsonObj = jsonObj.optJSONObject("purchaserequests");
				approvalArray = newjsonObj.optJSONArray("approval_details");
				newjsonObj.remove("approval_details");
				JSONObject finalJson = new JSONObject().put("purchaserequests", newjsonObj);
				// getModifiedData loads the stored rows for requestId and applies the payload as
				// pending operations; a DataAccessException here is reported as REQUEST_NOT_FOUND
				// rather than as a database failure.
				dObj = new DOManager().getModifiedData(requestId, finalJson);
			} catch (DataAccessException de) {
				throw new ValidationException(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.iphone.requests.noRequest"), PRConstants.REQUEST_NOT_FOUND);
			}

			// validatePR applies the update rules (stored status not Closed or Canceled, stored
			// items not all deleted); validateApprovalDetails checks that approvers exist, are not
			// repeated across levels and have a high enough ceiling for the request total.
			validatePR(requestId, dObj);
			validateApprovalDetails(requestId, dObj, approvalArray);
			setProductDetails(dObj);
			setServiceDetails(dObj);
			Long[] serviceRequestIds = null;
			// The linked service request ids are captured before the update so the site comparison
			// after commit works on the links that existed before this edit.
			if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
				Long siteId = (Long) dObj.getFirstRow("PurchaseRequest").get("SITEID");
				if (siteId != null) {
					serviceRequestIds = repository.getAssociatedServiceRequests(requestId);
					// With any linked service request, the editor also needs the ViewRequests
					// role; otherwise the edit stops with NO_SITE_PERMISSION.
					if (serviceRequestIds.length > 0 && !ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests")) {
						SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
						throw new ValidationException(bnd.getString("sdp.purchase.request.dissociate.sr.error.message"), PRConstants.NO_SITE_PERMISSION);
					}
				}
			}

			// Once a PO exists, vendor, required date, cost center and item edits are undone, and
			// a site edit is undone too when the PO reports received items; other field changes in
			// the payload still go through.
			if (repository.isPOAlreadyCreated(requestId)) // A PO already exists for this Purchase Request
			{
				// reset the unmodified data, noting whether items were received
				boolean isItemReceived = false;
				Long poId = new PurchaseRepository().getPurchaseOrderId(requestId);
				// A received state above 0 counts as items received; 0 or below leaves the site
				// editable.
				int itemReceivedStatus = new PurchaseRepository().getPOReceivedState(poId);
				if (itemReceivedStatus > 0) {
					isItemReceived = true;
				} else {
					isItemReceived = false;
				}
				resetUnModifiedData(dObj, isItemReceived);
			}

			// The reads above run outside the transaction; from here the request's writes run
			// inside it until commitTransaction or a rollback in the catch blocks.
			repository.beginTransaction();

			// false selects update defaults; the UDF row is then diffed against the stored
			// PurchaseRequest_Fields row and merged into dObj.
			dObj = repository.updateDefaultInputs(dObj, false);
			updatePRUDFInformationInDO(dObj, jsonObj);

			Boolean isApprovalsUpdated = false;

			// Level reconciliation runs only when at least one level was sent; an empty array is
			// handled further down by deleting every level.
			if (approvalArray.length() != 0) {
				String apiurl = "/purchase_requests/" + requestId + "/approval_levels";
				// Stored levels in their stored order; position i here is compared with entry i of
				// the payload.
				JSONArray oldlevels = new PurchaseRepository().getPRApprovalDetails(requestId);
				Boolean isleveldeleted = false;
				// Stored levels beyond the sent count are deleted by level id. For example, 3
				// stored levels and 1 sent deletes stored levels 2 and 3, each logged as a
				// PRHistoryDiff with OPERATION R under one approval_level_delete history row.
				if (oldlevels.length() > approvalArray.length()) {

					Row historyRow = new Row("PRHistory");
					historyRow.set("REQUESTID", requestId);
					historyRow.set("OPERATIONOWNERID", ServiceDeskUtil.getInstance().getUserId());
					historyRow.set("OPERATION", "approval_level_delete");
					historyRow.set("OPERATIONTIME", System.currentTimeMillis());
					dObj.addRow(historyRow);
					for (int i = approvalArray.length(); i < oldlevels.length(); i++) {

						int level = oldlevels.optJSONObject(i).optInt("level");
						Long levelId = new PurchaseFactory("PurchaseRequest").getLevelId(requestId, new Long(level));
						if (levelId != null) {
							isleveldeleted = true;
							// A level number without a stored level id is skipped, so no diff row
							// is written for it.
							ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("ApprovalLevel", "id"), levelId, QueryConstants.EQUAL));
							Row hisDiffRow = new Row("PRHistoryDiff");
							hisDiffRow.set("HISTORYID", historyRow.get("HISTORYID"));
							hisDiffRow.set("COLUMNNAME", "level");
							hisDiffRow.set("CURRENT_VALUE", level);
							hisDiffRow.set("OPERATION", "R");
							dObj.addRow(hisDiffRow);
						}

					}

				}
				// After deletions the stored list is read again so the per-position comparison
				// below no longer sees the removed levels.
				if (isleveldeleted) // get the old level values again
				{
					oldlevels = new PurchaseRepository().getPRApprovalDetails(requestId);
				}
				HashMap<Long, Object> addedApprover = new HashMap<>();
				HashMap<Long, Object> removedApprover = new HashMap<>();
				Long[] levelIds = new Long[approvalArray.length()];
				// For each sent level, compares its approver ids with those of the stored level at
				// the same position; a position without a stored level has an empty old list.
				for (int i = 0; i < approvalArray.length(); i++) {
					JSONObject newApprovalObj = approvalArray.optJSONObject(i);
					JSONArray newApprovals = newApprovalObj.optJSONArray("approvers");

					List<Long> newApproverIds = new ArrayList<Long>();

					for (int k = 0; k < newApprovals.length(); k++) {

						// optLong gives 0 for an entry without an approver key, and that 0 takes
						// part in the comparison like any id.
						Long approverId = newApprovals.optJSONObject(k).optLong("approver");
						newApproverIds.add(approverId);

					}

					List<Long> oldApproverIds = new ArrayList<Long>();
					if (oldlevels.optJSONObject(i) != null) { // null when there is no old level at this position
						JSONArray oldApprovals = oldlevels.optJSONObject(i).optJSONArray("approvals");
						for (int k = 0; k < oldApprovals.length(); k++) {
							Long approverId = oldApprovals.optJSONObject(k).optJSONObject("approver").optLong("id");
							oldApproverIds.add(approverId);
						}
					}
					// Any level whose approver set differs marks the whole set as changed. Equal
					// size plus containsAll treats [5,7] and [7,5] as equal; [5,7] against [5,9]
					// or against [5] counts as a change.
					if (oldApproverIds.size() != newApproverIds.size()) {
						isApprovalsUpdated = true;
					} else if (!oldApproverIds.containsAll(newApproverIds)) {
						isApprovalsUpdated = true;
					}

					// Set differences per level, keyed by the 1-based level number: old [5,7] and
					// new [5,9] give added [9] and removed [7] for that level.
					List<Long> removedApproverIds = new ArrayList<>(oldApproverIds);
					List<Long> addedApproverIds = new ArrayList<>(newApproverIds);

					removedApproverIds.removeAll(newApproverIds);
					addedApproverIds.removeAll(oldApproverIds);

					addedApprover.put(new Long(i + 1), addedApproverIds);
					removedApprover.put(new Long(i + 1), removedApproverIds);

					// Collects the ids to delete if approvers changed: a stored level in Pending
					// Approval status and a position with no stored level get 0 in place of an id,
					// so the IN delete below does not name them.
					if (oldlevels.optJSONObject(i) != null) {
						int level = oldlevels.optJSONObject(i).optInt("level");
						// The status name comes from the stored level's status object; a missing
						// status object makes this line throw into the general catch.
						String status = oldlevels.optJSONObject(i).optJSONObject("status").optString("name");
						if ("Pending Approval".equals(status)) {
							levelIds[i] = new Long(0);
						} else {
							Long levelId = new PurchaseFactory("PurchaseRequest").getLevelId(requestId, new Long(level));
							levelIds[i] = levelId;
						}
					} else {
						levelIds[i] = new Long(0);
					}

				}

				// When approvers changed in any level, the collected levels are deleted and every
				// sent level is added again with its approvers; when none changed, each level is
				// updated in place with only its name and rule.
				if (isApprovalsUpdated) // Any alteration in approvers in any of the levels: recreate the levels
				{
					ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("ApprovalLevel", "id"), levelIds, QueryConstants.IN));

				}
				JSONObject approvallevel = new JSONObject();
				for (int i = 0; i < approvalArray.length(); i++) {
					JSONObject approvalObj = (JSONObject) approvalArray.get(i);
					JSONArray approvals = new JSONArray();
					JSONObject ruleMap = new JSONObject();
					int level = i + 1;
					// Looked up for the in-place update branch; the recreate branch does not use
					// it.
					Long levelId = new PurchaseFactory("PurchaseRequest").getLevelId(requestId, new Long(level));
					approvallevel.put("name", "Level " + level);
					ruleMap.put("type", "condition");
					ruleMap.put("value", approvalObj.optString("approval_condition"));

					approvallevel.put("rule", ruleMap);

					// isApprovalsUpdated does not change inside this loop, so every level takes
					// the same branch.
					if (isApprovalsUpdated) // Any alteration in approvers in any of the levels: recreate the levels
					{
						JSONArray approvers = approvalObj.optJSONArray("approvers");
						for (int j = 0; j < approvers.length(); j++) {
							Long approverToAdd = approvers.optJSONObject(j).optLong("approver");
							JSONObject approver = new JSONObject();
							JSONObject approval = new JSONObject();
							approver.put("id", approverToAdd);
							approval.put("approver", approver);
							approvals.put(approval);
						}

						approvallevel.put("approvals", approvals);
						APIRequest api = SDPAPIUtil.invokeAddAPI("pr_approval_level", apiurl, approvallevel, MDHThreadLocal.getUserId(), false, false, false, false,
								null, false, Boolean.FALSE);
						if (SDPAPIUtil.isAPICallSuccessfull(api)) {
							JSONObject userAudit = new JSONObject();
							// The audit action is ADD when the request had no stored levels and
							// UPDATE otherwise, since isApprovalsUpdated is true throughout this
							// branch.
							if (0 == oldlevels.length()) {
								userAudit.put("action", EntityOperation.ADD);
							} else if (isApprovalsUpdated) {
								userAudit.put("action", EntityOperation.UPDATE);
							}
							userAudit.put("module", "pr_approval_level");
							userAudit.put("module_id", requestId);
							userAudit.put("sub_module", "pr_approval");
							userAudit.put("mode", "application");
							UserAuditUtil.getInstance().addUserAuditLogs(userAudit, null);
						}
					} else {

						// The body here holds only name and rule, so this call changes a level's
						// condition while its approvers stay as stored; its audit entry uses
						// sub_module approval_level and no mode.
						APIRequest api = SDPAPIUtil.invokeUpdateAPI("pr_approval_level", levelId, apiurl, approvallevel, MDHThreadLocal.getUserId(), false, false, false,
								false, null, false, Boolean.FALSE);
						if (SDPAPIUtil.isAPICallSuccessfull(api)) {
							JSONObject userAudit = new JSONObject();
							userAudit.put("action", EntityOperation.UPDATE);
							userAudit.put("module", "pr_approval_level");
							userAudit.put("module_id", requestId);
							userAudit.put("sub_module", "approval_level");
							UserAuditUtil.getInstance().addUserAuditLogs(userAudit, null);
						}
					}

				}

				// Both maps were created above, so this block runs for every non-empty approval
				// array and writes history only for levels whose lists are non-empty.
				if (addedApprover != null || removedApprover != null) {
					for (Map.Entry approverList : addedApprover.entrySet()) {
						Long level = (Long) approverList.getKey();
						List<Long> modifiedApproverList = (List<Long>) approverList.getValue();
						// Each level with added approvers gets one approval_level_edit history row
						// and one PRHistoryDiff per approver with OPERATION C and RELATIVECOLUMN
						// level; adding approver 9 to level 2 writes CURRENT_VALUE 9 with
						// RELATIVECOLUMN_VALUE 2.
						if (!modifiedApproverList.isEmpty()) {
						Row historyRow = new Row("PRHistory");
						historyRow.set("REQUESTID", requestId);
						historyRow.set("OPERATIONOWNERID", ServiceDeskUtil.getInstance().getUserId());
						historyRow.set("OPERATION", "approval_level_edit");
						historyRow.set("OPERATIONTIME", System.currentTimeMillis());
						dObj.addRow(historyRow);
							for (int j = 0; j < modifiedApproverList.size(); j++) {
								Row hisDiffRow = new Row("PRHistoryDiff");
								hisDiffRow.set("HISTORYID", historyRow.get("HISTORYID"));
								hisDiffRow.set("RELATIVECOLUMN", "level");
								hisDiffRow.set("RELATIVECOLUMN_VALUE", level);
								hisDiffRow.set("COLUMNNAME", "APPROVERID");
								hisDiffRow.set("CURRENT_VALUE", modifiedApproverList.get(j));
								hisDiffRow.set("OPERATION", "C");
								dObj.addRow(hisDiffRow);
							}
						}
					}
					for (Map.Entry approverList : removedApprover.entrySet()) {
						Long level = (Long) approverList.getKey();
						List<Long> modifiedApproverList = (List<Long>) approverList.getValue();
						// Removed approvers are logged the same way under an approval_level_update
						// history row, with OPERATION R.
						if (!modifiedApproverList.isEmpty()) {
							Row historyRow = new Row("PRHistory");
							historyRow.set("REQUESTID", requestId);
							historyRow.set("OPERATIONOWNERID", ServiceDeskUtil.getInstance().getUserId());
							historyRow.set("OPERATION", "approval_level_update");
							historyRow.set("OPERATIONTIME", System.currentTimeMillis());
							dObj.addRow(historyRow);
							for (int j = 0; j < modifiedApproverList.size(); j++) {
								Row hisDiffRow = new Row("PRHistoryDiff");
								hisDiffRow.set("HISTORYID", historyRow.get("HISTORYID"));
								hisDiffRow.set("RELATIVECOLUMN", "level");
								hisDiffRow.set("RELATIVECOLUMN_VALUE", level);
								hisDiffRow.set("COLUMNNAME", "APPROVERID");
								hisDiffRow.set("CURRENT_VALUE", modifiedApproverList.get(j));
								hisDiffRow.set("OPERATION", "R");
								dObj.addRow(hisDiffRow);
							}
						}
					}
				}
			}
			// updateHistory adds the field-change history for dObj; its boolean result decides
			// below whether the level statuses are reset and approvers notified again.
			boolean resetLevelStatus = new PurchaseRepository().updateHistory(dObj);
			// Read after the reconciliation above; used by the clear-all branch and by the
			// decision to put the request back to Open.
			JSONArray approval_levels = new PurchaseRepository().getPRApprovalLevels(requestId);
			// An explicitly empty approval_details, as sent by deleteApprovalDetails, removes
			// every current level, logging one approval_level_delete history row with an R diff
			// per level and a DELETE user audit entry.
			if (approvalArray.isEmpty()) {
				Long[] level_Ids = new Long[approval_levels.length()];
				Criteria approval_cri = null;
				if (approval_levels.length() > 0) {
					Row historyRow = new Row("PRHistory");
					historyRow.set("REQUESTID", requestId);
					historyRow.set("OPERATIONOWNERID", ServiceDeskUtil.getInstance().getUserId());
					historyRow.set("OPERATION", "approval_level_delete");
					historyRow.set("OPERATIONTIME", System.currentTimeMillis());
					dObj.addRow(historyRow);
					for (int j = 0; j < approval_levels.length(); j++) {

						level_Ids[j] = approval_levels.optJSONObject(j).optLong("id");
						int level = approval_levels.optJSONObject(j).optInt("level");
						// Rebuilt on every pass from the whole level_Ids array, so after the last
						// pass it names all the collected level ids.
						approval_cri = new Criteria(Column.getColumn("ApprovalLevel", "id"), level_Ids, QueryConstants.IN);
						Row hisDiffRow = new Row("PRHistoryDiff");
						hisDiffRow.set("HISTORYID", historyRow.get("HISTORYID"));
						hisDiffRow.set("COLUMNNAME", "level");
						hisDiffRow.set("CURRENT_VALUE", level);
						hisDiffRow.set("OPERATION", "R");
						dObj.addRow(hisDiffRow);

					}
					// Runs once after the loop and only when levels existed, so approval_cri has
					// been set by then.
					ResourcesUtil.getInstance().delete(approval_cri);
				}
				if (approvalArray.isEmpty()) {
					if (approval_levels.length() > 0) {
						JSONObject userAudit = new JSONObject();
						userAudit.put("action", EntityOperation.DELETE);
						userAudit.put("module", "pr_approval_level");
						userAudit.put("module_id", requestId);
						userAudit.put("sub_module", "pr_approval");
						userAudit.put("mode", "application");
						UserAuditUtil.getInstance().addUserAuditLogs(userAudit, null);
					}
				}
			}

			// A request without approval levels, or whose levels were just cleared, is set to Open
			// with COMMENTS in the form <userId>:::<tooltip key>; this also applies to an ordinary
			// edit of a request that has no levels.
			if (approval_levels.length() == 0 || approvalArray.isEmpty()) {
				Row row = dObj.getFirstRow("PurchaseRequest");
				row.set("STATUSID", new PurchaseRepository().getStatusID("Open"));
				row.set("COMMENTS", ServiceDeskUtil.getInstance().getUserId() + ":::ae.purchase.listview.tooltip.open.case1");
				dObj.updateRow(row);
			}
			// resetLevelDetails writes through DataAccessUtil rather than through dObj, clearing
			// each level's action data and setting it back to the to-be-sent status.
			if (resetLevelStatus) {
				resetLevelDetails(requestId);
			}

			dObj = repository.update(dObj);
			repository.commitTransaction();

			// Notifications are sent only after commit, so approvers are not told about a change
			// that was rolled back.
			if (isApprovalsUpdated || resetLevelStatus) {
				resendApprovalNotification(dObj);
			}
			
			// The request's site may have changed in this edit; previously linked service requests
			// whose site no longer matches are detached. A request moved to site 4 drops a linked
			// service request on site 3.
			if(ServiceDeskUtil.getInstance().isServiceDeskBuild())
			{
				Long purchaseRequestSiteId = repository.getPurchaseRequestSiteId(requestId);
				if (purchaseRequestSiteId != null)
				{
					List<Long> dissociateSRIds = new ArrayList<>();
					for (Long serviceRequestId : serviceRequestIds)
					{
						Long serviceRequestSiteId = repository.getServiceRequestSiteId(serviceRequestId);
						if (serviceRequestId != null && !purchaseRequestSiteId.equals(serviceRequestSiteId))
						{
							dissociateSRIds.add(serviceRequestId);
						}
					}
					if (dissociateSRIds.size() > 0)
					{
						Long srIDs[] = new Long[dissociateSRIds.size()];
						// dissociateSRsFromPR returns its own DTO, which is not checked here, so a
						// refused detach does not change this method's SUCCESS.
						dissociateSRsFromPR(requestId, dissociateSRIds.toArray(srIDs));
					}
				}
			}
			dto.setDataObject(dObj);
			dto.setRequestId(requestId);
			dto.statusCode = PRConstants.SUCCESS;
			dto.message = "success";
		}
		catch (UnauthorizedAccessException uae)
		{
			uae.printStackTrace();
			dto.statusCode = PRConstants.AUTHORIZATION_FAILURE;
			dto.message = uae.getMessage();
		} 
		catch (ValidationException ve)
		{
			ve.printStackTrace();
			dto.statusCode = ve.getErrorCode();
			dto.message = ve.getMessage();
		}
		catch (DataAccessException dae)
		{
			repository.rollbackTransaction();
			dae.printStackTrace();
			dto.statusCode = PRConstants.DATABASE_FAILURE;
			// UNKNOWN_ERROR gets a localized message; other codes keep the raw exception text.
			if (dae.getErrorCode() == DataAccessException.UNKNOWN_ERROR)
				dto.message = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.api.errormessage.unknownerror");
			else
				dto.message = dae.getMessage();
		}
		catch (Exception exp)
		{
			exp.printStackTrace();
			dto.statusCode = PRConstants.GENERAL_FAILURE;
			dto.message = exp.getMessage();
			repository.rollbackTransaction();
		}
		return dto;

	}

    /**
	 * Sends the pending approval notification for the first level of the purchase request; failures are only logged.
	 * @throws Exception
	 */
    private void resendApprovalNotification(DataObject dObject) throws Exception {
        // Works only on a DataObject containing the request; the id comes from its first
        // PurchaseRequest row.
        try {
            if(dObject.containsTable("PurchaseRequest")) {
                Row rowObj = dObject.getFirstRow("PurchaseRequest");
                PurchaseApprovalForm formObj = new PurchaseApprovalForm();
                formObj.setRequestId((Long) rowObj.get("REQUESTID"));
                // Fixed at level 1, so every resend starts the approval chain from the first
                // level.
                formObj.setApprovalLevel(1L);
                formObj.setEnableMailNotify(true);
                new PurchaseFactory("PurchaseRequest").sendApprovalNotification(formObj, "Pending Approval");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while sending notification to approvers : {0}", e.getMessage());
        }
    }

    public DataTransferObject addAttachments(Long requestId, JSONObject jsonObj) throws Exception {
        DataTransferObject dto = new DataTransferObject();
        try {
            // getAppendDO builds rows from the payload against the record identified by requestId,
            // and they are saved with update inside one transaction.
            DataObject dObj = new DOManager().getAppendDO(requestId, jsonObj);
            repository.beginTransaction();
            dObj = repository.update(dObj);
            repository.commitTransaction();
            dto.statusCode = PRConstants.SUCCESS;
            dto.message = "success";
        } catch (UnauthorizedAccessException uae) {
            uae.printStackTrace();
            dto.statusCode = PRConstants.AUTHORIZATION_FAILURE;
            dto.message = uae.getMessage();
        } catch (DataAccessException dae) {
            dae.printStackTrace();
            dto.statusCode = PRConstants.DATABASE_FAILURE;
            dto.message = dae.getMessage();
            repository.rollbackTransaction();
        } catch (Exception exp) {
            exp.printStackTrace();
            dto.statusCode = PRConstants.GENERAL_FAILURE;
            dto.message = exp.getMessage();
            repository.rollbackTransaction();
        }
        return dto;
    }

    /**
	 * This method is used to reset the level status details of the corresponding purchase request.
	 * @throws Exception
	 */
    public void resetLevelDetails(Long requestId) throws Exception {
        // Finds the request's levels through PR_ApprovalLevel, whose EntityID holds the request id
        // and whose LevelID points at ApprovalLevel.id and ApprovalDetails.approval_level_id. Both
        // joins are inner, so a level without any ApprovalDetails row is neither returned nor
        // reset.
        SelectQuery slqId = new SelectQueryImpl(Table.getTable("PR_ApprovalLevel"));
        String[] levelInfoId = new String[] { "LevelID" };
        String[] levelId = new String[] { "id" };
        String[] level = new String[] { "approval_level_id" };
        Join levelInfo = new Join("PR_ApprovalLevel", "ApprovalLevel", levelInfoId, levelId, Join.INNER_JOIN);
        slqId.addJoin(levelInfo);
        Join join1 = new Join("PR_ApprovalLevel", "ApprovalDetails", levelInfoId, level, Join.INNER_JOIN);
        slqId.addJoin(join1);
        slqId.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
        slqId.addSelectColumn(Column.getColumn("ApprovalLevel", "*"));
        Criteria cri = new Criteria(Column.getColumn("PR_ApprovalLevel","EntityID"), requestId, QueryConstants.EQUAL);
        slqId.setCriteria(cri);
        DataObject dObject = DataAccessUtil.getInstance().get(slqId);
        if (dObject.containsTable("ApprovalLevel")) {
            Iterator<?> it = dObject.getRows("ApprovalLevel");
            Long levelinfo = null;
            // Each level loses its action time and actor and returns to
            // MultiLevelApprovalUtil.to_be_sent; the ApprovalDetails row that getRow finds for it
            // has its status, action date, approver and comments cleared the same way.
            while (it.hasNext()) {
                Row row = (Row) it.next();
                levelinfo = (Long) row.get("id");
                row.set("action_on", null);
                row.set("action_by", null);
                row.set("status_id", MultiLevelApprovalUtil.to_be_sent);
                dObject.updateRow(row);
                if(dObject.containsTable("ApprovalDetails")) {
                    Row approvalRow = dObject.getRow("ApprovalDetails", new Criteria(Column.getColumn("ApprovalDetails", "approval_level_id"), levelinfo, QueryConstants.EQUAL));
                    if(approvalRow != null) {
                        approvalRow.set("STATUSID", MultiLevelApprovalUtil.to_be_sent);
                        approvalRow.set("ACTION_DATE", null);
                        approvalRow.set("APPROVEDBY", null);
                        approvalRow.set("COMMENTS", null);			
                        dObject.updateRow(approvalRow);
                    }
                }
            }
            // A single update persists every row changed in the loop.
            DataAccessUtil.getInstance().update(dObject);
        }
    }

    /**
	 * Removes the given Purchase Requests from the Purchase Order, reducing or deleting the matching order items.
	 * @throws Exception
	 */
    public DataTransferObject removePurchaseRequestsFromPO(Long purchaseOrderId, Long[] requestIds) throws Exception {
        // Takes requests off a purchase order. Requires ModifyPR and ModifyPurchaseOrder, an Open
        // or Pending Approval order and, under restricted access, access to each request's site;
        // ordered quantities are reduced by the requests' item quantities, the association rows
        // are removed and the order totals are recomputed.
        DataTransferObject dto = new DataTransferObject();
        try {
            if (ServiceDeskUtil.getInstance().isUserContainsRole("ModifyPR") && ServiceDeskUtil.getInstance().isUserContainsRole("ModifyPurchaseOrder")) {
                PurchaseRepository purchaseRepository = new PurchaseRepository();
                String poStatus = purchaseRepository.getPOStatus(purchaseOrderId);
                // Any other order status stops the removal with a plain Exception, which the
                // general catch reports as GENERAL_FAILURE with its message.
                if(!"Open".equals(poStatus) && !"Pending Approval".equals(poStatus)) {
                    throw new Exception(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.request.prremoval.error"));
                }
                PurchaseRequestRepository requestRepository = new PurchaseRequestRepository();
                List<Long> pr_List = new ArrayList<>(Arrays.asList(requestIds));
                // Under restricted access the first request on an inaccessible site stops the call
                // before anything is read or written.
                for(int i = 0; i < pr_List.size(); i++) {
                    if(ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                        SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
                        Long siteId = requestRepository.getPurchaseRequestSiteId(pr_List.get(i));
                        if(!TechSiteMappingUtil.getInstance().siteTechAccessibility(siteId)) {
                            throw new ValidationException(bnd.getString("sdp.purchase.request.cannot.add.pr.nopermissions"), PRConstants.NO_SITE_PERMISSION.intValue());
                        }
                    }
                }
                // true is passed to getProducts, whose rows arrive under the requested_items table
                // read below.
                DataObject dObject = purchaseRepository.getProducts(requestIds, true);
                if(dObject.containsTable("requested_items")) {
                    DataObject productDO = purchaseRepository.getPOProducts(purchaseOrderId);
                    int totalPOProducts = productDO.size("PurchaseOrderItem");
                    Row rowObj = null;
                    Row searchedRow = null;
                    Criteria criteria = null;
                    int removeProductCount = 0;
                    // Items are matched to order lines by ITEMNAME alone, so two requests for the
                    // same item reduce the same line in turn.
                    Iterator<?> it = dObject.getRows("requested_items");
                    while(it.hasNext()) {
                        rowObj = (Row) it.next();
                        criteria = new Criteria(Column.getColumn("PurchaseOrderItem", "ITEMNAME"), (String) rowObj.get("ITEMNAME"), QueryConstants.EQUAL);
                        criteria = criteria.and(Column.getColumn("PurchaseOrderItem", "PURCHASEORDERID"), purchaseOrderId, QueryConstants.EQUAL);
                        searchedRow = productDO.getRow("PurchaseOrderItem", criteria);
                        if(searchedRow != null) {
                            // A line of 10 reduced by 4 keeps 6; reduced by 10 or more it is
                            // deleted. Two requests each for 3 against a line of 6 leave 3 after
                            // the first and delete the line on the second.
                            Double remainingQuantity = (Double) searchedRow.get("QUANTITYORDERED") - (Double) rowObj.get("QUANTITY");
                            if(remainingQuantity > 0.0) {
                                searchedRow.set("QUANTITYORDERED", remainingQuantity);
                                productDO.updateRow(searchedRow);
                                continue;
                            }
                            productDO.deleteRow(searchedRow);
                            removeProductCount++;
                        }
                    }
                    // A purchase order must keep at least one item
                    if(totalPOProducts == removeProductCount) {
                        // The check runs before any write, so refusing here leaves the order's
                        // lines, associations and totals unchanged.
                        throw new Exception(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.request.removeprs.error.message"));
                    }
                    // These are separate steps: the line changes are saved, removePurchaseRequest
                    // then runs its own transaction on the shared repository, and the totals are
                    // recomputed from the stored lines.
                    repository.update(productDO);
                    removePurchaseRequest(purchaseOrderId, requestIds, repository.getPOCustomID(purchaseOrderId));
                    updatePOCostDetails(purchaseOrderId);
                }
                dto.statusCode = PRConstants.SUCCESS;
                dto.message = "success";
            } else {
                dto.statusCode = PRConstants.AUTHORIZATION_FAILURE;
                dto.message = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.po.nopermission");
            }
        } catch (DataAccessException dae) {
            dae.printStackTrace();
            dto.statusCode = PRConstants.DATABASE_FAILURE;
            // Database errors are reported with the association-failure message text rather than
            // the exception's own message.
            dto.message = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.requests.unable.to.associate.to.po");
        } catch (Exception exp) {
            exp.printStackTrace();
            dto.statusCode = PRConstants.GENERAL_FAILURE;
            dto.message = exp.getMessage();
        }
        return dto;
    }

    /**
	 * This method is used to remove the associated Service Requests from the Purchase Request, with access check for each Service Request.
	 * @throws Exception
	 */
    public DataTransferObject dissociateSRsFromPR(Long requestId, Long[] serviceRequestIds) throws Exception {
        // Detaches service requests from a request. Under restricted access the technician must
        // reach the request's site and every service request must be on that site; a Closed
        // request is refused; the links are then deleted without notification and a DETACH event
        // is added to both histories.
        DataTransferObject dto = new DataTransferObject();
        // Read outside the try, so a failure fetching the site propagates to the caller instead of
        // being mapped into the DTO.
        Long purchaseRequestSiteId = repository.getPurchaseRequestSiteId(requestId);
        try {
            HashMap<Long, String> technicianSites = TechSiteMappingUtil.getInstance().getAssociatedAndReferencedSiteNamesWithNullSite(MDHUsers.getInstance().getUserId(), false);
            // A siteless request is checked against key 0 of the technician's site map, a sited
            // one against its own site id.
            if(ServiceDeskUtil.getInstance().isRestrictedAccess() && (purchaseRequestSiteId == null ? !technicianSites.containsKey(0L) : !technicianSites.containsKey(purchaseRequestSiteId))) {
                throw new Exception(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.requests.cannot.access.pr.different.site.to.technician"));
            }
            // Runs only under restricted access; unrestricted users may detach service requests
            // from any site.
            if(ServiceDeskUtil.getInstance().isRestrictedAccess() && !isAllSRsFromSameSite(purchaseRequestSiteId, serviceRequestIds)) {
                throw new Exception(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.requests.cannot.detach.different.site.srs.technician"));
            }
            // The array overload of getPurchaseRequestStatus returns one status per id, and any
            // Closed status blocks the detach.
            if(Arrays.asList(new PurchaseRequestRepository().getPurchaseRequestStatus(new Long[] {requestId})).contains("Closed")) {
                throw new Exception(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.servicerequest.deassociate.failure.message"));
            }
            new PurchaseRepository();
            // Also requires ModifyPR, ModifyRequests and the repository's canAssociateSRToPR
            // approval of the ids; failing any of them gives AUTHORIZATION_FAILURE with the
            // no-permission message.
            if (ServiceDeskUtil.getInstance().isUserContainsRole("ModifyPR") && ServiceDeskUtil.getInstance().isUserContainsRole("ModifyRequests") && new PurchaseRequestRepository().canAssociateSRToPR(serviceRequestIds)) {
                Criteria criteria = new Criteria(Column.getColumn("WOToPurchaseRequests", "REQUESTID"), requestId, QueryConstants.EQUAL);
                criteria = criteria.and(Column.getColumn("WOToPurchaseRequests", "WORKORDERID"), serviceRequestIds, QueryConstants.IN);
                // Deletes the links of this request to any listed service request; a listed id
                // that is not linked matches no row.
                repository.deleteWithoutNotify(criteria);
                for(Long serviceRequestId : serviceRequestIds) {
                    WOToPOCommonUtil.getInstance().addEventToWOHistory(serviceRequestId, null, "DETACH_PR", "PRID", String.valueOf(requestId), null);
                    // Both histories are written per listed id after the delete, whether or not a
                    // link row existed for it.
                    WOToPOCommonUtil.getInstance().addEventToPRHistory(requestId, "DETACH", "SERVICEREQUESTID", serviceRequestId);
                }
                dto.statusCode = PRConstants.SUCCESS;
                dto.message = "success";
            } else {
                dto.statusCode = PRConstants.AUTHORIZATION_FAILURE;
                dto.message = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.po.nopermission");
            }
        } catch (DataAccessException dae) {
            dae.printStackTrace();
            dto.statusCode = PRConstants.DATABASE_FAILURE;
            dto.message = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.requests.unable.to.associate.to.po");
        } catch (Exception exp) {
            exp.printStackTrace();
            dto.statusCode = PRConstants.GENERAL_FAILURE;
            dto.message = exp.getMessage();
        }
        return dto;
    }

    /**
	 * This method is used to remove the associated Purchase Requests from the Service Request, with access check for each Purchase Request.
	 * @throws Exception
	 */
    public DataTransferObject dissociatePurchaseRequestsFromSR(Long serviceRequestId, Long[] requestIds) throws Exception {
        // Mirror of dissociateSRsFromPR for one service request and several requests.
        // isAllPRsFromSameSite runs in detach mode, so requests on other sites are accepted as
        // long as a restricted technician can reach each request's site.
        DataTransferObject dto = new DataTransferObject();
        // Read outside the try, so a failure here propagates instead of being reported in the DTO.
        Long serviceRequestSiteId = repository.getServiceRequestSiteId(serviceRequestId);
        try {
            // In detach mode the helper can also throw when a restricted technician cannot reach
            // the service request's site; that exception's message ends up in the DTO.
            if(!isAllPRsFromSameSite(serviceRequestSiteId, requestIds, true)) {
                throw new Exception(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.requests.cannot.detach.different.site.prs.technician"));
            }
            // Any request in Closed status blocks the whole batch.
            if(Arrays.asList(new PurchaseRequestRepository().getPurchaseRequestStatus(requestIds)).contains("Closed")) {
                throw new Exception(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.servicerequest.deassociate.failure.message"));
            }
            new PurchaseRepository();
            if (ServiceDeskUtil.getInstance().isUserContainsRole("ModifyPR") && ServiceDeskUtil.getInstance().isUserContainsRole("ModifyRequests") && new PurchaseRequestRepository().canAssociateSRToPR(new Long[] {serviceRequestId})) {
                Criteria criteria = new Criteria(Column.getColumn("WOToPurchaseRequests", "REQUESTID"), requestIds, QueryConstants.IN);
                criteria = criteria.and(Column.getColumn("WOToPurchaseRequests", "WORKORDERID"), serviceRequestId, QueryConstants.EQUAL);
                repository.deleteWithoutNotify(criteria);
                for(Long requestId : requestIds) {
                    WOToPOCommonUtil.getInstance().addEventToWOHistory(serviceRequestId, null, "DETACH_PR", "PRID", String.valueOf(requestId), null);
                    WOToPOCommonUtil.getInstance().addEventToPRHistory(requestId, "DETACH", "SERVICEREQUESTID", serviceRequestId);
                }
                dto.statusCode = PRConstants.SUCCESS;
                dto.message = "success";
            } else {
                dto.statusCode = PRConstants.AUTHORIZATION_FAILURE;
                dto.message = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.po.nopermission");
            }
        } catch (DataAccessException dae) {
            dae.printStackTrace();
            dto.statusCode = PRConstants.DATABASE_FAILURE;
            dto.message = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.requests.unable.to.associate.to.po");
        } catch (Exception exp) {
            exp.printStackTrace();
            dto.statusCode = PRConstants.GENERAL_FAILURE;
            dto.message = exp.getMessage();
        }
        return dto;
    }

    /**
     * Returns true only when every id is found under the site filter, by comparing the number of
     * PurchaseRequest rows with requestIds.length; 3 ids where one request sits on another site
     * return 2 rows and false, and a repeated id also makes the counts differ. A restricted
     * technician who cannot reach the service request's site gets an exception instead of false.
     */
    private boolean isAllPRsFromSameSite(Long siteId, Long[] requestIds, Boolean fromDetach) throws Exception {
        HashMap<Long,String> technicianSites = TechSiteMappingUtil.getInstance().getAssociatedAndReferencedSiteNamesWithNullSite(MDHUsers.getInstance().getUserId(), false);
        // A null site id is looked up as key 0 in the technician's site map.
        if(ServiceDeskUtil.getInstance().isRestrictedAccess() && (siteId == null ? !technicianSites.containsKey(0L) : !technicianSites.containsKey(siteId))) {
            throw new Exception(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.requests.cannot.access.sr.different.site.to.technician"));
        }
        Criteria siteCriteria = null;
        SelectQuery query = new SelectQueryImpl(Table.getTable("PurchaseRequest"));
        query.addSelectColumn(Column.getColumn("PurchaseRequest", "REQUESTID"));
        query.addSelectColumn(Column.getColumn("PurchaseRequest", "SITEID"));
        // Attach mode: requests must share the service request's site, with siteless requests also
        // allowed for SDAdmin or holders of the Resources not in any site role; for a siteless
        // service request that role under restricted access limits the query to the technician's
        // sites, and without it no site filter applies.
        if(!fromDetach) {
            if (siteId != null) {
                if(ServiceDeskUtil.getInstance().isRestrictedAccess() && !TechSiteMappingUtil.getInstance().getAccessibleSites(ServiceDeskUtil.getInstance().getUserId(),"Assets").contains(siteId)) {
                    return false;
                }
                siteCriteria = new Criteria(Column.getColumn("PurchaseRequest", "SITEID"), siteId, QueryConstants.EQUAL);
            }
            if ((siteId != null && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) || (ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site"))) {
                if (siteId != null) {
                    siteCriteria = siteCriteria.or(Column.getColumn("PurchaseRequest", "SITEID"), null, QueryConstants.EQUAL);
                } else if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                    siteCriteria = TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria(MDHUsers.getInstance().getUserId(), "PurchaseRequest", "SITEID", true);
                }
            }
        }
        Criteria criteria = new Criteria(Column.getColumn("PurchaseRequest", "REQUESTID"), requestIds, QueryConstants.IN);
        if(siteCriteria != null) {
            criteria = criteria.and(siteCriteria);
        }
        query.setCriteria(criteria);
        DataObject dObject = DataAccessUtil.getInstance().get(query);
        if (dObject.containsTable("PurchaseRequest")) {
            // Detach mode has no site filter in the query, but a restricted technician must reach
            // every returned request's site, a null site needing key 0.
            if(ServiceDeskUtil.getInstance().isRestrictedAccess() && fromDetach) {
                Iterator<?> prRows = dObject.getRows("PurchaseRequest");
                while (prRows.hasNext()) {
                    Row prRow = (Row) prRows.next();
                    Long prSiteId = prRow.getLong("SITEID");
                    if(prSiteId == null ? !technicianSites.containsKey(0L) : !technicianSites.containsKey(prSiteId)) {
                        return false;
                    }
                }
            }
            // Equal counts mean every id matched; fewer rows mean at least one id was missing or
            // filtered out.
            return dObject.size("PurchaseRequest") == requestIds.length;
        }
        return false;
    }

	/**
	 * Returns true when every service request id is found on the request's site; for a siteless
	 * request, restricted users are limited to their accessible sites and others are not filtered
	 * by site. Counts are compared as in isAllPRsFromSameSite, so a missing, foreign-site or
	 * repeated id gives false.
	 */
	private boolean isAllSRsFromSameSite(Long purchaseRequestSiteId, Long[] serviceRequestIds) throws Exception {
		Criteria criteria = null;
		SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder"));
		query.addSelectColumn(Column.getColumn("WorkOrder","WORKORDERID"));
		if (purchaseRequestSiteId != null) {
			// A restricted user without Assets access to the request's site fails before the query
			// runs.
			if(ServiceDeskUtil.getInstance().isRestrictedAccess() && !TechSiteMappingUtil.getInstance().getAccessibleSites(ServiceDeskUtil.getInstance().getUserId(), "Assets").contains(purchaseRequestSiteId)){
				return false;
			}
			criteria = new Criteria(Column.getColumn("WorkOrder", "SITEID"), purchaseRequestSiteId, QueryConstants.EQUAL);
		} else if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
			criteria=TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria("WorkOrder", "SITEID");
		}
		if (criteria != null) {
			criteria = criteria.and(Column.getColumn("WorkOrder", "WORKORDERID"), serviceRequestIds, QueryConstants.IN);
		} else {
			criteria = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), serviceRequestIds, QueryConstants.IN);
		}
		query.setCriteria(criteria);
		DataObject dObject = DataAccessUtil.getInstance().get(query);
		if(dObject.containsTable("WorkOrder")){
			return dObject.size("WorkOrder") == serviceRequestIds.length;
		}
		return false;
	}


	/**
	 * Links service requests to one request after role, site and eligibility checks on both sides.
	 * Ids already linked are dropped and only an all-linked list is an error. Rows are inserted
	 * without notification and without a transaction, then an ASSOCIATE_PR event is added to each
	 * work order history and a C event to the request history.
	 */
	public DataTransferObject associateServiceRequestsToPR(Long requestId, Long[] serviceRequestIds) throws Exception {

		DataTransferObject dto = new DataTransferObject();

		try {
			if (!ServiceDeskUtil.getInstance().isUserContainsRole("ModifyPR") 						//No I18N
					|| !ServiceDeskUtil.getInstance().isUserContainsRole("ModifyRequests")) { 		//No I18N
				dto.statusCode = PRConstants.AUTHORIZATION_FAILURE;
				dto.message = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.po.nopermission"); //No I18N
				return dto;
			}
		
			// This local repository hides the field; the method opens no transaction on either.
			PurchaseRequestRepository repository = new PurchaseRequestRepository();
			Long purchaseRequestSiteId = repository.getPurchaseRequestSiteId(requestId);
			HashMap<Long, String> technicianSites = TechSiteMappingUtil.getInstance().getAssociatedAndReferencedSiteNamesWithNullSite(MDHUsers.getInstance().getUserId(), false);
			if(ServiceDeskUtil.getInstance().isRestrictedAccess() && 
					(purchaseRequestSiteId == null ? !technicianSites.containsKey(0L) : !technicianSites.containsKey(purchaseRequestSiteId))){
				throw new Exception(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.requests.cannot.access.pr.different.site.to.technician"));
			}
			// Every service request must be on the request's site; the error text names that site.
			if(!isAllSRsFromSameSite(purchaseRequestSiteId, serviceRequestIds)){
				throw new Exception(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.requests.cannot.associate.different.site.srs.to.pr",new String[]{ServiceDeskUtil.getInstance().getSiteName(purchaseRequestSiteId)}));
			}
			if(!repository.canAssociateSRToPR(serviceRequestIds)) {
				throw new Exception(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.requests.cannot.createpr.to.sr"));
			}
			if(!repository.canAssociatePRToSR(new Long[]{requestId})) {
				throw new Exception(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.requests.cannot.associatesr.to.pr"));
			}
			
			// Reads the request's existing service request links through the purchaseRequest query
			// module, selecting po_service_request_id for the given request_id.
			QueryGenerator queryObj = new QueryGenerator("purchaseRequest", "purchase_orders"); //No I18N
			queryObj.addFields(new String[]{"po_service_request_id"});
			queryObj.addCriteria(new Compare("request_id",requestId, QueryConstants.EQUAL));

			DataObject dObj = new DOManager().getDataObject(queryObj);
			// Without the po_service_request table the request has no links yet and all ids are
			// inserted.
			if(dObj.containsTable("po_service_request")) {
				// Skip service requests that are already associated
				List<Long> sr_List = new ArrayList<>(Arrays.asList(serviceRequestIds));
				for(Iterator it = dObj.getRows("po_service_request"); it.hasNext();) {
					// Casting to Long selects List.remove(Object), so the id is removed by value
					// rather than treated as an index. With ids [11,12] and 11 already linked,
					// only 12 is inserted.
					sr_List.remove((Long)((Row)it.next()).get("WORKORDERID"));
				}
				serviceRequestIds = sr_List.toArray(new Long[0]);
				// When every given id was already linked, the already-associated warning is
				// returned as GENERAL_FAILURE.
				if(serviceRequestIds.length == 0) {
					throw new Exception(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.invalid.servicerequestassociation.purchaserequest.message.warn")); //No I18N
				}
			}

			new PurchaseRepository();
			DataObject dObject = repository.createNewEmptyDataObject();
			for(Long serviceRequestId : serviceRequestIds){
				Row rowObj = new Row("WOToPurchaseRequests");
				rowObj.set("REQUESTID", requestId);												
				rowObj.set("WORKORDERID", serviceRequestId);											
				dObject.addRow(rowObj);
			}
			// addWithoutNotify inserts all link rows in one call.
			repository.addWithoutNotify(dObject);

			for(Long serviceRequestId : serviceRequestIds){
			WOToPOCommonUtil.getInstance().addEventToWOHistory(serviceRequestId, null, "ASSOCIATE_PR", "PRID", String.valueOf(requestId), null); //No I18N
			// History is written per inserted id, so ids dropped as already linked get no new
			// history event.
			WOToPOCommonUtil.getInstance().addEventToPRHistory(requestId, "C", "SERVICEREQUESTID", serviceRequestId); //No I18N
			}

			dto.statusCode = PRConstants.SUCCESS;
			dto.message = "success";
		} catch (DataAccessException dae) {
			dae.printStackTrace();
			dto.statusCode = PRConstants.DATABASE_FAILURE;
			dto.message = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.requests.unable.to.associate.sr.to.pr"); //No I18N									
		} catch (Exception exp) {
			exp.printStackTrace();
			dto.statusCode = PRConstants.GENERAL_FAILURE;
			dto.message = exp.getMessage();
		}

		return dto;
	}

	/**
	 * Mirror of associateServiceRequestsToPR for one service request and several requests; site
	 * matching uses isAllPRsFromSameSite in attach mode and existing links are read from
	 * po_request_id filtered on the service request.
	 */
	public DataTransferObject associatePurchaseRequestsToSR(Long serviceRequestId, Long[] requestIds) throws Exception {
		DataTransferObject dto = new DataTransferObject();
		try {
			if (!ServiceDeskUtil.getInstance().isUserContainsRole("ModifyPR") 						//No I18N
					|| !ServiceDeskUtil.getInstance().isUserContainsRole("ModifyRequests")) { 		//No I18N
				dto.statusCode = PRConstants.AUTHORIZATION_FAILURE;
				dto.message = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.po.nopermission"); //No I18N
				return dto;
			}
			PurchaseRequestRepository repository = new PurchaseRequestRepository();
			Long serviceRequestSiteId = repository.getServiceRequestSiteId(serviceRequestId);
			if(!isAllPRsFromSameSite(serviceRequestSiteId, requestIds, false)){
				throw new Exception(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.requests.cannot.associate.different.site.prs.to.sr",new String[]{ServiceDeskUtil.getInstance().getSiteName(serviceRequestSiteId)}));
			}
			// The single service request must itself be eligible for linking.
			if(!repository.canAssociateSRToPR(new Long[] {serviceRequestId})) {
				throw new Exception(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.requests.cannot.createpr.to.sr"));
			}
			// Each request must be eligible as judged by canAssociatePRToSR.
			if(!repository.canAssociatePRToSR(requestIds)) {
				throw new Exception(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.requests.cannot.associatesr.to.pr"));
			}
			
			QueryGenerator queryObj = new QueryGenerator("purchaseRequest", "purchase_orders"); //No I18N
			queryObj.addFields(new String[]{"po_request_id"});
			queryObj.addCriteria(new Compare("po_service_request_id",serviceRequestId, QueryConstants.EQUAL));
			
			DataObject dObj = new DOManager().getDataObject(queryObj);
			// The base table of this query is purchase_orders, and its rows carry the REQUESTID of
			// each existing link.
			if(dObj.containsTable("purchase_orders")) {
				// Skip purchase requests that are already associated
				List<Long> pr_List = new ArrayList<>(Arrays.asList(requestIds));
				for(Iterator it = dObj.getRows("purchase_orders"); it.hasNext();) {
					// Same by-value removal as above; when every request is already linked, the
					// purchase-order association warning is returned.
					pr_List.remove((Long)((Row)it.next()).get("REQUESTID"));
				}
				requestIds = pr_List.toArray(new Long[0]);
				if(requestIds.length == 0) {
					throw new Exception(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.invalid.requestassociation.purchaseorder.message.warn")); //No I18N
				}
			}

			new PurchaseRepository();
			DataObject dObject = repository.createNewEmptyDataObject();
			for(Long requestId : requestIds){
				Row rowObj = new Row("WOToPurchaseRequests");
				rowObj.set("REQUESTID", requestId);												
				rowObj.set("WORKORDERID", serviceRequestId);											
				dObject.addRow(rowObj);
			}
			repository.addWithoutNotify(dObject);

			for(Long requestId : requestIds){
			WOToPOCommonUtil.getInstance().addEventToWOHistory(serviceRequestId, null, "ASSOCIATE_PR", "PRID", String.valueOf(requestId), null); //No I18N
			WOToPOCommonUtil.getInstance().addEventToPRHistory(requestId, "C", "SERVICEREQUESTID", serviceRequestId); //No I18N
			}

			dto.statusCode = PRConstants.SUCCESS;
			dto.message = "success";
		} catch (DataAccessException dae) {
			dae.printStackTrace();
			dto.statusCode = PRConstants.DATABASE_FAILURE;
			dto.message = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.requests.unable.to.associate.pr.to.sr"); //No I18N									
		} catch (Exception exp) {
			exp.printStackTrace();
			dto.statusCode = PRConstants.GENERAL_FAILURE;
			dto.message = exp.getMessage();
		}

		return dto;
	}

	/**
	 * Adds requests' items to an existing order and links the requests to it. Each requested item
	 * merges into the order line with the same ITEMNAME by adding quantities, or becomes a new
	 * line; lines, PRPOAssociation rows and history are saved in one transaction, and the order
	 * totals are recomputed before commit.
	 */
	public DataTransferObject associatePurchaseRequestsToPO(Long purchaseOrderId, Long[] requestIds) throws Exception {
		DataTransferObject dto = new DataTransferObject();
		try {
			if (!ServiceDeskUtil.getInstance().isUserContainsRole("ModifyPR") 						//No I18N
					|| !ServiceDeskUtil.getInstance().isUserContainsRole("ModifyPurchaseOrder")) { 	//No I18N
				dto.statusCode = PRConstants.AUTHORIZATION_FAILURE;
				dto.message = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.po.nopermission"); //No I18N
				return dto;
			}

			// VALIDATE
			if (!repository.canCreatePO(requestIds)) {
				// canCreatePO decides from the repository whether these requests may be put on an
				// order; a refusal returns before the order is read.
				dto.statusCode = PRConstants.GENERAL_FAILURE;
				dto.message = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.requests.cannot.associate.to.po"); //No I18N
				return dto;
			}

			PurchaseRepository purchaseRepository = new PurchaseRepository();

			DataObject dObject = purchaseRepository.getProducts(requestIds, true);

			// Without a requested_items table nothing is written, not even the association, and
			// SUCCESS is still returned.
			if (dObject.containsTable("requested_items")) {
				DataObject productDO = purchaseRepository.getPOProducts(purchaseOrderId);
				purchaseRepository.getPOVendor(purchaseOrderId);

				Row rowObj = null;
				Row searchedRow = null;
				Criteria criteria = null;
				// From here the line changes, associations and totals share one transaction,
				// rolled back by either catch.
				repository.beginTransaction();

				for (Iterator it = dObject.getRows("requested_items"); it.hasNext();) { 	//No I18N
					rowObj = (Row) it.next();

					criteria = new Criteria(Column.getColumn("PurchaseOrderItem", "ITEMNAME"), (String) rowObj.get("ITEMNAME"), QueryConstants.EQUAL);				//No I18N
					criteria = criteria.and(Column.getColumn("PurchaseOrderItem", "PURCHASEORDERID"), purchaseOrderId, QueryConstants.EQUAL);							//No I18N

					searchedRow = productDO.getRow("PurchaseOrderItem", criteria);															//No I18N

					// Quantities are parsed through toString so any numeric type read from the
					// rows can be added: a line of 4 plus a request for 2 becomes 6.
					if (searchedRow != null) {
						// Item already on the PO: add to its ordered quantity
						searchedRow.set("QUANTITYORDERED", (Double) (Double.parseDouble(searchedRow.get("QUANTITYORDERED").toString()) + Double.parseDouble(rowObj.get("QUANTITY").toString())));			//No I18N
						productDO.updateRow(searchedRow);
					} else {
						productDO.sortRows("PurchaseOrderItem", new SortColumn[] { new SortColumn(Column.getColumn("PurchaseOrderItem", "SERIALNO"), false) });	//No I18N

						Long serialNumber = (Long) productDO.getFirstValue("PurchaseOrderItem", "SERIALNO");									//No I18N

						searchedRow = new Row("PurchaseOrderItem");																										//No I18N

						searchedRow.set("PURCHASEORDERID", purchaseOrderId); 																							//No I18N
						searchedRow.set("SERIALNO", (Long) (serialNumber + 1L));																						//No I18N
						searchedRow.set("ITEMNAME", (String) rowObj.get("ITEMNAME")); 																					//No I18N
						// The purchase category follows the item's link: a product id means
						// Assets, a service id means Services, anything else Others.
						if (rowObj.get("COMPONENTID") != null) 																											//No I18N
						{
							searchedRow.set("CATEGORYID", new POUtil().getPurchaseCategoryId("Assets")); 																				//No I18N
							searchedRow.set("COMPONENTID", (Long) rowObj.get("COMPONENTID")); 																						//No I18N
						} else if (rowObj.get("SERVICEINFOID") != null) {
							searchedRow.set("CATEGORYID", new POUtil().getPurchaseCategoryId("Services")); 																				//No I18N
							searchedRow.set("SERVICEINFOID", (Long) rowObj.get("SERVICEINFOID")); 																					//No I18N
						} else {
							searchedRow.set("CATEGORYID", new POUtil().getPurchaseCategoryId("Others")); 																				//No I18N
						}
						searchedRow.set("DESCRIPTION", ""); 				//No I18N
						searchedRow.set("QUANTITYORDERED", rowObj.get("QUANTITY"));																						//No I18N
						// The requested estimated cost becomes the line's unit price; the
						// description starts empty.
						searchedRow.set("PRICE", rowObj.get("ESTIMATED_COST"));																							//No I18N

						productDO.addRow(searchedRow);
					}
				}

				repository.update(productDO);

				// false marks an existing order, so associatePurchaseRequest also writes a PO
				// history entry for the linked requests.
				associatePurchaseRequest(purchaseOrderId, requestIds, repository.getPOCustomID(purchaseOrderId), false);

				// Recomputed after the lines are saved so discount and taxes apply to the new item
				// total.
				updatePOCostDetails(purchaseOrderId);

				// Commit comes last, after associations and totals, so a failure in either undoes
				// the line changes too.
				repository.commitTransaction();
			}

			dto.statusCode = PRConstants.SUCCESS;
			dto.message = "success";
		} catch (DataAccessException dae) {
			dae.printStackTrace();
			// Database errors here are reported with the association-failure message rather than
			// the exception text.
			repository.rollbackTransaction();
			dto.statusCode = PRConstants.DATABASE_FAILURE;
			dto.message = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.requests.unable.to.associate.to.po"); //No I18N								
		} catch (Exception exp) {
			exp.printStackTrace();
			repository.rollbackTransaction();
			dto.statusCode = PRConstants.GENERAL_FAILURE;
			dto.message = exp.getMessage();
		}

		return dto;
	}

	/**
	 * Routes an empty attachments list under the quotes root through updatePurchaseQuote, so the
	 * usual quote checks and the PO-created block apply.
	 */
	public DataTransferObject deleteQuoteFileAttachments(Long quoteId) throws Exception{ 
		JSONObject inputjson = new JSONObject();
		JSONObject attachments = new JSONObject();
		attachments.put("attachments", new ArrayList());
		inputjson.put("quotes",attachments);
		return updatePurchaseQuote(quoteId , inputjson);
	}

	/**
	 * Same for a request: an empty attachments list under purchaserequests goes through
	 * updatePurchaseRequest with all its checks.
	 */
	public DataTransferObject deleteFileAttachments(Long requestId) throws Exception{ 
		JSONObject inputjson = new JSONObject();
		JSONObject attachments = new JSONObject();
		attachments.put("attachments", new ArrayList());
		inputjson.put("purchaserequests",attachments);
		return updatePurchaseRequest(requestId , inputjson);
	}

    /**
     * Deletes requests through the generic API delete after permission and site checks. Each
     * request's notifications are removed and a system log entry is written before the delete
     * call, so these steps have already happened if the delete then fails; recent items and
     * dynamic notification rows are cleaned only on SUCCESS.
     */
    public DataTransferObject deletePR(Long[] requestIds) throws Exception {

        DataTransferObject dto = new DataTransferObject();

        try {
            // Both the DeletePR role and the purchase request feature are required; otherwise the
            // ValidationException carries AUTHORIZATION_FAILURE.
            if (!(ServiceDeskUtil.getInstance().isUserContainsRole("DeletePR")) || !(ServiceDeskUtil.getInstance().isPurchaseRequestEnabled())) { //user don't have permission
                throw new ValidationException(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.po.nopermission"), PRConstants.AUTHORIZATION_FAILURE.intValue());
            }


            // Under restricted access the first request on an inaccessible site aborts the whole
            // batch; the message names the site, its id when the name is missing, or the
            // not-in-any-site text for a siteless request.
            if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                for (Long requestId : requestIds) {
                    Long siteId = this.repository.getPurchaseRequestSiteId(requestId);
                    if (!TechSiteMappingUtil.getInstance().siteTechAccessibility(siteId)) {
                        SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
                        dto.statusCode = PRConstants.NO_SITE_PERMISSION;

                        if (siteId != null) {
                            String siteName = ServiceDeskUtil.getInstance().getSiteName(siteId);

                            if (siteName == null) {
                                siteName = siteId.toString();
                            }

                            throw new ValidationException(bnd.getString("sdp.purchase.request.nopermission.to.deletepr") + " '" + siteName + "'", PRConstants.NO_SITE_PERMISSION.intValue());
                        } else {
                            throw new ValidationException(bnd.getString("sdp.purchase.request.nopermission.to.deletepr") + " '" + bnd.getString("sdp.iphone.site.notInAnySite") + "'", PRConstants.NO_SITE_PERMISSION.intValue());
                        }
                    }
                }
            }

            for (Long requestId : requestIds) {
                String purchaseRequestName = null;

                JSONObject prDetail = this.repository.getPurchaseRequestDetails(requestId);

                // The subject is read only to word the system log entry.
                purchaseRequestName = (String) prDetail.getJSONObject("purchaserequests").get("subject");

                // Removes Notification rows linked to the request through Notify_PR.
                deletePRNotification(requestId);

                ServiceDeskUtil.getInstance().populateSystemLog("Purchase", "Purchase Request", "Purchase Request " + purchaseRequestName + " with PR# " + requestId + " is deleted ", null, 2, 3);
            }

            // APIUtil.delete handles all ids in one call and returns its own DTO, which replaces
            // the local one.
            dto = new APIUtil().delete("purchaserequests", requestIds);

            if (dto.statusCode == PRConstants.SUCCESS) {
                // Clean-up runs only when the generic delete reports SUCCESS.
                ServiceDeskUtil.getInstance().deleteRecentItems("PurchaseRequest", requestIds);

                Criteria criteria = new Criteria(Column.getColumn("DynamicNotifications", "MODULE"), "Purchase-Request", QueryConstants.EQUAL);

                criteria = criteria.and(Column.getColumn("DynamicNotifications", "MODULEID"), requestIds, QueryConstants.IN);

                // Dynamic notification rows of module Purchase-Request for all deleted ids are
                // removed with one IN criteria.
                this.repository.delete(criteria);
            } else if (dto.statusCode == PRConstants.DATABASE_FAILURE) {
                dto.message = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.request.delete.error.message");
            }
        } catch (DataAccessException dae) {
            dae.printStackTrace();
            dto.statusCode = PRConstants.DATABASE_FAILURE;
            dto.message = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.request.po.already.created.warn");
        } catch (ValidationException ve) {
            ve.printStackTrace();
            dto.statusCode = ve.getErrorCode();
            dto.message = ve.getMessage();
        } catch (Exception exp) {
            exp.printStackTrace();
            dto.statusCode = PRConstants.GENERAL_FAILURE;
            dto.message = exp.getMessage();
        }

        return dto;
    }

    /**
     * Adds catalogue entries for unknown item names chosen on requests, then renames the requests'
     * items to them. productDetails and serviceDetails map a new name to its type id,
     * manufacturerDetails maps software names to manufacturer ids, modifiedProductDetails maps a
     * new name to the item name stored on requests, requestDetails maps it to a request id or list
     * of ids, and categoryDetails to its purchase category id.
     */
    public DataTransferObject addProducts(Map productDetails, Map manufacturerDetails, Map modifiedProductDetails, Map requestDetails, Map categoryDetails, Map serviceDetails)
            throws Exception {

        DataTransferObject dto = new DataTransferObject();
        Boolean isProductUpdate = Boolean.FALSE;
        Boolean isServiceUpdate = Boolean.FALSE;

        try {
            Map<String, Long> productIds = new LinkedHashMap<>();
            if (!productDetails.isEmpty()) {
                List<Long> productTypeIds = new ArrayList<>();
                List<String> productNames = new ArrayList<>();
                // Products need SDAdmin or AddingNewProduct; without either, no product is added
                // and the permission message is chosen further down.
                if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("AddingNewProduct")) {
                    String productName = null;
                    Iterator it = productDetails.keySet().iterator();
                    while (it.hasNext()) {
                        productName = (String) it.next();
                        productTypeIds.add((Long) productDetails.get(productName));
                        productNames.add(productName);
                    }

                    // productIds starts as the given names already in the catalogue with their ids
                    // and is filled in as software and other products are created.
                    productIds = this.repository.getProductIds(productNames);

                    // Type ids the repository reports as software; names with these types go
                    // through the software path, which also needs a SoftwareList entry.
                    List<Long> softwareTypeIds = this.repository.getSoftwareTypeIds(productTypeIds);

                    List<String> softwareProductNames = null;
                    if (softwareTypeIds != null && softwareTypeIds.size() > 0) {
                        Long productTypeId = null;
                        softwareProductNames = new ArrayList<>(softwareTypeIds.size());

                        Iterator it1 = productDetails.keySet().iterator();
                        while (it1.hasNext()) {
                            productName = (String) it1.next();
                            productTypeId = (Long) productDetails.get(productName);

                            if (softwareTypeIds.contains(productTypeId)) {
                                softwareProductNames.add(productName);
                            }
                        }

                        // Software product names with no SoftwareList entry yet; they are created
                        // with their manufacturers and then given product rows.
                        List<String> softwareNames = this.repository.getSoftwareNotInRepository(softwareProductNames);
                        if (softwareNames.size() > 0) {
                            Map<String, Long> softwareDetails = createNewSoftware(softwareNames, manufacturerDetails);

                            // addSoftwareProducts writes the new component ids into productIds, so
                            // addOtherProducts later skips these names.
                            addSoftwareProducts(productIds, softwareDetails, productDetails);
                        }

                        // Turn the list into the software names that already existed in the repository
                        for (String softwareName : softwareProductNames) {
                            // Toggles membership: with software products [A,B,C] and only B
                            // created above, the list goes [B], [B,A], [A], [A,C], leaving the
                            // names whose SoftwareList entries already existed.
                            if (softwareNames.contains(softwareName)) {
                                softwareNames.remove(softwareName);
                            } else {
                                softwareNames.add(softwareName);
                            }
                        }

                        // Existing software gets product rows, or links to existing products,
                        // using the ids from getSoftwareIds.
                        if (softwareNames.size() > 0) {
                            Map<String, Long> softwareDetails = this.repository.getSoftwareIds(softwareNames);
                            addSoftwareProducts(productIds, softwareDetails, productDetails);
                        }
                    }
                    // Remaining names not yet in productIds, compared case-insensitively, become
                    // plain products.
                    addOtherProducts(productDetails, productIds);
                    isProductUpdate = Boolean.TRUE;
                }
            }
            Map<String, Long> serviceIds = new LinkedHashMap<>();
            // Services need SDAdmin or AddingNewVendorService; names already present among vendor
            // services keep their ids and the rest are created.
            if (!serviceDetails.isEmpty() && (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("AddingNewVendorService"))) {
                String serviceName = null;
                List<Long> serviceTypeIds = new ArrayList<>();
                List<String> serviceNames = new ArrayList<>();
                Iterator it = serviceDetails.keySet().iterator();
                while (it.hasNext()) {
                    serviceName = (String) it.next();
                    serviceTypeIds.add((Long) serviceDetails.get(serviceName));
                    serviceNames.add(serviceName);
                }

                // Returns the ids of the names that already exist; addNewServices adds the missing
                // ones to the same map.
                serviceIds = VendorServicesUtil.getInstance().getServiceIds(serviceNames);

                addNewServices(serviceDetails, serviceIds);

                isServiceUpdate = Boolean.TRUE;
            }

            // Permission outcome: refusing both kinds gives the combined message, otherwise a
            // refused kind gives its own message; in those cases request item names are not
            // changed, while entries of the permitted kind created above remain.
            if (!productDetails.isEmpty() && !isProductUpdate && !serviceDetails.isEmpty() && !isServiceUpdate) {
                dto.statusCode = PRConstants.AUTHORIZATION_FAILURE;
                dto.message = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.request.nopermission.to.addnewproductsandservices");
            } else {
                if (!productDetails.isEmpty() && !isProductUpdate) {
                    dto.statusCode = PRConstants.AUTHORIZATION_FAILURE;
                    dto.message = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.request.nopermission.to.addnewproducts");
                } else {
                    if (!serviceDetails.isEmpty() && !isServiceUpdate) {
                        dto.statusCode = PRConstants.AUTHORIZATION_FAILURE;
                        dto.message = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.request.nopermission.to.addnewservices");
                    } else {
                        // Only when every requested kind was allowed are the request items renamed
                        // and linked to the catalogue ids.
                        updateRequestedItemNames(requestDetails, modifiedProductDetails, productIds, categoryDetails, serviceIds);

                        dto.statusCode = PRConstants.SUCCESS;
                        dto.message = "success";
                    }
                }
            }
        } catch (DataAccessException dae) {
            dae.printStackTrace();
            dto.statusCode = PRConstants.DATABASE_FAILURE;
            dto.message = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("ae.purchase.request.unknownitemadd.commonerrormeesage");
        } catch (Exception exp) {
            exp.printStackTrace();
            dto.statusCode = PRConstants.GENERAL_FAILURE;
            dto.message = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("ae.purchase.request.unknownitemadd.commonerrormeesage");
        }

        return dto;
    }

    /**
     * Issues one UPDATE per new name on PRRequestedItems, matching rows by request id and stored
     * item name. New name "Monitor 24" with stored name "monitor24" and request ids [101,102]
     * renames those rows in both requests and sets their category, plus the component or service
     * link for Assets or Services.
     */
    private void updateRequestedItemNames(Map requestDetails, Map modifiedProductDetails, Map productIds, Map categoryDetails, Map serviceIds)
            throws Exception {
        String modifiedProduct = null;
        Iterator it = modifiedProductDetails.keySet().iterator();
        while (it.hasNext()) {
            modifiedProduct = (String) it.next();
            UpdateQuery query = new UpdateQueryImpl("PRRequestedItems");

            query.setUpdateColumn("ITEMNAME", modifiedProduct);

            Long itemCategoryID = (Long) categoryDetails.get(modifiedProduct);

            // For Assets the component id comes from productIds and its type from AssetUtil; for
            // Services the id comes from serviceIds; other categories only get CATEGORYID.
            if (("Assets").equals(new POUtil().getPurchaseCategory(itemCategoryID))) {
                query.setUpdateColumn("COMPONENTID", productIds.get(modifiedProduct));
                query.setUpdateColumn("COMPONENTTYPEID", AssetUtil.getInstance().getComponentTypeId((Long) productIds.get(modifiedProduct)));
            } else if (("Services").equals(new POUtil().getPurchaseCategory(itemCategoryID))) {
                query.setUpdateColumn("SERVICEINFOID", serviceIds.get(modifiedProduct));
            }
            query.setUpdateColumn("CATEGORYID", itemCategoryID);

            Object tempData = requestDetails.get(modifiedProduct);

            Criteria criteria = null;
            // requestDetails holds either a List of request ids, matched with IN, or a single
            // Long, matched with EQUAL.
            if (tempData instanceof List) {
                criteria = new Criteria(Column.getColumn("PRRequestedItems", "REQUESTID"), ((List) tempData).toArray(), QueryConstants.IN);
            } else {
                criteria = new Criteria(Column.getColumn("PRRequestedItems", "REQUESTID"), (Long) requestDetails.get(modifiedProduct), QueryConstants.EQUAL);
            }
            criteria = criteria.and(Column.getColumn("PRRequestedItems", "ITEMNAME"), (String) modifiedProductDetails.get(modifiedProduct), QueryConstants.EQUAL);

            query.setCriteria(criteria);

            this.repository.update(query);
        }
    }

    /**
     * Creates ComponentDefinition rows for names not yet in productIds and writes the generated
     * ids back into productIds, which the caller then uses for renaming. Each created product gets
     * an admin audit entry for add.
     */
    private void addOtherProducts(Map<String, Long> productDetails, Map<String, Long> productIds)
            throws Exception {
        String productName = null;
        Long productTypeId = null;

        DataObject dObject = this.repository.createNewEmptyDataObject();

        // A case-insensitive copy, so a name differing only in case from a product already in
        // productIds is not added again.
        Map tempProductIds = new TreeMap(String.CASE_INSENSITIVE_ORDER);

        for (String itemName : productIds.keySet()) {
            tempProductIds.put(itemName, productIds.get(itemName));
        }

        Iterator it = productDetails.keySet().iterator();
        while (it.hasNext()) {
            productName = (String) it.next();

            if (!tempProductIds.containsKey(productName)) {
                productTypeId = productDetails.get(productName);
                Row rowObj = new Row("ComponentDefinition");
                rowObj.set("COMPONENTNAME", productName);
                rowObj.set("COMPONENTTYPEID", productTypeId);
                dObject.addRow(rowObj);
            }
        }

        // containsTable is false when every name already existed, so nothing is written or
        // audited.
        if (dObject.containsTable("ComponentDefinition")) {

            dObject = this.repository.add(dObject);

            Row row = null;

            Iterator it1 = dObject.getRows("ComponentDefinition");

            while (it1.hasNext()) {
                row = (Row) it1.next();
                // The ids come from the DataObject returned by add, keyed by the stored
                // COMPONENTNAME.
                productIds.put((String) row.get("COMPONENTNAME"), (Long) row.get("COMPONENTID"));

                HashMap<String, Object> paramMap = new HashMap<>();
                ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<>();

                paramMap.put("entityId", row.get("COMPONENTID"));
                paramMap.put("module", "product");
                paramMap.put("operation", "add");
                paramMap.put("currentValue", row.get("COMPONENTNAME"));

                AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null, paramMap);
            }
        }
    }

    /**
     * Same as addOtherProducts for ServiceInfo rows, except that names are compared exactly as
     * given.
     */
    private void addNewServices(Map<String, Long> serviceDetails, Map<String, Long> serviceIds)
            throws Exception {
        String serviceName = null;
        Long serviceTypeId = null;

        DataObject dObject = this.repository.createNewEmptyDataObject();

        Iterator it = serviceDetails.keySet().iterator();
        while (it.hasNext()) {
            serviceName = (String) it.next();

            if (!serviceIds.containsKey(serviceName)) {
                serviceTypeId = serviceDetails.get(serviceName);
                Row rowObj = new Row("ServiceInfo");
                rowObj.set("SERVICENAME", serviceName);
                rowObj.set("VENDORSERVICESTYPEID", serviceTypeId);
                dObject.addRow(rowObj);
            }
        }

        if (dObject.containsTable("ServiceInfo")) {

            dObject = this.repository.add(dObject);

            Row row = null;

            Iterator it1 = dObject.getRows("ServiceInfo");

            while (it1.hasNext()) {
                row = (Row) it1.next();
                // The caller's serviceIds map gains each created service's id for the later
                // rename.
                serviceIds.put((String) row.get("SERVICENAME"), (Long) row.get("SERVICEINFOID"));

                HashMap<String, Object> paramMap = new HashMap<>();
                ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<>();

                paramMap.put("entityId", row.get("SERVICEINFOID"));
                paramMap.put("module", "vendor_service");
                paramMap.put("operation", "add");
                paramMap.put("currentValue", row.get("SERVICENAME"));

                AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null, paramMap);
            }
        }
    }

    /**
     * For each software name: with no product of that name, a ComponentDefinition row and a
     * ComponentDefinitionSoftware link are added together; with an existing product, a link is
     * added only when that software has no link yet. Afterwards each name's component id is taken
     * from the link rows in dObject into productIds and an admin audit entry for product add is
     * written.
     */
    private void addSoftwareProducts(Map<String, Long> productIds, Map<String, Long> softwareDetails, Map<String, Long> productDetails)
            throws Exception {
        String softwareName = null;

        DataObject dObject = this.repository.createNewEmptyDataObject();
        Iterator it = softwareDetails.keySet().iterator();
        while (it.hasNext()) {
            softwareName = (String) it.next();

            if (!productIds.containsKey(softwareName)) {
                Row rowObj = new Row("ComponentDefinition");
                rowObj.set("COMPONENTNAME", softwareName);
                rowObj.set("COMPONENTTYPEID", productDetails.get(softwareName));
                dObject.addRow(rowObj);

                Row swObj = new Row("ComponentDefinitionSoftware");
                // The link takes the component id from the new ComponentDefinition row in the same
                // DataObject, before add is called.
                swObj.set("COMPONENTID", rowObj.get("COMPONENTID"));
                swObj.set("SOFTWAREID", softwareDetails.get(softwareName));
                dObject.addRow(swObj);
            } else {
                DataObject dObj = DataAccessUtil.getInstance().get("ComponentDefinitionSoftware", new Criteria(Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"), softwareDetails.get(softwareName), QueryConstants.EQUAL));

                if (!dObj.containsTable("ComponentDefinitionSoftware")) {
                    Row swObj = new Row("ComponentDefinitionSoftware");
                    swObj.set("COMPONENTID", productIds.get(softwareName));
                    swObj.set("SOFTWAREID", softwareDetails.get(softwareName));
                    dObject.addRow(swObj);
                }
            }
        }

        // Written only when at least one row was added, so a call where every software is already
        // linked performs no insert.
        if ((dObject.size("ComponentDefinition") > 0) || (dObject.size("ComponentDefinitionSoftware") > 0)) {
            this.repository.add(dObject);
        }

        Long componentId = null;
        Row rowObj = null;

        Iterator it1 = softwareDetails.keySet().iterator();
        while (it1.hasNext()) {
            softwareName = (String) it1.next();

            rowObj = dObject.getRow("ComponentDefinitionSoftware", new Criteria(Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"), softwareDetails.get(softwareName), QueryConstants.EQUAL));

            if (rowObj != null) {
                componentId = (Long) rowObj.get("COMPONENTID");

                // Only names with a link row in this DataObject get an entry in productIds here.
                productIds.put(softwareName, componentId);
            }

            HashMap<String, Object> paramMap = new HashMap<>();
            ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<>();

            paramMap.put("entityId", componentId);
            paramMap.put("module", "product");
            paramMap.put("operation", "add");
            paramMap.put("currentValue", softwareName);

            AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null, paramMap);
        }
    }

	
	
	/**
	 * Creates SoftwareList rows for the given names in their own transaction and returns name to
	 * generated SOFTWAREID. Each row gets the Managed software type, the Others software category
	 * and a fixed description.
	 */
	private Map<String, Long> createNewSoftware(List<String> softwareNames, Map<String, Long> manufacturerDetails) throws Exception {
		Map<String, Long> softwareDetails = new LinkedHashMap<String, Long>();
		try {
			repository.beginTransaction();
			DataObject dObject = repository.createNewEmptyDataObject();
			String description = "Added by purchase request.";
			Long manufacturerId = null;
			Row row;
			for (String softwareName : softwareNames) {
				row = new Row("SoftwareList");
				row.set("SOFTWARENAME", softwareName);
				// The software type id is looked up by name in CommonAssetUtil's type map.
				row.set("SOFTWARETYPEID", CommonAssetUtil.getInstance().getSoftwareTypes().get("Managed"));
				manufacturerId = manufacturerDetails.get(softwareName);
				// A name without a manufacturer aborts the whole batch before add; the catch rolls
				// back and rethrows, and addProducts reports it as GENERAL_FAILURE.
				if (manufacturerId == null) {
					throw new Exception("Manufacturer not found for the software '" + softwareName + "'");
				}
				row.set("SWMANUFACTURERID", manufacturerId);
				row.set("DESCRIPTION", description);
				row.set("SOFTWARECATEGORYID", CommonAssetUtil.getInstance().getSoftwareCategoryId("Others"));
				dObject.addRow(row);
			}
			dObject = repository.add(dObject);
			repository.commitTransaction();
			if (dObject.containsTable("SoftwareList")) {
				Row rowObj = null;
				Iterator it = dObject.getRows("SoftwareList");
				while (it.hasNext()) {
					rowObj = (Row)it.next();
					// Names and ids are read from the rows returned by add.
					softwareDetails.put((String)rowObj.get("SOFTWARENAME"), (Long) rowObj.get("SOFTWAREID"));
				}
			}
			return softwareDetails;
		} catch (Exception exp) {
			exp.printStackTrace();
			repository.rollbackTransaction();
			throw exp;
		}
	}

	
	/**
	 * To associate the purchase request to purchase order . Initial validation is done for purchase request. 
	 * Once validation is done purchase associated id is saved in purchase request relation.
	 * @param purchaseOrderId
	 * @param purchaseRequestIds
	 * @param poCustomId
	 * @param assoicatePRFromNewPO
	 */
	public void associatePurchaseRequest(final Long purchaseOrderId, final Long[] purchaseRequestIds, final String poCustomId, final boolean assoicatePRFromNewPO) throws Exception {
		try {
			// Needs ModifyPR and ModifyPurchaseOrder; without them the method throws with the
			// PO-already-created warning text. It does not begin or commit a transaction itself.
			if (ServiceDeskUtil.getInstance().isUserContainsRole("ModifyPR") && ServiceDeskUtil.getInstance().isUserContainsRole("ModifyPurchaseOrder")) {
				DataObject dObject = repository.createNewEmptyDataObject();
				Row rowObj;
				for (Long purchaseRequestId : purchaseRequestIds) {
					// One PRPOAssociation row per request id, all for the same order.
					rowObj = new Row("PRPOAssociation");
					rowObj.set("PURCHASEORDERID",purchaseOrderId);
					rowObj.set("REQUESTID",purchaseRequestId);
					dObject.addRow(rowObj);
				}
				
				// updateHistory adds request history rows for the new associations; their diff
				// rows are then tagged with POCUSTOMID and the order's custom id so the request
				// history records which order was joined.
				new PurchaseRepository().updateHistory(dObject);
				if(dObject.containsTable("PRHistoryDiff")) {
					Iterator it = dObject.getRows("PRHistoryDiff");
					Row historyRow;
					while(it.hasNext()) {
						historyRow = (Row)it.next();
						historyRow.set("RELATIVECOLUMN", "POCUSTOMID");
						historyRow.set("RELATIVECOLUMN_VALUE",poCustomId);
						dObject.updateRow(historyRow);
					}
				}
				
				/* Adding history condition for PO*/
				if(!assoicatePRFromNewPO) {
					// When assoicatePRFromNewPO is true this method writes no PO history row.
					addPOHistory(dObject,purchaseOrderId,purchaseRequestIds,true);
				}
				// Association, request history and PO history rows are inserted in one add call.
				dObject=repository.add(dObject);
				Criteria cri = new Criteria(Column.getColumn("PurchaseRequest","REQUESTID"), purchaseRequestIds, QueryConstants.IN);
				UpdateQuery updateQuery = new UpdateQueryImpl("PurchaseRequest");
				updateQuery.setCriteria(cri);
				// After the insert, the COMMENTS of every listed request is set to the case5
				// tooltip key in a separate bulk update.
				updateQuery.setUpdateColumn("COMMENTS", "ae.purchase.listview.tooltip.open.case5");
				ResourcesUtil.getInstance().update(updateQuery);
			}
			else {
				throw new Exception (new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.request.po.already.created.warn"));
			}
		} catch (Exception exp) {
			exp.printStackTrace();
			throw exp;
		}
	}

	/**
	* Utility to add a PO history
	*/
	private void addPOHistory(DataObject dObject, Long purchaseOrderId, Long[] requestIds, boolean isRequestAssociated) throws Exception
	{
		// for po history
		Row pohistory =new Row("POHistory");
		// One POHistory row per call and one POHistoryDiff per request, linked through the history
		// row's HISTORYID. Associating [7,8] writes CURRENT_VALUE 7 and 8 with OPERATION C;
		// detaching writes them as PREV_VALUE with OPERATION D.
		pohistory.set("PURCHASEORDERID",purchaseOrderId);
		pohistory.set("OPERATIONOWNERID",ServiceDeskUtil.getInstance().getUserId());
		pohistory.set("OPERATIONTIME",System.currentTimeMillis());
		if(isRequestAssociated) {//No I18N
			pohistory.set("COMMENTS", "purchase request associated");
		}
		else {
			pohistory.set("COMMENTS", "purchase request detached");
		}
		dObject.addRow(pohistory);
		//for po history diff
		for(Long requestId:requestIds)
		{
			Row pohistorydiff = new Row("POHistoryDiff");
			pohistorydiff.set("HISTORYID", pohistory.get("HISTORYID"));
			pohistorydiff.set("COLUMNNAME","REQUESTID"); //No I18N
			if(isRequestAssociated) {
				pohistorydiff.set("CURRENT_VALUE", requestId);
			}
			else {
				pohistorydiff.set("PREV_VALUE",requestId);
			}
			
			if(isRequestAssociated) {
				pohistorydiff.set("OPERATION","C");//No I18N
			}
			else {
				pohistorydiff.set("OPERATION", "D");//No I18N
			}
			dObject.addRow(pohistorydiff);
		}
	}

	//To enable/disable the new purchase request creation notification
	public DataTransferObject enablePRCreationNotification(Boolean isPRCreationNotificationEnabled) throws Exception {
		// SDAdmin only; toggles the PROpenNotification type, which addPurchaseRequest checks
		// before sending the open notification for a request without approval levels.
		DataTransferObject dto = new DataTransferObject();
		try {
			if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
				NotificationFactory.getInstance().setNotificationStatus("PROpenNotification", isPRCreationNotificationEnabled);
				dto.statusCode = PRConstants.SUCCESS;
				dto.message = "success";
			}
			else {	
				dto.statusCode = PRConstants.AUTHORIZATION_FAILURE;
				dto.message = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.po.nopermission");
			}
		} catch (Exception exp) {
			exp.printStackTrace();
			dto.statusCode = PRConstants.GENERAL_FAILURE;
			dto.message = exp.getMessage();
		}
		return dto;
	}

	
	//To enable the PR creation notification for technicians
	public DataTransferObject enablePRNotificationForTechnicians(Long[] technicianIds) throws Exception {
		// Adds technicians as recipients of PROpenNotification. Recipients hang off the
		// notification's ESCALATETOID: when it is set, EscalateToN rows join the existing group;
		// when not, a new EscalateToMediator row is created, its ESCALATETOID is used by the new
		// recipient rows and then stored on the notification row.
		DataTransferObject dto = new DataTransferObject();
		try {
			if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
				Criteria crit = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), "PROpenNotification", QueryConstants.EQUAL);
				DataObject dObject = repository.getDataObject("NotificationContent", crit);
				if (dObject.containsTable("NotificationContent")) {
					Row notificationRow = dObject.getFirstRow("NotificationContent");
					String mailId = null;
					if (notificationRow.get("ESCALATETOID") != null) {
						Row escalateRow;
						// An ESCALATETOID without any recipient rows gets a fresh DataObject saved
						// with add instead of update.
						DataObject notifyDO = repository.getDataObject("EscalateToN", new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), (Long) notificationRow.get("ESCALATETOID"), QueryConstants.EQUAL));
						if (notifyDO.containsTable("EscalateToN")) {
							for (Long technicianId : technicianIds) {
								// Technicians without an email address are skipped without an
								// error, but the log loop below still names them.
								mailId = ServiceDeskUtil.getInstance().getUserEMailID(technicianId);
								if (mailId != null) {
									escalateRow = new Row("EscalateToN");
									escalateRow.set("ESCALATETOID", notificationRow.get("ESCALATETOID"));
									escalateRow.set("USERID", technicianId);
									notifyDO.addRow(escalateRow);
								}
							}
							// update saves the appended recipient rows together with the ones
							// already loaded.
							repository.update(notifyDO);
						}
						else {
							notifyDO = repository.createNewEmptyDataObject();
							for (Long technicianId : technicianIds) {
								mailId = ServiceDeskUtil.getInstance().getUserEMailID(technicianId);
								if (mailId != null) {
									escalateRow = new Row("EscalateToN");
									escalateRow.set("ESCALATETOID", notificationRow.get("ESCALATETOID"));
									escalateRow.set("USERID", technicianId);
									notifyDO.addRow(escalateRow);
								}
							}
							repository.add(notifyDO);
						}
					}
					else {
						DataObject notifyDO = repository.createNewEmptyDataObject();
						Row escalateMedRow = new Row("EscalateToMediator");
						// The mediator row is added first so the recipient rows can take its
						// ESCALATETOID value.
						notifyDO.addRow(escalateMedRow);
						Row escalateRow;
						for (Long technicianId : technicianIds) {
							mailId = ServiceDeskUtil.getInstance().getUserEMailID(technicianId);
							if (mailId != null) {
								escalateRow = new Row("EscalateToN");
								escalateRow.set("ESCALATETOID", escalateMedRow.get("ESCALATETOID"));
								escalateRow.set("USERID", technicianId);
								notifyDO.addRow(escalateRow);
							}
						}
						// The returned DataObject holds the stored mediator row, whose
						// ESCALATETOID is then written onto the notification row.
						notifyDO = repository.add(notifyDO);
						if (notifyDO.containsTable("EscalateToMediator")) {
							escalateMedRow = notifyDO.getFirstRow("EscalateToMediator");
							notificationRow.set("ESCALATETOID", escalateMedRow.get("ESCALATETOID"));
							dObject.updateRow(notificationRow);
							repository.update(dObject);
						}
					}
					dto.statusCode = PRConstants.SUCCESS;
					dto.message = "success";
					for (Long technicianId : technicianIds) {
						ServiceDeskUtil.getInstance().populateErrorLog("Admin", "New purchase request creation notification is enabled for technician", "[Admin->Purchase Order->Purchase Request Settings] Added technician name is " +ServiceDeskUtil.getInstance().getUserName(technicianId));	
					}
				}
				else {
					// Without a NotificationContent row for PROpenNotification the result is
					// NO_DATA_FOUND and nothing changes.
					dto.statusCode = PRConstants.NO_DATA_FOUND;
					dto.message = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.api.errormessage.norows.matched.toupdate");
				}
			}
			else {	
				dto.statusCode = PRConstants.AUTHORIZATION_FAILURE;
				dto.message = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.po.nopermission");
			}
		} catch (Exception exp) {
			exp.printStackTrace();
			dto.statusCode = PRConstants.GENERAL_FAILURE;
			dto.message = exp.getMessage();
		}
		return dto;
	}

	
	//To disable the PR creation notification for technicians
	public DataTransferObject disablePRNotificationForTechnicians(Long[] technicianIds) throws Exception {
		// Removes the given technicians from the PROpenNotification recipients; when the
		// notification has no ESCALATETOID nothing is deleted and SUCCESS is still returned.
		DataTransferObject dto = new DataTransferObject();
		try {
			if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
				DataObject dObject = NotificationFactory.getInstance().getNotificationDetails("PROpenNotification");
				if (dObject.containsTable("NotificationContent")) {
					Row notificationRow = dObject.getFirstRow("NotificationContent");
					if (notificationRow.get("ESCALATETOID") != null) {
						Criteria deleteCriteria = new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), (Long) notificationRow.get("ESCALATETOID"), QueryConstants.EQUAL);
						// Ids that are not recipients match no row.
						deleteCriteria = deleteCriteria.and(Column.getColumn("EscalateToN", "USERID"), technicianIds, QueryConstants.IN);
						repository.delete(deleteCriteria);
					}
					dto.statusCode = PRConstants.SUCCESS;
					dto.message = "success";
					for (Long technicianId : technicianIds) {
						ServiceDeskUtil.getInstance().populateErrorLog("Admin", "New purchase request creation notification is disabled for technician", "[Admin->Purchase Order->Purchase Request Settings] Removed technician name is " +ServiceDeskUtil.getInstance().getUserName(technicianId));
					}
				}
				else {
					dto.statusCode = PRConstants.NO_DATA_FOUND;
					dto.message = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.api.errormessage.norows.matched.toupdate");
				}
			}
			else {
				dto.statusCode = PRConstants.AUTHORIZATION_FAILURE;
				dto.message = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.po.nopermission");
			}
		} catch (Exception exp) {
			exp.printStackTrace();
			dto.statusCode = PRConstants.GENERAL_FAILURE;
			dto.message = exp.getMessage();
		}
		return dto;
	}

	
	/**
	 * Removes the PRPOAssociation rows that getAssociatedPO returns for these requests, adds a
	 * detached PO history entry and saves both in its own transaction. Requires ViewPR and
	 * ModifyPurchaseOrder; without them, and on any error, it rolls back and rethrows.
	 */
	public void removePurchaseRequest(final Long purchaseOrderId, final Long[] purchaseRequestIds, final String poCustomId) throws Exception {
		try {
			if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewPR") && ServiceDeskUtil.getInstance().isUserContainsRole("ModifyPurchaseOrder")) {
				repository.beginTransaction();
				DataObject dObject = repository.getAssociatedPO(purchaseRequestIds);
				if (dObject.containsTable("PRPOAssociation")) {
					// Rows are collected first and deleted afterwards, so deleteRow does not
					// change the DataObject while its row iterator is open.
					List<Row> deletedRows = new ArrayList<Row>(dObject.size("PRPOAssociation"));
					Iterator it = dObject.getRows("PRPOAssociation");
					while(it.hasNext()) {
						deletedRows.add((Row) it.next());
					}
					for (Row deletedRow : deletedRows) {
						dObject.deleteRow(deletedRow);
					}
				}
				/* Adding history condition for PO*/
				addPOHistory(dObject,purchaseOrderId,purchaseRequestIds,false);
				// update writes the deletions and the new POHistory rows in one call.
				dObject=repository.update(dObject);
				repository.commitTransaction();
			}
			else {
				throw new Exception (new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.po.nopermission"));
			}
		} catch (Exception exp) {
			exp.printStackTrace();
			// The exception is rethrown after rollback, so removePurchaseRequestsFromPO reports it
			// as a failure.
			repository.rollbackTransaction();
			throw exp;
		}
	}

	
	/**
	 * To reset the old value if value is not modified and if item is used for PO and GRN also
	 * @param dObj
	 * @param isItemReceived
	 */
	public void resetUnModifiedData(DataObject dObj, boolean isItemReceived) throws Exception {
		// Walks the pending operations that getModifiedData recorded and undoes the ones a created
		// PO forbids. A payload changing VENDORID and another PurchaseRequest column keeps the
		// other change but restores the stored vendor.
		List<ActionInfo> changes = dObj.getOperations();
		if (changes != null && changes.size() > 0) {
			Row rowObj = null;
			String tName = null;
			for (ActionInfo action : changes) {
				// An updated row gets its original values back.
				if (action.getOperation() == Row.UPDATE) {
					rowObj = action.getValue();
					tName = rowObj.getOriginalTableName();
					if ("PurchaseRequest".equals(tName)) {
						rowObj.set("VENDORID", rowObj.getOriginalValue("VENDORID"));
						rowObj.set("DATEREQUIRED", rowObj.getOriginalValue("DATEREQUIRED"));
						rowObj.set("COSTCENTERID", rowObj.getOriginalValue("COSTCENTERID"));
						// SITEID is restored only when items were received; otherwise a site
						// change goes through.
						if (isItemReceived) {
							rowObj.set("SITEID", rowObj.getOriginalValue("SITEID"));
						}
					}
					else if ("PRRequestedItems".equals(tName)) {
						rowObj.set("ITEMNAME", rowObj.getOriginalValue("ITEMNAME"));
						rowObj.set("QUANTITY", rowObj.getOriginalValue("QUANTITY"));
						rowObj.set("ESTIMATED_COST", rowObj.getOriginalValue("ESTIMATED_COST"));
					}
					// updateRow runs for every updated row, including tables other than the two
					// handled, which keep their new values.
					dObj.updateRow(rowObj);
				}
				//Undo newly added requested items
				if(action.getOperation()==Row.INSERT){
					rowObj = action.getValue();
					tName = rowObj.getOriginalTableName();
					if ("PRRequestedItems".equals(tName)) {
						// Items added in this edit are dropped from dObj.
						dObj.deleteRow(rowObj);
					} 
				}
				//Restore deleted requested items
				if(action.getOperation() == Row.DELETE) {
					rowObj = action.getValue();
					tName = rowObj.getOriginalTableName();
					if ("PRRequestedItems".equals(tName)) {
						// Items deleted in this edit are put back into dObj.
						dObj.addRow(rowObj);
						dObj.updateRow(rowObj);
					}
				}
			}
		}
	}

	
	/**
	 * Links requested items whose ITEMNAME equals an existing product's COMPONENTNAME: component
	 * id, type and part number are copied and the category becomes Assets. Unmatched items keep
	 * what the payload set.
	 */
	private void setProductDetails(DataObject dObj) throws Exception {
		if (dObj.containsTable("PRRequestedItems")) {
			DataObject componentDO = CommonAssetUtil.getInstance().getAllProducts();
			Row rowObj = null;
			Row comRowObj = null;
			Iterator it = dObj.getRows("PRRequestedItems");
			while (it.hasNext()) {
				rowObj = (Row)it.next();
				// All products are loaded once and searched in memory per item.
				comRowObj = componentDO.getRow("ComponentDefinition", new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTNAME"), (String)rowObj.get("ITEMNAME"), QueryConstants.EQUAL));
				if (comRowObj != null) {
					rowObj.set("COMPONENTID", (Long)comRowObj.get("COMPONENTID"));
					rowObj.set("COMPONENTTYPEID", (Long)comRowObj.get("COMPONENTTYPEID"));
					rowObj.set("PARTNO", (String)comRowObj.get("PARTNO"));
					rowObj.set("CATEGORYID",new POUtil().getPurchaseCategoryId("Assets"));
					dObj.updateRow(rowObj);
				}
			}
		}
	}

	/**
	 * Same as setProductDetails against ServiceInfo: a matched item gets SERVICEINFOID, part
	 * number and the Services category.
	 */
	private void setServiceDetails(DataObject dObj) throws Exception {
		if (dObj.containsTable("PRRequestedItems")) {
			DataObject componentDO = VendorServicesUtil.getInstance().getAllServicesInfo();
			Row rowObj = null;
			Row serviceRowObj = null;
			Iterator it = dObj.getRows("PRRequestedItems");
			while (it.hasNext()) {
				rowObj = (Row)it.next();
				serviceRowObj = componentDO.getRow("ServiceInfo", new Criteria(Column.getColumn("ServiceInfo", "SERVICENAME"), (String)rowObj.get("ITEMNAME"), QueryConstants.EQUAL));
				if (serviceRowObj != null) {
					rowObj.set("SERVICEINFOID", (Long)serviceRowObj.get("SERVICEINFOID"));
					rowObj.set("PARTNO", (String)serviceRowObj.get("PARTNO"));
					rowObj.set("CATEGORYID",new POUtil().getPurchaseCategoryId("Services"));
					dObj.updateRow(rowObj);
				}
			}
		}
	}

	/**
	 * Runs the request-level checks shared by create and update in a fixed order: site, requester,
	 * technician, vendor, cost center, then stored status (update only) and items. Any
	 * non-validation exception is wrapped as a ValidationException with UNKNOWN_ERROR and its
	 * message.
	 */
	private void validatePR(Long requestId, DataObject dObject) throws ValidationException 
	{
		try 
		{
			SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());

			/*
			 * Validation for:
			 * (1) Site (siteID & siteName)
			 * (2) Siteless Requester
			 * (3) Inactive Requester
			 * (4) Technician assigned
			 * (5) Site-based Requester for site-supported technician
			 * (6) Vendor Id
			 */
			Long siteId = (Long) dObject.getFirstRow("PurchaseRequest").get("SITEID");
			// For a siteless request siteId is null here; the requester and technician site-match
			// rules run only when both siteId and siteName are set.
			String siteName = ServiceDeskUtil.getInstance().getSiteName(siteId);
			this.validateSite(siteId, siteName, bnd);

			this.validateRequester(dObject.getFirstRow("PurchaseRequest"), siteId, siteName, bnd);
			this.validateTechnician(dObject.getFirstRow("PurchaseRequest"), siteId, siteName, bnd);
			this.validateVendor((Long)dObject.getFirstRow("PurchaseRequest").get("VENDORID"), bnd);
			this.validateCostCenter(dObject.getFirstRow("PurchaseRequest").get("COSTCENTERID"), siteId, bnd);

			if(requestId != null) {
				// Edits are refused once the stored status is Closed or Canceled; creation passes
				// a null requestId and skips this.
				String currentstatusName = new PurchaseRequestRepository().getPurchaseRequestStatus(requestId);
				if("Closed".equals(currentstatusName) || ("Canceled").equals(currentstatusName)) {
					throw new ValidationException( bnd.getString("sdp.purchase.request.pr.closed.or.canceled.errormess",new Object[]{currentstatusName}),PRConstants.NO_OPERATION_ALLOWED);
				}
			}

			/*
			 * (7) RequestedItems
			 */
			if( !dObject.containsTable("requested_items") && !dObject.containsTable("PRRequestedItems")){
				// Neither items table present: on create that is an error; on update the payload
				// did not touch items, unless the diff deletes stored PRRequestedItems rows, which
				// is rejected as emptying the request.
				if(requestId==null) {
					throw new ValidationException( bnd.getString("sdp.purchase.request.error.processing.requestedItems"),PRConstants.NO_DATA_FOUND);
				}else {
					List<ActionInfo> changes=dObject.getOperations();
					if(changes!=null && changes.size()>0) {
						Row rowObj=null;
						String tName=null;
						boolean isExistingItemsDeleted = false;
						for (ActionInfo action : changes) {
							if(action.getOperation()==Row.DELETE){
								if("PRRequestedItems".equals(action.getValue().getOriginalTableName())) {
									isExistingItemsDeleted = true;
									break;
								}
							}
						}
						if(isExistingItemsDeleted) {
							throw new ValidationException( bnd.getString("sdp.purchase.request.error.processing.requestedItems.empty"),PRConstants.NO_DATA_FOUND);
						}
					}
				}
			}

		}
		catch (ValidationException ve) 
		{
			ve.printStackTrace();
			throw ve;
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			// The original message is kept so the caller can show it with UNKNOWN_ERROR.
			throw new ValidationException(e.getMessage(), PRConstants.UNKNOWN_ERROR);
		}

	}

	/**
	 * Checks the approval levels sent with an update. Each approver must be a known user and may
	 * appear only once across all levels; each must have a ceiling limit entry; and none with a
	 * positive limit may be below the request total.
	 */
	private void validateApprovalDetails(Long requestId, DataObject dObject , JSONArray approvalArray) throws Exception
	{
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());

		try{
			SelectQuery slqId = new SelectQueryImpl(Table.getTable("PR_ApprovalLevel"));
			String[] levelInfoId = { "LevelID" }; 
			String[] levelId = { "id" };
			String[] level = { "approval_level_id" };
			Join levelInfo = new Join("PR_ApprovalLevel", "ApprovalLevel", levelInfoId, levelId, Join.INNER_JOIN);
			slqId.addJoin(levelInfo);
			Join join1 = new Join("PR_ApprovalLevel", "ApprovalDetails", levelInfoId, level, Join.INNER_JOIN);
			slqId.addJoin(join1);
			slqId.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
			slqId.addSelectColumn(Column.getColumn("ApprovalLevel", "*"));
			Criteria cri = new Criteria(Column.getColumn("PR_ApprovalLevel", "EntityID"), requestId, QueryConstants.EQUAL);
			slqId.setCriteria(cri);
			DataAccessUtil.getInstance().get(slqId);

			ArrayList<Long> approverIds=new ArrayList<>();
			Long approverId=null;
			String approverName=null;
			double totalAmount=0;

			// Duplicates are checked across levels, so approver 5 on level 1 and again on level 2
			// gives DUPLICATE_APPROVER; an id without a user name gives APPROVER_NOT_FOUND.
			if ( approvalArray.length()!= 0 ) {
				for ( int i=0 ; i< approvalArray.length() ; i++ ) {
					JSONArray approverArray=approvalArray.optJSONObject(i).optJSONArray("approvers");
					for ( int j = 0 ; j < approverArray.length() ; j++ ) {
						approverId=approverArray.optJSONObject(j).optLong("approver");
						// A name lookup that returns null is what marks an approver id as unknown.
						approverName=ServiceDeskUtil.getInstance().getUserName(approverId);
						if(approverName == null) {
							throw new ValidationException(bnd.getString("sdp.purchase.request.error.no.approver", new Object[] {approverId}), PRConstants.APPROVER_NOT_FOUND);
						}else if (approverIds.contains(approverId)){
							throw new ValidationException(bnd.getString("sdp.purchase.request.error.duplicate.approver.association",new Object[] {ServiceDeskUtil.getInstance().getUserName(approverId)}), PRConstants.DUPLICATE_APPROVER);
						}else{
							approverIds.add(approverId);
						}
					}
				}
			}

			// Items come from PRRequestedItems when the diff has that table, otherwise from the
			// requested_items alias; the total is the sum of ESTIMATED_COST times QUANTITY, so
			// 100×3 plus 50×2 gives 400.
			String itemTableName = dObject.containsTable("PRRequestedItems")?"PRRequestedItems" : "requested_items";
			Row rowObj = null;
			Iterator it = dObject.getRows(itemTableName);
			while(it.hasNext()) {
				rowObj = (Row) it.next();
				totalAmount += ( (Double)rowObj.get("ESTIMATED_COST") * (Double)rowObj.get("QUANTITY") );
			}
			JSONObject ceilingLimit = new PurchaseRepository().getApproverCeilinglimit(approverIds);
			// A count mismatch means some approvers have no limit entry; the ids present in
			// ceilingLimit are skipped when building the message.
			if(approverIds.size() != ceilingLimit.length()){
				// Approvers without a ceiling limit: list their names, or only the unknown ids once one is found
				StringBuffer approverBuffer = new StringBuffer();
				// The message lists names until one id has no user name; then the buffer is
				// cleared and only such unknown ids are listed. delete with the capacity as end
				// clears the whole buffer because StringBuffer.delete clamps the end to the
				// current length.
				boolean invalidId = false;
				for (Long techId : approverIds) {
					if(!ceilingLimit.has((techId).toString())){
						String userName = ServiceDeskUtil.getInstance().getUserName(techId);
						if(userName != null && !userName.isEmpty() && !invalidId){
							approverBuffer.append(userName);
							// A comma and space follow an entry unless its id is the last one in
							// approverIds.
							if(approverIds.indexOf(techId)!= approverIds.size()-1){
								approverBuffer.append(",");//no i18n
								approverBuffer.append(" ");//no i18n
							}
						}else{
							if(!invalidId){
								invalidId = true;
								approverBuffer.delete( 0, approverBuffer.capacity() );
							}
							if(userName == null && invalidId){
								approverBuffer.append(techId.toString());
								if(approverIds.indexOf(techId)!= approverIds.size()-1){
									approverBuffer.append(",");//no i18n
									approverBuffer.append(" ");//no i18n
								}
							}
						}
					}
				}
				if (approverBuffer.length() > 0) {
					throw new ValidationException(bnd.getString("ae.purchase.mlApprover.LevelApprover.invalidapprover", new Object[] {approverBuffer.toString()}), PRConstants.IMPROPER_ASSOCIATION);
				}
			}
			for(int i=0;i<approverIds.size();i++){
				// A limit of 0 means no ceiling. With a total of 400, a limit of 300 gives
				// NO_APPROVAL_PERMISSION while limits of 0 or 500 pass.
				double costLimit = Double.parseDouble(ceilingLimit.get(approverIds.get(i).toString()).toString());
				if (costLimit > 0 && costLimit < totalAmount) {
					throw new ValidationException(bnd.getString("ae.purchase.mlApprover.LevelApprover.abovecostlimit"), PRConstants.NO_APPROVAL_PERMISSION);
				}
			}
		}
		catch (ValidationException ve) {
			throw ve;
		}
		catch ( Exception e ) {
			e.printStackTrace();
			throw new ValidationException(bnd.getString("sdp.purchase.request.error.processing.approvalDetails"), PRConstants.GENERAL_FAILURE);
		}
	}

	private void validateTechnician(Row rowObj, Long siteId, String siteName,
			SDResourceBundle bnd) throws Exception 
	{	
		{
			// For a new row an inactive technician is refused; for an edit only when TECHNICIANID
			// compares unequal (!=) to its original value. The technician must also be in the full
			// technician list.
			Long technicianId = (Long)rowObj.get("TECHNICIANID");
			if(technicianId != null)
			{
				if ( ( rowObj.getOperationIndex() == Row.INSERT) && !repository.isActiveUser(technicianId)) {
					throw new ValidationException( bnd.getString("ae.purchase.technician.inactive"),PRConstants.INACTIVE_TECHNICIAN);
				}
				if ( ( rowObj.getOperationIndex() == Row.UPDATE) && (((Long) rowObj.get("TECHNICIANID")) != ((Long) rowObj.getOriginalValue("TECHNICIANID")))&& !repository.isActiveUser(technicianId)) {
					throw new ValidationException( bnd.getString("ae.purchase.technician.inactive"),PRConstants.INACTIVE_TECHNICIAN);
				}
				// The list covers all technicians; a requester id used here is rejected with
				// TECHNICIAN_NOT_FOUND.
				if (!TechSiteMappingUtil.getInstance().getAllTechnicians().contains(technicianId)) 
				{
					throw new ValidationException( bnd.getString("sdp.purchase.request.error.no.technician"),PRConstants.TECHNICIAN_NOT_FOUND);
				}

				// With a known site, the technician needs Asset access to it; the message uses the
				// name or, when missing, the id.
				if (siteId != null && siteName != null && !ServiceDeskUtil.getInstance().getSites(technicianId, "Asset").contains(siteId)) {
					String technicianName=ServiceDeskUtil.getInstance().getUserName(technicianId);
					if(technicianName != null) {
						throw new ValidationException( bnd.getString("ae.purchase.mlApprover.LevelApprover.invalidrequester",new Object[] {technicianName,siteName}), PRConstants.IMPROPER_ASSOCIATION);
					}else {
						throw new ValidationException( bnd.getString("ae.purchase.mlApprover.LevelApprover.invalidrequester",new Object[] {technicianId.toString(),siteName}), PRConstants.IMPROPER_ASSOCIATION);
					}
				}
			}
		}
	}

	/**
	 * Same activity rules as validateTechnician for REQUESTEDBY. With a known site the requester
	 * must exist and getUserSite must equal the request's site; otherwise IMPROPER_ASSOCIATION
	 * names the requester and site.
	 */
	private void validateRequester(Row rowObj, Long siteId, String siteName,
			SDResourceBundle bnd) throws Exception 
	{
		Long requesterId = (Long) rowObj.get("REQUESTEDBY");
		if ( requesterId != null )
		{
			if ( ( rowObj.getOperationIndex() == Row.INSERT) && !repository.isActiveUser(requesterId)) {
				throw new ValidationException( bnd.getString("ae.purchase.requester.inactive"),PRConstants.INACTIVE_REQUESTER);
			}
			if ( ( rowObj.getOperationIndex() == Row.UPDATE) && ((Long) rowObj.get("REQUESTEDBY") != (Long) rowObj.getOriginalValue("REQUESTEDBY")) && !repository.isActiveUser(requesterId)) {
				throw new ValidationException( bnd.getString("ae.purchase.requester.inactive"),PRConstants.INACTIVE_REQUESTER);
			}

			if (siteId != null && siteName != null) {
				String requesterName = ServiceDeskUtil.getInstance().getUserName(requesterId);
				if (requesterName == null) {
					throw new ValidationException(bnd.getString("sdp.purchase.request.error.no.requester"),PRConstants.NO_DATA_FOUND);
				}
				else if (!ServiceDeskUtil.getInstance().getUserSite(requesterId).equals(siteId)) {
					if(requesterName != null) {
						throw new ValidationException(bnd.getString("ae.purchase.mlApprover.LevelApprover.invalidrequester",new Object[] {requesterName,siteName}), PRConstants.IMPROPER_ASSOCIATION);
					}else {
						throw new ValidationException(bnd.getString("ae.purchase.mlApprover.LevelApprover.invalidrequester",new Object[] {requesterId.toString(),siteName}), PRConstants.IMPROPER_ASSOCIATION);
					}
				}
			}
		}
	}

	private void validateVendor(Long vendorId,SDResourceBundle bnd) throws Exception 
	{
		if (vendorId != null) 
		{
			// Only active vendors are accepted; a null vendor id passes.
			if (!VendorUtil.getInstance().getActiveVendors(null).containsKey(vendorId)) 
			{
				throw new ValidationException( bnd.getString("sdp.purchase.request.error.no.vendor"),PRConstants.VENDOR_NOT_FOUND);
			}
		}
	}

	private void validateCostCenter(Object costCenterId, Long siteId, SDResourceBundle bnd) throws Exception
	{
		if(siteId == null) {
			siteId = -1L;
		}
		// A siteless request is looked up with -1 as the site id. The cost center id is compared
		// by its string form, so 12L matches the key "12"; a null cost center passes.
		HashMap<String, String> applicableCostCenters = POUtil.getInstance().getSiteBasedCostCenter(siteId, null, null, 0);
		if (costCenterId != null && !applicableCostCenters.containsKey(costCenterId.toString()) ) {
			throw new ValidationException( bnd.getString("sdp.purchase.costcenter.add.errmsg"),PRConstants.INVALID_VALUE);
		}
	}

	/**
	 * An id without a site name means the site does not exist (SITE_NOT_FOUND). An inaccessible
	 * site is reported with its name, its id when the name is missing, or the not-in-any-site text
	 * for a null site.
	 */
	private void validateSite(Long siteId, String siteName, SDResourceBundle bnd) throws Exception
	 {
		 if(siteId != null && siteName == null)
		 {
			 throw new ValidationException( bnd.getString("sdp.purchase.request.error.no.site"),PRConstants.SITE_NOT_FOUND);
		 }
		 // siteTechAccessibility is also asked for a null site, so siteless requests need access
		 // to the not-in-any-site case.
		 if(!TechSiteMappingUtil.getInstance().siteTechAccessibility(siteId))
		 {
			 if ( siteId != null ) {
				 if ( siteName == null ) {
					 siteName = siteId.toString();
				 }
				 throw new ValidationException( bnd.getString("sdp.purchase.request.cannot.add.pr.undersite")+ " "+siteName, PRConstants.NO_SITE_PERMISSION);
			 }
			 throw new ValidationException(bnd.getString("sdp.purchase.request.cannot.add.pr.undersite") + " " + bnd.getString("sdp.iphone.site.notInAnySite"), PRConstants.NO_SITE_PERMISSION);
		 }
	 }

	 
	 /**
	  * Same rules as validateSite, worded for quotes.
	  */
	 private void validateQuoteSite(Long requestId, Long siteId, String siteName, SDResourceBundle bnd) throws Exception
	 {
		 if(siteId != null && siteName == null)
		 {
			 throw new ValidationException( bnd.getString("sdp.purchase.request.error.no.site"),PRConstants.SITE_NOT_FOUND);
		 }
		 if(!TechSiteMappingUtil.getInstance().siteTechAccessibility(siteId))
		 {
			 if ( siteId != null ) {
				 if ( siteName == null ) {
					 siteName = siteId.toString();
				 }
				 throw new ValidationException( bnd.getString("sdp.purchase.request.cannot.add.quote.undersite")+ " "+siteName, PRConstants.NO_SITE_PERMISSION);
			 }
			 throw new ValidationException(bnd.getString("sdp.purchase.request.cannot.add.quote.undersite") + " " + bnd.getString("sdp.iphone.site.notInAnySite"), PRConstants.NO_SITE_PERMISSION);
		 }
	 }

	 /**
	  * Creates a quote from a payload already in DOManager's shape; unlike addPurchaseRequest
	  * nothing is stripped from it. The quote and its history rows are added in one transaction
	  * and the new QUOTEID is returned as addedQuoteId.
	  */
	 public PRDataTransferObject addPurchaseQuote(JSONObject jsonObj) throws Exception
	 {
		 PRDataTransferObject dto = new PRDataTransferObject();
		 DataObject dObj=null;
		 try
		 {
			 if(!ServiceDeskUtil.getInstance().isPurchaseRequestEnabled()) {
				 throw new ValidationException(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.po.nopermission"), PRConstants.AUTHORIZATION_FAILURE);
			 }

			 PurchaseRepository purchaseRepository = new PurchaseRepository();

			 DOManager dom=new DOManager();

			 // The payload root maps directly to the quote tables.
			 dObj=dom.getDataObject(jsonObj);

			 this.validateQuote(null, dObj);

			 if(dObj != null) {
				 repository.beginTransaction();

				 dObj = repository.updateDefaultInputs(dObj, true);
				 // History rows join the same DataObject before add.
				 purchaseRepository.updateHistory(dObj);

				 dObj = repository.add(dObj);

				 repository.commitTransaction();
				 dto.setDataObject(dObj);
				 try {
					 if (dObj.containsTable("PurchaseQuotes")) {
						 dto.setQuoteId((Long)dObj.getFirstRow("PurchaseQuotes").get("QUOTEID"));
						 JSONObject responseJSON = dto.getResponseJSON();
						 responseJSON.put("addedQuoteId", dto.getQuoteId());
					 }
				 }
				 catch (Exception e) {
					 e.printStackTrace();
				 }

				 dto.statusCode=PRConstants.SUCCESS;
				 dto.message="success";
			 }
		 }
		 catch ( UnauthorizedAccessException uae ) {
			 uae.printStackTrace();
			 dto.statusCode = PRConstants.AUTHORIZATION_FAILURE;
			 dto.message = uae.getMessage();
		 }
		 catch ( ValidationException ve ) {
			 ve.printStackTrace();
			 dto.statusCode = ve.getErrorCode();
			 dto.message = ve.getMessage();
		 }
		 catch ( DataAccessException dae ) {
			 dae.printStackTrace();
			 repository.rollbackTransaction();
			 if(dae.getErrorCode()==DataAccessException.NOT_NULL_VIOLATION) {
				 dto.statusCode=PRConstants.DATABASE_FAILURE;
				 dto.message=new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.api.errormessage.mandatory.isempty");
			 }else if(dae.getErrorCode()==DataAccessException.UNIQUE_KEY_VIOLATION) {		
				 dto.statusCode=PRConstants.QUOTE_ALREADY_EXISTS;
				 dto.message = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.quote.already.exists.error");
			 }else {
				 dto.statusCode=PRConstants.DATABASE_FAILURE;
				 dto.message=dae.getMessage();
			 }
		 }
		 catch (Exception exp) {
			 exp.printStackTrace();
			 dto.statusCode = PRConstants.GENERAL_FAILURE;
			 dto.message = exp.getMessage();
			 repository.rollbackTransaction();
		 }

		 return dto;
	 }

    /**
     * The quote's site is its purchase request's site, read through PURCHASEREQID. Site and vendor
     * are checked before the missing-request test, so a quote without a request first goes through
     * the site check with a null site. The request must exist and not be Closed, Canceled or
     * Rejected.
     */
    private void validateQuote(Long quoteId, DataObject dObject) throws ValidationException {
        try {
            SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
			Long requestId = (Long) dObject.getFirstRow("PurchaseQuotes").get("PURCHASEREQID");

            Long siteId = repository.getPurchaseRequestSiteId(requestId);
            String siteName = ServiceDeskUtil.getInstance().getSiteName(siteId);
            validateQuoteSite(requestId, siteId, siteName, bnd);
			validateVendor((Long) dObject.getFirstRow("PurchaseQuotes").get("VENDORID"), bnd);
            if (requestId == null) {
                throw new ValidationException(bnd.getString("sdp.purchase.request.not.found"), PRConstants.REQUEST_NOT_FOUND);
            }
			String currentstatusName = new PurchaseRequestRepository().getPurchaseRequestStatus(requestId);
			if (currentstatusName == null) {
                throw new ValidationException(bnd.getString("sdp.purchase.request.not.found"), PRConstants.REQUEST_NOT_FOUND);
            }
            // Rejected is blocked for quotes, which validatePR does not do for request edits.
            if ("Closed".equals(currentstatusName) || "Canceled".equals(currentstatusName) || "Rejected".equals(currentstatusName)) {
                throw new ValidationException(bnd.getString("sdp.purchase.request.pr.closed.or.canceled.errormess", new Object[] { currentstatusName }), PRConstants.NO_OPERATION_ALLOWED);
            }
			// Without item tables in the payload, existing quote items must not be deleted
			if (!dObject.containsTable("products") && !dObject.containsTable("QuoteProductDetails")) {
                // A new quote without items is rejected; an edit is rejected only when its diff
                // deletes stored QuoteProductDetails rows.
                if (quoteId == null) {
					throw new ValidationException(bnd.getString("sdp.purchase.request.quote.error.processing.requestedItems"), PRConstants.NO_DATA_FOUND);
                }
                List<ActionInfo> changes = dObject.getOperations();
                if (changes != null && changes.size() > 0) {
                    Row rowObj = null;
                    String tName = null;
                    boolean isExistingItemsDeleted = false;
                    for (ActionInfo action : changes) {
                        if (action.getOperation() == Row.DELETE && "QuoteProductDetails".equals(action.getValue().getOriginalTableName())) {
                            isExistingItemsDeleted = true;
                            break;
                        }
                    }
                    if (isExistingItemsDeleted) {
						throw new ValidationException(bnd.getString("sdp.purchase.request.quote.error.processing.requestedItems"), PRConstants.NO_DATA_FOUND);
                    }
                    return;
                }
            }
        }
        catch (ValidationException ve) {
            ve.printStackTrace();
            throw ve;
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new ValidationException(e.getMessage(), PRConstants.UNKNOWN_ERROR);
        }
    }

    /**
     * Edits a quote until a PO is created for it, after which NO_OPERATION_ALLOWED is returned.
     * Loading, validation and saving follow updatePurchaseRequest, without approval or UDF
     * handling.
     */
    public PRDataTransferObject updatePurchaseQuote(Long quoteId, JSONObject jsonObj) throws Exception {
        PRDataTransferObject dto = new PRDataTransferObject();
        try {
            if (!ServiceDeskUtil.getInstance().isPurchaseRequestEnabled()) {
				throw new ValidationException(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.po.nopermission"), PRConstants.AUTHORIZATION_FAILURE);
            }
            // The PO check runs before the stored quote is loaded.
            if (repository.isPOAlreadyCreatedForQuote(quoteId)) {
                throw new ValidationException(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.request.quote.pocreated.errormess"), PRConstants.NO_OPERATION_ALLOWED);
            }
            DataObject dObj = null;
            try {
                // A DataAccessException while loading is reported as REQUEST_NOT_FOUND.
                dObj = new DOManager().getModifiedData(quoteId, jsonObj);
            }
            catch (DataAccessException de) {
                throw new ValidationException(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.iphone.requests.noRequest"), PRConstants.REQUEST_NOT_FOUND);
            }
            validateQuote(quoteId, dObj);
            repository.beginTransaction();
            dObj = repository.updateDefaultInputs(dObj, false);
            dObj = repository.update(dObj);
			repository.commitTransaction();
			
			dto.setDataObject(dObj);
			dto.setQuoteId(quoteId);
			dto.statusCode = PRConstants.SUCCESS;
			dto.message = "success";
        }
        catch (UnauthorizedAccessException uae) {
			uae.printStackTrace();
            dto.statusCode = PRConstants.AUTHORIZATION_FAILURE;
            dto.message = uae.getMessage();
        }
        catch (ValidationException ve) {
            ve.printStackTrace();
            dto.statusCode = ve.getErrorCode();
            dto.message = ve.getMessage();
        }
        catch (DataAccessException dae) {
			repository.rollbackTransaction();
            dae.printStackTrace();
			dto.statusCode = PRConstants.DATABASE_FAILURE;
            if (dae.getErrorCode() == DataAccessException.UNKNOWN_ERROR) {
                dto.message = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.api.errormessage.unknownerror");
            }
            else {
                dto.message = dae.getMessage();
            }
        }
        catch (Exception exp) {
			exp.printStackTrace();
            dto.statusCode = PRConstants.GENERAL_FAILURE;
            dto.message = exp.getMessage();
			repository.rollbackTransaction();
        }
        return dto;
    }

	/**
	 * Deletes quotes through the generic API delete. Needs ModifyPR and the purchase request
	 * feature; under restricted access each quote's site must be accessible unless the current
	 * user is the quote's technician. Each deleted quote gets a quote removed history entry on its
	 * request.
	 */
	public DataTransferObject deleteQuote(Long[] quoteIds) throws Exception {
		DataTransferObject dto = new DataTransferObject();
        try {
			if (!ServiceDeskUtil.getInstance().isUserContainsRole("ModifyPR") || !ServiceDeskUtil.getInstance().isPurchaseRequestEnabled()) {
				throw new ValidationException(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.po.nopermission"), PRConstants.AUTHORIZATION_FAILURE);
			}
			PurchaseRepository purchaseRepository = new PurchaseRepository();
			if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
				for (Long quoteId : quoteIds) {
					Long siteId = repository.getPurchaseQuoteSiteId(quoteId);
					// The technician exception lets a quote's own technician delete it from a site
					// they cannot otherwise reach.
					if (!TechSiteMappingUtil.getInstance().siteTechAccessibility(siteId) && !(ServiceDeskUtil.getInstance().getUserId().equals(new PurchaseRepository().getPurchaseQuoteTechnician(quoteId)))) {
						SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
						dto.statusCode = PRConstants.NO_SITE_PERMISSION;
						if (siteId != null) {
							String siteName = ServiceDeskUtil.getInstance().getSiteName(siteId);
							if (siteName == null) {
								siteName = siteId.toString();
							}
							throw new ValidationException(bnd.getString("sdp.purchase.request.nopermission.to.deletequote") + " '" + siteName + "'", PRConstants.NO_SITE_PERMISSION);
						}
						throw new ValidationException(bnd.getString("sdp.purchase.request.nopermission.to.deletequote") + " '" + bnd.getString("sdp.iphone.site.notInAnySite") + "'", PRConstants.NO_SITE_PERMISSION);
					}
		 		}
			}
			// Details are read before the delete so quote numbers and request ids are still
			// available for history afterwards.
			DataObject quoteDetails = purchaseRepository.getQuoteDetails(quoteIds);
			dto = new APIUtil().delete("quotes", quoteIds);
			// History is written only when the delete returns status 200; quotes missing from the
			// details are skipped.
			if (dto.statusCode == 200) {
				DataObject dObject = repository.createNewEmptyDataObject();
				for (Long quoteId : quoteIds) {
					Row rowObj = quoteDetails.getRow("PurchaseQuotes", new Criteria(Column.getColumn("PurchaseQuotes", "QUOTEID"), quoteId, QueryConstants.EQUAL));
					if (rowObj != null) {
						List<PRHistory> histories = new ArrayList<>();
						PRHistory history = new PRHistory();
						history.columnName = "QUOTEID";
						history.currentValue = (String) rowObj.get("QUOTENUMBER");
						history.operation = "R";
						histories.add(history);
						// One history entry per quote with a QUOTEID diff carrying the quote
						// number and OPERATION R.
						purchaseRepository.updateHistoryDetails(dObject, rowObj.get("PURCHASEREQID"), histories, "quote removed");
					}
				}
				if (dObject.size("PRHistory") > 0) {
					// Inserted only when at least one history row was built.
					repository.addWithoutNotify(dObject);
				}
			}
		}
		catch (DataAccessException dae) {
			dae.printStackTrace();
			dto.statusCode = PRConstants.DATABASE_FAILURE;
			dto.message = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.vulnerability.error.dataaccessexception.msg");
		}
		catch (ValidationException ve) {
			ve.printStackTrace();
			dto.statusCode = ve.getErrorCode();
			dto.message = ve.getMessage();
		}
		catch (Exception exp) {
			exp.printStackTrace();
			dto.statusCode = PRConstants.GENERAL_FAILURE;
			dto.message = exp.getMessage();
		}
		return dto;
	}

	/**
	 * Detaches requests from a service request when both have a real site and the sites differ; a
	 * null or 0 site on either side keeps the link. A service request on site 4 drops a request on
	 * site 3, while a siteless request stays.
	 */
	public void dissociatePRsFromSR(Long serviceRequestId, Long siteId) throws Exception 
	{
		Long[] purchaseRequestIds = repository.getAssociatedPurchaseRequests(serviceRequestId);
		List<Long> dissociatePRIds = new ArrayList<>();
		for (Long purchaseRequestId : purchaseRequestIds) {
			Long purchaseRequestSiteId = repository.getPurchaseRequestSiteId(purchaseRequestId);
			if (siteId != null && !siteId.equals(0L) && purchaseRequestSiteId != null && !purchaseRequestSiteId.equals(0L)) {
				if (!siteId.equals(purchaseRequestSiteId)) {
					dissociatePRIds.add(purchaseRequestId);
				}
			}
		}
		if (dissociatePRIds.size() > 0) {
			Long[] prIDs = new Long[dissociatePRIds.size()];
			// Runs the full checks and history of dissociatePurchaseRequestsFromSR; its returned
			// DTO is not examined.
			dissociatePurchaseRequestsFromSR(serviceRequestId, dissociatePRIds.toArray(prIDs));
		}
	}

	
	private DataObject getPOCostDetails(Long purchaseOrderId) throws Exception 
	{
		// Left joins keep the order row when it has no currency or item rows; updatePOCostDetails
		// reads the first currency row and all item rows.
		SelectQueryImpl queryObj = new SelectQueryImpl(new Table("PurchaseOrder"));
		String[] poId = {"PURCHASEORDERID"};
		String[] poVendorCurrencyId = {"PURCHASEORDERID"};
		Join join = new Join("PurchaseOrder", "POVendorCurrency", poId, poVendorCurrencyId, Join.LEFT_JOIN);
		queryObj.addJoin(join);
		String[] poItemId = {"PURCHASEORDERID"};
		Join itemjoin = new Join("PurchaseOrder", "PurchaseOrderItem", poId, poItemId, Join.LEFT_JOIN);
		queryObj.addJoin(itemjoin);
		Criteria c = new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), purchaseOrderId, QueryConstants.EQUAL);
		queryObj.setCriteria(c);
		queryObj.addSelectColumn(Column.getColumn("PurchaseOrder", "*"));
		queryObj.addSelectColumn(Column.getColumn("POVendorCurrency", "*"));
		queryObj.addSelectColumn(Column.getColumn("PurchaseOrderItem", "*"));
		return (new PurchaseRepository().getDataObject(queryObj));
	}

	
	/**
	 * Recomputes an order's totals from its stored lines. Line totals are price × quantity plus
	 * tax percent; the discount is a percent of that sum, or the fixed DISCOUNT when the percent
	 * is 0; sales and additional tax apply to the discounted sum; shipping, price adjustment and
	 * four UDF costs are added. 2×100 at 10% tax (220) plus 1×50 gives 270; a 10% discount of 27
	 * leaves 243; 5% sales tax 12.15 and shipping 10 give 265.15.
	 */
	private void updatePOCostDetails(Long purchaseOrderId) throws Exception {
		try {
			if (ServiceDeskUtil.getInstance().isUserContainsRole("ModifyPR") && ServiceDeskUtil.getInstance().isUserContainsRole("ModifyPurchaseOrder")) {
				DataObject poCostDetailsDO = getPOCostDetails(purchaseOrderId);
			
				Double totleItemPrice = 0.0;
				Double itemQuantity = 0.0;
				Double itemPrice = 0.0;
				Double itemTaxRate = 0.0;
				Double discountPercent = 0.0;
				Double salesTaxPercent = 0.0;
				Double additionalTaxPercent = 0.0;
				Double priceAdjust = 0.0;
				Double shippingCost = 0.0;
				Double totalPrice = 0.0;
				Double discountValue = 0.0;
				Double salesTaxValue = 0.0;
				Double additionalTaxValue = 0.0;
				Double udfCost1 = 0.0;
				Double udfCost2 = 0.0;
				Double udfCost3 = 0.0;
				Double udfCost4 = 0.0;
				Double discountedTotal = 0.0;
				
				// Without item rows no total is written.
				if(poCostDetailsDO.containsTable("PurchaseOrderItem"))
				{
					Iterator itemItr = poCostDetailsDO.getRows("PurchaseOrderItem");
					while(itemItr.hasNext())
					{
						Row itemRow = (Row) itemItr.next();
						itemQuantity = (Double) itemRow.get("QUANTITYORDERED");
						itemPrice = (Double) itemRow.get("PRICE");
						itemTaxRate = (Double)itemRow.get("TAXRATE");
						// Every branch adds price × quantity × (1 + tax/100) to the running sum; a
						// zero tax rate adds the plain product.
						if(totleItemPrice == 0.0)
						{
							totleItemPrice = itemPrice*itemQuantity;
							if (itemTaxRate != 0.0) {
								totleItemPrice = totleItemPrice + (totleItemPrice * (itemTaxRate/100));
							}
						}
						else if (itemTaxRate != 0.0) {
							totleItemPrice = totleItemPrice + (itemPrice * itemQuantity) + ((itemPrice * itemQuantity) * (itemTaxRate/100));
						}
						else {
							totleItemPrice = totleItemPrice + (itemPrice * itemQuantity);
						}	
					}
					
					Row poRow = poCostDetailsDO.getFirstRow("PurchaseOrder");
					discountPercent = (Double)poRow.get("DISCOUNTPERCENT");
					salesTaxPercent = (Double)poRow.get("SALESTAXPERCENT");
					additionalTaxPercent = (Double)poRow.get("ADDITIONALTAXPERCENT");
					
					Row poVendorCurrencyRow = poCostDetailsDO.getFirstRow("POVendorCurrency");
					priceAdjust = (Double)poVendorCurrencyRow.get("PRICEADJUST");
					shippingCost = (Double)poVendorCurrencyRow.get("SHIPPINGPRICE");
					
					if (discountPercent != 0.0) {
						discountValue  = (totleItemPrice * (discountPercent/100));
					}
					else {
						// With no discount percent, the order's stored fixed DISCOUNT is used as
						// is.
						discountValue = (Double)poRow.get("DISCOUNT");
					}
					totalPrice = totleItemPrice - discountValue;
					discountedTotal = totalPrice;
					
					if (salesTaxPercent != 0.0) {
						salesTaxValue = (discountedTotal * (salesTaxPercent/100));
					}
					
					if (additionalTaxPercent != 0.0) {
						additionalTaxValue = (discountedTotal * (additionalTaxPercent/100));
					}
					
					// Both taxes are computed on the discounted sum, not on each other.
					totalPrice = totalPrice + salesTaxValue + additionalTaxValue + shippingCost + priceAdjust;
					
					udfCost1 = (Double)poVendorCurrencyRow.get("UDF_COST1");
					udfCost2 = (Double)poVendorCurrencyRow.get("UDF_COST2");
					udfCost3 = (Double)poVendorCurrencyRow.get("UDF_COST3");
					udfCost4 = (Double)poVendorCurrencyRow.get("UDF_COST4");
					
					totalPrice = totalPrice + udfCost1 + udfCost2 + udfCost3 + udfCost4;
					
					// Totals are stored as computed in POVendorCurrency and divided by
					// EXCHANGERATE in PurchaseOrder.
					updatePoVendorCurrencyForPRActivity(purchaseOrderId, discountValue, salesTaxValue, additionalTaxValue, totalPrice);
					
					updatePurchaseOrderForPRActivity(purchaseOrderId, discountValue, salesTaxValue, additionalTaxValue, totalPrice,(Double)poVendorCurrencyRow.get("EXCHANGERATE"));
				}
			}
		}
		
		catch (Exception exp) {
			exp.printStackTrace();
			throw exp;
		}
	}

	
	/**
	 * Writes the computed amounts unchanged to the order's POVendorCurrency rows.
	 */
	private void updatePoVendorCurrencyForPRActivity(Long poId, Double discountValue, Double salesTaxValue, Double additionalTaxValue, Double totalPrice) throws Exception
	{
		
		UpdateQuery uQuery = new UpdateQueryImpl("POVendorCurrency");
		Criteria criteria = new Criteria(Column.getColumn("POVendorCurrency", "PURCHASEORDERID"), poId, QueryConstants.EQUAL);
        uQuery.setCriteria(criteria);
        uQuery.setUpdateColumn("DISCOUNT", discountValue);
		uQuery.setUpdateColumn("SALESTAX", salesTaxValue);
		uQuery.setUpdateColumn("ADDITIONALTAX", additionalTaxValue);
		uQuery.setUpdateColumn("TOTALPRICE", totalPrice);
		ResourcesUtil.getInstance().update(uQuery);
	}

	
	// Stores the amounts in base currency, converted with the vendor exchange rate
	private void updatePurchaseOrderForPRActivity(Long poId, Double discountValue, Double salesTaxValue, Double additionalTaxValue, Double totalPrice, Double exchangeRate) throws Exception {
		// With totalPrice 265.15 and exchange rate 2 the order stores 132.575; a rate of 1 stores
		// the amounts as given.
		UpdateQuery uQuery = new UpdateQueryImpl("PurchaseOrder");
		Criteria criteria = new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), poId, QueryConstants.EQUAL);
		uQuery.setCriteria(criteria);
		uQuery.setUpdateColumn("DISCOUNT", discountValue / exchangeRate);
		uQuery.setUpdateColumn("SALESTAX", salesTaxValue / exchangeRate);
		uQuery.setUpdateColumn("ADDITIONALTAX", additionalTaxValue / exchangeRate);
		uQuery.setUpdateColumn("TOTALPRICE", totalPrice / exchangeRate);
		ResourcesUtil.getInstance().update(uQuery);
	}

    /**
     * Builds one user-defined field row from the payload. Column metadata comes from
     * ColumnAliases: each COLUMNNAME is read from the JSON key of the same name in lower case, so
     * UDF_CHAR1 comes from udf_char1, and an ADMINLABEL containing Date marks it as a date. The
     * row is created at the first column with a value, or the first column at all for a dynamic
     * table, linked to its parent row and added once at the end.
     */
    private void addPRUDFInformationInDO(JSONObject jsonObj, DataObject dObj, boolean isAddOperation) throws Exception
    {
        Map <String, TableDetails> tableDetails = AQBManager.getInstance().getModuleDetails("purchaseRequest").tableDetails;
        TableDetails tableObj = tableDetails.get("udf_fields");

        Map <String, ColumnDetails> columnDetails = new HashMap<String, ColumnDetails>();
        ColumnDetails columnObj = null;

        DataObject prAddnFieldsInfoDO = new PurchaseRequestRepository().getPRFieldsMetaDataDO();

        if (prAddnFieldsInfoDO != null && prAddnFieldsInfoDO.containsTable("ColumnAliases")) {
            Iterator iterator = prAddnFieldsInfoDO.getRows("ColumnAliases");
            while (iterator.hasNext()) {
                Row row = (Row)iterator.next();
                columnObj=new ColumnDetails();
                columnObj.name = (String)row.get("COLUMNNAME");
                columnObj.alias = columnObj.name.toLowerCase();
                columnObj.displayname = (String)row.get("ALIASNAME");
                columnObj.inputField = columnObj.alias;

                // Any admin label containing "Date" switches the column to date handling in
                // getJsonData.
                if( row.get("ADMINLABEL") != null && (row.get("ADMINLABEL").toString().indexOf("Date")) >=0)
                {
                    columnObj.type = "date";
                }
                columnDetails.put(columnObj.alias,columnObj);
            }
        }
        Row rowObj=null;
        Object jsonData=null;
        if(columnDetails != null && columnDetails.size() > 0)
        {
            Iterator itr=columnDetails.keySet().iterator();
            while(itr.hasNext())
            {
                columnObj=columnDetails.get((String)itr.next());
                if(columnObj.inputField != null)
                {
                    jsonData=getJsonData(jsonObj.getJSONObject("purchaserequests"), columnObj, tableObj);

                    // Absent values are skipped for non-dynamic tables, so a payload without UDF
                    // values adds no row.
                    if(jsonData ==  null && tableObj.isDynamicTable != true)
                    {
                        continue;
                    }

                    if(rowObj == null)
                    {
                        // The row uses the table name from the module metadata.
                        rowObj = new Row(tableObj.name);
                        Row parentRowObj = null;
                        TableDetails parentTableObj = tableDetails.get(tableObj.parenttable);
                        if(parentTableObj != null )
                        {
                            if(dObj.containsTable(parentTableObj.name))
                            {
                                parentRowObj=dObj.getFirstRow(parentTableObj.name);
                            }
                            else if(parentTableObj.alias != null && dObj.containsTable(parentTableObj.alias))
                            {
                                parentRowObj=dObj.getFirstRow(parentTableObj.alias);
                            }

                            if(parentRowObj != null)
                            {
                                String[] relationshipCols=null;
                                relationshipCols = AQBManager.getInstance().getRelationshipColumns(tableDetails, tableObj);
                                // Relationship columns give the parent column at index 0 and the
                                // child column at index 1, so the child row receives the parent's
                                // key value.
                                rowObj.set(relationshipCols[1],parentRowObj.get(relationshipCols[0]));
                            }
                        }
                    }
                    rowObj.set(columnObj.name, jsonData);
                }
            }
            if(rowObj != null)
            {
                dObj.addRow(rowObj);
            }
        }
    }

    /**
     * Merges payload UDF values into the stored row of the request, setting a column only when it
     * changes, and finally merges that row into dObj so it is saved with the request.
     */
    private void updatePRUDFInformationInDO(DataObject dObj, JSONObject jsonObj) throws DataAccessException, Exception
    {
        Row rowObj = null;
        // Loads the stored field row by REQUESTID; when there is none, rowObj stays null until a
        // column needs a new row.
        DataObject prfieldsDO = DataAccessUtil.getInstance().get("PurchaseRequest_Fields", new Criteria(Column.getColumn("PurchaseRequest_Fields", "REQUESTID"), dObj.getFirstRow("PurchaseRequest").get("REQUESTID"), QueryConstants.EQUAL));
        if(!prfieldsDO.isEmpty() && prfieldsDO.containsTable("PurchaseRequest_Fields")){
            rowObj = prfieldsDO.getFirstRow("PurchaseRequest_Fields");
        }

        ColumnDetails columnObj=null;

        DOManager doManager = new DOManager();

        Map <String, TableDetails> tableDetails = AQBManager.getInstance().getModuleDetails("purchaseRequest").tableDetails;
        TableDetails tableObj = tableDetails.get("udf_fields");

        Map <String, ColumnDetails> columnDetails = new HashMap<String, ColumnDetails>();
        DataObject prAddnFieldsInfoDO = new PurchaseRequestRepository().getPRFieldsMetaDataDO();
        if (prAddnFieldsInfoDO != null && prAddnFieldsInfoDO.containsTable("ColumnAliases")) {
            Iterator iterator = prAddnFieldsInfoDO.getRows("ColumnAliases");
            while (iterator.hasNext()) {
                Row row = (Row)iterator.next();
                columnObj=new ColumnDetails();
                columnObj.name = (String)row.get("COLUMNNAME");
                columnObj.alias = columnObj.name.toLowerCase();
                columnObj.displayname = (String)row.get("ALIASNAME");
                columnObj.inputField = columnObj.alias;

                if( row.get("ADMINLABEL") != null && (row.get("ADMINLABEL").toString().indexOf("Date")) >=0)
                {
                    columnObj.type = "date";
                }
                columnDetails.put(columnObj.alias, columnObj);
            }
        }

        Object jsonData=null;
        if(columnDetails != null && columnDetails.size() > 0)
        {
            Iterator itr=columnDetails.keySet().iterator();
            while(itr.hasNext())
            {
                columnObj=columnDetails.get((String)itr.next());
                if(columnObj.inputField != null)
                {
                    jsonData=getJsonData(jsonObj.getJSONObject("purchaserequests"), columnObj, tableObj);
                    if(rowObj != null)
                    {
                        // A column changes when exactly one side is null, when Doubles differ
                        // numerically, or when string forms differ; a column missing from the
                        // payload therefore clears a stored value.
                        if((rowObj.get(columnObj.name) != null && jsonData == null) || (rowObj.get(columnObj.name) == null && jsonData != null)){
                            rowObj.set(columnObj.name, jsonData);
                        }
                        else if(rowObj.get(columnObj.name) instanceof Double  && rowObj.get(columnObj.name) != null && jsonData != null)
                        {
                            // Stored 5.0 and input 5 compare equal here, so no needless update is
                            // recorded.
                            Double dbValue = Double.valueOf(rowObj.get(columnObj.name).toString());
                            Double inputValue = Double.valueOf(jsonData.toString());
                            if(dbValue.doubleValue() != inputValue.doubleValue()){
                                rowObj.set(columnObj.name, jsonData);
                            }
                        }
                        else
                        {
                            if((rowObj.get(columnObj.name) != null && jsonData != null && !rowObj.get(columnObj.name).toString().equals(jsonData.toString())))
                            {
                                rowObj.set(columnObj.name, jsonData);
                            }
                        }
                    }
                    else if(rowObj == null && tableObj.isDynamicTable != true)
                    {
                        rowObj = new Row(tableObj.name);
                        Row parentRowObj = null;
                        TableDetails parentTableObj = tableDetails.get(tableObj.parenttable);
                        if(parentTableObj != null )
                        {
                            if(dObj.containsTable(parentTableObj.name))
                            {
                                parentRowObj=dObj.getFirstRow(parentTableObj.name);
                            }
                            else if(parentTableObj.alias != null && dObj.containsTable(parentTableObj.alias))
                            {
                                parentRowObj=dObj.getFirstRow(parentTableObj.alias);
                            }
                            if(parentRowObj != null)
                            {
                                String[] relationshipCols=null;
                                relationshipCols = AQBManager.getInstance().getRelationshipColumns(tableDetails, tableObj);
                                rowObj.set(relationshipCols[1],parentRowObj.get(relationshipCols[0]));
                            }
                        }
                        rowObj.set(columnObj.name, jsonData);
                        prfieldsDO.addRow(rowObj);
                    }
                }
            }
            if(rowObj != null)
            {
                // A non-dynamic row left without any data is deleted instead of updated, so
                // clearing every field removes the row.
                boolean hasData = true;
                if(tableObj.isDynamicTable != true)
                {
                    if(doManager.hasData(rowObj) != true)
                    {
                        hasData = false;
                    }
                }
                if(hasData != false)
                {
                    prfieldsDO.updateRow(rowObj);
                }
                else
                {
                    prfieldsDO.deleteRow(rowObj);
                }
            }
        }
        // Merging puts the row changes into dObj so repository.update saves them in the request's
        // transaction.
        dObj.merge(prfieldsDO);
    }


    /**
     * Extracts and type-checks one column's value from the payload. The value is read from
     * inputField, then jsonname, which wins when both are present. Object values for id-like or
     * date columns are unwrapped by key; other values must match the column type. Non-nullable
     * columns need a non-blank value, and a configured regex must match.
     */
    private Object validateData(JSONObject json, ColumnDetails columnObj, TableDefinition tableDefObj, String tableAlias) throws Exception
    {
        ColumnDefinition columnDefObj=tableDefObj.getColumnDefinitionByName(columnObj.name);
        if(columnObj.inputField == null)
        {
            return null;
        }

        Object jsonData=null;
        Map <String, TableDetails> tableDetails = AQBManager.getInstance().getModuleDetails("purchaseRequest").tableDetails;
        TableDetails tableObj = tableDetails.get("udf_fields");

        // When the table is configured with a subset object and the payload has it, lookups move
        // into that nested object.
        if(tableObj != null && tableObj.createsubset && tableObj.subsetname != null && json.has(tableObj.subsetname) && json.get(tableObj.subsetname) instanceof JSONObject)
        {
            json = json.getJSONObject(tableObj.subsetname);
        }
        // JSON null counts as absent.
        if(json.has(columnObj.inputField) && !json.isNull(columnObj.inputField))
        {
            jsonData=json.get(columnObj.inputField);
        }
        if(json.has(columnObj.jsonname) && !json.isNull(columnObj.jsonname))
        {
            jsonData=json.get(columnObj.jsonname);
        }
        if(jsonData != null)
        {
            JSONObject tempJson=null;
            // For INTEGER or BIGINT columns with object input: non-date fields take name, then id,
            // then value for subset tables, later keys replacing earlier ones, so
            // {"name":"x","id":7} yields 7; date fields take display_value, then value.
            if((columnObj.hasSubset || "date".equals(columnObj.type) || tableObj.createsubset) && jsonData instanceof JSONObject && ("INTEGER".equals(columnDefObj.getDataType()) || "BIGINT".equals(columnDefObj.getDataType())))
            {
                tempJson=(JSONObject)jsonData;
                if(!"date".equals(columnObj.type))
                {
                    if(tempJson.has("name"))
                    {
                        jsonData=tempJson.get("name");
                        if(!(jsonData instanceof String))
                        {
                            throw new InvalidDataException("Invalid data added for the field ["+columnObj.inputField+":name]");
                        }
                    }
                    if(tempJson.has("id"))
                    {
                        jsonData=tempJson.get("id");
                        if(!(jsonData instanceof Integer) && !(jsonData instanceof Long))
                        {
                            throw new InvalidDataException("Invalid data added for the field ["+columnObj.inputField+":id]");
                        }
                    }
                    if(tableObj.createsubset  && tempJson.has("value"))
                    {
                        jsonData=tempJson.get("value");
                        if(!(jsonData instanceof Integer) && !(jsonData instanceof Long))
                        {
                            throw new InvalidDataException("Invalid data added for the field ["+columnObj.inputField+":id]");
                        }
                    }
                }
                else
                {
                    if(tempJson.has("display_value"))
                    {
                        jsonData=tempJson.get("display_value");
                        if(!(jsonData instanceof String))
                        {
                            throw new InvalidDataException("Invalid data added for the field ["+columnObj.inputField+":display_value]");
                        }
                    }
                    if(tempJson.has("value"))
                    {
                        jsonData=tempJson.get("value");
                        if(!(jsonData instanceof Integer) && !(jsonData instanceof Long))
                        {
                            throw new InvalidDataException("Invalid data added for the field ["+columnObj.inputField+":value]");
                        }
                    }
                }
            }
            else if((tableObj.createsubset  && jsonData instanceof JSONObject && ("CHAR".equals(columnDefObj.getDataType()) || "BLOB".equals(columnDefObj.getDataType()))))
            {
                // Subset tables store CHAR or BLOB values from the object's value key.
                tempJson=(JSONObject)jsonData;
                jsonData = tempJson.get("value");
            }
            else if(("CHAR".equals(columnDefObj.getDataType()) || "BLOB".equals(columnDefObj.getDataType())) && !(jsonData instanceof String) ||
            "BIGINT".equals(columnDefObj.getDataType()) && !(jsonData instanceof Long) && !(jsonData instanceof Integer) || "INTEGER".equals(columnDefObj.getDataType()) && !(jsonData instanceof Integer) ||
            "date".equals(columnObj.type) && !(jsonData instanceof Long) || "DOUBLE".equals(columnDefObj.getDataType()) && !(jsonData instanceof Double) && !(jsonData instanceof Integer) && !(jsonData instanceof Long)  && !(jsonData instanceof BigDecimal))
            {
                // Type rules: CHAR and BLOB need a String, BIGINT a Long or Integer, INTEGER an
                // Integer, date a Long, DOUBLE a Double, Integer, Long or BigDecimal; anything
                // else throws InvalidDataException.
                throw new InvalidDataException("Invalid data added for the field ["+columnObj.inputField+"]");
            }
        }
        // A non-nullable column with no value or only whitespace throws, even if it was simply
        // absent from the payload.
        if(columnDefObj.isNullable() != true && (jsonData == null || jsonData.toString().trim().equals("")))
        {
            throw new InvalidDataException("No data available for the mandatory field ["+columnObj.inputField+"].");
        }

        if(columnObj.regex != null)
        {
            try
            {
                // A non-matching value throws the invalid-data error; any other failure while
                // matching is reported as a regex processing error.
                if(jsonData.toString().matches(columnObj.regex) != true)
                {
                    throw new InvalidDataException("Invalid data added for the field ["+columnObj.inputField+"]");
                }
            }
            catch(InvalidDataException vexp)
            {
                throw vexp;
            }
            catch(Exception exp)
            {
                exp.printStackTrace();
                throw new InvalidDataException("Error when processing the regex pattern defind for the field ["+columnObj.inputField+"]");
            }
        }
        return jsonData;
    }

    /**
     * Produces the value to store for one UDF column; one-to-many tables return null. Non-numeric
     * input to a number column is converted: date text becomes the user's day start or end via
     * getDateStringAsLong, other text goes through fetchReferenceValue. Numeric input is parsed to
     * the column type, a numeric date moves to its day start or end, and blank strings become
     * null.
     */
    public Object getJsonData(JSONObject json, ColumnDetails columnObj, TableDetails tableObj) throws Exception
    {
        Object jsonData=null;
        DOManager doManager = new DOManager();
        if(tableObj.one2many != true)
        {
            jsonData = validateData(json, columnObj, MetaDataUtil.getTableDefinitionByName(tableObj.name), tableObj.alias);

            // Conversion also runs for numeric input when the column asks for database validation.
            if(jsonData != null && !"".equals(jsonData.toString().trim()) && doManager.isNumberColumn(tableObj, columnObj) && (doManager.isNumberValue(jsonData) != true || columnObj.dbvalidation))
            {
                if(columnObj.type != null && columnObj.type.equals("date"))
                {
                    try
                    {
                        if(columnObj.isenddate != null && columnObj.isenddate)
                        {
                            // Only the part before the first space is kept, so any time in the
                            // input is replaced by 23:59:59 for end dates or 00:00:00 otherwise; a
                            // parse failure reports the expected yyyy-MM-dd format.
                            jsonData = ServiceDeskUtil.getInstance().getDateStringAsLong(ServiceDeskUtil.getInstance().getUserId(), jsonData.toString().split(" ")[0]+" "+"23:59:59", "yyyy-MM-dd HH:mm:ss");
                        }
                        else
                        {
                            jsonData = ServiceDeskUtil.getInstance().getDateStringAsLong(ServiceDeskUtil.getInstance().getUserId(), jsonData.toString().split(" ")[0]+" "+"00:00:00", "yyyy-MM-dd HH:mm:ss");
                        }
                    }
                    catch(ParseException exp)
                    {
                        throw new InvalidDataException("Date format for the field ["+columnObj.inputField+"] should be 'yyyy-MM-dd'.");
                    }
                }
                else
                {
                    // Non-date text for a number column is resolved through DOManager's reference
                    // lookup.
                    jsonData = doManager.fetchReferenceValue(tableObj, columnObj, jsonData);
                }
            }
            else if(jsonData != null && doManager.isNumberColumn(tableObj, columnObj))
            {
                String columnType = MetaDataUtil.getTableDefinitionByName(tableObj.name).getColumnDefinitionByName(columnObj.name).getDataType();
                if("BIGINT".equals(columnType.toString()))
                {
                    if(columnObj.type != null && columnObj.type.equals("date"))
                    {
                        // Move the timestamp to the start or the end of its day
                        Calendar calendar = Calendar.getInstance();
                        // Calendar.getInstance uses the JVM's default time zone here, while the
                        // text path passes the user id to getDateStringAsLong.
                        calendar.setTimeInMillis(Long.parseLong(jsonData.toString()));
                        if(columnObj.isenddate != null && columnObj.isenddate)
                        {
                            calendar.set(Calendar.SECOND, 59);
                            calendar.set(Calendar.MINUTE, 59);
                            calendar.set(Calendar.HOUR_OF_DAY, 23);
                        }
                        else
                        {
                            calendar.set(Calendar.SECOND, 00);
                            calendar.set(Calendar.MINUTE, 00);
                            calendar.set(Calendar.HOUR_OF_DAY, 00);
                        }
                        jsonData  = calendar.getTimeInMillis();
                    }
                    else
                    {
                        // Parsing through toString accepts Integer and Long input alike.
                        jsonData=Long.parseLong(jsonData.toString());
                    }
                }
                else if("DOUBLE".equals(columnType.toString()))
                {
                    jsonData=Double.parseDouble(jsonData.toString());
                }
                else if("INTEGER".equals(columnType.toString()))
                {
                    jsonData=Integer.parseInt(jsonData.toString());
                }
            }
            // A value that is only whitespace after conversion is stored as null.
            if(jsonData != null && "".equals(jsonData.toString().trim()))
            {
                jsonData=null;
            }
        }
        return jsonData;
    }

    /**
     * Deletes the Notification rows linked to a request through Notify_PR; the poId argument is
     * compared with PurchaseRequest.REQUESTID. Called by deletePR before the request itself is
     * deleted.
     */
    private void deletePRNotification(Long poId) throws Exception
    {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("PurchaseRequest"));
        // A left join, so the request row is returned even when no Notify_PR row exists.
        Join j = new Join("PurchaseRequest", "Notify_PR", new String[] {"REQUESTID"},new String[] { "REQUESTID" }, Join.LEFT_JOIN);
        sql.addJoin(j);

        sql.addSelectColumn(Column.getColumn("Notify_PR", "NOTIFICATIONID"));
        sql.addSelectColumn(Column.getColumn("Notify_PR", "REQUESTID"));

        sql.setCriteria(new Criteria(Column.getColumn("PurchaseRequest", "REQUESTID"), poId, QueryConstants.EQUAL));
        DataObject prDO = null;
        prDO = DataAccessUtil.getInstance().get(sql);
        if(!prDO.isEmpty() && prDO.containsTable("Notify_PR"))
        {
            Iterator it = prDO.get("Notify_PR", "NOTIFICATIONID");

            while(it.hasNext())
            {
                // Each NOTIFICATIONID value is deleted with its own call.
                Long notifyID = (Long)it.next();
                Criteria c = new Criteria(Column.getColumn("Notification", "NOTIFICATIONID"),notifyID, QueryConstants.EQUAL);
                DataAccessUtil.getInstance().delete(c);
            }
        }

    }

}
