/*
 * Adds a CI-only limit on top of the entity's field check: in the sync_rule context, a rule may
 * not use any field from a fixed list.
 */
package com.calvodex.sdpod.v3api.rulevalidator;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.rule.RuleParserException;
import com.calvodex.sdpod.v3api.rule.Variable;

import java.util.Arrays;
import java.util.List;

/**
 * Rules on CIs: a sync rule may not name the fields that a sync does not carry over (the linked
 * record, the CI type and the creator; CIHandler leaves them out of the sync_rule fields too).
 */
public class CIRuleValidator extends RuleValidator
{
	private static final List<String> NOT_FOR_SYNC = Arrays.asList("linked_instance", "linked_entity", "module", "created_by");

	public CIRuleValidator(Entity entity, EntityBeanObject currentBean, String ruleContext)
	{
		super(entity, currentBean, ruleContext);
	}

	@Override
	public void validateField(Variable field)
	{
		// The entity check runs first, so a field the entity lacks fails as invalid before the
		// sync check is reached.
		super.validateField(field);
		// Only the first path token is compared, so "created_by.name" is refused too; other
		// contexts accept these fields.
		if ("sync_rule".equals(ruleContext) && NOT_FOR_SYNC.contains(field.getTokens()[0]))
		{
			throw new RuleParserException("The field cannot be used in a sync rule: " + field);
		}
	}
}
