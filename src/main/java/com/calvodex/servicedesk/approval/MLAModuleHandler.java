/*
 * Supplies the module-specific answers that the multi-level approval framework needs for one
 * module's records: the approval mail text and its link, the transient values of internal approval
 * calls, the rule check that closes a level, and the notice back to the sender of an approval.
 * Each instance is built with its module name, which drives the display text, the API path of the
 * link and the notification's module. The remaining methods return fixed defaults: no attachments,
 * no stage column, and the current helpdesk as the site.
 */
package com.calvodex.servicedesk.approval;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;

import java.util.HashMap;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What the multi-level approval framework asks of the module whose records carry approval levels
 * (registered in MultiLevelApprovalUtil.allInstances as "approval_handler"): the approval mail and
 * its link, the transient values of the internal approval and level updates, and whether a level
 * closes by itself. One instance serves one module.
 */
public class MLAModuleHandler
{
	/**
	 * Module name, such as "purchase_request"; used as the entity name for the API path and, with
	 * underscores turned into spaces and capitalized, as display text.
	 */
	protected final String module;

	public MLAModuleHandler(String module)
	{
		this.module = module;
	}

	/**
	 * The approval mail for a record: title and description with the approval placeholders that
	 * sendForRecommendation fills per approver ($ApproverName, $OriginalApprover,
	 * $ApprovalEmailAction, $ApprovalLink).
	 */
	public JSONObject getNotificationJSON(Long moduleId, Long userId) throws Exception
	{
		// "purchase_request" becomes "Purchase request"; capitalize changes only the first letter.
		String display = StringUtils.capitalize(module.replace('_', ' '));
		JSONObject notification = new JSONObject();
		notification.put("title", display + " " + moduleId + " awaits your approval");
		// The $ placeholders stay literal here and are replaced per approver later; the name of
		// userId closes the text as its signature.
		notification.put("description", "Dear $ApproverName,<br>" + display + " " + moduleId + " awaits your approval. $OriginalApprover<br>$ApprovalLink<br>$ApprovalEmailAction<br>" + ServiceDeskUtil.getInstance().getUserName(userId));
		return notification;
	}

	/**
	 * The description with $ApprovalLink replaced: [0] the text mailed (a link carrying the
	 * approval key), [1] the text stored, in which the key is not kept.
	 */
	public String[] replaceApprovalLink(String description, Long moduleId, String key, Long approverId, JSONObject levelJSON, Long approvalId) throws Exception
	{
		// The link path is the module entity's API path, the record id, the level id from
		// levelJSON (0 when levelJSON has no id, as optLong defaults to 0) and the approval id.
		String link = "/api/v3/" + Entity.getByName(module).getPath() + "/" + moduleId + "/approval_levels/" + levelJSON.optLong("id") + "/approvals/" + approvalId;
		// Only the mailed text carries ?key=, so the copy that is stored never holds the approval
		// key.
		String mailed = description.replace("$ApprovalLink", "<a href=\"" + link + "?key=" + key + "\">" + link + "</a>");
		String stored = description.replace("$ApprovalLink", link);
		return new String[] {mailed, stored};
	}

	/**
	 * The internal update of an approval runs as the same request's module, so the listeners of the
	 * approval find the module and its record without a path.
	 */
	public HashMap getTransientObjectForApprovalInternalOperation(HashMap transientObj, APIRequest apiRequest, EntityOperation operation) throws Exception
	{
		transientObj.put("approval_module", module);
		// The record id comes from the request's path, or from the approval_module_id already set
		// on the request when the path holds no registered module.
		transientObj.put("approval_module_id", MultiLevelApprovalUtil.getInstance().getModuleId(apiRequest.entity.getName(), apiRequest.navigationInfo));
		return transientObj;
	}

	public HashMap getTransientObjectForApprovalLevelInternalOperation(HashMap transientObj, APIRequest apiRequest, EntityOperation operation) throws Exception
	{
		// Levels need the same two values as approvals, so the level variant reuses the approval
		// one.
		return getTransientObjectForApprovalInternalOperation(transientObj, apiRequest, operation);
	}

