/*
 * Gathers, for one module and workflow type, the criteria meta keyed by entity name and the action
 * meta keyed by action kind, in two JSON objects that callers fill through the add and set
 * methods. The optional pieces (the rule configuration, the sub-rule flag and the extended module)
 * are set separately and default to empty, false and null.
 */
package com.calvodex.sdpod.v3api.workflow.util;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

import java.util.Optional;

import org.json.JSONObject;

/**
 * What the rule records of a module and workflow type may hold, as their meta info shows it: the
 * module (or its extended module), the criteria fields and, for each kind of action, its fields.
 */
public class WorkFlowMetaDetails
{
	protected final String module;
	protected final String workFlowType;
	/**
	 * Stays empty until a caller sets it.
	 */
	protected Optional<WorkFlowConfig> ruleConfigObj = Optional.empty();
	protected Boolean forSubRule = false;
	/**
	 * The extended module's JSON; getExtendedModuleName returns its "name".
	 */
	protected JSONObject extendedModule;
	protected final JSONObject criteriaMeta = new JSONObject();
	protected final JSONObject actionMeta = new JSONObject();

	public WorkFlowMetaDetails(String module, String workFlowType)
	{
		this.module = module;
		this.workFlowType = workFlowType;
	}

	public String getModuleName()
	{
		return module;
	}

	public Optional<WorkFlowConfig> getRuleConfigObj()
	{
		return ruleConfigObj;
	}

	public void setRuleConfigObj(Optional<WorkFlowConfig> ruleConfigObj)
	{
		this.ruleConfigObj = ruleConfigObj;
	}

	public void setForSubRule(Boolean forSubRule)
	{
		this.forSubRule = forSubRule;
	}

	public JSONObject getExtendedModule()
	{
		return extendedModule;
	}

	public void setExtendedModule(JSONObject extendedModule)
	{
		this.extendedModule = extendedModule;
	}

	public String getExtendedModuleName()
	{
		// Null when no extended module is set or when it has no "name".
		return extendedModule != null ? extendedModule.optString("name", null) : null;
	}

	/** The criteria fields of the entity, as the meta input gives them. */
	public void setCriteriaMetaDetails(Entity entity, JSONObject inputData)
	{
		// Keyed by entity name, so a second call for the same entity replaces the first.
		criteriaMeta.put(entity.getName(), inputData);
	}

	public void addActionMetaDetails(WorkFlowConfig.ActionType type, Entity entity, JSONObject inputData)
	{
		addActionMetaDetails(type, entity.getName(), inputData);
	}

	public void addActionMetaDetails(WorkFlowConfig.ActionType type, String entityPath, JSONObject inputData)
	{
		// Keyed by the action's API name, so each action kind holds one entry and a later call
		// replaces it. For example, WEBHOOK with path "webhook" gives
		// {"webhook":{"entity":"webhook","meta":{...}}}.
		actionMeta.put(type.getActionAPIName(), new JSONObject().put("entity", entityPath).put("meta", inputData));
	}
}
