package com.calvodex.sdpod.v3api.workflow;

/**
 * A workflow step that cannot run as set up (an action or API call missing what it needs).
 */
public class WorkFlowException extends RuntimeException
{
	public WorkFlowException(String message)
	{
		super(message);
	}
}