	/**
	 * Whether a level closes as approved by its rule, counting the approval acted on (the request's
	 * approval) at statusId: every live approval approved for "all", one for "anyone" and
	 * "first_response", more than half for "majority". A numeric rule was met by the caller's
	 * percent check.
	 */
	public boolean autoApproveLevelCriteria(APIRequest apiRequest, String action, Long levelId, Long userId, Long moduleId, String module, Long statusId, JSONObject approvalLevel, String rule) throws Exception
	{
		// Only an approve action can close a level as approved; any other action returns false at
		// once.
		if (!"approve".equals(action))
		{
			return false;
		}
		// Numeric rules are percent thresholds that the caller has already checked, so they pass
		// here.
		if (StringUtil.isNumeric(rule))
		{
			return true;
		}
		// The acted-on approval is known only when the request targets the approval entity;
		// otherwise acted stays null and every approval is counted at its stored status.
		Long acted = apiRequest.entity != null && "approval".equals(apiRequest.entity.getName()) ? apiRequest.entityId : null;
		JSONArray approvals = approvalLevel.optJSONArray("approvals");
		int live = 0;
		int approvedCount = 0;
		for (int i = 0; approvals != null && i < approvals.length(); i++)
		{
			JSONObject approval = approvals.getJSONObject(i);
			if (approval.optBoolean("deleted"))
			{
				continue;
			}
			live++;
			// The acted approval is counted at the new statusId instead of its stored status, so
			// the count reflects the action being taken.
			Long status = statusId != null && Long.valueOf(approval.optLong("id")).equals(acted) ? statusId : approval.getJSONObject("status").getLong("id");
			if (MultiLevelApprovalUtil.approved.equals(status))
			{
				approvedCount++;
			}
		}
		// A level with no live approvals never closes by rule here, whatever the rule.
		if (live == 0)
		{
			return false;
		}
		if ("all".equals(rule) || "everyone_approves".equals(rule))
		{
			// With 3 live approvals, all 3 must be approved; 2 of 3 returns false.
			return approvedCount == live;
		}
		if ("majority".equals(rule))
		{
			// Strict majority in integers: with 4 live approvals, 2 approved gives 4 > 4, false,
			// and 3 gives 6 > 4, true; doubling avoids integer division.
			return approvedCount * 2 > live;
		}
		// Every other rule, "anyone" and "first_response" among them, is met by a single approval.
		return approvedCount > 0;
	}

	/**
	 * Tells the user who sent the approval of the approver's action (notification type
	 * "approval-action").
	 */
	public void notifyApprovalAction(Long moduleId, JSONObject approvalLevel, Long approvalId) throws Exception
	{
		// Reads the approval row; when the row is missing or has no SENT_BY, nobody is notified.
		Row row = DataAccessUtil.getInstance().get("ApprovalDetails", new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalId, QueryConstants.EQUAL)).getRow("ApprovalDetails");
		Long sender = row != null ? (Long) row.get("SENT_BY") : null;
		if (sender == null)
		{
			return;
		}
		Long approver = (Long) row.get("APPROVERID");
		// The status name is read from ApprovalStatus by the approval's current STATUSID, so the
		// notice shows the status after the action.
		String status = (String) DataAccessUtil.getInstance().get("ApprovalStatus", new Criteria(Column.getColumn("ApprovalStatus", "STATUSID"), row.get("STATUSID"), QueryConstants.EQUAL)).getFirstValue("ApprovalStatus", "STATUSNAME");
		String title = StringUtils.capitalize(module.replace('_', ' ')) + " " + moduleId + ": " + approvalLevel.optString("name") + " " + status;
		// The approver's comments follow the status when present, else nothing follows it.
		String description = ServiceDeskUtil.getInstance().getUserName(approver) + ": " + status + ". " + (row.get("COMMENTS") != null ? row.get("COMMENTS") : "");
		// The sender is the recipient, and the mail goes to the sender's address; the approver is
		// passed as the one who acted.
		NotificationFactory.getInstance().populateNotificationTable(sender, approver, title, description, "approval-action", null, ServiceDeskUtil.getInstance().getUserEMailID(sender), null, null, null, module);
	}

	/**
	 * Copying attachments is off for this module, matching getAllAttachments, which returns null
	 * instead of a map.
	 */
	public boolean allowCopyAttachmentsFromModule()
	{
		return false;
	}

	public TreeMap<String, HashMap> getAllAttachments(Long moduleId) throws Exception
	{
		return null;
	}

	/**
	 * The site of the record, which sets the approval reminder time; the plain edition has one.
	 */
	public Long getSiteIdForEntity(Long moduleId) throws Exception
	{
		// The site is the helpdesk of the current thread, whatever moduleId is given.
		return MDHThreadLocal.getHelpdesk();
	}

	/**
	 * The column holding the stage of a level, for modules whose approvals run in stages.
	 */
	public String getStageColumn()
	{
		// Null: this module keeps no stage column.
		return null;
	}
}
