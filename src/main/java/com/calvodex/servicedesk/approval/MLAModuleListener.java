/*
 * Hooks that the shared approval listeners call for one module before and after database events,
 * sends, approver actions, level actions and resets. Most hooks are empty or return fixed
 * defaults. The ones with effect give new approvals and levels a starting status, drop cached
 * pending-approval counts so that they are counted afresh, pass the record id on to later steps
 * through a transient value, and log org roles that found no approver.
 */
package com.calvodex.servicedesk.approval;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The module's steps around the shared approval handling of ApprovalListener and
 * ApprovalClarificationListener (registered in MultiLevelApprovalUtil.allInstances as
 * "approval_listener"): the DB events of approvals, levels and clarifications, the steps before
 * and after a send, an action, a level action and a reset, and the module's answers on mails and
 * level moves. One instance serves one module.
 */
public class MLAModuleListener
{
	private static final Logger LOGGER = Logger.getLogger(MLAModuleListener.class.getName());

	/**
	 * Module name, used in the log messages and in notifyUsersWhenOrgRoleNotResolved.
	 */
	protected final String module;

	public MLAModuleListener(String module)
	{
		this.module = module;
	}

	/**
	 * A new approval or level without a status starts as to be sent.
	 */
	public void beforeDBEvent(EntityEvent event) throws Exception
	{
		// Clarifications are excluded by entity name and a status given by the caller is kept, so
		// only a new approval or level without one starts at to_be_sent.
		if (EventType.ADD.equals(event.getType()) && event.new_beanobj != null && !event.getEntity().getName().contains("clarification") && event.new_beanobj.optJSONObject("status") == null)
		{
			event.new_beanobj.put("status", new JSONObject().put("id", MultiLevelApprovalUtil.to_be_sent));
		}
	}

	/**
	 * An approval that changed changes its approver's count of pending approvals, which is
	 * counted afresh.
	 */
	public void afterDBEvent(EntityEvent event) throws Exception
	{
		// Falls back to the old bean when no new one is given, so a removed approval also reaches
		// its approver's count.
		JSONObject bean = event.new_beanobj != null ? event.new_beanobj : event.old_ro_beanobj;
		JSONObject approver = bean != null ? bean.optJSONObject("approver") : null;
		// Beans without an approver id leave the cache untouched.
		if (approver != null && approver.has("id"))
		{
			MultiLevelApprovalUtil.getInstance().dropPendingApprovalsCountCacheForUser(approver.getLong("id"));
		}
	}

	public void bulkCompletionEvent(EntityEvent event) throws Exception
	{
		// Bulk completions are only logged, at FINE level.
		LOGGER.log(Level.FINE, "Bulk {0} of {1} done", new Object[] {event.getType(), event.getEntity().getName()});
	}

	public boolean isNotificationNeededForDeleteFailure()
	{
		return true;
	}

	/**
	 * The approvals to send among those asked for; null sends them all.
	 */
	public List<Long> approverListForRecommendation(APIRequest apiRequest, List<Long> approvalIds, Long levelId, Long moduleId, Long userId, String module, String operation) throws Exception
	{
		// Returning null keeps the full list of approvalIds.
		return null;
	}

	public void preDB(APIRequest apiRequest, List<Long> approvalIds, Long levelId, Long moduleId, Long userId, String module, String operation) throws Exception
	{
		// Stored before the send, because getModuleId falls back to this transient value when the
		// path holds no registered module.
		apiRequest.setTransientValue("approval_module_id", moduleId);
	}

	/**
	 * After a send: org roles that found no approver are logged against the record.
	 */
	public void postDB(APIRequest apiRequest, List<Long> approvalIds, Long levelId, Long moduleId, Long userId, String module, String operation, Map<String, List<String>> unresolvedRoles) throws Exception
	{
		// The map may be null or lack the "unresolved" key; only a non-empty list is logged.
		if (unresolvedRoles != null && unresolvedRoles.get("unresolved") != null && !unresolvedRoles.get("unresolved").isEmpty())
		{
			LOGGER.log(Level.WARNING, "Level {0} of {1} {2}: org roles without approver {3}", new Object[] {levelId, module, moduleId, unresolvedRoles.get("unresolved")});
		}
	}

