/*
 * Holds the transient value keys under which a request carries workflow data, so that setter and
 * reader use the same strings.
 */
package com.calvodex.sdpod.v3api.workflow;

/**
 * Names shared by the workflow classes: the transient values that a request carries for them.
 */
public interface WorkFlowConstants
{
	String WORKFLOW_TRANSIENT_OBJECT = "WORKFLOW_TRANSIENT_OBJECT";
	String WORKFLOW_EXECUTION_IO = "WORKFLOW_EXECUTION_IO";
}
