/*
 * Carries the entity and its before and after JSON records through rule evaluation and actions,
 * and resolves dotted field paths against them. The field updates in WorkFlowExecutor write into
 * the after record it hands out, so getValue sees those updates.
 */
package com.calvodex.sdpod.v3api.workflow;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.rule.BaseType;
import com.calvodex.sdpod.v3api.rule.Variable;

import org.json.JSONObject;

/**
 * The record that a rule or workflow works on: the entity, the record before the change (null on
 * an add) and after it. Rule fields are read from the record after the change, or from the one
 * before it when there is no later one (a delete).
 */
public class EntityDOHolder
{
	private final Entity entity;
	private final JSONObject oldEntityObject;
	private final JSONObject newEntityObject;

	public EntityDOHolder(Entity entity, JSONObject oldEntityObject, JSONObject newEntityObject)
	{
		this.entity = entity;
		this.oldEntityObject = oldEntityObject;
		this.newEntityObject = newEntityObject;
	}

	public Entity getEntity()
	{
		return entity;
	}

	public JSONObject getOldEntityObject()
	{
		return oldEntityObject;
	}

	public JSONObject getNewEntityObject()
	{
		return newEntityObject;
	}

	/** The value at the field's path ("site.name"); a missing field or record reads as null. */
	public BaseType getValue(Variable field)
	{
		// The after record wins whenever it is not null. If both records are null, every step
		// below leaves value null.
		Object value = newEntityObject != null ? newEntityObject : oldEntityObject;
		for (String token : field.getTokens())
		{
			// Walks one path token at a time. Once a step reaches a value that is not a
			// JSONObject, every later token yields null: for "site.name" where site holds a
			// string, the result is null rather than an error.
			value = value instanceof JSONObject ? ((JSONObject) value).opt(token) : null;
		}
		return BaseType.getBaseType(value);
	}
}
