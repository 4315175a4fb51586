/*
 * Maps one operation, or an internal event that replaces it, to a list of at most one workflow
 * event. WorkFlowConfig names this class as the default event_factory_class, which a module may
 * replace with its own.
 */
package com.calvodex.sdpod.v3api.workflow.event;

import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Finds the workflow events of an operation on a module's record: an internal event stands for
 * itself; otherwise an add is "create", an update "edit" and a delete "delete". A read sets off
 * none.
 */
public class WorkFlowEventFactory
{
	protected final String module;

	public WorkFlowEventFactory(String module)
	{
		this.module = module;
	}

	public Optional<List<WorkFlowEvent>> getDefaultWorkFlowEventsForOperation(EntityDOHolder bindings, EntityOperation operation, String convenienceOperationName, WorkFlowConfig.WorkFlowType workFlowType, Optional<EntityInternalEvent> internalEvent, Optional<Object> filter)
	{
		List<WorkFlowEvent> events = new ArrayList<>();
		// An internal event takes precedence over the operation, so an update that raises
		// "approved" yields only that event, not "edit".
		if (internalEvent.isPresent())
		{
			events.add(new WorkFlowEvent(internalEvent.get().getName()));
		}
		else if (operation == EntityOperation.ADD)
		{
			events.add(new WorkFlowEvent("create"));
		}
		else if (operation == EntityOperation.UPDATE)
		{
			events.add(new WorkFlowEvent("edit"));
		}
		else if (operation == EntityOperation.DELETE)
		{
			events.add(new WorkFlowEvent("delete"));
		}
		// When there is no event the result is an empty Optional rather than an empty list, so
		// callers only test presence.
		return events.isEmpty() ? Optional.empty() : Optional.of(events);
	}
}
