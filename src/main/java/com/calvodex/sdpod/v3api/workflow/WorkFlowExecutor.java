/*
 * Finds and runs the rules of one module and workflow type for a single phase, then each matching
 * rule's actions, in rule order and then action id order. Each action's outcome goes to the run's
 * history when history and operation info are set. An action failure is logged and recorded, and
 * the remaining actions and rules continue. Field updates write into the bindings' after record;
 * notification and external class actions are built into details and fired through dispatchers.
 */
package com.calvodex.sdpod.v3api.workflow;

import com.adventnet.servicedesk.utils.CoreDB;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.rule.ActionDispatcher;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rule.RuleParserException;
import com.calvodex.sdpod.v3api.workflow.action.ActionDetail;
import com.calvodex.sdpod.v3api.workflow.action.ActionResult;
import com.calvodex.sdpod.v3api.workflow.action.ExternalActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.action.WorkFlowNotificationActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.event.WorkFlowEvent;
import com.calvodex.servicedesk.actionplugin.executor.ExternalActionExecutorData;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Runs a module's rules of one workflow type on a record: the enabled rules (WFRule) of the module
 * and type that are set to run at this point (authorization, before or after the save) on one of
 * the run's events (WFRule_Event_Map), in their order. A rule whose criteria the record matches
 * carries out its actions (WFRule_Action_Map, WFAction): a field update sets fields of the record
 * before the save, a notification is sent, an external action runs. A rule whose criteria cannot
 * be read is skipped, and an action that fails is recorded in the history and the others go on.
 */
public class WorkFlowExecutor
{
	private static final Logger LOGGER = Logger.getLogger(WorkFlowExecutor.class.getName());
	protected final WorkFlowExecutionIO workFlowExecutionIO;
	/**
	 * Set by executeFlows, so that executeAction knows which phase is running.
	 */
	private WorkFlowConfig.WorkFlowInvocationType runningInvocationType;
	/**
	 * The detail of the action in progress, kept so that a failure after it was built can still be
	 * recorded in the history.
	 */
	private ActionDetail firingDetail;

	public WorkFlowExecutor(WorkFlowExecutionIO workFlowExecutionIO)
	{
		this.workFlowExecutionIO = workFlowExecutionIO;
	}

	public void executeAuthorizationFlows() throws Exception
	{
		executeFlows(WorkFlowConfig.WorkFlowInvocationType.AUTHORIZATION);
	}

	public void executePreDBFlows() throws Exception
	{
		executeFlows(WorkFlowConfig.WorkFlowInvocationType.PRE_DB);
	}

	public void executePostDBFlows() throws Exception
	{
		executeFlows(WorkFlowConfig.WorkFlowInvocationType.POST_DB);
	}

	protected void executeFlows(WorkFlowConfig.WorkFlowInvocationType invocationType) throws Exception
	{
		runningInvocationType = invocationType;
		// With no events set, the empty list makes the run return without querying. The same
		// happens when no workflow type is set.
		List<WorkFlowEvent> events = workFlowExecutionIO.getCurrentWorkFlowEvents().orElse(new ArrayList<>());
		if (events.isEmpty() || workFlowExecutionIO.workFlowType == null)
		{
			return;
		}
		// The events of this run are copied into the operation info before the rules run.
		workFlowExecutionIO.getWorkFlowOperationInfo().ifPresent(info -> info.setWorkFlowEvents(Optional.of(events)));
		List<String> names = new ArrayList<>();
		events.forEach(event -> names.add(event.getName()));
		// The IN list gets one placeholder per event name. DISTINCT stops a rule mapped to two of
		// the run's events from running twice, and ORDERID with RULEID as a tiebreaker fixes the
		// order.
		List<Object[]> rules = CoreDB.rows("SELECT DISTINCT r.RULEID, r.NAME, r.CRITERIA, r.ORDERID FROM WFRule r JOIN WFRule_Event_Map m ON m.RULEID = r.RULEID JOIN WFEvent e ON e.ID = m.EVENTID"
			+ " WHERE r.MODULE = ? AND r.RULE_TYPE = ? AND r.INVOCATION_TYPE = ? AND r.IS_ENABLED AND NOT r.IS_SUBRULE AND e.NAME IN (" + CoreDB.marks(names.size()) + ") ORDER BY r.ORDERID, r.RULEID",
			params(workFlowExecutionIO.baseEntityName, workFlowExecutionIO.workFlowType.name(), invocationType.name(), names));
		for (Object[] rule : rules)
		{
			if (matches((String) rule[1], (String) rule[2]))
			{
				executeActions(((Number) rule[0]).longValue());
			}
		}
	}

	/**
	 * The values follow the placeholder order: module, type and phase, then the event names. With
	 * two events that gives five values.
	 */
	private static Object[] params(String module, String type, String invocation, List<String> names)
	{
		List<Object> params = new ArrayList<>(List.of(module, type, invocation));
		params.addAll(names);
		return params.toArray();
	}

	/** Whether the record matches the rule's criteria (none: every record); unreadable ones match none. */
	protected boolean matches(String ruleName, String criteria)
	{
		// A null or blank criteria means the rule applies to every record.
		if (criteria == null || criteria.trim().isEmpty())
		{
			return true;
		}
		try
		{
			// The criteria is parsed afresh on every call and evaluated against the run's
			// bindings.
			return RuleParser.getRule(new JSONObject(criteria)).eval(workFlowExecutionIO.bindings);
		}
		catch (RuleParserException | org.json.JSONException e)
		{
			LOGGER.log(Level.WARNING, "Workflow rule {0} of {1} skipped: its criteria cannot be read ({2})", new Object[]{ruleName, workFlowExecutionIO.baseEntityName, e.getMessage()});
			return false;
		}
	}

