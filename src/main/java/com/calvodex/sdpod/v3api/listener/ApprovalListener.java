/*
 * Runs the multi-level approval workflow: it sends approval notifications, records approver and
 * level actions, decides levels automatically and resets levels. The EntityListener callbacks find
 * the module-specific MLAModuleListener stored under "approval_listener" in
 * MultiLevelApprovalUtil.allInstances and delegate to it, after doing shared work for approval
 * deletes, level rule changes and bulk approval adds. The public handle* methods run their
 * database writes inside SDTxHandler.runInTransaction, calling the module listener's pre hook
 * inside that transaction and its post hooks after it. Steps pass state to each other through
 * APIRequest transient values such as "approval_level", "updatedLevelJSON",
 * "postApprovalLevelAction" and "postSendForRecommendation". getCalculatedApprovalLevelStatus
 * combines the statuses of a level's approvals into one level status according to the level's
 * rule.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.ApprovalLevelBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.notification.NotificationTransientObject;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.approval.MLAModuleHandler;
import com.calvodex.servicedesk.approval.MLAModuleListener;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.helpdesk.util.BackupApproverUtil;
import com.calvodex.servicedesk.utils.SDTxHandler;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The class declares only static fields, so each call carries its working state in the APIRequest
 * and its transient values. Code that is not driven by entity events reaches the shared instance
 * through getInstance.
 */
@SuppressWarnings("unchecked")
public class ApprovalListener implements EntityListener {
	
	private static Logger logger = Logger.getLogger(ApprovalListener.class.getName());

	/**
	 * Does no work of its own. It looks up the listener registered for the current module and
	 * passes the event to it unchanged.
	 */
	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {
		String module = MultiLevelApprovalUtil.getInstance().getModule();
		MLAModuleListener mlaModuleListener = (MLAModuleListener) MultiLevelApprovalUtil.allInstances.get(module).get("approval_listener");
		mlaModuleListener.beforeDBEvent(event);
	}
	
	/**
	 * Registered for ADD events under every policy type. After resolving the module and the module
	 * id, the whole bulk completion is passed to the module's own listener.
	 */
	@Override
	@ListenerEvent(eventType = EventType.ADD, policyType = PolicyType.ALL)
	public void bulkCompletionEvent(EntityEvent event) throws Exception {
		String module = MultiLevelApprovalUtil.getInstance().getModule();
		APIRequest apiRequest = event.request;
		EntityOperation operation = apiRequest.operation;
		String entityName = event.getEntity().getName();
		MultiLevelApprovalUtil.getInstance().getModuleId(entityName, apiRequest.navigationInfo);
		
		MLAModuleListener mlaModuleListener = (MLAModuleListener) MultiLevelApprovalUtil.allInstances.get(module).get("approval_listener");
		mlaModuleListener.bulkCompletionEvent(event);
	}

	/**
	 * Covers four cases in a fixed order: approval delete, change of a level's rule, a top-level
	 * bulk approval add, and a level add or update. Apart from the early return for sub-request
	 * deletes, every path ends by delegating to the module listener, so that listener sees the
	 * transient values set here.
	 */
	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		String module = MultiLevelApprovalUtil.getInstance().getModule();
		MLAModuleListener mlaModuleListener = (MLAModuleListener) MultiLevelApprovalUtil.allInstances.get(module).get("approval_listener");
		APIRequest apiRequest = event.request;
		EntityOperation operation = apiRequest.operation;
		String entityName = event.getEntity().getName();
		// The module id is resolved from the entity name and the request's navigation info. Every
		// level lookup below is scoped by it.
		Long moduleId = MultiLevelApprovalUtil.getInstance().getModuleId(entityName, apiRequest.navigationInfo);
		boolean handleAutoApprove = true;
		int pending_clarif_appr_count;
		
		// An entity counts as an approval when it is named "approval" or descends from that
		// entity, so module-specific approval entities are handled here as well.
		if ((entityName.equals("approval") || event.getEntity().isDescendantOf(Entity.getByName("approval"))) && EntityOperation.DELETE.equals(operation)) {
			// Sub-requests return before the module listener is reached. Their deletes therefore
			// get neither re-evaluation of the level nor delegation.
			if(apiRequest.isSubRequest()) {
				return;
			}
			// After the delete, oldBean is the only copy of the removed approval, so its status is
			// read from there.
			EntityBeanObject approval = apiRequest.authInfo.oldBean;

			// The status id is null when the deleted bean has no "status" key.
			Long approvalStatus = approval.has("status") ? approval.optJSONObject("status").optLong("id") : null;

			Long approvalLevelId = MultiLevelApprovalUtil.getInstance().getApprovalLevelId(entityName);
			// The clarification count is taken before any re-evaluation. It is used twice: here to
			// decide whether to skip the auto check, and again at the end to decide whether the
			// level goes back to pending.
			pending_clarif_appr_count = MultiLevelApprovalUtil.getInstance().getPendingClarificationApprovalCount(module, moduleId, approvalLevelId, apiRequest);
			// Removing an approval that was in pending clarification, while the count for the
			// level is still above zero, skips re-evaluation so the level stays in clarification.
			if(MultiLevelApprovalUtil.pending_clarification.equals(approvalStatus) && pending_clarif_appr_count > 0){
				handleAutoApprove = false;
			}
			if(handleAutoApprove){
				// Re-reads the level together with its remaining approvals and caches it under
				// "updatedLevelJSON", so later steps in this request see the level as it is after
				// the delete.
				JSONObject approvalLevel		= MultiLevelApprovalUtil.getInstance().getApprovalLevelWithApprovalsAPI(moduleId, module, approvalLevelId,apiRequest);
				apiRequest.setTransientValue("updatedLevelJSON", approvalLevel);
				Long statusId = approvalLevel.getJSONObject("status").getLong("id");
				JSONArray approvals 			= approvalLevel.getJSONArray("approvals");
				// No comments and no approval id are passed, so the level is judged only on the
				// statuses of the approvals that remain.
				ApprovalListener.getInstance().handleAutoApprovalLevelAction(apiRequest, null, null, moduleId, apiRequest.userId, module, approvalLevel, approvals, statusId , approvalLevelId);
				
				JSONObject new_approvalLevel    = MultiLevelApprovalUtil.getInstance().getApprovalLevelPartialData(moduleId, module, approvalLevelId, apiRequest);
				Long level_new_status = new_approvalLevel.getJSONObject("status").getLong("id");
				// Applies only when the level is still in clarification, the deleted approval was
				// the one in clarification, and the earlier count was zero. In that case nothing
				// is left to clarify and the level is set back to pending.
				if(MultiLevelApprovalUtil.pending_clarification.equals(level_new_status) && approvalStatus.equals(MultiLevelApprovalUtil.pending_clarification)){
					if(pending_clarif_appr_count == 0){
						MultiLevelApprovalUtil.getInstance().changeLevelStatusToPending(module, moduleId, approvalLevelId, null, null);
					}
				}
			}
		}
		
		// Matching uses contains, so any entity name that includes "approval_level" qualifies.
		// Only a change to the rule's value causes the level to be re-evaluated.
		if(entityName.contains("approval_level") && EntityOperation.UPDATE.equals(operation)) {
			Long approvalLevelId = apiRequest.entityId;
			ApprovalLevelBean approvalLevel = (ApprovalLevelBean)event.new_beanobj;
			ApprovalLevelBean old_approvalLevel = (ApprovalLevelBean)event.old_ro_beanobj;
			String rule = approvalLevel.getJSONObject("rule").getString("value");
			String old_rule= old_approvalLevel.getJSONObject("rule").getString("value");
			if(!old_rule.equals(rule)){
				Long statusId = approvalLevel.getStatus();
				// Levels that are approved, to be sent or in pending clarification keep their
				// status. Any other level is judged again under the new rule.
				if(!statusId.equals(MultiLevelApprovalUtil.approved) && !statusId.equals(MultiLevelApprovalUtil.to_be_sent) && !statusId.equals(MultiLevelApprovalUtil.pending_clarification)){
					JSONArray approvals = approvalLevel.getJSONArray("approvals");
					// The new bean is passed as the level, with no status and no approval id, so
					// the check uses the approval statuses the level already holds.
					handleAutoApprovalLevelAction(apiRequest, null, null, moduleId, apiRequest.userId, module, approvalLevel, approvals, null, approvalLevelId);
				}
			}
		}
		// Bulk approval add at the top level only. Each new approval bean is appended to the level
		// JSON that an earlier level event cached under "approval_level". Once the bulk finishes,
		// that JSON lists every approval added in it.
		if ((entityName.equals("approval") || event.getEntity().isDescendantOf(Entity.getByName("approval"))) && EntityOperation.ADD.equals(operation) && apiRequest.isBulkOperation() && !apiRequest.isSubRequest()){
			JSONObject levelJSON = (JSONObject)apiRequest.getTransientValue("approval_level");
			if(levelJSON!=null){
				JSONArray approvalsArr=new JSONArray();
				// A missing or empty "approvals" array starts a fresh list. With two approvals
				// already cached, for example, the third add brings the array to a length of
				// three.
				if(levelJSON.has("approvals") && levelJSON.getJSONArray("approvals").length()>0){
					approvalsArr=levelJSON.getJSONArray("approvals");
				}
				approvalsArr.put(event.new_beanobj);
				levelJSON.put("approvals", approvalsArr);
				apiRequest.setTransientValue("approval_level", levelJSON);
			}
		}
		
		// Any level add or update caches the new bean under both "approval_level" and
		// "updatedLevelJSON". The approval bulk-add block above reads this copy back on later
		// events in the same request.
		if ((entityName.contains("approval_level") || event.getEntity().isDescendantOf(Entity.getByName("approval_level"))) && (EntityOperation.UPDATE.equals(operation) || EntityOperation.ADD.equals(operation))) {
			JSONObject approvalLevel = event.new_beanobj;
			apiRequest.setTransientValue("approval_level", approvalLevel);
			apiRequest.setTransientValue("updatedLevelJSON", approvalLevel);
		}
		
