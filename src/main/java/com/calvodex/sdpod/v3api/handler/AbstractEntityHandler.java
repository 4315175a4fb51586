/*
 * Keeps the entity an entity handler serves and offers an inner converter that turns parsed rule
 * conditions into database criteria through the handler's getCriteriaForRule. The converter packs
 * each condition into the same JSON shape that a search_criteria rule has, {field, condition,
 * values}, so rule conditions and list searches are turned into criteria by one method.
 */
package com.calvodex.sdpod.v3api.handler;

import com.adventnet.ds.query.Criteria;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The base of the entity handlers: the entity served.
 */
public abstract class AbstractEntityHandler implements EntityHandler
{
	protected Entity entity;

	protected AbstractEntityHandler(Entity entity)
	{
		this.entity = entity;
	}

	public Entity getEntity()
	{
		return entity;
	}

	/**
	 * A search rule {field, condition, value | values, logical_operator, children} of the entity as
	 * criteria of its columns.
	 */
	protected abstract Criteria getCriteriaForRule(JSONObject rule) throws Exception;

	/**
	 * Turns the conditions of a parsed rule (Rule.getAsCriteria) into criteria of the handler's
	 * entity: one condition (a field path, the key of its Operation.Conditions, the values) at a time.
	 * The rule's entity, navigation and extra information are taken as the callers give them; the
	 * conversion needs only the handler.
	 */
	public class EntityCriteriaRuleConvertor
	{
		private final AbstractEntityHandler handler;

		public EntityCriteriaRuleConvertor(Entity ruleEntity, NavigationInfo navigationInfo, JSONObject additionalInfo)
		{
			this(AbstractEntityHandler.this, ruleEntity, navigationInfo, additionalInfo);
		}

		public EntityCriteriaRuleConvertor(AbstractEntityHandler handler, Entity ruleEntity, NavigationInfo navigationInfo, JSONObject additionalInfo)
		{
			this.handler = handler;
		}

		public Criteria getCriteria(String fieldPath, String conditionKey, Object[] values) throws SDPAPIException
		{
			try
			{
				// The values are wrapped as a JSONArray under "values", so the rule carries every
				// value of the condition and not just the first.
				return handler.getCriteriaForRule(new JSONObject().put("field", fieldPath).put("condition", conditionKey).put("values", new JSONArray(values)));
			}
			catch (SDPAPIException e)
			{
				throw e;
			}
			catch (Exception e)
			{
				// Any other failure becomes a generic 4000 refusal that keeps the original
				// exception as its cause, so callers only ever receive SDPAPIException.
				throw (SDPAPIException) new SDPAPIException(4000).initCause(e);
			}
		}
	}
}
