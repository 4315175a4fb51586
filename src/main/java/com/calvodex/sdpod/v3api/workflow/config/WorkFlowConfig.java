/*
 * Loads conf/workflow_config.json once, on the first lookup, into a map from module name to that
 * module's configurations, keyed by "DEFAULT" or by an upper-cased workflow type, and answers all
 * lookups from that map. Each workflow type's configuration is a copy of the module's whole entry
 * with the type's own keys laid over it, so a getter finds the type's value first and the module's
 * default otherwise. Getters read keys straight from the held JSON and load class-valued keys by
 * name. Action settings come from the "actions" object of the module default. The enums name the
 * action, workflow, invocation, notification and field-update kinds used across the workflow code.
 */
package com.calvodex.sdpod.v3api.workflow.config;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The workflow settings of the modules, read once from conf/workflow_config.json: for each module
 * its default settings (util, executor, holder, history and event factory classes, parent entity,
 * the fields that name its requester, technician, site ...) and the settings of each workflow type
 * that it runs (the rule entity, the meta details class), merged over the defaults.
 */
public class WorkFlowConfig
{
	private static final Logger LOGGER = Logger.getLogger(WorkFlowConfig.class.getName());
	/**
	 * Key of the module's own, unmerged configuration within each module map.
	 */
	private static final String DEFAULT = "DEFAULT";
	/**
	 * Maps each module name to its configurations; null until getConfigs first runs, and never
	 * replaced after that.
	 */
	private static Map<String, Map<String, WorkFlowConfig>> configs;

	protected final String module;
	protected final WorkFlowType workFlowType;
	/**
	 * The JSON this configuration reads: the module's entry for a default configuration, the
	 * merged copy for a workflow type, or the "actions" entry for an action config.
	 */
	protected final JSONObject conf;

	public enum ActionType
	{
		INTERNAL_API_CALL_ACTION,
		SCRIPT,
		EXECUTE_CLASS,
		CUSTOM_FUNCTION,
		WEBHOOK,
		TIMER,
		SUB_RULES,
		NOTIFICATION,
		FIELD_UPDATE;

		/** The action type of its name in any case ("webhook"); null for an unknown or missing name. */
		public static ActionType getValueForString(String name)
		{
			for (ActionType type : values())
			{
				// The name is trimmed before the case-blind match, so " Webhook " gives WEBHOOK; a
				// null name matches nothing and falls through to null.
				if (type.name().equalsIgnoreCase(name == null ? null : name.trim()))
				{
					return type;
				}
			}
			return null;
		}

		/** The name that the action's field carries in the API ("sub_rules"). */
		public String getActionAPIName()
		{
			return name().toLowerCase(Locale.ROOT);
		}
	}

	public enum WorkFlowType
	{
		/**
		 * getValueForId maps these ids back to the type, so each id must stay unique.
		 */
		TRIGGER(1), LIFE_CYCLE(2), APPROVAL(3), NOTIFICATION(4), TIMER(5), CUSTOM_MENU(6);

		private final int id;

		WorkFlowType(int id)
		{
			this.id = id;
		}

		public int getId()
		{
			return id;
		}

		public String getWorkFlowName()
		{
			return name();
		}

		/** The type of its name in any case; null for an unknown or missing name. */
		public static WorkFlowType getValueForString(String name)
		{
			for (WorkFlowType type : values())
			{
				// Unlike ActionType, the name is not trimmed here, so " timer" gives null.
				if (type.name().equalsIgnoreCase(name))
				{
					return type;
				}
			}
			return null;
		}

		public static WorkFlowType getValueForId(int id)
		{
			for (WorkFlowType type : values())
			{
				if (type.id == id)
				{
					return type;
				}
			}
			// An id outside 1 to 6 gives null.
			return null;
		}
	}

	/** When the workflows run: before the operation is authorized, before or after it is saved. */
	public enum WorkFlowInvocationType
	{
		AUTHORIZATION, PRE_DB, POST_DB
	}

	public enum NotificationModeType
	{
		E_MAIL, SMS
	}

	/** How a field update action changes a multi-valued field. */
	public enum FieldUpdateConfigType
	{
		APPEND_VALUE, REMOVE_VALUE, REMOVE_ALL, SET_VALUE;

		public String getUpdateConfigValue()
		{
			return name().toLowerCase(Locale.ROOT);
		}
	}

