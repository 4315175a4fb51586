/*
 * Central helper of multi-level approvals. It registers each supported module's handler, listener
 * and transformer, works out from the current API request which module, record and level a call is
 * about, and reads levels and approvals into JSON beans. A record's levels are always reached
 * through the module's link table as a sub-select (getLevelIdsDerivedColumn). The rule helpers
 * count only live approvals, that is, those not flagged deleted, and let the approval being acted
 * on count at its new status. Cached pending counts are dropped, never updated in place.
 */
package com.calvodex.servicedesk.approval.util;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.ApprovalLevelBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.approval.MLAModuleHandler;
import com.calvodex.servicedesk.approval.MLAModuleListener;
import com.calvodex.servicedesk.approval.MLAModuleTransformer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Multi-level approvals: the approval statuses (ApprovalStatus ids) that the approval levels and
 * the approvals of requests and purchases take; a user's pending-approvals count is cached
 * (PENDING_APPROVALS_COUNT_<user id>) and dropped at his sign-in so that it is counted afresh.
 * The modules whose records carry approval levels register their handler, listener and
 * transformer in allInstances; a module's levels are tied to its records by a link table
 * (LevelID, EntityID). Levels are ApprovalLevel rows, approvals ApprovalDetails rows.
 */
public class MultiLevelApprovalUtil
{
	/**
	 * Status ids are compared with equals on Long; a new approval or level starts here (see
	 * MLAModuleListener.beforeDBEvent).
	 */
	public static final Long to_be_sent = 1L;

	public static final Long pending = 2L;

	/**
	 * getCurrentLevelId treats a level as done only at approved, so a denied level stays current.
	 */
	public static final Long approved = 3L;

	public static final Long denied = 4L;

	public static final Long pending_clarification = 5L;

	private static final MultiLevelApprovalUtil INSTANCE = new MultiLevelApprovalUtil();

	public static MultiLevelApprovalUtil getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Removing the cache key forces the count to be made afresh; the key is the prefix followed by
	 * the user id.
	 */
	public void dropPendingApprovalsCountCacheForUser(Long userId)
	{
		CacheManager.getCacheRepository().removeFromCache("PENDING_APPROVALS_COUNT_" + userId);
	}

	/**
	 * One condition of a list's search criteria, joined to the conditions before it by the
	 * logical operator.
	 */
	public JSONObject getChildCriteria(String field, Object value, String condition, String logicalOperator)
	{
		// Builds the keys field, condition, value and logical_operator; org.json drops a key whose
		// value is null, so a null value leaves "value" out.
		return new JSONObject().put("field", field).put("condition", condition).put("value", value).put("logical_operator", logicalOperator);
	}

	/**
	 * The helpdesk (portal) that the approval's record belongs to: the plain edition keeps every
	 * record in the one helpdesk of the request.
	 */
	public Long getPortalId(String module, Long entityId)
	{
		// Both arguments are ignored; the current thread's helpdesk is returned.
		return MDHThreadLocal.getHelpdesk();
	}
	/**
	 * Each module with approval levels: "approval_handler", "approval_listener" and
	 * "approval_transformer".
	 */
	public static final Map<String, Map<String, Object>> allInstances = new HashMap<>();

	/**
	 * The modules an approval level can belong to, in the order a level's module is looked for.
	 */
	public static final List<String> mla_supported_modules = Collections.unmodifiableList(Arrays.asList("request", "change", "purchase_order", "release", "purchase_request"));

	/**
	 * The table tying a module's records to their levels (LevelID, EntityID).
	 */
	private static final Map<String, String> LEVEL_LINK_TABLES = new HashMap<>();

	/**
	 * Static initializers run in textual order, so the maps declared above exist before register
	 * fills them; purchase_request is the only module registered.
	 */
	static
	{
		register("purchase_request", "PR_ApprovalLevel");
	}

	/**
	 * Each module gets its own handler and listener bound to its name, while the transformer takes
	 * none; registering a module again replaces both of its entries.
	 */
	private static void register(String module, String levelLinkTable)
	{
		Map<String, Object> instances = new HashMap<>();
		instances.put("approval_handler", new MLAModuleHandler(module));
		instances.put("approval_listener", new MLAModuleListener(module));
		instances.put("approval_transformer", new MLAModuleTransformer());
		allInstances.put(module, instances);
		LEVEL_LINK_TABLES.put(module, levelLinkTable);
	}