	/**
	 * No step runs before an approver's action for this module.
	 */
	public void preApprovalAction(APIRequest apiRequest, String comments, Long approvalId, Long moduleId, Long userId, String module, JSONObject approvalLevel, Long statusId) throws Exception
	{
	}

	public void postApprovalAction(APIRequest apiRequest, String comments, Long approvalId, Long moduleId, Long userId, String module, JSONObject approvalLevel, Long statusId) throws Exception
	{
		// The acting user's pending count changes with the action, so the cached count is dropped
		// and counted afresh.
		MultiLevelApprovalUtil.getInstance().dropPendingApprovalsCountCacheForUser(userId);
	}

	public void preApprovalLevelAction(APIRequest apiRequest, String operation, String comments, Long userId, Long moduleId, String module, Long statusId) throws Exception
	{
	}

	public void postApprovalLevelAction(APIRequest apiRequest, String operation, String comments, Long userId, Long moduleId, String module, Long statusId) throws Exception
	{
		// A level action is only logged, with the module, record id and new status.
		LOGGER.log(Level.INFO, "Approval level of {0} {1} now in status {2}", new Object[] {module, moduleId, statusId});
	}

	public void preResetLevels(APIRequest apiRequest, String module, Long moduleId) throws Exception
	{
	}

	public void postResetLevels(APIRequest apiRequest, String module, Long moduleId) throws Exception
	{
	}

	public boolean ignoreApprovalDeletedExceptionForResend()
	{
		return false;
	}

	/**
	 * Whether a level changes status though no approval mail went out.
	 */
	public boolean ignoreNotificationFailure(JSONObject response)
	{
		return false;
	}

	public String getNotificationType(String module)
	{
		// Gives, for example, "purchase_request_approval"; it uses the argument, not the
		// instance's module.
		return module + "_approval";
	}

	public String getApprovalReplyInfo()
	{
		// An empty string adds no reply information.
		return "";
	}

	/**
	 * Whether resending a closed level moves it back to pending.
	 */
	public boolean canMarkActionedLevelAsPending(Long moduleId, Long levelId, String rule, Long statusId) throws Exception
	{
		return false;
	}

	public boolean isAutoTriggerNeededForNextApprovalLevel()
	{
		// Returning true asks for the next level to be triggered automatically once a level
		// closes.
		return true;
	}

	public String getLevelAutoApproveMsg(APIRequest apiRequest) throws Exception
	{
		// The message is looked up by key in a bundle built for the requesting user; the reject
		// variant below works the same way.
		return new SDResourceBundle(apiRequest.userId).getString("api.mla.common.level.auto.approve.msg");
	}

	public String getLevelAutoRejectMsg(APIRequest apiRequest) throws Exception
	{
		return new SDResourceBundle(apiRequest.userId).getString("api.mla.common.level.auto.reject.msg");
	}

	/**
	 * The user whose org roles (department head, reporting to, role users) become the approvers:
	 * the one sending the level.
	 */
	public Long getUserIdForOrgRoles(APIRequest apiRequest, String module, Long moduleId, JSONObject levelJSON) throws Exception
	{
		// The org roles are those of the user making the request.
		return apiRequest.userId;
	}

	public Long getQueueIdForOrgRoles(APIRequest apiRequest, String module, Long moduleId) throws Exception
	{
		// Null: org roles are resolved without a queue.
		return null;
	}

	public void notifyUsersWhenOrgRoleNotResolved(Long moduleId, String levelName, List<String> unresolvedRoles) throws Exception
	{
		// No user is notified; the unresolved roles are only logged as a warning with the level
		// name and record.
		LOGGER.log(Level.WARNING, "Level {0} of {1} {2}: no approver for org roles {3}", new Object[] {levelName, module, moduleId, unresolvedRoles});
	}
}