	/** The settings of one kind of action in a module (its "actions" entry). */
	public static class ActionConfig extends WorkFlowConfig
	{
		public ActionConfig(String module, JSONObject conf)
		{
			// An action config belongs to no workflow type, so its type stays null.
			super(module, null, conf);
		}

		public static Optional<ActionConfig> getActionConf(String module, ActionType type)
		{
			// Reads the module default's "actions" object, keyed by the type's enum name such as
			// "TIMER"; a missing module, actions object or entry gives empty.
			Optional<WorkFlowConfig> defaults = getEntityDefaultConf(module);
			JSONObject actions = defaults.isPresent() ? defaults.get().conf.optJSONObject("actions") : null;
			JSONObject conf = actions != null ? actions.optJSONObject(type.name()) : null;
			if (conf == null)
			{
				return Optional.empty();
			}
			// TIMER entries get the subclass that has the mapping-table getter; every other type
			// shares the base class.
			return Optional.of(type == ActionType.TIMER ? new TimerActionConfig(module, conf) : new ActionConfig(module, conf));
		}
	}

	protected WorkFlowConfig(String module, WorkFlowType workFlowType, JSONObject conf)
	{
		this.module = module;
		this.workFlowType = workFlowType;
		this.conf = conf;
	}

	/**
	 * Synchronized so that concurrent first callers load the file only once and all see the same
	 * map.
	 */
	private static synchronized Map<String, Map<String, WorkFlowConfig>> getConfigs()
	{
		if (configs == null)
		{
			Map<String, Map<String, WorkFlowConfig>> all = new HashMap<>();
			try (InputStream in = WorkFlowConfig.class.getClassLoader().getResourceAsStream("conf/workflow_config.json"))
			{
				// A missing resource gives an empty object, so every later lookup returns empty
				// instead of failing.
				JSONObject modules = in == null ? new JSONObject() : new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
				for (String module : modules.keySet())
				{
					JSONObject moduleConf = modules.getJSONObject(module);
					Map<String, WorkFlowConfig> byType = new HashMap<>();
					// The module default keeps the unmerged entry, including its "workflows"
					// object.
					byType.put(DEFAULT, new WorkFlowConfig(module, null, moduleConf));
					JSONObject workflows = moduleConf.optJSONObject("workflows");
					if (workflows != null)
					{
						for (String type : workflows.keySet())
						{
							// Starts from a copy of the whole module entry, so the type's keys
							// override it without changing the default's JSON. For example, module
							// {"util_class":"A","history_class":"H"} with TRIGGER
							// {"util_class":"B"} gives TRIGGER util_class B and history_class H.
							JSONObject merged = new JSONObject(moduleConf.toMap());
							for (String key : workflows.getJSONObject(type).keySet())
							{
								merged.put(key, workflows.getJSONObject(type).get(key));
							}
							// An unknown type name gives a null type, but the entry is still
							// stored under its upper-cased name.
							WorkFlowType workFlowType = WorkFlowType.getValueForString(type);
							// The key is upper-cased because getWorkflowConf looks up by the enum
							// name, so "trigger" and "Trigger" both match. Entries that name a
							// meta details class or a rule entity become RuleConfig objects.
							byType.put(type.toUpperCase(Locale.ROOT), merged.has("meta_details_class") || merged.has("rule_entity") ? new RuleConfig(module, workFlowType, merged) : new WorkFlowConfig(module, workFlowType, merged));
						}
					}
					all.put(module, byType);
				}
			}
			catch (Exception e)
			{
				// A read or parse failure is only logged; the modules read before the failure are
				// kept.
				LOGGER.log(Level.SEVERE, "Cannot read conf/workflow_config.json", e);
			}
			// Assigned even after a failure, so later calls never retry the load.
			configs = all;
		}
		return configs;
	}

	public static Optional<WorkFlowConfig> getEntityDefaultConf(String module)
	{
		// A null module is answered with empty without loading the file.
		Map<String, WorkFlowConfig> byType = module != null ? getConfigs().get(module) : null;
		return Optional.ofNullable(byType != null ? byType.get(DEFAULT) : null);
	}

	public static Optional<WorkFlowConfig> getWorkflowConf(String module, WorkFlowType workFlowType)
	{
		Map<String, WorkFlowConfig> byType = module != null && workFlowType != null ? getConfigs().get(module) : null;
		// Both module and type must be non-null; a type that the module's "workflows" does not
		// list gives empty, not the module default.
		return Optional.ofNullable(byType != null ? byType.get(workFlowType.name()) : null);
	}

