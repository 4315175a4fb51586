/*
 * Keeps a list of operation details in which the last entry is the current one. The first
 * constructor appends one detail and adds itself to the caller's chain, and the setters and
 * addDifferingValuesForAppliedWorkFlow always write to that last entry. toJSON and the JSON
 * constructor carry the list under "operations", so a job can rebuild it and read the most recent
 * detail. Applied diffs live in memory only and are not written to JSON.
 */
package com.calvodex.sdpod.v3api.workflow;

import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;
import com.calvodex.sdpod.v3api.workflow.event.WorkFlowEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The operation on a record that set workflows off (record, entity, operation, internal event,
 * convenience operation), the workflow events found for it, and the fields that each workflow
 * type changed. Operations that workflows start in turn are chained after it, so that a job can
 * replay the most recent one (its JSON form, "WORKFLOW_OPERATION_INFO").
 */
public class WorkFlowOperationInfo
{
	/**
	 * Kept in the order added; every setter writes to the last element.
	 */
	private final List<OperationDetail> operations = new ArrayList<>();

	public static class OperationDetail
	{
		final Long entityID;
		final String entityName;
		final EntityOperation operation;
		final String internalEventName;
		String convenienceOperation;
		String convenienceOperationParam;
		/**
		 * Empty means the events were never set; toJSON then leaves out the "events" key, and the
		 * JSON constructor leaves the value empty when that key is absent.
		 */
		Optional<List<WorkFlowEvent>> workFlowEvents = Optional.empty();
		/**
		 * Maps each workflow type to its field diffs by field name; repeated calls for the same
		 * type merge, and a later diff for the same field replaces the earlier one.
		 */
		final Map<WorkFlowConfig.WorkFlowType, Map<String, FieldDiff>> appliedDiffs = new HashMap<>();

		OperationDetail(Long entityID, String entityName, EntityOperation operation, String internalEventName)
		{
			this.entityID = entityID;
			this.entityName = entityName;
			this.operation = operation;
			this.internalEventName = internalEventName;
		}

		public Long getEntityID()
		{
			return entityID;
		}

		public String getEntityName()
		{
			return entityName;
		}

		public EntityOperation getOperation()
		{
			return operation;
		}

		public Optional<List<WorkFlowEvent>> getWorkFlowEvents()
		{
			return workFlowEvents;
		}

		JSONObject toJSON()
		{
			// org.json's put removes the key for a null value, so a null id or operation is not
			// written, and the JSON constructor reads the missing key back as null.
			JSONObject json = new JSONObject().put("entity_id", entityID).put("entity_name", entityName)
				.put("operation", operation != null ? operation.name() : null).put("internal_event", internalEventName)
				.put("convenience_operation", convenienceOperation).put("convenience_operation_param", convenienceOperationParam);
			if (workFlowEvents.isPresent())
			{
				JSONArray events = new JSONArray();
				workFlowEvents.get().forEach(event -> events.put(event.toJSON()));
				json.put("events", events);
			}
			return json;
		}
	}

	public WorkFlowOperationInfo(Long entityID, String entityName, EntityOperation operation, Optional<EntityInternalEvent> internalEvent, List<WorkFlowOperationInfo> chain)
	{
		// Only the internal event's name is kept; an empty Optional stores null.
		operations.add(new OperationDetail(entityID, entityName, operation, internalEvent.isPresent() ? internalEvent.get().getName() : null));
		// A non-null chain gets this info appended, so a run can follow the operations it set off;
		// null skips that step.
		if (chain != null)
		{
			chain.add(this);
		}
	}

	/** The operation info of a job's input (its JSON form). */
	public WorkFlowOperationInfo(JSONObject json)
	{
		// A null json or a missing "operations" array gives an info with no details, and
		// getRecentWorkFlowOperation then returns null.
		JSONArray array = json != null ? json.optJSONArray("operations") : null;
		for (int i = 0; array != null && i < array.length(); i++)
		{
			JSONObject op = array.getJSONObject(i);
			// Absent keys become null; an "operation" value that names no EntityOperation constant
			// makes valueOf throw IllegalArgumentException.
			OperationDetail detail = new OperationDetail(op.has("entity_id") ? op.getLong("entity_id") : null, op.optString("entity_name", null),
				op.has("operation") ? EntityOperation.valueOf(op.getString("operation")) : null, op.optString("internal_event", null));
			detail.convenienceOperation = op.optString("convenience_operation", null);
			detail.convenienceOperationParam = op.optString("convenience_operation_param", null);
			JSONArray events = op.optJSONArray("events");
			if (events != null)
			{
				List<WorkFlowEvent> list = new ArrayList<>();
				for (int j = 0; j < events.length(); j++)
				{
					list.add(WorkFlowEvent.fromJSON(events.getJSONObject(j)));
				}
				detail.workFlowEvents = Optional.of(list);
			}
			operations.add(detail);
		}
	}

	public OperationDetail getRecentWorkFlowOperation()
	{
		// Null only when the list is empty, which can happen only through the JSON constructor.
		return operations.isEmpty() ? null : operations.get(operations.size() - 1);
	}

	public void setAPIConvenienceOperation(String name, String param)
	{
		getRecentWorkFlowOperation().convenienceOperation = name;
		getRecentWorkFlowOperation().convenienceOperationParam = param;
	}

	public void setWorkFlowEvents(Optional<List<WorkFlowEvent>> events)
	{
		getRecentWorkFlowOperation().workFlowEvents = events;
	}

	/** Records the fields that a workflow type changed on the record before it was saved. */
	public void addDifferingValuesForAppliedWorkFlow(WorkFlowConfig.WorkFlowType workFlowType, Map<String, FieldDiff> diff)
	{
		// Null or empty diffs are ignored, so a type that changed nothing gets no entry.
		if (diff != null && !diff.isEmpty())
		{
			getRecentWorkFlowOperation().appliedDiffs.computeIfAbsent(workFlowType, type -> new HashMap<>()).putAll(diff);
		}
	}

	public JSONObject toJSON()
	{
		JSONArray array = new JSONArray();
		operations.forEach(op -> array.put(op.toJSON()));
		return new JSONObject().put("operations", array);
	}
}