	/**
	 * The module of the current request: the "approval_module" it carries (internal approval
	 * calls), else the registered module on its path (/<module>/<id>/approval_levels/...).
	 */
	public String getModule() throws Exception
	{
		APIRequest request = APIContext.getAPIRequest();
		if (request != null)
		{
			// An internal call sets approval_module (see MLAModuleHandler), and that value wins
			// over the path.
			Object module = request.getTransientValue("approval_module");
			if (module != null)
			{
				return module.toString();
			}
			// Walks outward from the nearest parent through getGrandParentInfo and stops at the
			// first parent entity that is a registered module.
			for (NavigationInfo nav = request.navigationInfo; nav != null; nav = nav.getGrandParentInfo())
			{
				if (allInstances.containsKey(nav.getParentEntity().getName()))
				{
					return nav.getParentEntity().getName();
				}
			}
		}
		// Reached with no request, or when neither the transient value nor the path names a
		// registered module.
		throw new SDPAPIException("api.mla.common.module.invalid", 4007, "approval_module");
	}

	/**
	 * The id of the module record above the entity on the path, else the "approval_module_id" the
	 * request carries.
	 */
	public Long getModuleId(String entityName, NavigationInfo navigationInfo) throws Exception
	{
		// The same walk as getModule, but it returns the id of that parent record.
		for (NavigationInfo nav = navigationInfo; nav != null; nav = nav.getGrandParentInfo())
		{
			if (allInstances.containsKey(nav.getParentEntity().getName()))
			{
				return nav.getParentId();
			}
		}
		APIRequest request = APIContext.getAPIRequest();
		// Null when there is no request or approval_module_id was never set; preDB and
		// MLAModuleHandler set it.
		return request != null ? (Long) request.getTransientValue("approval_module_id") : null;
	}

	/**
	 * The level above the approval (or clarification) of the current request, else the "level_id"
	 * it carries.
	 */
	public Long getApprovalLevelId(String entityName) throws Exception
	{
		APIRequest request = APIContext.getAPIRequest();
		// The first parent up the path whose entity name contains "approval_level" gives the level
		// id.
		for (NavigationInfo nav = request.navigationInfo; nav != null; nav = nav.getGrandParentInfo())
		{
			if (nav.getParentEntity().getName().contains("approval_level"))
			{
				return nav.getParentId();
			}
		}
		// Falls back to the level_id the request carries.
		return (Long) request.getTransientValue("level_id");
	}

	public String getApprovalEntityName(String module)
	{
		return "approval";
	}

	public String getApprovalLevelEntityName(String module)
	{
		return "approval_level";
	}

	/**
	 * The level with its approvals (deleted ones included, flagged), as an approval_level bean.
	 */
	public JSONObject getApprovalLevelWithApprovalsAPI(Long moduleId, String module, Long levelId, APIRequest apiRequest) throws Exception
	{
		// Reads the level first, which throws when the level does not exist.
		ApprovalLevelBean level = (ApprovalLevelBean) getApprovalLevelPartialData(moduleId, module, levelId, apiRequest);
		JSONArray approvals = new JSONArray();
		// Deleted approvals are read too and marked by the deleted flag instead of being left out.
		DataObject dObj = DataAccessUtil.getInstance().get("ApprovalDetails", new Criteria(Column.getColumn("ApprovalDetails", "approval_level_id"), levelId, QueryConstants.EQUAL));
		Iterator<Row> rows = dObj.getRows("ApprovalDetails");
		List<Row> sorted = new ArrayList<>();
		rows.forEachRemaining(sorted::add);
		// Sorting by APPROVALID gives a stable ascending order, since the rows of the DataObject
		// come in no set order.
		sorted.sort((a, b) -> ((Long) a.get("APPROVALID")).compareTo((Long) b.get("APPROVALID")));
		for (Row row : sorted)
		{
			approvals.put(approvalJSON(row));
		}
		level.put("approvals", approvals);
		return level;
	}

