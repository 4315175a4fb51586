/*
 * A mutable pair of flags that a rule request carries between its steps; both are false until set.
 */
package com.calvodex.sdpod.v3api.workflow.util;

/**
 * What a request on a rule record carries (transient value "WFRULE_TRANSIENT_OBJECT"): whether
 * the rule is a sub-rule of an action, and whether a field value is being transformed for a
 * workflow.
 */
public class WFRuleTransientObject
{
	private boolean isSubRule;
	private boolean invokedFromWorkFlowForTransformValue;

	/**
	 * Returns the flag boxed as a Boolean, which is never null because the field is a primitive.
	 */
	public Boolean getIsSubRule()
	{
		return isSubRule;
	}

	public void setIsSubRule(boolean isSubRule)
	{
		this.isSubRule = isSubRule;
	}

	public boolean isInvokedFromWorkFlowForTransformValue()
	{
		return invokedFromWorkFlowForTransformValue;
	}

	public void setInvokedFromWorkFlowForTransformValue(boolean invoked)
	{
		invokedFromWorkFlowForTransformValue = invoked;
	}
}
