/*
 * A plain holder of whether an action failed and the message to record for it.
 */
package com.calvodex.sdpod.v3api.workflow.action;

/**
 * The outcome of a workflow action, for its history.
 */
public class ActionResult
{
	public boolean isActionFailed;
	public String actionResultMessage;
}