	private JSONObject approvalJSON(Row row) throws Exception
	{
		JSONObject approval = new JSONObject();
		approval.put("id", row.get("APPROVALID"));
		// userJSON gives JSON null for a missing approver or on-behalf approver, so both keys are
		// always present.
		approval.put("approver", userJSON((Long) row.get("APPROVERID")));
		approval.put("obo_approver", userJSON((Long) row.get("OBO_APPROVERID")));
		// The org role is given by id alone, or JSON null when the approval has none.
		approval.put("org_role", row.get("ORG_ROLEID") != null ? new JSONObject().put("id", row.get("ORG_ROLEID")) : JSONObject.NULL);
		approval.put("status", new JSONObject().put("id", row.get("STATUSID")));
		approval.put("key", row.get("APPROVAL_KEY") != null ? row.get("APPROVAL_KEY") : JSONObject.NULL);
		approval.put("sent_on", row.get("sent_time") != null ? row.get("sent_time") : JSONObject.NULL);
		// Only a Boolean TRUE marks the approval deleted; null or false gives false.
		approval.put("deleted", Boolean.TRUE.equals(row.get("ISDELETED")));
		return approval;
	}

	private Object userJSON(Long userId) throws Exception
	{
		return userId == null ? JSONObject.NULL : new JSONObject().put("id", userId).put("name", ServiceDeskUtil.getInstance().getUserName(userId));
	}

	/**
	 * The level alone: id, name, level, status and rule, as an approval_level bean.
	 */
	public JSONObject getApprovalLevelPartialData(Long moduleId, String module, Long levelId, APIRequest apiRequest) throws Exception
	{
		// A missing level raises the 4001 error for approval_level.
		Row row = DataAccessUtil.getInstance().get("ApprovalLevel", new Criteria(Column.getColumn("ApprovalLevel", "id"), levelId, QueryConstants.EQUAL)).getRow("ApprovalLevel");
		if (row == null)
		{
			throw new SDPAPIException(4001, "approval_level");
		}
		// The bean is created for the module's approval-level entity, which is always
		// approval_level here.
		ApprovalLevelBean level = (ApprovalLevelBean) EntityBeanObject.getNewBeanObject(Entity.getByName(getApprovalLevelEntityName(module)));
		level.put("id", levelId);
		level.put("name", row.get("NAME") != null ? row.get("NAME") : JSONObject.NULL);
		level.put("level", row.get("level"));
		level.put("status", new JSONObject().put("id", row.get("status_id")));
		// A named rule (ApprovalRule), else the percent of approvals that must approve.
		Object rule = row.get("VALUE") != null ? row.get("VALUE").toString() : JSONObject.NULL;
		// A RULEID replaces the level's percent with the ApprovalRule row's VALUE; without one, a
		// VALUE of 60 gives the rule value "60".
		if (row.get("RULEID") != null)
		{
			rule = DataAccessUtil.getInstance().get("ApprovalRule", new Criteria(Column.getColumn("ApprovalRule", "RULEID"), row.get("RULEID"), QueryConstants.EQUAL)).getFirstValue("ApprovalRule", "VALUE");
		}
		// The rule goes out as {id, value}, with id as JSON null for a percent rule.
		level.put("rule", new JSONObject().put("id", row.get("RULEID") != null ? row.get("RULEID") : JSONObject.NULL).put("value", rule));
		return level;
	}

	/**
	 * Moves the level to pending, with a history row by the given user (else the system user).
	 */
	public void changeLevelStatusToPending(String module, Long moduleId, Long levelId, Long userId, String comments) throws Exception
	{
		// One DataObject carries both the level update and the new history row, so the single
		// update call writes both together.
		DataObject dObj = DataAccessUtil.getInstance().get("ApprovalLevel", new Criteria(Column.getColumn("ApprovalLevel", "id"), levelId, QueryConstants.EQUAL));
		Row row = dObj.getRow("ApprovalLevel");
		row.set("status_id", pending);
		dObj.updateRow(row);
		Row history = new Row("ApprovalHistory");
		history.set("ACTION_DATE", System.currentTimeMillis());
		history.set("APPROVAL_LEVEL_ID", levelId);
		// Without a user, the history row is attributed to the system user.
		history.set("APPROVEDBY", userId != null ? userId : ServiceDeskUtil.getInstance().getSystemUser());
		history.set("COMMENTS", comments);
		// The history row records the same pending status that the level now has.
		history.set("STATUSID", pending);
		dObj.addRow(history);
		DataAccessUtil.getInstance().update(dObj);
	}