	/** The module's own WorkFlowRuleUtil subclass, or null when it names none. */
	public static Class getWorkFlowRuleUtilClass(String module)
	{
		Optional<WorkFlowConfig> conf = getEntityDefaultConf(module);
		return conf.isPresent() ? conf.get().getClassOf("util_class", null) : null;
	}

	protected Class getClassOf(String key, String defaultClass)
	{
		// The default applies only when the key is absent; an empty name, or an absent key with a
		// null default, gives null.
		String name = conf.optString(key, defaultClass);
		if (name == null || name.isEmpty())
		{
			return null;
		}
		try
		{
			return Class.forName(name);
		}
		catch (ClassNotFoundException e)
		{
			// A named class that cannot be loaded is a configuration error, so it is thrown
			// unchecked and carries the module name.
			throw new IllegalStateException("Workflow class " + name + " of " + module + " not found", e);
		}
	}

	private String optString(String key)
	{
		// Null when the key is absent, where conf.optString would give an empty string.
		return conf.has(key) ? conf.getString(key) : null;
	}

	public String getModule()
	{
		return module;
	}

	public WorkFlowType getWorkFlowType()
	{
		return workFlowType;
	}

	public String getParentEntity()
	{
		return optString("parent_entity");
	}

	public Entity getRuleEntity()
	{
		// Without a "rule_entity" key, the entity named "wfrule" is used.
		return Entity.getByName(conf.optString("rule_entity", "wfrule"));
	}

	public String getRequester_field_name()
	{
		return optString("requester_field");
	}

	public String getSiteFieldName()
	{
		return optString("site_field");
	}

	public String getGroupFieldName()
	{
		return optString("group_field");
	}

	public String getDepartment_field_name()
	{
		return optString("department_field");
	}

	public String getRegion_field_name()
	{
		return optString("region_field");
	}

	public Field getTechnician_field()
	{
		String name = optString("technician_field");
		// The field is looked up on the module's own entity, not on the parent entity.
		return name != null ? EntityFields.getFieldByName(Entity.getByName(module), name) : null;
	}

	public Class getWorkFlowEventFactoryClass()
	{
		return getClassOf("event_factory_class", "com.calvodex.sdpod.v3api.workflow.event.WorkFlowEventFactory");
	}

	public Class<? extends com.calvodex.sdpod.v3api.workflow.EntityDOHolder> getEntityHolderClass()
	{
		return getClassOf("entity_holder_class", "com.calvodex.sdpod.v3api.workflow.EntityDOHolder");
	}

	public Class getWorkFlowExecutorClass()
	{
		return getClassOf("executor_class", "com.calvodex.sdpod.v3api.workflow.WorkFlowExecutor");
	}

	public Class getWorkFlowHistoryClass()
	{
		return getClassOf("history_class", null);
	}

	public String getDefaultExternalActionClass()
	{
		// Returns the class name, not the class; nothing is loaded here.
		return conf.optString("external_action_class", "com.calvodex.sdpod.v3api.workflow.action.ExternalActionDispatcher");
	}

	public JSONArray getAdditionalNotificationDollarVariables()
	{
		return conf.optJSONArray("additional_notification_dollar_variables");
	}

	public JSONArray getAttachmentDollarVariables()
	{
		return conf.optJSONArray("attachment_dollar_variables");
	}

	public JSONObject getModify_dollar_variable_for_notification()
	{
		return conf.optJSONObject("modify_dollar_variable_for_notification");
	}

	public JSONObject getAllowed_sub_fields_for_notification()
	{
		return conf.optJSONObject("allowed_sub_fields_for_notification");
	}

	/** The extended modules whose records run this module's workflows too. */
	public List<String> getApplyForExtendedEntities()
	{
		JSONArray modules = conf.optJSONArray("apply_for_extended_entities");
		List<String> list = new ArrayList<>();
		// Always returns a list, which is empty when the key is absent.
		for (int i = 0; modules != null && i < modules.length(); i++)
		{
			list.add(modules.getString(i));
		}
		return list;
	}

	public boolean getUse_current_entity_name_as_key()
	{
		// False when the key is absent.
		return conf.optBoolean("use_current_entity_name_as_key");
	}
}
