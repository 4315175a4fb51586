/*
 * Moves a purchase request through its approval flow by updating status rows and sending mail
 * templates. updatePRStatus changes the request's status and may notify its technician;
 * sendApprovalNotification resolves an approval level, marks its approvals and the level pending,
 * and mails each approver, with details supplying the template values both use. The module name
 * given at construction is only used in the log line.
 */
package com.calvodex.servicedesk.purchase.core;

import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.CoreDB;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.purchase.form.PurchaseApprovalForm;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Status changes and approval mails of a purchase module's records (PurchaseRequest): approval
 * levels are linked to a request through PR_ApprovalLevel.
 */
public class PurchaseFactory
{
	private static final Logger logger = Logger.getLogger(PurchaseFactory.class.getName());

	private final String module;

	public PurchaseFactory(String module)
	{
		this.module = module;
	}

	/** The id of the request's approval level of that number, or null. */
	public Long getLevelId(Long requestId, Long level)
	{
		// level must not be null, since intValue is called on it; a level that is deleted or not
		// linked to this request yields null.
		return CoreDB.longValue("SELECT l.id FROM PR_ApprovalLevel p JOIN ApprovalLevel l ON l.id = p.LevelID WHERE p.EntityID = ? AND l.level = ? AND l.is_deleted IS NOT TRUE", requestId, level.intValue());
	}

	/** Sets the request's status; with mail enabled its technician is told (PROpenNotification for Open). */
	public void updatePRStatus(PurchaseApprovalForm form, String status) throws Exception
	{
		CoreDB.update("UPDATE PurchaseRequest SET STATUSID = (SELECT STATUSID FROM POStatus WHERE STATUSNAME = ?) WHERE REQUESTID = ?", status, form.getRequestId());
		// With no technician on the request, no mail is sent even for Open.
		Long technician = CoreDB.longValue("SELECT TECHNICIANID FROM PurchaseRequest WHERE REQUESTID = ?", form.getRequestId());
		if (form.isEnableMailNotify() && technician != null && "Open".equals(status))
		{
			NotificationFactory.getInstance().sendNotification("PROpenNotification", details(form.getRequestId()), technician);
		}
	}

	public void sendApprovalNotification(PurchaseApprovalForm form, String status) throws Exception
	{
		sendApprovalNotification(form, status, null);
	}

	/**
	 * Sends the approval mail to the approvers of the form's level (or only the given approval) and
	 * marks their approvals pending from now.
	 */
	public void sendApprovalNotification(PurchaseApprovalForm form, String status, Long approvalId) throws Exception
	{
		// An explicit level id wins; otherwise the level number is resolved, defaulting to level 1
		// when none is given, which also keeps getLevelId from receiving null.
		Long levelId = form.getApprovalLevelId() != null ? form.getApprovalLevelId() : getLevelId(form.getRequestId(), form.getApprovalLevel() == null ? 1L : form.getApprovalLevel());
		// The cast lets one nullable parameter serve both cases: a null approvalId selects every
		// undeleted approval of the level, a value selects only that approval. If levelId is null
		// nothing matches, and the later level update changes no row.
		List<Object[]> approvals = CoreDB.rows("SELECT APPROVALID, APPROVERID FROM ApprovalDetails WHERE approval_level_id = ? AND ISDELETED IS NOT TRUE AND (CAST(? AS BIGINT) IS NULL OR APPROVALID = ?)", levelId, approvalId, approvalId);
		Map<String, Object> details = details(form.getRequestId());
		details.put("STATUS", status);
		for (Object[] approval : approvals)
		{
			CoreDB.update("UPDATE ApprovalDetails SET STATUSID = ?, sent_time = ? WHERE APPROVALID = ?", MultiLevelApprovalUtil.pending, System.currentTimeMillis(), approval[0]);
			if (form.isEnableMailNotify())
			{
				NotificationFactory.getInstance().sendNotification("PRApprovalNotification", details, ((Number) approval[1]).longValue());
			}
		}
		CoreDB.update("UPDATE ApprovalLevel SET status_id = ? WHERE id = ?", MultiLevelApprovalUtil.pending, levelId);
		logger.log(Level.INFO, "{0} {1}: approval sent to {2} approvers", new Object[] {module, form.getRequestId(), approvals.size()});
	}

	/** Values of the request for the mail templates ($REQUESTID, $SUBJECT). */
	private Map<String, Object> details(Long requestId)
	{
		Map<String, Object> details = new HashMap<>();
		details.put("REQUESTID", requestId);
		details.put("SUBJECT", CoreDB.value("SELECT SUBJECT FROM PurchaseRequest WHERE REQUESTID = ?", requestId));
		return details;
	}
}
