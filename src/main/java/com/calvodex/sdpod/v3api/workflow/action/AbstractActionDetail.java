/*
 * Base of the action descriptions. Subclasses keep the module, action type and dispatcher class
 * here and call checkAndThrowReadOnlyError at the start of each guarded setter, so after
 * markAsReadOnly(true) those setters throw WorkFlowException.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import com.calvodex.sdpod.v3api.workflow.WorkFlowException;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

/**
 * The common part of a workflow action's description: the module, the kind of action and the
 * dispatcher class that carries it out. A description marked read-only refuses changes.
 */
public abstract class AbstractActionDetail<V extends AbstractActionDetail<V>> implements Cloneable
{
	protected String module;
	protected WorkFlowConfig.ActionType actionType;
	protected Class actionDispatcherClass;
	protected boolean readOnly;

	protected AbstractActionDetail()
	{
	}

	protected AbstractActionDetail(String module, WorkFlowConfig.ActionType actionType, Class actionDispatcherClass)
	{
		this.module = module;
		this.actionType = actionType;
		this.actionDispatcherClass = actionDispatcherClass;
	}

	/**
	 * Each subclass sets the flag and returns itself, typed as V so that calls can be chained.
	 */
	public abstract V markAsReadOnly(boolean readOnly);

	protected void checkAndThrowReadOnlyError()
	{
		if (readOnly)
		{
			throw new WorkFlowException("The " + actionType + " action of " + module + " is read-only");
		}
	}
}
