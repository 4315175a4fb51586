package com.calvodex.servicedesk.purchase.core;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.core.BusinessObject;
import com.calvodex.framework.sqlbuilder.DOManager;
import com.calvodex.framework.sqlbuilder.UnauthorizedAccessException;
import com.calvodex.framework.sqlbuilder.ValidationException;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.purchase.PRConstants;
import com.calvodex.servicedesk.purchase.dto.PRDataTransferObject;
import com.calvodex.servicedesk.purchase.repository.PurchaseRepository;
import com.calvodex.servicedesk.purchase.repository.PurchaseRequestRepository;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Applies edits to a purchase request. Every failure is reported through the statusCode and
 * message of the returned DTO.
 */
public class PurchaseRequestFactory implements BusinessObject {

	private PurchaseRequestRepository repository = null;

	/**
	 * Checks run before the transaction begins. The record and approval changes are committed
	 * together. Approval notifications and service-request dissociation run only after the commit.
	 */
	public PRDataTransferObject updatePurchaseRequest(Long requestId, JSONObject jsonObj) throws Exception {
		PRDataTransferObject dto = new PRDataTransferObject();
		try {
			if (!ServiceDeskUtil.getInstance().isPurchaseRequestEnabled()) {
				throw new ValidationException(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.po.nopermission"), PRConstants.AUTHORIZATION_FAILURE);
			}

			if (!TechSiteMappingUtil.getInstance().siteTechAccessibility(repository.getPurchaseRequestSiteId(requestId))) {
				SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
				throw new ValidationException(bnd.getString("sdp.purchase.request.cannot.add.pr.nopermissions"), PRConstants.NO_SITE_PERMISSION);
			}
			DataObject dObj = null;
			JSONArray approvalArray = new JSONArray();
			try {

				// optJSONObject returns the nested object itself, so removing approval_details
				// also strips it from jsonObj. The DO manager sees only purchase-request fields;
				// approvals are applied separately through the approval-level API.
				JSONObject newjsonObj = jsonObj.optJSONObject("purchaserequests");
				approvalArray = newjsonObj.optJSONArray("approval_details");
				newjsonObj.remove("approval_details");
				JSONObject finalJson = new JSONObject().put("purchaserequests", newjsonObj);
				dObj = new DOManager().getModifiedData(requestId, finalJson);
			} catch (DataAccessException de) {
				throw new ValidationException(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.iphone.requests.noRequest"), PRConstants.REQUEST_NOT_FOUND);
			}

			validatePR(requestId, dObj);
			validateApprovalDetails(requestId, dObj, approvalArray);
			setProductDetails(dObj);
			setServiceDetails(dObj);
			Long[] serviceRequestIds = null;
			// The associated service requests are captured before the update so they can be
			// compared against the site after the commit. A user without the ViewRequests role
			// cannot edit a sited request that has any associated service request.
			if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
				Long siteId = (Long) dObj.getFirstRow("PurchaseRequest").get("SITEID");
				if (siteId != null) {
					serviceRequestIds = repository.getAssociatedServiceRequests(requestId);
					if (serviceRequestIds.length > 0 && !ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests")) {
						SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
						throw new ValidationException(bnd.getString("sdp.purchase.request.dissociate.sr.error.message"), PRConstants.NO_SITE_PERMISSION);
					}
				}
			}

			// When a PO exists, unmodified data is reset. A received state above 0 counts as items
			// received.
			if (repository.isPOAlreadyCreated(requestId)) // A PO already exists for this Purchase Request
			{
				// reset the unmodified data, noting whether items were received
				boolean isItemReceived = false;
				Long poId = new PurchaseRepository().getPurchaseOrderId(requestId);
				int itemReceivedStatus = new PurchaseRepository().getPOReceivedState(poId);
				if (itemReceivedStatus > 0) {
					isItemReceived = true;
				} else {
					isItemReceived = false;
				}
				resetUnModifiedData(dObj, isItemReceived);
			}

			repository.beginTransaction();

			dObj = repository.updateDefaultInputs(dObj, false);
			updatePRUDFInformationInDO(dObj, jsonObj);

			Boolean isApprovalsUpdated = false;

			if (approvalArray.length() != 0) {
				String apiurl = "/purchase_requests/" + requestId + "/approval_levels";
				JSONArray oldlevels = new PurchaseRepository().getPRApprovalDetails(requestId);
				Boolean isleveldeleted = false;
				// Stored levels beyond the new count are deleted. For example, 4 old levels and 2
				// new ones remove the entries at positions 2 and 3. One PRHistory row covers the
				// deletion, with one diff row per removed level.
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
							ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("ApprovalLevel", "id"), levelId, 0));
							Row hisDiffRow = new Row("PRHistoryDiff");
							hisDiffRow.set("HISTORYID", historyRow.get("HISTORYID"));
							hisDiffRow.set("COLUMNNAME", "level");
							hisDiffRow.set("CURRENT_VALUE", level);
							hisDiffRow.set("OPERATION", "R");
							dObj.addRow(hisDiffRow);
						}

					}

				}
				// The list is re-read so positions line up with the levels that remain.
				if (isleveldeleted) // get the old level values again
				{
					oldlevels = new PurchaseRepository().getPRApprovalDetails(requestId);
				}
				HashMap<Long, Object> addedApprover = new HashMap<>();
				HashMap<Long, Object> removedApprover = new HashMap<>();
				// Holds the stored level ids that are deleted when any approver changes. Positions
				// with no old level, or whose old status is Pending Approval, get 0 instead of an
				// id.
				Long[] levelIds = new Long[approvalArray.length()];
				for (int i = 0; i < approvalArray.length(); i++) {
					JSONObject newApprovalObj = approvalArray.optJSONObject(i);
					JSONArray newApprovals = newApprovalObj.optJSONArray("approvers");

					List<Long> newApproverIds = new ArrayList<Long>();

					for (int k = 0; k < newApprovals.length(); k++) {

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
					// Order is ignored. Old [5,7] and new [7,5] count as unchanged, while old
					// [5,5] and new [5,7] count as changed.
					if (oldApproverIds.size() != newApproverIds.size()) {
						isApprovalsUpdated = true;
					} else if (!oldApproverIds.containsAll(newApproverIds)) {
						isApprovalsUpdated = true;
					}

					List<Long> removedApproverIds = new ArrayList<>(oldApproverIds);
					List<Long> addedApproverIds = new ArrayList<>(newApproverIds);

					removedApproverIds.removeAll(newApproverIds);
					addedApproverIds.removeAll(oldApproverIds);

					// Both maps are keyed by the 1-based level number.
					addedApprover.put(new Long(i + 1), addedApproverIds);
					removedApprover.put(new Long(i + 1), removedApproverIds);

					if (oldlevels.optJSONObject(i) != null) {
						int level = oldlevels.optJSONObject(i).optInt("level");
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

				// A change in any single level deletes and re-adds every level, not only the
				// changed one.
				if (isApprovalsUpdated) // Any alteration in approvers in any of the levels: recreate the levels
				{
					ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("ApprovalLevel", "id"), levelIds, 8));

				}
				// One object is reused for every level; name and rule are overwritten each pass.
				// Because isApprovalsUpdated is fixed for the whole loop, every level takes the
				// same branch.
				JSONObject approvallevel = new JSONObject();
				for (int i = 0; i < approvalArray.length(); i++) {
					JSONObject approvalObj = (JSONObject) approvalArray.get(i);
					JSONArray approvals = new JSONArray();
					JSONObject ruleMap = new JSONObject();
					int level = i + 1;
					// Looked up by 1-based level number; used only by the update branch.
					Long levelId = new PurchaseFactory("PurchaseRequest").getLevelId(requestId, new Long(level));
					approvallevel.put("name", "Level " + level);
					ruleMap.put("type", "condition");
					ruleMap.put("value", approvalObj.optString("approval_condition"));

					approvallevel.put("rule", ruleMap);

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
							// The action is ADD when no levels existed before and UPDATE
							// otherwise.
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

				// One PRHistory row is written per level with changes. Added approvers are
				// recorded as approval_level_edit with diff operation C, and removed ones as
				// approval_level_update with R.
				if (addedApprover != null || removedApprover != null) {
					for (Map.Entry approverList : addedApprover.entrySet()) {
						Long level = (Long) approverList.getKey();
						List<Long> modifiedApproverList = (List<Long>) approverList.getValue();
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
			// The returned flag drives both resetLevelDetails and the notification resend.
			boolean resetLevelStatus = new PurchaseRepository().updateHistory(dObj);
			JSONArray approval_levels = new PurchaseRepository().getPRApprovalLevels(requestId);
			// Sending no approval details removes every stored level. One history row is written
			// with one diff per level, followed by one DELETE audit entry.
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
						approval_cri = new Criteria(Column.getColumn("ApprovalLevel", "id"), level_Ids, 8);
						Row hisDiffRow = new Row("PRHistoryDiff");
						hisDiffRow.set("HISTORYID", historyRow.get("HISTORYID"));
						hisDiffRow.set("COLUMNNAME", "level");
						hisDiffRow.set("CURRENT_VALUE", level);
						hisDiffRow.set("OPERATION", "R");
						dObj.addRow(hisDiffRow);

					}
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

			// approval_levels was read before any deletion, so this matches both a request that
			// never had levels and one whose levels were just removed. COMMENTS stores the user id
			// and a message key joined by ":::".
			if (approval_levels.length() == 0 || approvalArray.isEmpty()) {
				Row row = dObj.getFirstRow("PurchaseRequest");
				row.set("STATUSID", new PurchaseRepository().getStatusID("Open"));
				row.set("COMMENTS", ServiceDeskUtil.getInstance().getUserId() + ":::ae.purchase.listview.tooltip.open.case1");
				dObj.updateRow(row);
			}
			// Runs inside the transaction, before the record is written.
			if (resetLevelStatus) {
				resetLevelDetails(requestId);
			}

			dObj = repository.update(dObj);
			repository.commitTransaction();

			// Runs after the commit, so notifications go out only for saved changes.
			if (isApprovalsUpdated || resetLevelStatus) {
				resendApprovalNotification(dObj);
			}
			
			// The site is re-read after the commit. Any captured service request whose site now
			// differs from the purchase request's site is dissociated, outside the transaction.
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
			// Error code 1015 is reported with the generic unknown-error text instead of the
			// exception's own message.
			if (dae.getErrorCode() == 1015)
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

}
