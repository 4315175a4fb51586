package com.calvodex.sdpod.v3api.workflow.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WFActionBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowConstants;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.sdpod.v3api.workflow.action.TimerActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.config.TimerActionConfig;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.lifecycle.LifeCycleTransientObject;
import com.calvodex.sdpod.v3api.workflow.util.lifecycle.LifeCycleUtil;
import com.calvodex.servicedesk.customfilter.util.CustomFilterUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Rule helpers shared by workflow modules: sub-rule deletion, action lookup, sub-rule API calls,
 * timer schedules and criteria value transformation. The module field starts empty;
 * getTimerScheduleBaseQuery and transformCriteria use it as the starting entity.
 */
public class WorkFlowRuleUtil implements WorkFlowConstants {
	protected String module = "";

	/**
	 * Action ids are read from the rule-action map before anything is deleted, because they are
	 * found only through these map rows. Dependent actions go first, then WFAction rows, then the
	 * rules.
	 */
	public void deleteSubRules(ArrayList<Long> subRuleIDs) throws Exception {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("WFRule_Action_Map"));
		selectQuery.addSelectColumn(Column.getColumn("WFRule_Action_Map", "*"));

		Criteria subRuleCrit = new Criteria(Column.getColumn("WFRule_Action_Map", "RULEID"), subRuleIDs.toArray(new Long[0]), 8);
		selectQuery.setCriteria(subRuleCrit);

		DataObject dob = DataAccessUtil.getInstance().get(selectQuery);

		ArrayList<Long> actionIds = new ArrayList<Long>();
		if (dob != null && dob.containsTable("WFRule_Action_Map")) {
			Iterator itr = dob.getRows("WFRule_Action_Map");
			while (itr.hasNext()) {
				Row r = (Row) itr.next();
				Long actionId = (Long) r.getLong("ACTIONID");
				actionIds.add(actionId);
			}
		}

		// Runs before the WFAction rows are removed, so an override can still read them. The list
		// may be empty when the sub-rules have no actions.
		deleteDependentActions(actionIds);

		Criteria actionCrit = new Criteria(Column.getColumn("WFAction", "ACTIONID"), actionIds.toArray(new Long[0]), 8);
		DataAccessUtil.getInstance().delete(actionCrit);

