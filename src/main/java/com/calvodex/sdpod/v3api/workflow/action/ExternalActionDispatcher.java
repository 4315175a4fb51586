/*
 * Runs an external workflow action and describes one. fire accepts only the EXECUTE_CLASS kind
 * with an executor class set: it loads that class by name, builds it with its no-argument
 * constructor and hands it the executor data as a Consumer; any other kind throws
 * WorkFlowException. ExternalActionDetail holds what an action runs, set through per-kind setters
 * or copied from executor data when a job replays the action.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import com.calvodex.sdpod.v3api.rule.ActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowException;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.servicedesk.actionplugin.executor.ExternalActionExecutorData;

import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Carries out an external action of a workflow. Of the external kinds, a java class is run here:
 * the class named in the executor data, a Consumer of the executor data. Scripts, custom
 * functions and webhooks need their engines, which this build has not: they are refused.
 */
public class ExternalActionDispatcher implements ActionDispatcher
{
	protected final WorkFlowExecutionIO workFlowExecutionIO;
	/**
	 * Passed whole to the Consumer; its externalActionType alone decides whether fire runs
	 * anything.
	 */
	protected final ExternalActionExecutorData executorData;

	public ExternalActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, ExternalActionExecutorData executorData)
	{
		this.workFlowExecutionIO = workFlowExecutionIO;
		this.executorData = executorData;
	}

	@Override
	public void fire(EntityDOHolder bindings) throws Exception
	{
		// Any kind other than EXECUTE_CLASS, or EXECUTE_CLASS with a null executorClass, throws
		// before a class is loaded; failures in loading, constructing or casting the class
		// propagate out of fire.
		if (WorkFlowConfig.ActionType.getValueForString(executorData.externalActionType) != WorkFlowConfig.ActionType.EXECUTE_CLASS || executorData.executorClass == null)
		{
			throw new WorkFlowException("The external action " + executorData.actionName + " of kind " + executorData.externalActionType + " cannot run in this build");
		}
		((Consumer<ExternalActionExecutorData>) Class.forName(executorData.executorClass).getDeclaredConstructor().newInstance()).accept(executorData);
	}

	/** The description of an external action: its kind and what it runs. */
	public static class ExternalActionDetail extends AbstractActionDetail<ExternalActionDetail> implements ActionDetail
	{
		private Long id;
		private String name;
		private String scriptName;
		private String executorClass;
		private Long customFunctionID;
		private Long webhookID;
		private String actionEntityName;
		private boolean executeInSchedule;
		private JSONObject additionalInfoForJSONFile;
		private JSONObject returnOperationToActionDispatcherClassJSON;

		public ExternalActionDetail(String name, WorkFlowConfig.ActionType actionType, String actionDispatcherClass) throws ClassNotFoundException
		{
			// The dispatcher class is resolved here, so an unknown class name throws
			// ClassNotFoundException at construction; the module starts null.
			super(null, actionType, Class.forName(actionDispatcherClass));
			this.name = name;
		}

		/** The description of an action that a job replays from its executor data. */
		public ExternalActionDetail(ExternalActionExecutorData data, Class actionDispatcherClass)
		{
			// A null externalActionType leaves actionType null rather than parsing it;
			// executeInSchedule and the two JSON fields are not copied and keep their defaults.
			super(data.module, data.externalActionType != null ? WorkFlowConfig.ActionType.getValueForString(data.externalActionType) : null, actionDispatcherClass);
			id = data.externalActionID;
			name = data.actionName;
			scriptName = data.scriptName;
			executorClass = data.executorClass;
			customFunctionID = data.customFunctionID;
			webhookID = data.webhookID;
			actionEntityName = data.externalActionEntityName;
		}

		@Override
		public ExternalActionDetail markAsReadOnly(boolean readOnly)
		{
			this.readOnly = readOnly;
			return this;
		}

		public ExternalActionDetail setScriptActionDetail(Long id, String name, String entityName, String scriptName)
		{
			// Each per-kind setter checks read-only first, then sets id, name and entity through
			// setCommon, then its own target; the fields of other kinds keep their values.
			checkAndThrowReadOnlyError();
			setCommon(id, name, entityName);
			this.scriptName = scriptName;
			return this;
		}

		public ExternalActionDetail setJavaClassActionDetail(Long id, String name, String entityName, String executorClass)
		{
			checkAndThrowReadOnlyError();
			setCommon(id, name, entityName);
			this.executorClass = executorClass;
			return this;
		}

		public ExternalActionDetail setCustomFunctionActionDetail(Long id, String name, String entityName, Long customFunctionID)
		{
			checkAndThrowReadOnlyError();
			setCommon(id, name, entityName);
			this.customFunctionID = customFunctionID;
			return this;
		}

		private void setCommon(Long id, String name, String entityName)
		{
			// A null id or name keeps the current value, so a setter can change only the target;
			// the entity name is always overwritten, even with null.
			if (id != null)
			{
				this.id = id;
			}
			if (name != null)
			{
				this.name = name;
			}
			this.actionEntityName = entityName;
		}

		public Long getId()
		{
			return id;
		}

		public String getName()
		{
			return name;
		}

		public WorkFlowConfig.ActionType getActionType()
		{
			return actionType;
		}

		public String getScriptName()
		{
			return scriptName;
		}

		public String getExecutorClass()
		{
			return executorClass;
		}

		public Long getCustomFunctionID()
		{
			return customFunctionID;
		}

		public Long getwebhookID()
		{
			return webhookID;
		}

		public String getActionEntityName()
		{
			return actionEntityName;
		}

		public boolean isExecuteInSchedule()
		{
			return executeInSchedule;
		}

		public JSONObject getAdditionalInfoForJSONFile()
		{
			return additionalInfoForJSONFile;
		}

		public JSONObject getReturnOperationToActionDispatcherClassJSON()
		{
			return returnOperationToActionDispatcherClassJSON;
		}
	}
}
