package com.calvodex.sdpod.v3api.workflow;

import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;

import java.util.Optional;

/**
 * What a request carries for the workflows it sets off (its transient value
 * "WORKFLOW_TRANSIENT_OBJECT"): the internal event that the change stands for.
 */
public class WorkFlowTransientObject
{
	public Optional<EntityInternalEvent> entityInternalEvent = Optional.empty();
}
