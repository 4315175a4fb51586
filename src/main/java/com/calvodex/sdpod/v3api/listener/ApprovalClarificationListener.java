/*
 * Runs after approval clarification comments are added, updated or deleted, and moves the approval
 * and its level between pending and clarification states. Both before and after events are passed
 * on to the module's MLA listener, which is looked up by module name and "approval_listener". The
 * approval ids come from request transient values set before this listener runs. On add or update
 * it may send a notification. On delete it recounts pending clarifications to restore statuses.
 * Each after event writes one user audit record and then calls the module listener.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.CommentBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.utils.ApprovalClarificationUtil;
import com.calvodex.servicedesk.approval.MLAModuleListener;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

import java.util.Map;

import org.json.JSONObject;

public class ApprovalClarificationListener implements EntityListener {

    /**
     * Has no logic of its own: the module's approval listener handles the before step.
     */
    @Override
    public void beforeDBEvent(EntityEvent entityEvent) throws Exception {

        String module = MultiLevelApprovalUtil.getInstance().getModule();

        // The module name selects a map of instances, and its "approval_listener" entry must be an
        // MLAModuleListener or the cast fails.
        MLAModuleListener mlaModuleListener = (MLAModuleListener) MultiLevelApprovalUtil.allInstances.get(module).get("approval_listener");

        mlaModuleListener.beforeDBEvent(entityEvent);
    }

    @Override
    public void afterDBEvent(EntityEvent entityEvent) throws Exception {

        APIRequest apiRequest = entityEvent.request;

        String module = MultiLevelApprovalUtil.getInstance().getModule();

        // The module, level and approval ids are read as Long from request transient values, so
        // they must be stored there as Long.
        Long moduleId = (Long) apiRequest.getTransientValue("approval_module_id");

        Long approvalLevelId = (Long) apiRequest.getTransientValue("level_id");

        Long approvalId = (Long) apiRequest.getTransientValue("approval_id");

        JSONObject userAudit = new JSONObject();

        // Stays null unless an add, update or delete branch sets it; the audit record gets a
        // sub_module_id only when it is non-null.
        Long clarificationId    = null;

        if (EventType.ADD.equals(entityEvent.getType()) || EventType.UPDATE.equals(entityEvent.getType())) {

            EntityBeanObject bean = entityEvent.new_beanobj;

            // The bean is read as a CommentBean to get its parent, its owner and its resolved
            // flag.
            CommentBean commentBean = (CommentBean) (Object) bean;

            // a comment without a parent is the clarification itself, otherwise it is a reply
            boolean isClarification = commentBean.getParentID() == null;

            clarificationId = bean.getLong("id");

            // Only adding a top-level clarification moves the approval to pending clarification;
            // replies and updates leave its status alone.
            if (EventType.ADD.equals(entityEvent.getType()) && isClarification) {

                ApprovalClarificationUtil.getInstance().changeApprovalStatusToPendingClarification(module, moduleId, approvalLevelId, approvalId, clarificationId, apiRequest);
            }

            boolean sendNotification = true;

            if (EventType.UPDATE.equals(entityEvent.getType())) {

                Map<String, FieldDiff> diff = entityEvent.differingValues;

                // An update that only toggles the resolved flag sends nothing: a diff of
                // {is_resolved} turns notification off, and {is_resolved, content} keeps it on.
                if (diff.containsKey("is_resolved") && !diff.containsKey("content")) {

                    sendNotification = false;
                }

                // Filling userAudit here makes the generic audit block below skip, so a resolve
                // toggle is logged as mark_as_resolved or mark_as_pending instead of UPDATE.
                if (diff.containsKey("is_resolved")) {

                    if (commentBean.getBoolean("is_resolved")) {

                        userAudit.put("action", "mark_as_resolved");
                    }
                    else {

                        userAudit.put("action", "mark_as_pending");
                    }

                    userAudit.put("module", module);

                    userAudit.put("module_id", moduleId);

                    userAudit.put("sub_module", "approval_clarification");

                    if (clarificationId != null) {

                        userAudit.put("sub_module_id", clarificationId);
                    }

                    userAudit.put("mode", "application");
                }
            }

            if (sendNotification) {

                JSONObject approvalJSON = MultiLevelApprovalUtil.getInstance().getApprovalJSONFromAPIRequest(apiRequest, approvalId);

                JSONObject levelJSON = approvalJSON.getJSONObject("approval_level");

                // The approver id is needed only for replies; for a clarification the notify type
                // is chosen first, so the owner is never compared with null.
                Long approverId = isClarification ? null : Long.valueOf(approvalJSON.getJSONObject("approver").getLong("id"));

                // A reply written by the approver notifies the user; a reply from anyone else
                // notifies the approver.
                String notifyType = isClarification ? "notify-clarification-add" : commentBean.getCommentOwner().equals(approverId) ? "notify-user-on-clarification-reply" : "notify-approver-on-clarification-reply";

                ApprovalClarificationUtil.getInstance().notifyApprovalClarification(bean, module, moduleId, notifyType, approvalJSON, levelJSON);
            }
        }

        if (EventType.DELETE.equals(entityEvent.getType())) {

            // On delete the clarification id is the request's entity id, because no new bean
            // exists.
            clarificationId = apiRequest.entityId;

            // When this approval has no pending clarifications left, it goes back to pending.
            int pending_clarifications = MultiLevelApprovalUtil.getInstance().getPendingClarificationCount(module, moduleId, approvalLevelId, approvalId, apiRequest);

            if (pending_clarifications == 0) {

                ApprovalClarificationUtil.getInstance().changeApprovalStatusToPending(module, moduleId, approvalLevelId, approvalId, clarificationId, apiRequest);
            }

            // This count is taken across the whole level, since no approval id is passed; when it
            // is zero, the level status also goes back to pending.
            int clarificationApprovals = MultiLevelApprovalUtil.getInstance().getPendingClarificationApprovalCount(module, moduleId, approvalLevelId, apiRequest);

            if (clarificationApprovals == 0) {

                ApprovalClarificationUtil.getInstance().changeApprovalLevelStatus(module, moduleId, approvalLevelId, MultiLevelApprovalUtil.pending, apiRequest);
            }
        }

        if (userAudit.isEmpty()) {

            // The generic audit uses the event type itself as the action.
            userAudit.put("action", entityEvent.getType());

            userAudit.put("module", module);

            userAudit.put("module_id", moduleId);

            userAudit.put("sub_module", "approval_clarification");

            if (clarificationId != null) {

                userAudit.put("sub_module_id", clarificationId);
            }

            userAudit.put("mode", "application");
        }

        UserAuditUtil.getInstance().addUserAuditLogs(userAudit, null);

        // The module listener runs last, after the status changes, notification and audit.
        MLAModuleListener mlaModuleListener = (MLAModuleListener) MultiLevelApprovalUtil.allInstances.get(module).get("approval_listener");

        mlaModuleListener.afterDBEvent(entityEvent);
    }
}