	protected void executeActions(Long ruleId) throws Exception
	{
		List<Object[]> actions = CoreDB.rows("SELECT a.ACTIONID, a.NAME, a.TYPE, a.ACTION_DATA FROM WFAction a JOIN WFRule_Action_Map m ON m.ACTIONID = a.ACTIONID WHERE m.RULEID = ? ORDER BY a.ACTIONID", ruleId);
		for (Object[] action : actions)
		{
			Long actionId = ((Number) action[0]).longValue();
			ActionResult result = new ActionResult();
			ActionDetail detail = null;
			// Reset for every action, so a failure before a detail is built leaves detail null and
			// no history is written for it.
			firingDetail = null;
			try
			{
				WorkFlowConfig.ActionType type = WorkFlowConfig.ActionType.getValueForString((String) action[2]);
				JSONObject data = action[3] != null ? new JSONObject((String) action[3]) : new JSONObject();
				detail = executeAction(actionId, (String) action[1], type, data);
			}
			catch (Exception e)
			{
				LOGGER.log(Level.SEVERE, "Workflow action " + actionId + " of rule " + ruleId + " failed", e);
				// The detail built before the failure, if any, is recorded with the failed result
				// and the exception message.
				detail = firingDetail;
				result.isActionFailed = true;
				result.actionResultMessage = e.getMessage();
			}
			// History is written only when history, operation info and a detail are all present.
			// Field updates return no detail, so they never reach the history.
			if (workFlowExecutionIO.getWorkFlowHistory().isPresent() && workFlowExecutionIO.getWorkFlowOperationInfo().isPresent() && detail != null)
			{
				workFlowExecutionIO.getWorkFlowHistory().get().handleHistoryForAction(workFlowExecutionIO.entityID, detail, false, result, Optional.of(workFlowExecutionIO), Optional.of(workFlowExecutionIO.getWorkFlowOperationInfo().get().getRecentWorkFlowOperation()));
			}
		}
	}

	protected ActionDetail executeAction(Long actionId, String name, WorkFlowConfig.ActionType type, JSONObject data) throws Exception
	{
		String module = workFlowExecutionIO.baseEntityName;
		EntityDOHolder bindings = workFlowExecutionIO.bindings;
		// Falls back to the run's own phase when executeAction is reached without executeFlows
		// having set one.
		WorkFlowConfig.WorkFlowInvocationType phase = runningInvocationType != null ? runningInvocationType : workFlowExecutionIO.invocationType;
		// A field update only applies before the save. After the save it falls through to the
		// exception at the end, which executeActions records as a failure.
		if (type == WorkFlowConfig.ActionType.FIELD_UPDATE && phase != WorkFlowConfig.WorkFlowInvocationType.POST_DB)
		{
			// before the save the fields are set on the record that is saved
			JSONObject record = bindings.getNewEntityObject();
			JSONObject fields = data.getJSONObject("fields");
			for (String key : fields.keySet())
			{
				// Each configured field overwrites the same key in the record that will be saved.
				// Keys not listed are left as they are.
				record.put(key, fields.get(key));
			}
			return null;
		}
		if (type == WorkFlowConfig.ActionType.NOTIFICATION)
		{
			// put adds "module" to the action data itself and returns that same object, so the
			// detail is built from data that includes the module.
			WorkFlowNotificationActionDispatcher.NotificationActionDetail detail = WorkFlowNotificationActionDispatcher.NotificationActionDetail.constructNotificationActionDetailFromJSON(data.put("module", module), WorkFlowNotificationActionDispatcher.class);
			firingDetail = detail;
			new WorkFlowNotificationActionDispatcher(workFlowExecutionIO, detail).fire(bindings);
			return detail;
		}
		if (type == WorkFlowConfig.ActionType.EXECUTE_CLASS)
		{
			// The detail carries the config's default external action class and the class name
			// from the action data. Without a "class" key, getString throws and the action is
			// recorded as failed.
			ExternalActionDispatcher.ExternalActionDetail detail = new ExternalActionDispatcher.ExternalActionDetail(name, type, workFlowExecutionIO.entityWorkFlowConfig.getDefaultExternalActionClass())
				.setJavaClassActionDetail(actionId, name, module, data.getString("class"));
			firingDetail = detail;
			// The executor data comes from the module's util by reflection, then the dispatcher
			// class named by the config is built with it and fired.
			Object util = getWorkFlowRuleUtil(module);
			ExternalActionExecutorData executorData = (ExternalActionExecutorData) util.getClass().getMethod("getExecutorData", Optional.class, EntityDOHolder.class, ExternalActionDispatcher.ExternalActionDetail.class)
				.invoke(util, Optional.of(workFlowExecutionIO), bindings, detail);
			((ActionDispatcher) Class.forName(workFlowExecutionIO.entityWorkFlowConfig.getDefaultExternalActionClass()).getConstructor(WorkFlowExecutionIO.class, ExternalActionExecutorData.class)
				.newInstance(workFlowExecutionIO, executorData)).fire(bindings);
			return detail;
		}
		// Reached by a post-save field update and by any action type without a branch above.
		throw new WorkFlowException("The " + type + " action cannot run " + phase + " in this build");
	}

	/**
	 * The module's WorkFlowRuleUtil. It is reached by name (as the handler pipeline reaches it), so
	 * that the executor compiles where the util is not built in.
	 */
	private static Object getWorkFlowRuleUtil(String module) throws Exception
	{
		// getInstance is called as a static method, with the module, and must return an Optional.
		Optional<?> util = (Optional<?>) Class.forName("com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil").getMethod("getInstance", String.class).invoke(null, module);
		// A module with no util makes the action fail with a WorkFlowException.
		return util.orElseThrow(() -> new WorkFlowException("No workflow util for " + module));
	}
}
