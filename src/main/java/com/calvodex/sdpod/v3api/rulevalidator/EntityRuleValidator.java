/*
 * Refuses any rule field whose first path token is not a field of the entity.
 */
package com.calvodex.sdpod.v3api.rulevalidator;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.rule.RuleParserException;
import com.calvodex.sdpod.v3api.rule.Variable;

/**
 * Checks, while a rule is read, that each field it names is a field of the entity (the first part
 * of a path such as "site.name").
 */
public class EntityRuleValidator
{
	private final Entity entity;

	/** The second argument (a referring field) is null at every caller and not used. */
	public EntityRuleValidator(Entity entity, Object referringField)
	{
		this.entity = entity;
	}

	public void validateField(Variable field)
	{
		// Without an entity every field is refused; only the head of a path is checked, so
		// "site.anything" passes whenever site is a field.
		if (entity == null || entity.getFieldByName(field.getTokens()[0]) == null)
		{
			throw new RuleParserException("Invalid field in the rule: " + field);
		}
	}
}
