package com.calvodex.sdpod.v3api.workflow.config;

/**
 * The workflow settings of the modules: the kinds of action a workflow can take.
 */
public class WorkFlowConfig
{
	public enum ActionType
	{
		INTERNAL_API_CALL_ACTION,
		SCRIPT,
		EXECUTE_CLASS,
		CUSTOM_FUNCTION,
		WEBHOOK,
		TIMER,
		SUB_RULES;

		/** The action type of its name in any case ("webhook"); an unknown name is refused. */
		public static ActionType getValueForString(String name)
		{
			return valueOf(name.trim().toUpperCase(java.util.Locale.ROOT));
		}
	}
}
