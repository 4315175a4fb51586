/*
 * Keeps the record and the context a rule is written for, so subclasses can narrow the entity
 * field check by overriding validateField.
 */
package com.calvodex.sdpod.v3api.rulevalidator;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Checks the fields of a rule written for a record (currentBean) in a context (such as
 * "sync_rule"): by default each field must be a field of the entity; handlers narrow it.
 */
public class RuleValidator extends EntityRuleValidator
{
	protected final EntityBeanObject currentBean;
	protected final String ruleContext;

	public RuleValidator(Entity entity, EntityBeanObject currentBean, String ruleContext)
	{
		// No referring field is passed on, so only the base field check applies until a subclass
		// adds its own.
		super(entity, null);
		this.currentBean = currentBean;
		this.ruleContext = ruleContext;
	}
}