	/**
	 * Live approvals of the level awaiting clarification.
	 */
	public int getPendingClarificationApprovalCount(String module, Long moduleId, Long levelId, APIRequest apiRequest) throws Exception
	{
		// Counts the level's ApprovalDetails rows at pending_clarification that are not flagged
		// deleted.
		Criteria criteria = new Criteria(Column.getColumn("ApprovalDetails", "approval_level_id"), levelId, QueryConstants.EQUAL)
			.and(new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"), pending_clarification, QueryConstants.EQUAL))
			.and(new Criteria(Column.getColumn("ApprovalDetails", "ISDELETED"), Boolean.TRUE, QueryConstants.NOT_EQUAL));
		int count = DataAccessUtil.getInstance().get("ApprovalDetails", criteria).size("ApprovalDetails");
		return Math.max(count, 0);
	}

	/**
	 * Clarifications of the approval not yet resolved.
	 */
	public int getPendingClarificationCount(String module, Long moduleId, Long levelId, Long approvalId, APIRequest apiRequest) throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn("ApprovalClarification", "APPROVALID"), approvalId, QueryConstants.EQUAL)
			.and(new Criteria(Column.getColumn("ApprovalClarification", "IS_RESOLVED"), Boolean.TRUE, QueryConstants.NOT_EQUAL));
		// Counts the approval's clarifications whose IS_RESOLVED is not TRUE.
		int count = DataAccessUtil.getInstance().get("ApprovalClarification", criteria).size("ApprovalClarification");
		return Math.max(count, 0);
	}

	/**
	 * The record's live levels in level order.
	 */
	private List<Row> getLevelRows(Long moduleId, String module) throws Exception
	{
		// Level ids come from the link-table sub-select with no stage or extra limit, and deleted
		// levels are dropped in the same query.
		Criteria criteria = new Criteria(Column.getColumn("ApprovalLevel", "id"), getLevelIdsDerivedColumn(moduleId, module, null, null), QueryConstants.IN)
			.and(new Criteria(Column.getColumn("ApprovalLevel", "is_deleted"), Boolean.TRUE, QueryConstants.NOT_EQUAL));
		DataObject dObj = DataAccessUtil.getInstance().get("ApprovalLevel", criteria);
		List<Row> levels = new ArrayList<>();
		dObj.getRows("ApprovalLevel").forEachRemaining(r -> levels.add((Row) r));
		// Sorted in Java by the numeric level column, so levels stored as 2, 1, 3 come out 1, 2,
		// 3.
		levels.sort((a, b) -> Integer.compare(((Number) a.get("level")).intValue(), ((Number) b.get("level")).intValue()));
		return levels;
	}

	/**
	 * The live level that follows the given one, null after the last.
	 */
	public Long getNextLevelIdAPI(Long moduleId, String module, Long stageId, APIRequest apiRequest, Long levelId) throws Exception
	{
		// found becomes true on the given level, and the next row is returned; levels A, B, C with
		// B given return C, and a level that is last or not live gives null.
		boolean found = false;
		for (Row row : getLevelRows(moduleId, module))
		{
			if (found)
			{
				return (Long) row.get("id");
			}
			// levelId is the receiver of equals, so it must not be null.
			found = levelId.equals(row.get("id"));
		}
		return null;
	}

	/**
	 * The level in progress: the first live level not yet approved; null when all are.
	 */
	public Long getCurrentLevelId(Long moduleId, String module, Long stageId) throws Exception
	{
		// The first level not approved is returned: statuses approved, denied, pending return the
		// second level.
		for (Row row : getLevelRows(moduleId, module))
		{
			if (!approved.equals(row.get("status_id")))
			{
				return (Long) row.get("id");
			}
		}
		return null;
	}

	/**
	 * A sub-select of the ids of the record's levels (from the module's link table), for an IN
	 * criteria; further limited by the criteria given.
	 */
	public DerivedColumn getLevelIdsDerivedColumn(Long moduleId, String module, Long[] stageIds, Criteria additionalCriteria) throws Exception
	{
		// The module must be in LEVEL_LINK_TABLES; its link table gives the LevelID and EntityID
		// columns.
		String table = LEVEL_LINK_TABLES.get(module);
		SelectQuery query = new SelectQueryImpl(Table.getTable(table));
		query.addSelectColumn(Column.getColumn(table, "LevelID"));
		Criteria criteria = new Criteria(Column.getColumn(table, "EntityID"), moduleId, QueryConstants.EQUAL);
		// The extra criteria are ANDed to the record match when given.
		query.setCriteria(additionalCriteria != null ? criteria.and(additionalCriteria) : criteria);
		// The derived column is named LevelID and serves as the right side of an IN criteria.
		return new DerivedColumn("LevelID", query);
	}

	/**
	 * The levels of the sub-select, with their approvals and the approvals' reminders when asked.
	 */
	public DataObject getApprovalLevelWithApprovalsReminderDO(DerivedColumn levelIds, boolean withApprovals, boolean withReminders) throws Exception
	{
		// The levels of the sub-select are read first; approvals and reminders are merged into
		// this same DataObject.
		DataObject dObj = DataAccessUtil.getInstance().get("ApprovalLevel", new Criteria(Column.getColumn("ApprovalLevel", "id"), levelIds, QueryConstants.IN));
		if (withApprovals)
		{
			List<Object> ids = new ArrayList<>();
			// The level ids are read back from the result, so approvals are fetched only for
			// levels that exist.
			if (dObj.containsTable("ApprovalLevel"))
			{
				dObj.get("ApprovalLevel", "id").forEachRemaining(ids::add);
			}
			// No levels: the levels-only result is returned and no query with an empty IN list is
			// run.
			if (ids.isEmpty())
			{
				return dObj;
			}
			DataObject approvals = DataAccessUtil.getInstance().get("ApprovalDetails", new Criteria(Column.getColumn("ApprovalDetails", "approval_level_id"), ids.toArray(), QueryConstants.IN));
			dObj.merge(approvals);
			// Reminders are read only when asked for and when some approvals were found.
			if (withReminders && approvals.containsTable("ApprovalDetails"))
			{
				List<Long> approvalIds = new ArrayList<>();
				approvals.get("ApprovalDetails", "APPROVALID").forEachRemaining(v -> approvalIds.add((Long) v));
				dObj.merge(getApprRemindersDO(approvalIds.toArray(new Long[0])));
			}
		}
		return dObj;
	}

	/**
	 * The reminder rows of the approvals (null ids skipped).
	 */
	public DataObject getApprRemindersDO(Long[] approvalIds) throws Exception
	{
		// Null ids are filtered out; when none remain, an empty DataObject is returned and no
		// query is run.
		Object[] ids = Arrays.stream(approvalIds).filter(id -> id != null).toArray();
		if (ids.length == 0)
		{
			return DataAccessUtil.getInstance().constructDataObject();
		}
		return DataAccessUtil.getInstance().get("ApprovalReminder", new Criteria(Column.getColumn("ApprovalReminder", "APPROVALID"), ids, QueryConstants.IN));
	}

	/**
	 * The reminders of the approvals and of their clarifications, both kept in ApprovalReminder.
	 */
	public DataObject getApprANDClarifRemindersDO(Long[] approvalIds) throws Exception
	{
		// Clarification reminders are kept in ApprovalReminder under the approval's id, so the
		// approval lookup covers both.
		return getApprRemindersDO(approvalIds);
	}

	/**
	 * Percent of the live approvals approved, the given approval counted at the given status.
	 */
	public float getApprovedPercent(JSONArray approvals, Long statusId, Long approvalId) throws Exception
	{
		// Deleted approvals are skipped; 4 live with 3 approved gives 75.0, and a null approvalId
		// counts every approval at its stored status.
		int live = 0;
		int approvedCount = 0;
		for (int i = 0; i < approvals.length(); i++)
		{
			JSONObject approval = approvals.getJSONObject(i);
			if (approval.optBoolean("deleted"))
			{
				continue;
			}
			live++;
			// The given approval is counted at statusId in place of its stored status, so the
			// percent reflects the action being taken.
			Long status = approvalId != null && approvalId.equals(approval.optLong("id")) ? statusId : approval.getJSONObject("status").getLong("id");
			if (approved.equals(status))
			{
				approvedCount++;
			}
		}
		// No live approvals gives 0 rather than dividing by zero.
		return live == 0 ? 0f : approvedCount * 100f / live;
	}

	/**
	 * Deletes the clarifications of the approvals of the levels.
	 */
	public void deleteApprovalClarifications(ArrayList<Long> levelIds) throws Exception
	{
		// An empty list deletes nothing and runs no query.
		if (levelIds.isEmpty())
		{
			return;
		}
		SelectQuery query = new SelectQueryImpl(Table.getTable("ApprovalDetails"));
		query.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVALID"));
		query.setCriteria(new Criteria(Column.getColumn("ApprovalDetails", "approval_level_id"), levelIds.toArray(), QueryConstants.IN));
		// Deletes, in one statement, the clarifications whose APPROVALID is among the levels'
		// approvals, chosen by a sub-select without loading rows.
		DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("ApprovalClarification", "APPROVALID"), new DerivedColumn("APPROVALID", query), QueryConstants.IN));
	}

	public DataObject getOrgRoles() throws Exception
	{
		// Every org role, read with no criteria.
		return DataAccessUtil.getInstance().get("OrgRoles", (Criteria) null);
	}

	/**
	 * The approval of the request (by id, else the request's own) with its level under
	 * "approval_level".
	 */
	public JSONObject getApprovalJSONFromAPIRequest(APIRequest apiRequest, Long approvalId) throws Exception
	{
		// Uses the given id, else the approval_id the request carries.
		Long id = approvalId != null ? approvalId : (Long) apiRequest.getTransientValue("approval_id");
		Row row = DataAccessUtil.getInstance().get("ApprovalDetails", new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), id, QueryConstants.EQUAL)).getRow("ApprovalDetails");
		if (row == null)
		{
			throw new SDPAPIException(4001, "approval");
		}
		JSONObject approval = approvalJSON(row);
		// getModule throws when the request names no module, so this lookup also needs
		// approval_module or a module on the path.
		String module = getModule();
		// The level is read with the request's approval_module_id as the record id and nested
		// under approval_level.
		approval.put("approval_level", getApprovalLevelPartialData((Long) apiRequest.getTransientValue("approval_module_id"), module, (Long) row.get("approval_level_id"), apiRequest));
		return approval;
	}

	/**
	 * Gives the level's rule its display name beside the value.
	 */
	public void addDisplayNameForApprovalRule(EntityBeanObject entityJSON)
	{
		Object rule = entityJSON.get("rule");
		// A rule already in {id, value} form is reused; any other value is wrapped as {value: its
		// text}.
		JSONObject ruleJSON = rule instanceof JSONObject ? (JSONObject) rule : new JSONObject().put("value", rule.toString());
		String value = ruleJSON.optString("value");
		String name;
		// Each rule is matched by its short value and its long alias, such as "all" and
		// "everyone_approves".
		if ("all".equals(value) || "everyone_approves".equals(value))
		{
			name = "Everyone should approve";
		}
		else if ("anyone".equals(value) || "anyone_approves".equals(value))
		{
			name = "Anyone can approve";
		}
		else if ("first_response".equals(value) || "first_response_action".equals(value))
		{
			name = "First response decides";
		}
		else if ("majority".equals(value))
		{
			name = "Majority should approve";
		}
		else if (StringUtil.isNumeric(value))
		{
			// A percent rule such as "60" is shown as "60% should approve".
			name = value + "% should approve";
		}
		else
		{
			// An unknown rule value is shown as it is.
			name = value;
		}
		ruleJSON.put("name", name);
		// The rule is put back as the object with its name added, replacing a plain value.
		entityJSON.put("rule", ruleJSON);
	}
}