		Criteria ruleCrit = new Criteria(Column.getColumn("WFRule", "RULEID"), subRuleIDs.toArray(new Long[0]), 8);
		DataAccessUtil.getInstance().delete(ruleCrit);
	}

	/**
	 * Hook for subclasses. This class does nothing here.
	 */
	public void deleteDependentActions(List<Long> actionIds) {
	}

	/**
	 * Returns null for a null or empty id list, or when no rows match. Otherwise the map is keyed
	 * by action id. The table and id column come from the entity's identifier field, and type,
	 * sub_type and module are resolved by field name.
	 */
	public HashMap<Long, WFActionBean> getActionAttributes(ArrayList<Long> ids, Entity actionEntity) throws Exception {
		if (ids != null && !ids.isEmpty()) {
			String tableName = actionEntity.getIdentifierField().getTableName();
			String columnName = actionEntity.getIdentifierField().getColumnName();

			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
			selectQuery.addSelectColumn(Column.getColumn(tableName, "*"));

			Criteria actionIdsCrit = new Criteria(Column.getColumn(tableName, columnName), ids.toArray(new Long[0]), 8);
			selectQuery.setCriteria(actionIdsCrit);

			DataObject dob = DataAccessUtil.getInstance().get(selectQuery);

			if (dob != null && dob.containsTable(tableName)) {
				Iterator itr = dob.getRows(tableName);
				HashMap<Long, WFActionBean> actionMap = new HashMap<Long, WFActionBean>();
				while (itr.hasNext()) {
					Row row = (Row) itr.next();

					WFActionBean actionBean = (WFActionBean) EntityBeanObject.getNewBeanObject(actionEntity);
					Long actionId = (Long) row.getLong(columnName);
					actionBean.setId(actionId);

					Field actionTypeField = EntityFields.getFieldByName(actionEntity, "type");
					String actionType = (String) row.getString(actionTypeField.getColumnName());
					actionBean.setActionType(actionType);

					Field subActionTypeField = EntityFields.getFieldByName(actionEntity, "sub_type");
					String subActionType = (String) row.getString(subActionTypeField.getColumnName());
					actionBean.setSubActionType(subActionType);

					Field moduleField = EntityFields.getFieldByName(actionEntity, "module");
					Long moduleId = (Long) row.getLong(moduleField.getColumnName());
					actionBean.setModuleId(moduleId);

					actionMap.put(actionId, actionBean);
				}
				return actionMap;
			}
			return null;
		}
		return null;
	}

	/**
	 * Returns null for a null or empty list. Results are stored at the builder's own index, so
	 * positions match the input list. A null builder leaves its slot unset. The first failed call
	 * throws with the first message of that request, and later builders are not invoked.
	 */
	public JSONArray invokeSubRulesOperation(ArrayList<InternalAPICallDetail.CRUDAPICallBuilder> apiBuilderList) throws Exception {
		if (apiBuilderList == null || apiBuilderList.isEmpty()) {
			return null;
		}

		JSONArray subRulesProcessed = new JSONArray();
		for (int i = 0; i < apiBuilderList.size(); i++) {
			InternalAPICallDetail.CRUDAPICallBuilder builder = apiBuilderList.get(i);
			if (builder != null) {
				InternalAPICallDetail.InternalAPICallResult result = builder.buildAndInvoke();
				subRulesProcessed.put(i, result.getOutputData());
				if (!result.isAPICallSuccessfull()) {
					JSONObject errJSONObject = ((EntityMessages) (result.getApiRequest().er.getMessages().get(0))).getMessagesJSON(result.getApiRequest().operation, false);
					throw new SDPAPIException(4001, "sub_rules", errJSONObject);
				}
			}
		}

		return subRulesProcessed;
	}

	/**
	 * True when any map row links one of the given actions. A non-null ruleId limits the check to
	 * that rule.
	 */
	public static boolean checkIfActionsAreUsed(ArrayList<Long> actionIds, Long ruleId) throws Exception {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("WFRule_Action_Map"));
		selectQuery.addSelectColumn(Column.getColumn("WFRule_Action_Map", "*"));

		Criteria actionCrit = new Criteria(Column.getColumn("WFRule_Action_Map", "ACTIONID"), actionIds.toArray(new Long[0]), 8);
		if (ruleId != null) {
			actionCrit = actionCrit.and(new Criteria(Column.getColumn("WFRule_Action_Map", "RULEID"), ruleId, 1));
		}
		selectQuery.setCriteria(actionCrit);

		DataObject dob = DataAccessUtil.getInstance().get(selectQuery);

		if (dob != null && dob.containsTable("WFRule_Action_Map")) {
			return true;
		}

		return false;
	}

	/**
	 * Only modules with a timer action config are handled. Every TimerSchedule row mapped to the
	 * current entity is fired in turn against the same execution IO. History is persisted once,
	 * after all of them, and only when rows were found.
	 */
	public void validateAndModifyTimerAutomatically(WorkFlowExecutionIO workFlowExecutionIO) throws Exception {
		String module = workFlowExecutionIO.baseEntityName;
		if(WorkFlowConfig.ActionConfig.getActionConf(module, WorkFlowConfig.ActionType.TIMER).isPresent()) {
			EntityDOHolder bindings = workFlowExecutionIO.bindings;
			Long entityID = ((EntityBeanObject) bindings.getNewEntityObject()).getId();

			TimerActionConfig timerConfig = (TimerActionConfig) WorkFlowConfig.ActionConfig.getActionConf(module, WorkFlowConfig.ActionType.TIMER).get();
			String entityTimerScheduleTable = timerConfig.getTimerScheduleMappingTable();
			SelectQuery timerScheduleSelectQuery = new SelectQueryImpl(Table.getTable("TimerSchedule"));
			String[] ruleDefRuleIdCol = new String[]{"SCHEDULE_ID"};
			Join rule_actionMapJoin = new Join("TimerSchedule", entityTimerScheduleTable, ruleDefRuleIdCol, ruleDefRuleIdCol, 2);
			timerScheduleSelectQuery.addJoin(rule_actionMapJoin);

			timerScheduleSelectQuery.addSelectColumn(Column.getColumn("TimerSchedule", "*"));

			Criteria scheduleCrit = new Criteria(Column.getColumn(entityTimerScheduleTable, "ENTITY_ID"), entityID, 0);
			timerScheduleSelectQuery.setCriteria(scheduleCrit);
			RelationalAPI.getInstance().getSelectSQL(timerScheduleSelectQuery);

			DataObject timerSchedulerDO = DataAccessUtil.getInstance().get(timerScheduleSelectQuery);

			if (timerSchedulerDO != null && timerSchedulerDO.containsTable("TimerSchedule")) {
				Iterator rowsIterator = timerSchedulerDO.getRows("TimerSchedule");
				getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest());
				while (rowsIterator.hasNext()) {
					Row timerScheduleRow = (Row) rowsIterator.next();
					WorkFlowConfig.WorkFlowType.getValueForId(timerScheduleRow.getInt("WORKFLOW_TYPE"));

					timerScheduleRow.getLong("TIMER_ID");

					// The workflow type is reset on the shared IO before each fire, so each
					// schedule runs under its own type. After the loop the IO keeps the type of
					// the last row.
					modifyWorkFlowExecutionIOForTimerAction(workFlowExecutionIO, timerSchedulerDO, timerScheduleRow);
					new TimerActionDispatcher.TimerExecutionDetail(module).setScheduleDetails(timerScheduleRow).setValidateTimerAsType().fire(workFlowExecutionIO);
				}

				if (workFlowExecutionIO.getWorkFlowHistory().isPresent()) {
					workFlowExecutionIO.getWorkFlowHistory().get().persistAccumulatedHistoryEntries(workFlowExecutionIO);
				}
			}
		}
	}

	/**
	 * Base version sets only the workflow type from the schedule row. Subclasses can adjust more
	 * of the IO.
	 */
	protected WorkFlowExecutionIO modifyWorkFlowExecutionIOForTimerAction(WorkFlowExecutionIO workFlowExecutionIO, DataObject timerSchedulerDO, Row timerScheduleRow) {
		workFlowExecutionIO.workFlowType = WorkFlowConfig.WorkFlowType.getValueForId(timerScheduleRow.getInt("WORKFLOW_TYPE"));
		return workFlowExecutionIO;
	}

	public void markScheduledEntityTimersAsTrashed(WorkFlowExecutionIO workFlowExecutionIO, EntityDOHolder bindings, boolean isTrashed) {
		markScheduledEntityTimersAsTrashed(workFlowExecutionIO.baseEntityName, ((EntityBeanObject) bindings.getNewEntityObject()).getId(), isTrashed);
	}

	/**
	 * No-op for modules without a timer config. Sets IS_ENTITY_TRASHED on every schedule the
	 * mapping table links to the entity. The subquery is narrowed by the helpdesk criteria.
	 * Exceptions are printed and not rethrown, so the caller gets no failure signal.
	 */
	public void markScheduledEntityTimersAsTrashed(String module, Long entityID, boolean isTrashed) {
		if (WorkFlowConfig.ActionConfig.getActionConf(module, WorkFlowConfig.ActionType.TIMER).isPresent()) {
			try {
				TimerActionConfig timerConfig = (TimerActionConfig) WorkFlowConfig.ActionConfig.getActionConf(module, WorkFlowConfig.ActionType.TIMER).get();
				String entityTimerScheduleTable = timerConfig.getTimerScheduleMappingTable();
				UpdateQueryImpl timerScheduleUpdateQuery = new UpdateQueryImpl("TimerSchedule");
				timerScheduleUpdateQuery.setUpdateColumn("IS_ENTITY_TRASHED", (boolean)isTrashed);

				SelectQuery subQuery = new SelectQueryImpl(Table.getTable(entityTimerScheduleTable));
				subQuery.addSelectColumn(Column.getColumn(entityTimerScheduleTable, "SCHEDULE_ID"));
				subQuery.setCriteria(new Criteria(Column.getColumn(entityTimerScheduleTable, "ENTITY_ID"), entityID, 0));
				MDHSettings.getInstance().updateHelpdeskCriteria(subQuery);
				Column derColumn = new DerivedColumn("SCHEDULE_ID", subQuery);
				Criteria updateCrit = new Criteria(Column.getColumn("TimerSchedule", "SCHEDULE_ID"), derColumn, 8);
				timerScheduleUpdateQuery.setCriteria(updateCrit);

				DataAccessUtil.getInstance().update(timerScheduleUpdateQuery);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Base version always reports not trashed.
	 */
	public boolean isTrashedInstance(EntityDOHolder bindings) throws Exception {
		return false;
	}

	/**
	 * ruleType is tried as a workflow type first, then as an action type. A null argument or an
	 * unknown type gives empty.
	 */
	public static Optional<WorkFlowConfig> getWorkFlowConfig(String module, String ruleType) {
		if (ruleType != null && module != null) {
			if (WorkFlowConfig.WorkFlowType.getValueForString(ruleType) != null) {
				return WorkFlowConfig.getWorkflowConf(module, WorkFlowConfig.WorkFlowType.getValueForString(ruleType));
			} else if (WorkFlowConfig.ActionType.getValueForString(ruleType) != null) {
				Optional<WorkFlowConfig.ActionConfig> acConf = WorkFlowConfig.ActionConfig.getActionConf(module, WorkFlowConfig.ActionType.getValueForString(ruleType));
				return acConf.isPresent() ? Optional.of(acConf.get()) : Optional.empty();
			}
		}
		return Optional.empty();
	}

	/**
	 * Requires a timer config for this.module, or get() throws. From TimerSchedule only id, module
	 * and helpdesk are selected, plus every mapping-table column. Callers add their own criteria.
	 */
	public SelectQuery getTimerScheduleBaseQuery() throws Exception {
		TimerActionConfig timerConfig = (TimerActionConfig) WorkFlowConfig.ActionConfig.getActionConf(module, WorkFlowConfig.ActionType.TIMER).get();
		String entityTimerScheduleTable = timerConfig.getTimerScheduleMappingTable();
		SelectQuery timerScheduleSelectQuery = new SelectQueryImpl(Table.getTable("TimerSchedule"));
		String[] ruleDefRuleIdCol = new String[]{"SCHEDULE_ID"};
		Join rule_actionMapJoin = new Join("TimerSchedule", entityTimerScheduleTable, ruleDefRuleIdCol, ruleDefRuleIdCol, 2);
		timerScheduleSelectQuery.addJoin(rule_actionMapJoin);
		timerScheduleSelectQuery.addSelectColumn(Column.getColumn("TimerSchedule", "SCHEDULE_ID"));
		timerScheduleSelectQuery.addSelectColumn(Column.getColumn("TimerSchedule", "MODULE_ID"));
		timerScheduleSelectQuery.addSelectColumn(Column.getColumn("TimerSchedule", "HELPDESKID"));
		timerScheduleSelectQuery.addSelectColumn(Column.getColumn(entityTimerScheduleTable, "*"));
		return timerScheduleSelectQuery;
	}

	/**
	 * The order of checks matters. Placeholders are handled before any parsing, so a "$(...)"
	 * value never reaches Long.parseLong.
	 */
	protected Object getTransformedValueInCriteria(Field field, String inputFieldName, Object valueObj, Entity module, Entity ruleModule) throws Exception {
		if (valueObj == null || JSONObject.NULL.equals(valueObj)) {
			return valueObj;
		}


		// A bare placeholder becomes an object holding the placeholder as id and its localized
		// text as name.
		if (String.valueOf(valueObj).startsWith("$(")) {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("id", String.valueOf(valueObj));
			jsonObject.put("name", CustomFilterUtil.getInstance().getI18NValueForPlaceHolders(removeParenthesis(String.valueOf(valueObj))));
			return jsonObject;
		}

		// Must precede the date branch below. A date object whose id is a placeholder has no
		// usable "value" for getLong.
		if (field != null && (field.getFieldType() == FieldType.DATE || field.getFieldType() == FieldType.DATETIME) && String.valueOf(valueObj).startsWith("{") && new JSONObject(String.valueOf(valueObj)).has("id") && String.valueOf(new JSONObject(String.valueOf(valueObj)).get("id")).startsWith("$(")) {
			JSONObject jsonObject = new JSONObject(String.valueOf(valueObj));
			if (!jsonObject.has("name") ||  jsonObject.get("name") == null) {
				jsonObject.put("name", CustomFilterUtil.getInstance().getI18NValueForPlaceHolders(removeParenthesis(String.valueOf(jsonObject.get("id")))));
			}
			return jsonObject;
		}

		// A null field, or a "${" expression, is passed through unchanged.
		if (field == null || (String.valueOf(valueObj).startsWith("${"))) {
			return valueObj;
		}
		field.getEntity().getTransformer();
		Object newVal = null;
		Object inputObject = valueObj;
		if (field.getRefEntity() == null) {
			if (field.getFieldType() == FieldType.DATE || field.getFieldType() == FieldType.DATETIME) {
				// Accepts either form, e.g. {"value":1700000000000} or "1700000000000", and both
				// yield 1700000000000.
				inputObject = String.valueOf(valueObj).startsWith("{") ? new JSONObject(String.valueOf(valueObj)).getLong("value") : Long.parseLong(String.valueOf(valueObj));
			}
			newVal = getDisplayValueForRule(field, inputFieldName, inputObject);
			return newVal;
		}

		// When the object has no id, opt returns null and String.valueOf gives "null". The
		// keep-stored-value branch below catches that case.
		String referEntityIdStr = String.valueOf(valueObj).startsWith("{") ? String.valueOf(new JSONObject(String.valueOf(valueObj)).opt("id")) : String.valueOf(valueObj);

		WFRuleTransientObject wfRuleTransientObject = getWFRuleTransientObjFromAPIRequest(APIContext.getAPIRequest());
		LifeCycleTransientObject lifeCycleTransientObject = LifeCycleUtil.getLifeCycleTransientObject(APIContext.getAPIRequest());

		if (wfRuleTransientObject != null) {
			wfRuleTransientObject.setInvokedFromWorkFlowForTransformValue(true);
		}
		if (lifeCycleTransientObject != null) {
			lifeCycleTransientObject.setInvokedFromLifeCycleForTransformValue(true);
		}

		// A missing or removed reference id keeps the stored value.
		if (!"null".equals(referEntityIdStr) && !"".equals(referEntityIdStr) && !"(Removed)".equalsIgnoreCase(referEntityIdStr)) {
			Long referEntityId = Long.parseLong(referEntityIdStr);
			// Collection fields are looked up with a one-element array, and only the first display
			// value is kept.
			inputObject = field.isCollection() ? (new JSONArray().put(referEntityId)) : referEntityId;
			newVal = getDisplayValueForRule(field, inputFieldName, inputObject);
			newVal = (newVal instanceof JSONArray) ? ((JSONArray) newVal).get(0) : newVal;
			return newVal;
		}
		else if ("(Removed)".equalsIgnoreCase(referEntityIdStr) && String.valueOf(valueObj).startsWith("{")) {
			return new JSONObject(String.valueOf(valueObj));
		}
		else {
			return valueObj;
		}
	}

	/**
	 * A null or JSON null criteria is a no-op. Otherwise "field" must be present.
	 */
	public void transformCriteria(JSONObject criteria, Entity module, Entity ruleModule) throws Exception {
		if (criteria == null || JSONObject.NULL.equals(criteria)) {
			return;
		}

		String fieldString = criteria.getString("field");

		// Walk up to the parent entity while the leading field of the path refers to it.
		String tempString = fieldString;
		String tempModule = this.module;
		while (true) {
			String[] fields = tempString.split("\\.", 2);
			Field tempField = APIFrameworkUtil.getFieldForXPath(Entity.getByName(tempModule), fields[0]);
			Optional<WorkFlowConfig> entityConfig = WorkFlowConfig.getEntityDefaultConf(tempModule);
			if (entityConfig.isPresent() && entityConfig.get().getParentEntity() != null && tempField != null && tempField.getRefEntity() != null && tempField.getRefEntity().getName().equals(entityConfig.get().getParentEntity())) {
				tempString = fields[1];
				tempModule = entityConfig.get().getParentEntity();
			} else {
				break;
			}
		}

		// Uses the parent module's instance when the path moved up. Falls back to this one when
		// none is available.
		WorkFlowRuleUtil ruleUtil = tempModule.equals(this.module) ? this : getInstance(tempModule).orElse(this);

		ruleUtil.transformCriteria(criteria, tempString, Entity.getByName(tempModule), ruleModule);
	}
}
