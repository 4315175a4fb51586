/*
 * Keeps the approval status and the approval level status in step with clarifications. Raising a
 * clarification first stores the ApprovalClarification link, then moves the approval, then moves
 * its level. Each status change is written together with an ApprovalHistory row in one update, and
 * a change to the current status writes nothing. Notifications go to whoever did not write the
 * comment: the user who sent the approval, or the approver.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.CommentBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;

import org.json.JSONObject;

/**
 * Clarifications on an approval: a clarification is a comment (an approval_clarification) tied to
 * the approval by an ApprovalClarification row. Raising one puts the approval and its level in
 * pending clarification; once none is left they go back to pending. Each step leaves an
 * ApprovalHistory row, and the other party is notified of clarifications and replies.
 */
public class ApprovalClarificationUtil
{
	/**
	 * Holds no state, so one shared instance serves all callers.
	 */
	private static final ApprovalClarificationUtil INSTANCE = new ApprovalClarificationUtil();

	public static ApprovalClarificationUtil getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Ties the clarification to the approval and puts the approval and its level in pending
	 * clarification.
	 */
	public void changeApprovalStatusToPendingClarification(String module, Long moduleId, Long levelId, Long approvalId, Long clarificationId, APIRequest apiRequest) throws Exception
	{
		DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
		Row link = new Row("ApprovalClarification");
		link.set("APPROVALID", approvalId);
		link.set("COMMENTID", clarificationId);
		// A new link starts unresolved, and IS_RESOLVED marks whether the clarification is still
		// open.
		link.set("IS_RESOLVED", Boolean.FALSE);
		dObj.addRow(link);
		DataAccessUtil.getInstance().update(dObj);
		setApprovalStatus(approvalId, levelId, MultiLevelApprovalUtil.pending_clarification, apiRequest.userId);
		changeApprovalLevelStatus(module, moduleId, levelId, MultiLevelApprovalUtil.pending_clarification, apiRequest);
	}

	/**
	 * An approval awaiting clarification goes back to pending.
	 */
	public void changeApprovalStatusToPending(String module, Long moduleId, Long levelId, Long approvalId, Long clarificationId, APIRequest apiRequest) throws Exception
	{
		setApprovalStatus(approvalId, levelId, MultiLevelApprovalUtil.pending, apiRequest.userId);
	}

	/**
	 * Moves the level between pending and pending clarification; a level in any other status (not
	 * sent, or decided) stays as it is.
	 */
	public void changeApprovalLevelStatus(String module, Long moduleId, Long levelId, Long statusId, APIRequest apiRequest) throws Exception
	{
		DataObject dObj = DataAccessUtil.getInstance().get("ApprovalLevel", new Criteria(Column.getColumn("ApprovalLevel", "id"), levelId, QueryConstants.EQUAL));
		Row row = dObj.getRow("ApprovalLevel");
		Object current = row != null ? row.get("status_id") : null;
		// A missing level row, a level already in the wanted status, or a level in a status other
		// than pending and pending clarification ends here without writing. A pending level asked
		// for pending clarification is updated.
		if (current == null || current.equals(statusId) || !(MultiLevelApprovalUtil.pending.equals(current) || MultiLevelApprovalUtil.pending_clarification.equals(current)))
		{
			return;
		}
		row.set("status_id", statusId);
		dObj.updateRow(row);
		// The level's history row carries a null approval id and only the level id, which tells it
		// apart from an approval's own history row.
		dObj.addRow(historyRow(null, levelId, statusId, apiRequest.userId));
		DataAccessUtil.getInstance().update(dObj);
	}

	private void setApprovalStatus(Long approvalId, Long levelId, Long statusId, Long userId) throws Exception
	{
		DataObject dObj = DataAccessUtil.getInstance().get("ApprovalDetails", new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalId, QueryConstants.EQUAL));
		Row row = dObj.getRow("ApprovalDetails");
		// When the status already matches, nothing is written, so repeated calls leave no
		// duplicate history rows.
		if (row == null || statusId.equals(row.get("STATUSID")))
		{
			return;
		}
		row.set("STATUSID", statusId);
		dObj.updateRow(row);
		dObj.addRow(historyRow(approvalId, levelId, statusId, userId));
		DataAccessUtil.getInstance().update(dObj);
	}

	private Row historyRow(Long approvalId, Long levelId, Long statusId, Long userId)
	{
		Row history = new Row("ApprovalHistory");
		// ACTION_DATE is the current time in epoch milliseconds; APPROVEDBY records the acting
		// user, not necessarily an approver.
		history.set("ACTION_DATE", System.currentTimeMillis());
		history.set("APPROVALID", approvalId);
		history.set("APPROVAL_LEVEL_ID", levelId);
		history.set("APPROVEDBY", userId);
		history.set("STATUSID", statusId);
		return history;
	}

	/**
	 * Notifies of a clarification or a reply: a clarification and the approver's replies go to the
	 * user who sent the approval, others' replies to the approver. The notification's type is
	 * notifyType; the comment's author is not notified of his own comment.
	 */
	public void notifyApprovalClarification(EntityBeanObject bean, String module, Long moduleId, String notifyType, JSONObject approvalJSON, JSONObject levelJSON) throws Exception
	{
		Long author = ((CommentBean) (Object) bean).getCommentOwner();
		Long recipient;
		// For a reply meant for the approver, the recipient comes from the approver object in the
		// approval JSON. For all other types, it is the SENT_BY of the ApprovalDetails row.
		if ("notify-approver-on-clarification-reply".equals(notifyType))
		{
			JSONObject approver = approvalJSON.optJSONObject("approver");
			recipient = approver != null ? approver.getLong("id") : null;
		}
		else
		{
			Row row = DataAccessUtil.getInstance().get("ApprovalDetails", new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalJSON.getLong("id"), QueryConstants.EQUAL)).getRow("ApprovalDetails");
			recipient = row != null ? (Long) row.get("SENT_BY") : null;
		}
		// No approver, no approval row, or a recipient who is the author sends nothing.
		if (recipient == null || recipient.equals(author))
		{
			return;
		}
		// Underscores in the module name become spaces, so for module a_b, id 12 and level L1 the
		// title reads "Clarification on approval of a b 12 (L1)".
		String title = "Clarification on approval of " + module.replace('_', ' ') + " " + moduleId + " (" + levelJSON.optString("name") + ")";
		NotificationFactory.getInstance().populateNotificationTable(recipient, author, title, bean.optString("content"), notifyType, null, ServiceDeskUtil.getInstance().getUserEMailID(recipient), null, null, null, module);
	}
}
