/*
 * A single mutable flag that a life cycle request carries, false until set; LifeCycleUtil reads
 * this object back from the request's transient values.
 */
package com.calvodex.sdpod.v3api.workflow.util.lifecycle;

/**
 * What a request on a life cycle carries (transient value "LIFECYCLE_TRANSIENT_OBJECT"): whether a
 * field value is being transformed for the life cycle.
 */
public class LifeCycleTransientObject
{
	private boolean invokedFromLifeCycleForTransformValue;

	public boolean isInvokedFromLifeCycleForTransformValue()
	{
		return invokedFromLifeCycleForTransformValue;
	}

	public void setInvokedFromLifeCycleForTransformValue(boolean invoked)
	{
		invokedFromLifeCycleForTransformValue = invoked;
	}
}