		// Delegation comes last, so the module listener sees every transient value set above.
		mlaModuleListener.afterDBEvent(event);

	}
	
	/**
	 * A failure to resolve the module is logged and the lookup then continues with a null module.
	 * The answer comes entirely from the module listener.
	 */
	public boolean isNotificationNeededForDeleteFailure() {
		String module =  null;
		try {
			module = MultiLevelApprovalUtil.getInstance().getModule();
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while getting module", e);
		}
		MLAModuleListener mlaModuleListener = (MLAModuleListener) MultiLevelApprovalUtil.allInstances.get(module).get("approval_listener");
		return mlaModuleListener.isNotificationNeededForDeleteFailure();
	}

	/**
	 * Lazily created shared instance that getInstance returns. The listener itself is stateless.
	 */
	private static ApprovalListener approvalListener = null;

	/**
	 * Creates the instance on the first call and returns the same object on every later call.
	 */
	public static ApprovalListener getInstance() {
		if (approvalListener == null) {
			approvalListener = new ApprovalListener();
		}
		return approvalListener;
	}
	
	/**
	 * Sends the approval notifications for one level. Approval ids come from the request input,
	 * and the notification template comes from the input's "approval" object. The send and its
	 * writes are committed in one transaction, and only after that does the module listener's
	 * postDB receive the org-role names collected during resolution.
	 */
	public void handleSendForRecommendation(MLAModuleHandler mlaModuleHandler, MLAModuleListener  mlaModuleListener, APIRequest apiRequest, Long approvalLevelId, String module, Long moduleId) throws Exception {
		
		Long[] ids = apiRequest.inputData.getEntityIDs();
		// A request that names a single entity is wrapped into a one-element id array.
		if(ids == null && apiRequest.inputData.getEntityId() != null){
			ids = new Long[] {apiRequest.inputData.getEntityId()};
		}
		
		List<Long> approvalIds = new ArrayList<Long>();
		// With no ids at all the list stays empty. sendForRecommendation and
		// resolveOrgRolesToApprovers both treat an empty list as "every approval on the level".
		if(ids != null) {
			Collections.addAll(approvalIds, ids);
		}
		JSONObject inputJSON = apiRequest.inputData.getInputJSON();
		JSONObject notification;
		if(inputJSON != null){
			notification = inputJSON.getJSONObject("approval");
		}else{
			// Without an input JSON, the first bean object in the input supplies the "approval"
			// template. Any further beans are not read.
			notification = apiRequest.inputData.getBeanObjectArrayInInput()[0].getJSONObject("approval");
		}
		// Declared outside the lambda so that doSendForRecommendation can fill it inside the
		// transaction and postDB can read it after the commit.
		Map<String,List<String>> unresolvedRoles = new HashMap<String,List<String>>();
		SDTxHandler.runInTransaction(() -> {
			DataObject dObj = doSendForRecommendation(apiRequest, approvalIds, approvalLevelId, moduleId, notification, module, unresolvedRoles, mlaModuleListener, mlaModuleHandler);
			// A null DataObject means sendForRecommendation returned early because the approver
			// list was empty, so there is nothing to save.
			if (dObj != null) {
				DataAccessUtil.getInstance().update(dObj);
			}
		});
        
		// Runs after the transaction has finished, so the post step follows only a send that
		// completed without throwing.
		mlaModuleListener.postDB(apiRequest, approvalIds, approvalLevelId, moduleId, apiRequest.userId, module, apiRequest.convenienceOperationName, unresolvedRoles);
	}
	
	/**
	 * Prepares a send in a fixed order. It reads the level with its approvals, resolves org roles
	 * to approvers, caches the backup-approver map, asks the module listener for the approver
	 * list, runs preDB, and then sends. takeApprovalLevelAction also calls it to notify the next
	 * level. It returns the history DataObject that the caller must save.
	 */
	private DataObject doSendForRecommendation(APIRequest apiRequest, List<Long> approvalIds, Long approvalLevelId, Long moduleId, JSONObject notification, String module, Map<String,List<String>> unresolvedRoles, MLAModuleListener mlaModuleListener, MLAModuleHandler mlaModuleHandler) throws Exception{
		JSONObject levelJSON = MultiLevelApprovalUtil.getInstance().getApprovalLevelWithApprovalsAPI(moduleId, module, approvalLevelId, apiRequest);
		
		// Resolution is skipped only when the thread-local flag is exactly Boolean.TRUE. If the
		// flag is absent or holds any other value, roles are resolved and the unresolved map stays
		// empty.
		if(!Boolean.TRUE.equals(MDHThreadLocal.getAdditionalInfo("SKIP_RESOLVE_ORG_ROLES"))) {
			// resolveOrgRolesToApprovers writes the resolved approvers into levelJSON's
			// "approvals", so the sending step below addresses them.
			unresolvedRoles.putAll(resolveOrgRolesToApprovers(apiRequest, approvalIds, approvalLevelId, module, moduleId, levelJSON, mlaModuleListener));
		}
		HashMap approverToBackupApproverMap = BackupApproverUtil.getInstance().getApproverToBackupApproverMapAPI(apiRequest, null);
		// Must be set before sendForRecommendation runs, because that method reads the map back
		// from this transient key and checks each approver against it.
		apiRequest.setTransientValue("APPROVER_TO_BACKUP_APPROVER_MAP", approverToBackupApproverMap);
		
		// The returned list holds approval ids. A null list lets every selected approval through,
		// while an empty list makes sendForRecommendation return null without sending anything.
		List<Long> approverList = mlaModuleListener.approverListForRecommendation(apiRequest, approvalIds, approvalLevelId, moduleId, apiRequest.userId, module, apiRequest.convenienceOperationName);
		mlaModuleListener.preDB(apiRequest, approvalIds, approvalLevelId, moduleId, apiRequest.userId, module, apiRequest.convenienceOperationName);
		return sendForRecommendation(apiRequest, approvalIds , approvalLevelId, moduleId, apiRequest.userId, notification, module, approverList, levelJSON, unresolvedRoles, mlaModuleListener, mlaModuleHandler);
	}
	
	/**
	 * Records one approver's action with status statusId on a single approval. The pre hook, the
	 * approval update and its history and reminder writes commit together. After that come the
	 * post hooks, handler and original-approver notifications, a possible move of the level back
	 * to pending, and the next level's notification step. Comments come from optString, so a
	 * missing value becomes an empty string.
	 */
	public void handleApprovalActions(MLAModuleHandler mlaModuleHandler, MLAModuleListener mlaModuleListener, APIRequest apiRequest, Long moduleId, String module, Long approvalLevelId, JSONObject approvalLevel, JSONObject approval, JSONArray approvals, Long approvalId, Long statusId) throws Exception {
		String comments = apiRequest.inputData.getInputJSON().getJSONObject("approval").optString("comments");
		Long userId = apiRequest.userId;
		// Reset before the transaction. handleAutoApprovalLevelAction, reached through
		// takeApprovalAction, sets it to true when the whole level was approved or denied.
		apiRequest.setTransientValue("postApprovalLevelAction", false);
		// The list of DataObjects may contain nulls, which are skipped. Every non-null entry is
		// saved inside the same transaction as the approval update.
		SDTxHandler.runInTransaction(() -> {
			mlaModuleListener.preApprovalAction(apiRequest, comments, approvalId, moduleId, userId, module,approvalLevel, statusId);
			ArrayList<DataObject> DObjs = takeApprovalAction(apiRequest, comments, approvalId, moduleId, userId, module, approvalLevel, approvals, statusId, approvalLevelId, mlaModuleHandler, mlaModuleListener);
			for (DataObject dObj : DObjs) {
				if (dObj != null) {
					ResourcesUtil.getInstance().update(dObj);
				}
			}
		});
		
		mlaModuleListener.postApprovalAction(apiRequest, comments, approvalId, moduleId, userId, module, approvalLevel, statusId);
		// The cast to primitive boolean relies on the value set earlier in this method, which
		// handleAutoApprovalLevelAction may have overwritten.
		boolean isPostApprovalLevelAction = (boolean)apiRequest.getTransientValue("postApprovalLevelAction");
		
		// The level's post hook runs here, after the commit. takeApprovalAction set
		// "postApprovalActionTaken" to "false", which kept handleAutoApprovalLevelAction from
		// running the hook inside the transaction.
		if(isPostApprovalLevelAction){
			mlaModuleListener.postApprovalLevelAction(apiRequest, apiRequest.convenienceOperationName, comments, userId, moduleId, module, statusId);
			apiRequest.setTransientValue("postApprovalLevelAction", false);
		}
		mlaModuleHandler.notifyApprovalAction(moduleId,approvalLevel,approvalId);
		
		// When the approval was held on behalf of another user, that original approver is
		// notified. The last flag is true only when this action approved.
		if(approval.has("obo_approver") && approval.optJSONObject("obo_approver")!=null){
			Long orgApprId = approval.optJSONObject("obo_approver").getLong("id");
			BackupApproverUtil.getInstance().notifyOriginalApprover(orgApprId, userId, module, moduleId, true, statusId.equals(MultiLevelApprovalUtil.approved));
		}
		
		// The approval JSON is the copy from before this action, so this is the status the
		// approval held before the action.
		Long approval_old_status = approval.getJSONObject("status").getLong("id");
		JSONObject new_approvalLevel    = MultiLevelApprovalUtil.getInstance().getApprovalLevelPartialData(moduleId, module, approvalLevelId, apiRequest);
		Long level_new_status = new_approvalLevel.getJSONObject("status").getLong("id");
		// Answering a clarification: when the level is still in clarification and the count of
		// approvals in clarification is now zero, the level goes back to pending. If the count is
		// one, for example, the level stays in clarification until that last approval is answered.
		if(MultiLevelApprovalUtil.pending_clarification.equals(level_new_status) && MultiLevelApprovalUtil.pending_clarification.equals(approval_old_status)){
			int pending_clarif_appr_count = MultiLevelApprovalUtil.getInstance().getPendingClarificationApprovalCount(module, moduleId, approvalLevelId, apiRequest);
			if(pending_clarif_appr_count == 0){
				MultiLevelApprovalUtil.getInstance().changeLevelStatusToPending(module, moduleId, approvalLevelId, null, null);
			}
		}
		
		// Set by takeApprovalLevelAction when approving a level triggered the next level's send.
		// The next level's postDB then runs as the system user with the "send_notification"
		// operation. The flag is cleared afterwards so this step runs only once per request.
		Boolean ispostSendForRecommendation = (Boolean) apiRequest.getTransientValue("postSendForRecommendation");
		if (ispostSendForRecommendation != null && ispostSendForRecommendation) {
			// The next level is recomputed from the "stageid" transient and the current level id
			// instead of being read from "nextLevelId".
			Long nextLevelId = MultiLevelApprovalUtil.getInstance().getNextLevelIdAPI(
					moduleId, module, (Long) apiRequest.getTransientValue("stageid"), apiRequest, approvalLevelId);
			mlaModuleListener.postDB(apiRequest, null, nextLevelId, moduleId, ServiceDeskUtil.getInstance().getSystemUser(),
					module, "send_notification", null);
			apiRequest.setTransientValue("postSendForRecommendation", false);
		}
	}
	
	
	/**
	 * Records an action on the whole level. Comments are read with getString, so input without
	 * "approval_level.comments" throws before any work starts. The pre hook and the writes share a
	 * transaction, the post hook follows the commit, and then the same next-level notification
	 * step as in handleApprovalActions runs.
	 */
	public void handleApprovalLevelActions(MLAModuleHandler mlaModuleHandler, MLAModuleListener mlaModuleListener, APIRequest apiRequest, Long moduleId, String module, Long approvalLevelId, String convenienceOperation, JSONObject approvalLevel, Long statusId) throws Exception {
		String comments = apiRequest.inputData.getInputJSON().getJSONObject("approval_level").getString("comments");
		Long userId = apiRequest.userId;
		SDTxHandler.runInTransaction(() -> {
			mlaModuleListener.preApprovalLevelAction(apiRequest, convenienceOperation, comments, userId, moduleId, module, statusId);
			ArrayList<DataObject> addDOs = takeApprovalLevelAction(apiRequest, comments, approvalLevelId, userId, approvalLevel, moduleId, module, statusId);
			for (DataObject dObj : addDOs) {
				if (dObj != null) {
					ResourcesUtil.getInstance().update(dObj);
				}
			}
		});
		mlaModuleListener.postApprovalLevelAction(apiRequest, convenienceOperation, comments, userId, moduleId, module, statusId);
		
		// Same next-level follow-up as in handleApprovalActions. The flag is present only when
		// takeApprovalLevelAction sent the next level during this request.
		Boolean ispostSendForRecommendation = (Boolean) apiRequest.getTransientValue("postSendForRecommendation");
		if (ispostSendForRecommendation != null && ispostSendForRecommendation) {
			Long nextLevelId = MultiLevelApprovalUtil.getInstance().getNextLevelIdAPI(
					moduleId, module, (Long) apiRequest.getTransientValue("stageid"), apiRequest, approvalLevelId);
			mlaModuleListener.postDB(apiRequest, null, nextLevelId, moduleId, ServiceDeskUtil.getInstance().getSystemUser(),
					module, "send_notification", null);
			apiRequest.setTransientValue("postSendForRecommendation", false);
		}
	}
	
	/**
	 * The pre hook, the reset of every level and approval, and the save of the returned DataObject
	 * all commit together. The post hook runs only after the commit.
	 */
	public void handleResetLevels(MLAModuleHandler mlaModuleHandler, MLAModuleListener mlaModuleListener, APIRequest apiRequest, Long moduleId, String module) throws Exception {
		SDTxHandler.runInTransaction(() -> {
			mlaModuleListener.preResetLevels(apiRequest, module, moduleId);
			DataObject dObj = resetLevelStatus(apiRequest, module, moduleId);
			ResourcesUtil.getInstance().update(dObj);
		});
		mlaModuleListener.postResetLevels(apiRequest, module, moduleId);
	}
	
	/**
	 * For each selected approval that has an approver object, the method picks the recipient (a
	 * backup or an on-behalf approver when one applies), sends a notification, and then updates
	 * the approval to pending with a new key, the sender and the send time. It also adds history,
	 * message-id and reminder records. Afterwards it updates the level's status or its action
	 * fields and puts the per-approver outcomes into the request's response data. The returned
	 * DataObject holds the history and message-id rows for the caller to save.
	 */
	@SuppressWarnings({ "incomplete-switch", "unused" })
	private DataObject sendForRecommendation(final APIRequest apiRequest, final List<Long> approvalIdsList, final Long levelId, Long moduleId, final Long userId, final JSONObject inputJson, final String module, final List<Long> approverList, JSONObject levelJSON, Map<String,List<String>> unresolvedRoles, MLAModuleListener mlaModuleListener, MLAModuleHandler mlaModuleHandler) throws Exception {
		// A non-null but empty approver list means nothing is to be sent, so null is returned and
		// callers skip the save. A null list is treated as no filter.
		if(approverList!=null && approverList.isEmpty()){
			return null;
		}
		// Keyed by approver id. Each value is a JSON object holding the backup approver's "id" and
		// "name".
		HashMap<Long,JSONObject> approverToBackupApproverMap = (HashMap)apiRequest.getTransientValue("APPROVER_TO_BACKUP_APPROVER_MAP");
		// One timestamp is shared by every approval in this send. It is used for sent_on, all
		// history rows and the reminder times.
		Long currentTime = System.currentTimeMillis();
		
		AeSdpBridgeInterface sdpBridge = null;
		// The bridge is created by reflection only when isServiceDeskBuild is true. In other
		// builds it stays null, and the uses of it below also check the build type first.
		if(ServiceDeskUtil.getInstance().isServiceDeskBuild()){
			sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
		}
		// Base URL of the level, for example "<module path>/42/approval_levels/7". Each approval's
		// update URL appends "/approvals/{id}" to it.
		String url = Entity.getByName(module).getPath() + "/" +moduleId+"/approval_levels/"+levelId;
		
		JSONArray approvalJSONArray = levelJSON.getJSONArray("approvals");
		EntityOrRelationshipResponse entityResponse = apiRequest.er;
		JSONObject responseJson = new JSONObject();
		// These three arrays, together with the org-role lists, make up the response data that is
		// set on apiRequest.er at the end.
		JSONArray emptyMailArray = new JSONArray();
		JSONArray mailSentFailedArray = new JSONArray();
		JSONArray mailSentSuccessArray = new JSONArray();
		
		DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
		Row historyRow;
		// notificationId and notificationModule record the first sent notification that came back
		// with attachments. Later approvers' notifications copy their attachments from it instead
		// of from the module record.
		long notificationId = 0;
		String notificationModule = "notification";
		ArrayList<Long> approvedORRejectedApprovals = new ArrayList<Long>();
		ArrayList<Long> pendingClarificationApprovals = new ArrayList<Long>();
		for (int i = 0; i < approvalJSONArray.length(); i++) {
			JSONObject approvalJSON = approvalJSONArray.getJSONObject(i);
			Long currentStatus = approvalJSON.getJSONObject("status").getLong("id");
			
			// Approvals whose "approver" is not a JSON object, such as org-role approvals still
			// without a user, are skipped entirely.
			if(approvalJSON.get("approver") instanceof JSONObject){
			boolean isSubmit = false;
			String messageId = null;
			Long approverId = null;
			Long approvalId = null;
			Long oboApproverId = null;
			String key = null;
			String email = null;
			String approverName = null;
			String originalApproverName = "";
			Long backupApproverId = null;
				
			approverId = approvalJSON.getJSONObject("approver").getLong("id");
			approverName = approvalJSON.getJSONObject("approver").get("name").toString();
			approvalId = approvalJSON.getLong("id");
			// This check runs before the id and approver filters, so a clarification on an
			// approval that is not being sent still counts toward the level status chosen after
			// the loop.
			if(currentStatus.equals(MultiLevelApprovalUtil.pending_clarification)){
				pendingClarificationApprovals.add(approvalId); // Keeps the level in pending clarification after sending.
			}
			// An empty id list selects every approval. When approverList is non-null, it must also
			// contain the approval id.
			if(approvalIdsList.contains(approvalId) || approvalIdsList.isEmpty()){
			if(approverList==null || approverList.contains(approvalId)){
			// A deleted approval on a first send throws error 4201, which aborts the whole send
			// and its transaction. On a resend, the approval is skipped silently only when the
			// module listener says to ignore deleted approvals.
			if (approvalJSON.getBoolean("deleted")) {
				
				// In org.json, JSONObject.NULL.equals(null) is true, so this is true only when
				// "sent_on" is present and holds a real value.
				boolean isResend = approvalJSON.has("sent_on") && (!approvalJSON.isNull("sent_on") || !approvalJSON.get("sent_on").equals(null));
				if(!isResend || (isResend && !mlaModuleListener.ignoreApprovalDeletedExceptionForResend())) {
					throw new SDPAPIException("api.mla.common.approval.deleted", 4201,"approval");
				}
				else {
					continue;
				}
			}
			// Kept so that later code can tell whether the mail went to someone other than the
			// stored approver.
			Long oldApproverId = approverId;
				
				if(approvalJSON.has("obo_approver") && approvalJSON.optJSONObject("obo_approver") != null){
					oboApproverId = approvalJSON.optJSONObject("obo_approver").getLong("id");
				}
				
				// No on-behalf approver yet: when the approver has a backup, the backup becomes
				// the recipient and the approver becomes the on-behalf approver. For example,
				// approver 10 with backup 20 gives approverId 20 and oboApproverId 10, under the
				// backup's name.
				if(oboApproverId == null) {
					backupApproverId = approverToBackupApproverMap.containsKey(approverId) ? approverToBackupApproverMap.get(approverId).optLong("id") : null;
					if(backupApproverId != null) { // Backup Approver
							oboApproverId = approverId;
							approverId = backupApproverId;
							approverName = approverToBackupApproverMap.get(oboApproverId).optString("name");
					}
				}
				else {
					// The approval already has an on-behalf approver, so the backup check applies
					// to that person. Without a backup, that person becomes the recipient and
					// oboApproverId is cleared.
					backupApproverId = approverToBackupApproverMap.containsKey(oboApproverId) ? approverToBackupApproverMap.get(oboApproverId).optLong("id") : null; // Check Backup Approver for OBO Approver
						if(backupApproverId != null) {
							approverId = backupApproverId;
							approverName = approverToBackupApproverMap.get(oboApproverId).optString("name");
						}
						else {
							approverId = oboApproverId; // If no backup - Send notification to OBO Approver
							oboApproverId = null;
							approverName = ServiceDeskUtil.getInstance().getUserName(approverId);
						}
				}
				// The original approver's name is filled only when the mail is sent on someone's
				// behalf. Otherwise it stays empty and $OriginalApprover is replaced with an empty
				// string.
				if(oboApproverId != null) {
					originalApproverName = ServiceDeskUtil.getInstance().getUserName(oboApproverId);
				}
				email = ServiceDeskUtil.getInstance().getUserEMailID(approverId);
				// For a blank or missing email, the name is recorded in the empty-email list.
				// Unless the module listener ignores notification failures, the approval is
				// skipped and gets no update. When failures are ignored, processing continues with
				// the blank email.
				if(email==null || email.trim().equals("")){
					emptyMailArray.put(approverName);
					if(mlaModuleListener.ignoreNotificationFailure(null)){
						
					}
					else {
						continue;
					}
				}
				// An existing key is reused. A missing key, the string "null" or an empty key is
				// replaced by a random UUID, which is stored on the approval in the update below.
				key = (approvalJSON.has("key")) ? approvalJSON.optString("key") : null;
				if(key==null || key.equals("null") || "".equals(key)){
					key = UUID.randomUUID().toString();
				}
				
				try {
					// Re-parsing the string makes a deep copy, so the edits made for one approver
					// do not leak into the shared template used for the next.
					String inputJsonString = inputJson.toString();
					JSONObject notificationForSingleUser = new JSONObject(inputJsonString);
					JSONObject notification = notificationForSingleUser.getJSONObject("notification");
					// When the acting user is the system user, that id is also written as "fromID"
					// on the copy.
					if(ServiceDeskUtil.getInstance().getSystemUser().equals(userId)){
						notificationForSingleUser.put("fromID", userId);
					}
					String notifyType = mlaModuleListener.getNotificationType(module);
					notification.put("type", notifyType.toLowerCase());
					String description = notification.getString("description");
					String approvalReplyInfo = mlaModuleListener.getApprovalReplyInfo();
					// Names are HTML-encoded before substitution. The reply info goes through
					// Matcher.quoteReplacement because replaceAll would otherwise read any $ or
					// backslash in it as group references.
					description = description.replaceAll("\\$ApproverName", APIFrameworkUtil.encodeHTML(approverName));
					description = description.replaceAll("\\$OriginalApprover", APIFrameworkUtil.encodeHTML(originalApproverName));
					// The $ApprovalEmailAction placeholder gets the listener's reply info only
					// when the bridge reports the feature as enabled. Otherwise the placeholder is
					// removed.
					if (ServiceDeskUtil.getInstance().isServiceDeskBuild() && Boolean.valueOf(sdpBridge.isZiaApprovalEnabled())) {
						description = description.replaceAll("\\$ApprovalEmailAction", Matcher.quoteReplacement(approvalReplyInfo));
					} else {
						description = description.replaceAll("\\$ApprovalEmailAction", "");
					}

					if (ServiceDeskUtil.getInstance().isServiceDeskBuild() && "request".equalsIgnoreCase(module) && sdpBridge!=null) {
						description = description.replaceAll("\\$ZiaParserInfo", Matcher.quoteReplacement(sdpBridge.getZiaParserInfoContentForDollarVariable(true)));
					}
				
				// The handler returns two versions of the description. descs[0] goes out as the
				// mail text ("mail_desc_appvl_link" or the URL-encoded "description"), and
				// descs[1] is stored as "description" or "db_description".
				String descs[] = mlaModuleHandler.replaceApprovalLink(description, moduleId, key, approverId, levelJSON, approvalId);
					
					// When the module entity has a "notifications" field, the notification is
					// added through the add API on that field's referenced entity. Otherwise it is
					// persisted directly through NotificationFactory.
					Field field = Entity.getByName(module).getFieldByName("notifications");
					String notification_entity = null;
					
					if(field != null){
						notification_entity = field.getRefEntityName();
					}
					else{
						notification_entity = "notification";
					}
					if (field != null) {
						// The add API takes "to" as an array of objects with "email_id", here
						// holding only this approver. The title is moved to "subject".
						JSONObject to_mail = new JSONObject();
						to_mail.put("email_id", email);
						JSONArray to_email_arr = new JSONArray().put(to_mail);
						notification.put("to", to_email_arr);
						String title = notification.getString("title");
						notification.put("subject", title);				
						notification.remove("title");
						
						HashMap transientObj = new HashMap();
						transientObj.put("approval_link", true);
						transientObj.put("mail_desc_appvl_link", descs[0]);
						notification.put("description", descs[1]);

						// Attachments come from the first earlier notification that returned
						// attachments. Failing that, they come from the module record when the
						// handler allows it. Otherwise copied_from stays an empty object.
						if(notification.has("attachments") ){
							if(notification.getJSONArray("attachments").length() > 0){
								JSONObject copiedFromObj = new JSONObject();
								if(notificationId != 0){
									copiedFromObj.put("module",notificationModule);
									copiedFromObj.put("id",notificationId);
								}
								else if(mlaModuleHandler.allowCopyAttachmentsFromModule()){
									copiedFromObj.put("module",module);
									copiedFromObj.put("id",moduleId);
								}
								notification.put("copied_from", copiedFromObj);
							}
						}

						String url1 = Entity.getByName(module).getPath() + "/" +moduleId+"/"+"notifications";
						notification.put("content_type", "text/html");
						NotificationTransientObject notifyTrans=new NotificationTransientObject();
						// The transient object tells the add call to skip replacing notification
						// types and marks the mail as carrying an approval link.
						notifyTrans.setSkipReplaceNotificationTypes(true);
						transientObj.put("notification_transient_object", notifyTrans);
						// isSubmit is still false at this point.
						APIRequest notifAppiReq = SDPAPIUtil.invokeAddAPI(notification_entity, url1, notification, userId, true, false, false, false, transientObj, false, isSubmit);
						if(SDPAPIUtil.isAPICallSuccessfull(notifAppiReq)){
							JSONObject notification_response = notifAppiReq.result.getResultJSON(EntityOperation.ADD).getJSONObject("notification");
							messageId = notification_response.getString("message_id");
							// Only the first notification that returns attachments is recorded.
							// Its returned attachments are also written back into the shared
							// inputJson, so the copies made for later approvers carry the saved
							// attachment entries.
							if(notificationId == 0 && notification_response.has("attachments") ){
								notificationId = notification_response.getLong("id");
								notificationModule = notifAppiReq.entity.getName();
								JSONArray attachmentArray = notification_response.getJSONArray("attachments");
								inputJson.getJSONObject("notification").put("attachments",attachmentArray);
							}
						}
						else {
							// A failed add is logged and the approver's name is recorded. Unless
							// failures are ignored, the approval is then skipped without an
							// update.
							JSONObject notification_err_response = notifAppiReq.er.getResultJSON(EntityOperation.ADD);
							logger.log(Level.INFO, "Error while sending approval mail using v3 api ::: {0}", new Object[] { notification_err_response });
							mailSentFailedArray.put(approverName);
							if(mlaModuleListener.ignoreNotificationFailure(null)){
								
							}
							else {
								continue;
							}
						}
					} else {
						// Fallback path: the recipient is a plain email string, and the
						// description and title are URL-encoded as UTF-8. Attachments are dropped,
						// and the message id is taken from the "messageId" entry of the persist
						// result.
						JSONArray mailArray = new JSONArray();
						mailArray.put(email);
						notification.put("to", mailArray);
						notification.put("description", (URLEncoder.encode(descs[0], "UTF-8")));
						notification.put("db_description", (URLEncoder.encode(descs[1], "UTF-8")));
						String title = notification.getString("title");
						notification.put("title", (URLEncoder.encode(title, "UTF-8")));
						
						if(notification.has("attachments")){
							notification.remove("attachments");
						}
						messageId = NotificationFactory.getInstance().persistNotificationJSON(notificationForSingleUser, module, moduleId).get("messageId").toString();
					}
				
					
	
				}
				catch(Exception e) {
					// Any exception while building or sending the notification counts as a failed
					// send, with the same skip rule as the other failure paths.
					logger.log(Level.SEVERE, "Error while sending approval mail - {0}", new Object[] {e});
					mailSentFailedArray.put(approverName);
					
					if(mlaModuleListener.ignoreNotificationFailure(null)){
						
					}
					else {
						continue;
					}
				}
				// A resent approval that was already approved or denied has its comments,
				// action_by and action_taken_on cleared. Its clarification rows are deleted after
				// the loop.
				JSONObject approvalUpdateJSON = new JSONObject();
				if (currentStatus.equals(MultiLevelApprovalUtil.approved) || currentStatus.equals(MultiLevelApprovalUtil.denied)) {
					approvedORRejectedApprovals.add(approvalId);
					approvalUpdateJSON.put("comments", "");
					approvalUpdateJSON.put("action_by", "");
					approvalUpdateJSON.put("action_taken_on", "");
				}
				JSONObject approverJson = new JSONObject();
				approverJson.put("id", approverId);
				approvalUpdateJSON.put("approver", approverJson);
				// obo_approver is set only when a backup took over. Otherwise it is explicitly
				// nulled, which also clears it when an on-behalf approver became the recipient
				// directly.
				if(backupApproverId != null) {
					JSONObject oboApproverJson = new JSONObject();
					oboApproverJson.put("id", oboApproverId);
					approvalUpdateJSON.put("obo_approver", oboApproverJson);
				}
				else {
					approvalUpdateJSON.put("obo_approver", JSONObject.NULL);
				}
				approvalUpdateJSON.put("key", key);
				// An approval in pending clarification keeps its status. Every other sent approval
				// becomes pending.
				if(!currentStatus.equals(MultiLevelApprovalUtil.pending_clarification)){
					approvalUpdateJSON.put("status", new JSONObject().put("id", MultiLevelApprovalUtil.pending));
				}
				JSONObject userJson = new JSONObject();
				userJson.put("id", userId);
				approvalUpdateJSON.put("sent_by", userJson);
				approvalUpdateJSON.put("sent_on", currentTime);
				
				String approvalUrl = url + "/approvals/" + approvalId;
				HashMap transientObj = new HashMap();
				transientObj = mlaModuleHandler.getTransientObjectForApprovalInternalOperation(transientObj, apiRequest, EntityOperation.UPDATE);
				transientObj.put("approval_level", levelJSON);
				transientObj.put("from", "sendForRecommendation");
				// These values are saved so the finally block can restore them whether or not the
				// update succeeds.
				Long helpdeskId = MDHThreadLocal.getHelpdesk(); //Store Help desk id and User id
				Long threadLocaluserId = MDHThreadLocal.getUserId();
				// Update failures are logged and not rethrown, so one failing approval does not
				// stop the loop.
				try {
					if (!oldApproverId.equals(approverId)) { // The notification went to someone other than the stored approver
						transientObj.put("helpdeskId", helpdeskId); // Keep the original helpdesk and user ids in the transient object
						transientObj.put("userId", threadLocaluserId);
						MDHThreadLocal.setHelpdeskId(null); // Clear the thread-local helpdesk and user for this update
						MDHThreadLocal.setUserId(null);
					}

					APIRequest updateAPIReq = SDPAPIUtil.invokeUpdateAPI(MultiLevelApprovalUtil.getInstance().getApprovalEntityName(module), approvalId, approvalUrl, approvalUpdateJSON, userId, true, true, false, false, transientObj, false, Boolean.FALSE); // No I18N
					JSONObject result = updateAPIReq.er.getResultJSON(EntityOperation.UPDATE);
					logger.log(Level.INFO, " update approval api result :: {0}",result.optJSONObject("response_status"));
				} catch (Exception ex) {
					logger.log(Level.SEVERE, "update approval api exception", ex);
				} finally {
					//Set back the thread local value
					MDHThreadLocal.setHelpdeskId(helpdeskId);
					MDHThreadLocal.setUserId(threadLocaluserId);
				}

				
				// Clarification approvals get no history row here, because their status was not
				// changed.
				if(!currentStatus.equals(MultiLevelApprovalUtil.pending_clarification)){
					Row historyRow2 = new Row("ApprovalHistory");
					historyRow2.set("ACTION_DATE", currentTime);
					historyRow2.set("APPROVALID", approvalId);
					historyRow2.set("APPROVAL_LEVEL_ID", levelId);
					historyRow2.set("APPROVEDBY", userId);
					historyRow2.set("STATUSID", MultiLevelApprovalUtil.pending);
					dObj.addRow(historyRow2);
				}	
				
				// Links the approval to the sent message. The row is skipped in asset builds and
				// whenever no message id came back.
				if(!ServiceDeskUtil.getInstance().isAssetBuild() && messageId!=null ){
					Row approvalMessageIdRow = new Row("Approval_Messageid");
					approvalMessageIdRow.set("APPROVALID",approvalJSON.get("id"));
					approvalMessageIdRow.set("MESSAGEID", messageId);
					dObj.addRow(approvalMessageIdRow);
				}
				// The reminder DataObject is saved right here, separately from the returned dObj.
				// When reminders are enabled, the approval's reminder row is created or updated
				// with a time computed from currentTime and the record's site.
				DataObject reminderDO = MultiLevelApprovalUtil.getInstance().getApprRemindersDO(new Long[] {approvalId});
				Row reminderRow = reminderDO.getRow("ApprovalReminder", new Criteria(Column.getColumn("ApprovalReminder","APPROVALID"), approvalId, QueryConstants.EQUAL));
				if(ServiceDeskUtil.getInstance().isServiceDeskBuild() && sdpBridge.isApprovalReminderEnabled()){
					Long siteId = mlaModuleHandler.getSiteIdForEntity(moduleId);
					boolean newReminderRow=false;
					if(reminderRow==null){
						newReminderRow=true;
						reminderRow = new Row("ApprovalReminder");
					}
					reminderRow.set("APPROVALID",approvalId);
					reminderRow.set("APPR_REMIND_TIME",sdpBridge.getApprovalReminderTime(currentTime,siteId));
					if(newReminderRow){
						reminderDO.addRow(reminderRow);
					}else{
						reminderDO.updateRow(reminderRow);
					}
				}
				DataAccessUtil.getInstance().update(reminderDO);
				
				// The original approver is told that a backup received the request.
				if(backupApproverId != null) {
					BackupApproverUtil.getInstance().notifyOriginalApprover(oboApproverId, backupApproverId, module, moduleId, false, false);
				}
				// Only approvals with a message id count as successful. This count controls the
				// level update below.
				if(messageId!=null){
					mailSentSuccessArray.put(approvalId);
				}
			}
		}
		}
		}
		// Rule and status come from levelJSON as it was read before sending. The approval updates
		// made in the loop are not reflected here.
		String configuredRule = levelJSON.getJSONObject("rule").getString("value");
		Long statusId = levelJSON.getJSONObject("status").getLong("id");
		
		responseJson.put("empty_email_approvals", emptyMailArray);
		responseJson.put("mail_sent_failed_approvals", mailSentFailedArray);
		responseJson.put("mail_sent_success_approvals", mailSentSuccessArray);
		// Both entries are null when org-role resolution was skipped, because the map then stays
		// empty.
		responseJson.put("unresolved_org_roles", unresolvedRoles.get("unresolved"));
		responseJson.put("org_roles_already_resolved", unresolvedRoles.get("already_resolved"));
	
		boolean canMarkPending = mlaModuleListener.canMarkActionedLevelAsPending(moduleId, levelId, configuredRule, statusId);
		// The level is marked only when it is not in clarification and either of two cases holds.
		// In the first, it is to be sent, or denied with canMarkPending, and at least one mail
		// succeeded or failures are ignored. In the second, it is approved with canMarkPending,
		// whether or not mails succeeded.
		if(!statusId.equals(MultiLevelApprovalUtil.pending_clarification) && ((((statusId.equals(MultiLevelApprovalUtil.to_be_sent)) || (statusId.equals(MultiLevelApprovalUtil.denied) && canMarkPending)) && (mailSentSuccessArray.length()!=0 || mlaModuleListener.ignoreNotificationFailure(responseJson))) || (MultiLevelApprovalUtil.approved.equals(statusId) && canMarkPending ))){
				Long status_to_be_changed = MultiLevelApprovalUtil.pending;
				int pending_clarif_appr_count = pendingClarificationApprovals.size();
				// The level becomes pending, or pending clarification when any approval was found
				// in clarification. For example, a to-be-sent level with one successful mail and
				// no clarifications becomes pending.
				status_to_be_changed = (pending_clarif_appr_count > 0)? MultiLevelApprovalUtil.pending_clarification : status_to_be_changed;
				//Mark the approval level as pending after sending the notification.
				JSONObject approvalLevelUpdateJson = new JSONObject();
				JSONObject userJson = new JSONObject();
				userJson.put("id", userId);
				approvalLevelUpdateJson.put("action_taken_by", userJson);
				approvalLevelUpdateJson.put("action_taken_on", currentTime);
				approvalLevelUpdateJson.put("status", new JSONObject().put("id", status_to_be_changed));
				HashMap transientObj = new HashMap();
				transientObj = mlaModuleHandler.getTransientObjectForApprovalLevelInternalOperation(transientObj, apiRequest, EntityOperation.UPDATE);
				APIRequest levelUpdateRequest=SDPAPIUtil.invokeUpdateAPI(MultiLevelApprovalUtil.getInstance().getApprovalLevelEntityName(module), levelId, url, approvalLevelUpdateJson, userId, true, true, false, false, transientObj, false, Boolean.FALSE);
				logger.log(Level.INFO, " update approval status to {0}", status_to_be_changed);
				// On success, the updated level is cached under "updatedLevelJSON" for later
				// steps. A failure is only logged.
				if(SDPAPIUtil.isAPICallSuccessfull(levelUpdateRequest)){
					JSONObject updatedLevelJSON = (JSONObject)levelUpdateRequest.result.er.getData();
					apiRequest.setTransientValue("updatedLevelJSON", updatedLevelJSON);
				} else {
					logger.log(Level.INFO, " update approval status Failed : {0}", levelUpdateRequest.result.er.getResultJSON(EntityOperation.UPDATE).optJSONObject("response_status"));
				}
				// The level's history row is added to dObj, which the caller saves.
				historyRow = new Row("ApprovalHistory");
				historyRow.set("ACTION_DATE",currentTime);
				historyRow.set("APPROVAL_LEVEL_ID",levelId);
				historyRow.set("APPROVEDBY",userId);
				historyRow.set("STATUSID", status_to_be_changed);
				dObj.addRow(historyRow);
				
				
		}
		else if(mailSentSuccessArray.length()!=0 || mlaModuleListener.ignoreNotificationFailure(responseJson)){
			// Updating the approval levelJSON
			JSONObject approvalLevelUpdateJson = new JSONObject();
			// Otherwise, when something was sent or failures are ignored, only action_taken_by and
			// action_taken_on are refreshed and the level status is left alone.
			JSONObject userJson = new JSONObject();
			userJson.put("id", userId);
			approvalLevelUpdateJson.put("action_taken_by", userJson);
			approvalLevelUpdateJson.put("action_taken_on", currentTime);
			HashMap transientObj = new HashMap();
			transientObj = mlaModuleHandler.getTransientObjectForApprovalLevelInternalOperation(transientObj, apiRequest, EntityOperation.UPDATE);
			APIRequest levelUpdateRequest=SDPAPIUtil.invokeUpdateAPI(MultiLevelApprovalUtil.getInstance().getApprovalLevelEntityName(module), levelId, url, approvalLevelUpdateJson, userId, true, true, false, false, transientObj, false, Boolean.FALSE);
			if(SDPAPIUtil.isAPICallSuccessfull(levelUpdateRequest)){
				logger.log(Level.INFO, "update for approval levelJSON for level {0}", levelId);
				
			}
			else {
				logger.log(Level.INFO, "update for approval levelJSON failed, Response : {0}", levelUpdateRequest.result.er.getResultJSON(EntityOperation.UPDATE).optJSONObject("response_status"));
			}
			if(SDPAPIUtil.isAPICallSuccessfull(levelUpdateRequest)){
				JSONObject updatedLevelJSON = (JSONObject)levelUpdateRequest.result.er.getData();
				apiRequest.setTransientValue("updatedLevelJSON", updatedLevelJSON);
			}
		}
		// Clarification rows of resent approvals that were approved or denied are deleted
		// directly, outside the returned DataObject.
		if(approvedORRejectedApprovals.size() > 0){
			DataAccessUtil.getInstance().delete(new Criteria(new Column("ApprovalClarification", "APPROVALID"), approvedORRejectedApprovals.toArray(), QueryConstants.IN));
		}
		// The response data is set on the request's response. The caller still has to save dObj.
		entityResponse.setData(responseJson);
		return dObj;
	}

	/**
	 * Updates the level's status, comments and actor through an internal update call, and audits
	 * it for external calls. It builds a level history row and deletes the reminders of the
	 * level's approvals. When auto-trigger is on, a level that is now approved triggers the send
	 * to the next level as the system user. It returns the history, reminder and next-level
	 * DataObjects, and the last one may be null.
	 */
	@SuppressWarnings("unused")
	private ArrayList<DataObject> takeApprovalLevelAction(final APIRequest apiRequest, final String comments, final Long levelId, final Long userId, final JSONObject approvalLevel, Long moduleId, final String module, final Long statusId) throws Exception {
		MLAModuleHandler mlaModuleHandler = (MLAModuleHandler) MultiLevelApprovalUtil.allInstances.get(module).get("approval_handler");
		MLAModuleListener  mlaModuleListener = (MLAModuleListener) MultiLevelApprovalUtil.allInstances.get(module).get("approval_listener");
		Long time = System.currentTimeMillis();
		String url = Entity.getByName(module).getPath() + "/" +moduleId+"/approval_levels/"+levelId;
		
		SDPAPIUtil.getNavigationInfo(url);
		JSONObject approvalLevelUpdateJson = new JSONObject();
		JSONObject userJson = new JSONObject();
		userJson.put("id", userId);
		approvalLevelUpdateJson.put("action_taken_by", userJson);
		approvalLevelUpdateJson.put("action_taken_on", time);
		approvalLevelUpdateJson.put("comments", comments);
		approvalLevelUpdateJson.put("status", new JSONObject().put("id", statusId));
		HashMap transientObj = new HashMap();
		transientObj = mlaModuleHandler.getTransientObjectForApprovalLevelInternalOperation(transientObj, apiRequest, EntityOperation.UPDATE);
		APIRequest updateReq = SDPAPIUtil.invokeUpdateAPI(MultiLevelApprovalUtil.getInstance().getApprovalLevelEntityName(module), levelId, url, approvalLevelUpdateJson, userId, true, true, false, false, transientObj, false, Boolean.FALSE);
		if(SDPAPIUtil.isAPICallSuccessfull(updateReq)) {
			// Internal calls write no user audit entry.
			if (!apiRequest.isInternalCall()) {
				JSONObject userAudit = new JSONObject();
				userAudit.put("action", apiRequest.convenienceOperationName);
				userAudit.put("module", module);
				userAudit.put("module_id", moduleId);
				userAudit.put("sub_module", "approval_level");
				userAudit.put("sub_module_id", levelId);
				UserAuditUtil.getInstance().addUserAuditLogs(userAudit, null);
			}
		logger.log(Level.INFO, "update approval level action for approvallevel id : {0}", Long.valueOf(approvalLevel.getLong("id")));
		
		} else {
			logger.log(Level.INFO, "update approval level action failed, Response : {0}", updateReq.result.er.getResultJSON(EntityOperation.UPDATE).optJSONObject("response_status"));
		}
		DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
		Row historyRow = new Row("ApprovalHistory");
		historyRow.set("ACTION_DATE",time);
		historyRow.set("APPROVAL_LEVEL_ID",levelId);
		historyRow.set("APPROVEDBY",userId);
		historyRow.set("COMMENTS",comments);
		historyRow.set("STATUSID",statusId);
		dObj.addRow(historyRow);
		// removing reminders for the given approvals
		JSONArray approvalArray = approvalLevel.getJSONArray("approvals");
		// The array is as long as the full approvals list. Slots of deleted approvals are left
		// null.
		Long approvalIds[] = new Long[approvalArray.length()];
		for (int i = 0; i < approvalArray.length(); i++) {
			JSONObject approval = approvalArray.getJSONObject(i);
			if(!approval.getBoolean("deleted")){
				approvalIds[i] = approval.getLong("id");
			}
		}
		DataObject reminderDO = MultiLevelApprovalUtil.getInstance().getApprANDClarifRemindersDO(approvalIds);
		// Marks for deletion every loaded ApprovalReminder row whose REMINDER_COUNT is zero or
		// more. The deletions apply when the caller saves reminderDO.
		reminderDO.deleteRows("ApprovalReminder",new Criteria(Column.getColumn("ApprovalReminder","REMINDER_COUNT"), 0, QueryConstants.GREATER_EQUAL));
		
		// sending the next level for approval when the level is approved
		DataObject dObjNext = null;
		// The next level is sent only when the module enables auto-trigger, this action approved
		// the level, and the lookup from "stageid" finds a next level.
		if(mlaModuleListener.isAutoTriggerNeededForNextApprovalLevel()){
			Long nextLevelId = null;
			if(MultiLevelApprovalUtil.approved.equals(statusId)){
				nextLevelId = MultiLevelApprovalUtil.getInstance().getNextLevelIdAPI(moduleId, module, (Long) apiRequest.getTransientValue("stageid"), apiRequest, levelId);

				if(nextLevelId != null){
					apiRequest.setTransientValue("nextLevelId", nextLevelId);
					// The next level's notification template is built for the system user.
					JSONObject notificationContent = mlaModuleHandler.getNotificationJSON(moduleId, ServiceDeskUtil.getInstance().getSystemUser());
					JSONObject notification = new JSONObject();
					notification.put("notification", notificationContent);
					Map<String,List<String>> unresolvedRoles = new HashMap<String,List<String>>();
					Long existingUserId = apiRequest.userId;
					// userId is swapped to the system user so that doSendForRecommendation sends
					// and records as the system user. The original value is put back right after
					// the send.
					apiRequest.userId = ServiceDeskUtil.getInstance().getSystemUser();
					// For the change module, when copying is allowed, every attachment of the
					// record is attached to the notification by id.
					if(mlaModuleHandler.allowCopyAttachmentsFromModule() && module.equals("change")) {
						JSONArray attachments = new JSONArray();
						TreeMap<String, HashMap> attchList = mlaModuleHandler.getAllAttachments(moduleId);
						if(attchList != null) {
							for (Map.Entry<String, HashMap> attachmentMap : attchList.entrySet()) {
								JSONObject attachment = new JSONObject();
								attachment.put("id",Long.valueOf(attachmentMap.getKey()));
								attachments.put(attachment);
							}
							notification.getJSONObject("notification").put("attachments",attachments);
						}
					}
					// An empty id list sends to every approval on the next level.
					dObjNext = doSendForRecommendation(apiRequest, new ArrayList<Long>(), nextLevelId, moduleId, notification, module, unresolvedRoles, mlaModuleListener, mlaModuleHandler);
					// Tells the caller to run the next level's postDB after its transaction
					// commits.
					apiRequest.setTransientValue("postSendForRecommendation", true);
					apiRequest.userId = existingUserId;
				}
			}
		}		
		// Order: level history, reminder deletions, next-level history. Callers skip null entries.
		final ArrayList<DataObject> addDOs = new ArrayList<>();
		addDOs.add(dObj);
		addDOs.add(reminderDO);
		addDOs.add(dObjNext);
		return addDOs;
	}
	
	/**
	 * Updates one approval's status, comments, actor and time through an internal update call. On
	 * success it caches the returned approval under "UPDATED_APPROVAL_OBJECT" and writes a user
	 * audit entry. It then deletes the approval's reminders, builds a history row and re-evaluates
	 * the level. It returns the reminder DataObject first and the history DataObject second.
	 */
	private ArrayList<DataObject> takeApprovalAction(final APIRequest request, final String comments, final Long approvalId, Long moduleId, final Long userId, final String module, final JSONObject approvalLevel,final JSONArray approvals, final Long statusId, final Long approvalLevelId, MLAModuleHandler mlaModuleHandler, MLAModuleListener mlaModuleListener) throws Exception {
		Long time = System.currentTimeMillis();
		JSONObject actionJSON = request.inputData.getInputJSON().getJSONObject("approval");
		JSONObject approvalUpdateJSON = new JSONObject();
		JSONObject userJson = new JSONObject();
		userJson.put("id", userId);
		approvalUpdateJSON.put("action_by", userJson);
		approvalUpdateJSON.put("comments", comments);
		approvalUpdateJSON.put("action_taken_on", time);
		approvalUpdateJSON.put("status", new JSONObject().put("id", statusId));

		String approvalUrl = Entity.getByName(module).getPath() + "/" + moduleId + "/approval_levels/" + approvalLevelId + "/approvals/"+approvalId;
		SDPAPIUtil.getNavigationInfo(approvalUrl);
		HashMap transientObj = new HashMap();
		transientObj = mlaModuleHandler.getTransientObjectForApprovalInternalOperation(transientObj, request, EntityOperation.UPDATE);
		APIRequest updateRequest = SDPAPIUtil.invokeUpdateAPI(MultiLevelApprovalUtil.getInstance().getApprovalEntityName(module), approvalId, approvalUrl, approvalUpdateJSON, userId, true, true, false, false, transientObj, false, Boolean.FALSE);

		logger.log(Level.INFO, "update approval action for approval id : {0}",approvalId);

		if(SDPAPIUtil.isAPICallSuccessfull(updateRequest)) {
			// get new approval object from response
			JSONObject newApprovalJSON = updateRequest.er.getResultJSON(EntityOperation.UPDATE).optJSONObject("approval");
			request.setTransientValue("UPDATED_APPROVAL_OBJECT", newApprovalJSON);
			
			JSONObject userAudit = new JSONObject();		
			userAudit.put("action", request.convenienceOperationName);
			userAudit.put("module", module);
			userAudit.put("module_id", moduleId);
			userAudit.put("sub_module", "approval");
			userAudit.put("sub_module_id", approvalId);
			// Purchase order and purchase request audits are also tagged with mode "application".
			if(module.equals("purchase_order") || module.equals("purchase_request")) {
				userAudit.put("mode", "application");
			}
			UserAuditUtil.getInstance().addUserAuditLogs(userAudit, null);
		}
		else {
			logger.log(Level.INFO, "update approval action , Failed : {0}",updateRequest.result.er.getResultJSON(EntityOperation.UPDATE).optJSONObject("response_status"));
		}

		DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
		DataObject reminderDO = MultiLevelApprovalUtil.getInstance().getApprANDClarifRemindersDO(new Long[] {approvalId});
		reminderDO.deleteRows("ApprovalReminder",new Criteria(Column.getColumn("ApprovalReminder","REMINDER_COUNT"), 0, QueryConstants.GREATER_EQUAL));

		Row historyRow = new Row("ApprovalHistory");
		historyRow.set("ACTION_DATE",time);
		historyRow.set("APPROVALID",approvalId);
		historyRow.set("APPROVAL_LEVEL_ID",approvalLevelId);
		historyRow.set("APPROVEDBY",userId);
		historyRow.set("COMMENTS",comments);
		historyRow.set("STATUSID",statusId);

		// ACTION_MODE is set only when the input carries "approval_mode".
		if (actionJSON.keySet().contains("approval_mode")) {
			historyRow.set("ACTION_MODE", actionJSON.getString("approval_mode"));
		}

		dObj.addRow(historyRow);
		ArrayList<DataObject> addDOs = new ArrayList<>();
		addDOs.add(reminderDO);

		// Keeps handleAutoApprovalLevelAction from running postApprovalLevelAction; the caller runs it.
		request.setTransientValue("postApprovalActionTaken", "false");

		// Runs inside the caller's transaction, and any level DataObjects it produces are saved by
		// that method itself. Because "postApprovalActionTaken" is "false", the level's post hook
		// is left to handleApprovalActions.
		handleAutoApprovalLevelAction(request, comments, approvalId, moduleId, userId, module,
				approvalLevel, approvals, statusId, approvalLevelId);
		addDOs.add(dObj);
		return addDOs;
	}
	
	/**
	 * Decides whether this approval action, or a change to the level, closes the level. Modules
	 * other than change and release compare the approved percentage with the numeric rule and ask
	 * the handler for its criteria. Change and release compute the level status from all
	 * approvals. A decided level is recorded as a system-user level action and saved at once. A
	 * change or release level computed as pending is set back to pending.
	 */
	public void handleAutoApprovalLevelAction(final APIRequest apiRequest, final String comments, final Long approvalId, Long moduleId, final Long userId, final String module, JSONObject approvalLevel, final JSONArray approvals, final Long statusId, final Long approvalLevelId) throws Exception {
		MLAModuleHandler mlaModuleHandler = (MLAModuleHandler) MultiLevelApprovalUtil.allInstances.get(module).get("approval_handler");
		MLAModuleListener  mlaModuleListener = (MLAModuleListener) MultiLevelApprovalUtil.allInstances.get(module).get("approval_listener");
		String configuredRule = approvalLevel.getJSONObject("rule").getString("value");
		// For example, rule "60" gives 60, while "150" or a non-numeric rule such as "all" gives
		// -1. Any approved percentage meets -1, so the handler's criteria alone decide.
		int configuredPercent = -1;
	
		if (StringUtil.isNumeric(configuredRule)) {
			configuredPercent = Integer.parseInt(configuredRule);
			if (configuredPercent < 0 || configuredPercent > 100) {
				configuredPercent = -1;
			}
		}
		ArrayList<DataObject> DObjs = new ArrayList<DataObject>();
		// Reset here so that a true value left over from an earlier step cannot trigger the post
		// hook.
		apiRequest.setTransientValue("postApprovalLevelAction", false);
		boolean hasApprovedORRejected = false;
		Long updated_status = null;
		if(!module.equals("change") && !module.equals("release")) {
			float approvedPercent = MultiLevelApprovalUtil.getInstance().getApprovedPercent(approvals, statusId, approvalId);
			// The approved percentage is computed with this action's status applied to approvalId,
			// and the handler's criteria must also agree.
			if (approvedPercent >= configuredPercent && mlaModuleHandler.autoApproveLevelCriteria(apiRequest, "approve", approvalLevelId, userId, moduleId, module, statusId, approvalLevel, configuredRule)) {
				updated_status = MultiLevelApprovalUtil.approved;
				Long systemUser = ServiceDeskUtil.getInstance().getSystemUser();
				String levelAutoApproveMsg = mlaModuleListener.getLevelAutoApproveMsg(apiRequest);
				
				// The pre hook receives the acting user, but the level action is recorded as the
				// system user with the auto-approve message as its comment.
				mlaModuleListener.preApprovalLevelAction(apiRequest, apiRequest.convenienceOperationName, comments, userId, moduleId,module,updated_status);
				DObjs = takeApprovalLevelAction(apiRequest, levelAutoApproveMsg, approvalLevelId, systemUser, approvalLevel, moduleId, module, updated_status);
				apiRequest.setTransientValue("postApprovalLevelAction", true);
				hasApprovedORRejected = true;
			}
		}
		else{
			// For change and release the level must be an ApprovalLevelBean. Its status is read
			// before the in-memory edit so it can be compared with the result afterwards.
			ApprovalLevelBean approvalLevelBean = (ApprovalLevelBean) approvalLevel;
			Long current_status = approvalLevelBean.getStatus();
			// With an approval id, that approval's status is changed in memory so the calculation
			// already counts this action before anything is re-read.
			if (approvalId != null) {
				JSONArray approvals1 = approvalLevelBean.optJSONArray("approvals");
				int approvalsLength = approvals.length();
				for (int i = 0; i < approvalsLength; i++) {
					JSONObject approval = approvals1.getJSONObject(i);
					if (approvalId.equals(approval.getLong("id"))) {
						JSONObject status = approval.getJSONObject("status");
						status.put("id", statusId);
						break;
					}
				}
			}
			else{
				// Without an approval id (an approval delete or a rule change), the level is read
				// again from storage.
				approvalLevel = MultiLevelApprovalUtil.getInstance().getApprovalLevelWithApprovalsAPI(moduleId, module, approvalLevelId, apiRequest);
			}
			
			// Only a change to approved or denied closes the level. For example, a pending level
			// with rule "anyone" whose approval has just been approved computes as approved and
			// gets the auto-approve message.
			updated_status = getCalculatedApprovalLevelStatus(approvalLevelId, (EntityBeanObject)approvalLevel);
			if(!current_status.equals(updated_status)){
				if( (updated_status.equals(MultiLevelApprovalUtil.approved) || updated_status.equals(MultiLevelApprovalUtil.denied)) ){
					Long systemUser = ServiceDeskUtil.getInstance().getSystemUser();
					String levelAutoApproveMsg = (updated_status.equals(MultiLevelApprovalUtil.approved))? mlaModuleListener.getLevelAutoApproveMsg(apiRequest) : mlaModuleListener.getLevelAutoRejectMsg(apiRequest);
					
					mlaModuleListener.preApprovalLevelAction(apiRequest, apiRequest.convenienceOperationName, comments, userId, moduleId,module,updated_status);
					DObjs = takeApprovalLevelAction(apiRequest, levelAutoApproveMsg, approvalLevelId, systemUser, approvalLevel, moduleId, module, updated_status);
					apiRequest.setTransientValue("postApprovalLevelAction", true);
					hasApprovedORRejected = true;
				}
			}
		}
		// The DataObjects are saved here, inside whatever transaction the caller has open.
		if(hasApprovedORRejected){
			Iterator<DataObject> itr = DObjs.iterator();
			while (itr.hasNext()) {
				DataObject dObj = itr.next();
				if (dObj != null) {
					ResourcesUtil.getInstance().update(dObj);
				}
			}
			boolean isPostApprovalLevelAction = (boolean)apiRequest.getTransientValue("postApprovalLevelAction");
			// The post hook is skipped when takeApprovalAction set "postApprovalActionTaken" to
			// "false". In that case the caller runs the hook after its commit.
			if(isPostApprovalLevelAction && !"false".equals(apiRequest.getTransientValue("postApprovalActionTaken"))){
				mlaModuleListener.postApprovalLevelAction(apiRequest, apiRequest.convenienceOperationName, comments, userId, moduleId, module, statusId);
				apiRequest.setTransientValue("postApprovalLevelAction", false);
			}
		}
		else if(updated_status != null && updated_status.equals(MultiLevelApprovalUtil.pending)){
			// Reached only in the change and release path, because other modules set
			// updated_status only when approving.
			MultiLevelApprovalUtil.getInstance().changeLevelStatusToPending(module, moduleId, approvalLevelId, null, null);
		}
		
	}

	
	/**
	 * Resets every level of the record, optionally limited to the stages in the "stageid"
	 * transient, together with all their approvals, to the to-be-sent status. Each reset is done
	 * through bulk update calls and gets history rows with reset comments taken from the resource
	 * bundle. The reset level ids are stored under "RESET_LEVEL_IDS" and the clarifications are
	 * deleted. The returned DataObject also carries the loaded rows, and handleResetLevels saves
	 * it.
	 */
	private DataObject resetLevelStatus(APIRequest apiRequest, String module, Long moduleId) throws Exception {
		
		// Here stageid is a string such as "[3, 5]". The first and last characters are stripped
		// and the rest is split on commas with any surrounding spaces, giving {3, 5}.
		String stageId=(String) apiRequest.getTransientValue("stageid");
		Long currentTime = System.currentTimeMillis();
		Long systemUser = ServiceDeskUtil.getInstance().getSystemUser();
		SDResourceBundle bnd = new SDResourceBundle(systemUser);
		String levelComment = bnd.getString("api.mla.common.level.reset.msg");
		String approvalComment = bnd.getString("api.mla.common.approval.reset.msg");
		Long statusId = MultiLevelApprovalUtil.to_be_sent;
		Long stageIdsArray[] = null;
		// Without stage ids, null is passed on as the stage filter.
		if(stageId!=null){
			List<String> stageIds = Arrays.asList(stageId.substring(1, stageId.length()-1).split("\\s*,\\s*"));
			  stageIdsArray = new Long [stageIds.size()];
			for(int i=0;i<stageIds.size();i++){
				stageIdsArray[i] = Long.parseLong(stageIds.get(i));
			}
		}
		
		// Loads ApprovalLevel and ApprovalDetails rows along with reminders. The history rows
		// below are added to this same DataObject.
		DataObject dObj = MultiLevelApprovalUtil.getInstance().getApprovalLevelWithApprovalsReminderDO(MultiLevelApprovalUtil.getInstance().getLevelIdsDerivedColumn(moduleId, module, stageIdsArray, null), true, true);
		// reseting the approvals
		JSONObject userJson = new JSONObject();
		userJson.put("id", systemUser);
		JSONObject approvalUpdateJSON = new JSONObject();
		approvalUpdateJSON.put("action_by", userJson);
		approvalUpdateJSON.put("comments", approvalComment);
		// action_taken_on is set to an empty string so the action time is cleared.
		approvalUpdateJSON.put("action_taken_on", "");
		approvalUpdateJSON.put("status", new JSONObject().put("id", statusId));

		// reseting the approval_levels
		ArrayList<Long> levelIds = new ArrayList<Long>();
		Iterator<Row> levelIter = dObj.getRows("ApprovalLevel");
		while(levelIter.hasNext()){
			Row row = levelIter.next();
			Long levelId = (Long) row.get("id");
			levelIds.add(levelId);
			
            String approvalUrl = Entity.getByName(module).getPath() + "/" +moduleId+"/approval_levels/"+levelId+"/approvals";
			
            ArrayList<Long> approvalIds = new ArrayList<Long>();
            // Selects only this level's approvals, because the bulk update URL names a single
            // level.
            Iterator<Row> iter= dObj.getRows("ApprovalDetails", new Criteria(Column.getColumn("ApprovalDetails","approval_level_id"), levelId, QueryConstants.EQUAL));
			while(iter.hasNext()){
				approvalIds.add((Long) iter.next().get("APPROVALID"));
			}
			Long idsArray[]= new Long[approvalIds.size()];
			SDPAPIUtil.invokeBulkUpdateAPI(MultiLevelApprovalUtil.getInstance().getApprovalEntityName(module), approvalIds.toArray(idsArray), approvalUrl, approvalUpdateJSON, systemUser, true, true, false, false, null, false, Boolean.FALSE);
			
			Row historyRow = new Row("ApprovalHistory");
			historyRow.set("ACTION_DATE",currentTime);
			historyRow.set("APPROVAL_LEVEL_ID",levelId);
			historyRow.set("APPROVEDBY",systemUser);
			historyRow.set("COMMENTS",levelComment);
			historyRow.set("STATUSID",statusId);
			dObj.addRow(historyRow);
		}
		
		String url = Entity.getByName(module).getPath() + "/" +moduleId+"/approval_levels";
		JSONObject approvalLevelUpdateJson = new JSONObject();
		approvalLevelUpdateJson.put("action_taken_by", userJson);
		approvalLevelUpdateJson.put("action_taken_on", currentTime);
		approvalLevelUpdateJson.put("comments", levelComment);
		approvalLevelUpdateJson.put("status", new JSONObject().put("id", statusId));
		// Because the sizes match, toArray fills this same array, which is then also stored under
		// "RESET_LEVEL_IDS".
		Long idsArray[]= new Long[levelIds.size()];
		SDPAPIUtil.invokeBulkUpdateAPI(MultiLevelApprovalUtil.getInstance().getApprovalLevelEntityName(module), levelIds.toArray(idsArray), url, approvalLevelUpdateJson, systemUser, true, true, false, false, null, false, Boolean.FALSE);
		// A second pass adds one history row per approval, across all levels, with the approval
		// reset comment.
		Iterator<Row> approvalIter = dObj.getRows("ApprovalDetails");
		while(approvalIter.hasNext()){
			Row row = approvalIter.next();
			Row historyRow = new Row("ApprovalHistory");
			historyRow.set("ACTION_DATE",currentTime);
			historyRow.set("APPROVAL_LEVEL_ID", (Long) row.get("approval_level_id"));
			historyRow.set("APPROVALID",(Long) row.get("APPROVALID"));
			historyRow.set("APPROVEDBY",systemUser);
			historyRow.set("COMMENTS",approvalComment);
			historyRow.set("STATUSID",statusId);
			dObj.addRow(historyRow);
		}
		
		apiRequest.setTransientValue("RESET_LEVEL_IDS", idsArray);
		
		MultiLevelApprovalUtil.getInstance().deleteApprovalClarifications(levelIds);
		
		return dObj;
	}

	/**
	 * For the selected approvals (all of them when approvalIds is empty) that carry an org role
	 * but no approver, each role is resolved to a user. The approval is then updated with that
	 * approver, and levelJSON's approvals are refreshed from storage. It returns the names of the
	 * roles that could not be resolved and of already assigned roles that still resolve, and
	 * caches levelJSON under "levelJSON".
	 */
	private Map<String,List<String>> resolveOrgRolesToApprovers(APIRequest apiRequest, List<Long> approvalIds, Long levelId, String module, Long moduleId, JSONObject levelJSON, MLAModuleListener  mlaModuleListener) throws Exception {
		JSONArray approvalsArray = levelJSON.getJSONArray("approvals");
		
		ArrayList<Long> orgRoleIds = new ArrayList<Long>();
		ArrayList<Long> alreadyResolvedRoles = new ArrayList<Long>();
		
		Map<Long,JSONObject> orgRoleApprovalsMap = new HashMap<Long,JSONObject>();
		int approvalsLength = approvalsArray.length();
		for(int i=0;i<approvalsLength;i++){
			JSONObject approval = approvalsArray.getJSONObject(i);
			Long approvalId = approval.getLong("id");
			Object approver = approval.get("approver");
			// Approvals outside the selection, or without an org role, are skipped. Among the
			// skipped ones, those that have both an approver and an org role are counted as
			// already resolved.
			if ( (!approvalIds.isEmpty() && !approvalIds.contains(approvalId)) || !(approval.get("org_role") instanceof JSONObject) ){
				if(approver instanceof JSONObject && approval.get("org_role") instanceof JSONObject){ // Role-based approval whose approver is already set
					alreadyResolvedRoles.add(approval.getJSONObject("org_role").getLong("id"));
				}
				continue;
			}
			if(approval.optJSONObject("approver") == null){
				orgRoleIds.add(approval.getJSONObject("org_role").getLong("id"));
				// When two approvals share a role, the map keeps the later one.
				orgRoleApprovalsMap.put(approval.getJSONObject("org_role").getLong("id"), approval);
			}
		}
		
		
		List<String> unresolvedRoles = new ArrayList<String>();
		List<String> rolesAlreadyResolved = new ArrayList<String>();
		ArrayList<Long> allApprovalRoleIds = new ArrayList<Long>();
		allApprovalRoleIds.addAll(orgRoleIds);
		allApprovalRoleIds.addAll(alreadyResolvedRoles);
		if(allApprovalRoleIds.size() > 0){
			Map<Long,String> orgRoleIdVsNameMap = RoleUtils.getInstance().getAllRoleIDVsNameMap();
			// Resolves every collected role at once, using the user and queue supplied by the
			// module listener.
			Map<Long,Long> roleVsUser = getUserIdforOrgRole(allApprovalRoleIds, mlaModuleListener.getUserIdForOrgRoles(apiRequest, module, moduleId, levelJSON), mlaModuleListener.getQueueIdForOrgRoles(apiRequest, module, moduleId));
			// An already assigned role is reported only if it still resolves to a user now.
			for(Long orgRoleId:alreadyResolvedRoles) {
				if(roleVsUser.containsKey(orgRoleId)){
					rolesAlreadyResolved.add(orgRoleIdVsNameMap.get(orgRoleId));
				}
			}
			// approvalsArray is reused to hold only the approvals that gain an approver.
			approvalsArray = new JSONArray();
			for(Long orgRoleId:orgRoleIds) {
				if(roleVsUser.containsKey(orgRoleId)){
					JSONObject approvalJson =  orgRoleApprovalsMap.get(orgRoleId);
					JSONObject approverJson = new JSONObject();
					Long approverId = roleVsUser.get(orgRoleId);
					approverJson.put("id",approverId);
					approvalJson.put("approver",approverJson);
					// The approver's email address is added to the update JSON along with the
					// approver.
					approvalJson.put("email",ServiceDeskUtil.getInstance().getUserEMailID(approverId));
					approvalsArray.put(approvalJson);
				}
				else {
					unresolvedRoles.add(orgRoleIdVsNameMap.get(orgRoleId));
				}
			}
			if(!approvalsArray.isEmpty()){
				for(int index=0; index<approvalsArray.length(); index++){
					JSONObject approvalUpdateJSON = (JSONObject)approvalsArray.get(index);
					Long approvalId = approvalUpdateJSON.getLong("id");
					String approvalsUrl = Entity.getByName(module).getPath() + "/" +moduleId+"/approval_levels/"+levelId+"/approvals/"+approvalId;
					HashMap transientObj = new HashMap();
					MLAModuleHandler mlaModuleHandler = (MLAModuleHandler) MultiLevelApprovalUtil.allInstances.get(module).get("approval_handler");
					transientObj = mlaModuleHandler.getTransientObjectForApprovalInternalOperation(transientObj, apiRequest, EntityOperation.UPDATE);
					APIRequest updateReq = SDPAPIUtil.invokeUpdateAPI(MultiLevelApprovalUtil.getInstance().getApprovalEntityName(module), approvalId, approvalsUrl, approvalUpdateJSON, apiRequest.userId, true, true, false, false, transientObj, false, Boolean.FALSE);
					if(SDPAPIUtil.isAPICallSuccessfull(updateReq)) {
						logger.log(Level.INFO, "update resolve for orgroles to approvers for approvalID : {0}",approvalId);
					}
					else {
						logger.log(Level.INFO, "update resolve for orgroles to approvers failed, Response : {0}",updateReq.result.er.getResultJSON(EntityOperation.UPDATE).optJSONObject("response_status"));
					}
				}
				String url = Entity.getByName(module).getPath() + "/" +moduleId+"/approval_levels/"+levelId;
				NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(url);
				// The level is re-read so that levelJSON, which is the same object the caller
				// holds, lists the newly assigned approvers.
				JSONObject updatedLevelJSON = SDPAPIUtil.getJSONObjectForEntity("approval_level", levelId, EntityOperation.GET, null, navInfo, true, null);
				levelJSON.put("approvals", updatedLevelJSON.getJSONArray("approvals"));
			}
			if(!unresolvedRoles.isEmpty()) {
				// Users are notified with the level name and the names of roles that found no
				// user.
				mlaModuleListener.notifyUsersWhenOrgRoleNotResolved(moduleId, levelJSON.getString("name"), unresolvedRoles);
			}
		}
		Map<String,List<String>> roles = new HashMap<String,List<String>>();
		roles.put("unresolved", unresolvedRoles);
		roles.put("already_resolved", rolesAlreadyResolved);
		apiRequest.setTransientValue("levelJSON", levelJSON);
		return roles;
	}

	/**
	 * Builds the notification template through the module's handler for the grandparent entity in
	 * the navigation path. The module name comes from the "approval_module" transient. A failure
	 * is added to the response as a failure message and is not thrown.
	 */
	public APIResult getNotificationContent(APIRequest apiRequest) throws Exception {
		String module = apiRequest.getTransientValue("approval_module").toString();
		MLAModuleHandler mlaModuleHandler = (MLAModuleHandler) MultiLevelApprovalUtil.allInstances.get(module).get("approval_handler");
		
        EntityOrRelationshipResponse er       = new EntityOrRelationshipResponse("notification");
		EntityMessages em = new EntityMessages();
		Long parentEntityId = apiRequest.navigationInfo.getGrandParentInfo().getParentId();
        Long userId = apiRequest.userId;
        
        try{
        	JSONObject notificationContent =  mlaModuleHandler.getNotificationJSON(parentEntityId, userId);
			er.setData(notificationContent);
		}
		catch(Exception e){
			em.addFailure(e);
		}finally {
			er.addMessages(em);
		}
		return new APIResult(er);
	}
	

	/**
	 * Maps org role ids to one user id each, relative to userid. Role 1 uses the user's department
	 * head, role 2 the user the user reports to, and higher ids the first user RoleUtils returns
	 * for that role and queue. Roles with no user found are left out of the map.
	 */
	public HashMap getUserIdforOrgRole(ArrayList approverDesigList,Long userid, Long getQueueIdForOrgRoles) throws Exception {
		Long roleUserID;

		HashMap roleUserMp = new HashMap();
		DataObject desigListDO = MultiLevelApprovalUtil.getInstance().getOrgRoles();
		Criteria apprCrit = null;
		if (approverDesigList != null && !approverDesigList.isEmpty()) {

			apprCrit = new Criteria(Column.getColumn("OrgRoles", "ORGROLEID"), approverDesigList.toArray(),QueryConstants.IN);

		} else {

			// With a null or empty role list, the criteria select only a role with id -1.
			apprCrit = new Criteria(Column.getColumn("OrgRoles", "ORGROLEID"), -1,QueryConstants.EQUAL);
		}
		Iterator itr = desigListDO.getRows("OrgRoles", apprCrit);
		while (itr.hasNext()) {

			Row row = (Row) itr.next();
			Long orgRoleID = (Long) row.get("ORGROLEID");
			if (orgRoleID.longValue() == 1L) {
					roleUserID = UserAdminUtil.getInstance().getUserDepartmentHead(userid);
					if (roleUserID != null) {
						logger.log(Level.FINE,"Department head id::{0}",roleUserID);
						roleUserMp.put(orgRoleID, roleUserID);
					} else {
						logger.log(Level.WARNING, "ServiceApproval : No Department Head found for the user's department ");
					}
			}
			else if (orgRoleID.longValue() == 2L) {
				roleUserID = UserAdminUtil.getInstance().getReportingTo(userid);
				if (roleUserID != null) {
					logger.log(Level.FINE, "Reporting user id::{0}",roleUserID);
					roleUserMp.put(orgRoleID, roleUserID);
				}else {
					logger.log(Level.WARNING,"Reportingto : No Reporting user found for the user's department ");
				}	
			}
			else if (orgRoleID > 2L) {
				ArrayList<Long> roleUserIds = RoleUtils.getInstance().getOrgRoleUserFor(userid,orgRoleID,getQueueIdForOrgRoles);
				if (roleUserIds.size() > 0) {
					// When several users hold the role, only the first one returned is used.
					roleUserMp.put(orgRoleID, roleUserIds.get(0));
					logger.log(Level.FINE, "orgRole user for user's role: {0}",roleUserMp);
				} else {
					logger.log(Level.WARNING,"Reportingto : No orgRole user found for the user's Role ");
				}
			}
		}
		return roleUserMp;
	}
	
	/**
	 * Counts the level's non-deleted approvals by status and applies the level's rule. It returns
	 * null for a null bean. It returns the current status when no approval has been sent yet or
	 * when the rule matches none of the known forms.
	 */
	public Long getCalculatedApprovalLevelStatus(Long approvalLevelId, EntityBeanObject levelBean) throws Exception{
		if(levelBean == null){
			return null;
		}
		ApprovalLevelBean approvalLevelBean = (ApprovalLevelBean) levelBean;
		Long current_status = approvalLevelBean.getStatus();
		JSONArray approvals = approvalLevelBean.optJSONArray("approvals");
		int approvalsLength = approvals.length();
		float approvedCount = 0, rejectedCount = 0, pendingCount = 0, pendingClarificationCount = 0, toBeSentCount = 0 ;
		for (int i = 0; i < approvalsLength; i++) {
			JSONObject approval = approvals.getJSONObject(i);
			if (!approval.getBoolean("deleted")) {
				Long approval_status = approval.getJSONObject("status").getLong("id");
				if (approval_status.equals(MultiLevelApprovalUtil.approved)) {
					approvedCount++;
				}
				else if (approval_status.equals(MultiLevelApprovalUtil.denied)) {
					rejectedCount++;
				}
				else if (approval_status.equals(MultiLevelApprovalUtil.pending)) {
					pendingCount++;
				}
				else if (approval_status.equals(MultiLevelApprovalUtil.pending_clarification)) {
					pendingClarificationCount++;
				}
				else if (approval_status.equals(MultiLevelApprovalUtil.to_be_sent)) {
					toBeSentCount++;
				}
			}
		}
		// The active count leaves out to-be-sent approvals, so a count of zero means nothing has
		// been sent and the status stays as it is.
		float activeCount = approvedCount + rejectedCount + pendingCount	+ pendingClarificationCount;
		Long final_status = current_status;
		if (activeCount == 0) {
			return final_status;
		}
		Long approved = MultiLevelApprovalUtil.approved;
		Long rejected = MultiLevelApprovalUtil.denied;
		Long pending = MultiLevelApprovalUtil.pending;
		Long pending_clarification = MultiLevelApprovalUtil.pending_clarification;
		Long to_be_sent = MultiLevelApprovalUtil.to_be_sent;

		String rule = approvalLevelBean.getJSONObject("rule").getString("value");

		int percentage_rule;

		if ("all".equals(rule) || "everyone_approves".equals(rule)) {
			// "all" rule: any rejection wins, then clarification, then pending. The level is
			// approved only when every approval, including to-be-sent ones, is approved. For
			// example, 2 approved and 1 to be sent gives 3 ≠ 2, so the result is to be sent.
			activeCount = (activeCount + toBeSentCount);
			final_status = (rejectedCount > 0) ? rejected
					: (pendingClarificationCount > 0) ? pending_clarification
							: (pendingCount > 0) ? pending : ((activeCount == approvedCount) ? approved : to_be_sent);
		} else if ("anyone".equals(rule) || "anyone_approves".equals(rule)) {
			// "anyone" rule: a single approval is enough. The level is rejected only when every
			// approval, including to-be-sent ones, is rejected.
			activeCount = (activeCount + toBeSentCount);
			final_status = (approvedCount > 0) ? approved
					: (pendingClarificationCount > 0) ? pending_clarification
							: (pendingCount > 0) ? pending : ((activeCount == rejectedCount) ? rejected : to_be_sent);
		} else if ("first_response".equals(rule) || "first_response_action".equals(rule)) {
			// "first response" rule: any approval decides approved, ahead of any rejection.
			final_status = (approvedCount > 0) ? approved
					: (rejectedCount > 0) ? rejected
							: (pendingClarificationCount > 0) ? pending_clarification
									: (pendingCount > 0) ? pending : to_be_sent;
		} else if ("majority".equals(rule)) {
			// With 4 active approvals (2 approved, 1 rejected, 1 pending), 50% is not above 50.
			// The share still open or approved is (2+1)/4 = 75%, which is above 50, so the level
			// is not rejected and the result is pending.
			percentage_rule = 50;
			final_status = (approvedCount / (activeCount) * 100 > percentage_rule) ? approved
					: ((rejectedCount > 0) && ((approvedCount+pendingCount+pendingClarificationCount) / (activeCount) * 100 <= percentage_rule)) ? rejected
							: (pendingClarificationCount > 0) ? pending_clarification
									: (pendingCount > 0) ? pending : to_be_sent;
		} else if (StringUtil.isNumeric(rule)) {
			// Rule "60" with 5 active approvals of which 3 are approved gives 60% ≥ 60, so the
			// level is approved. An out-of-range number becomes -1, which any share meets.
			percentage_rule = Integer.parseInt(rule);
			if (percentage_rule < 0 || percentage_rule > 100) {
				percentage_rule = -1;
			}
			final_status = (approvedCount / (activeCount) * 100 >= percentage_rule) ? approved
					: ((rejectedCount > 0) && ((approvedCount+pendingCount+pendingClarificationCount) / (activeCount) * 100 < percentage_rule)) ? rejected
							: (pendingClarificationCount > 0) ? pending_clarification
									: (pendingCount > 0) ? pending : to_be_sent;
		}
		return final_status;
	}
	
	
}
