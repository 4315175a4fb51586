/*
 * A static helper that fetches the life cycle transient object from a request; the private
 * constructor keeps the class from being instantiated.
 */
package com.calvodex.sdpod.v3api.workflow.util.lifecycle;

import com.calvodex.sdpod.v3api.APIRequest;

/**
 * Life cycle helpers: the life cycle transient object of a request.
 */
public class LifeCycleUtil
{
	private LifeCycleUtil()
	{
	}

	/** The request's life cycle transient object, or null when it carries none. */
	public static LifeCycleTransientObject getLifeCycleTransientObject(APIRequest apiRequest)
	{
		Object value = apiRequest != null ? apiRequest.getTransientValue("LIFECYCLE_TRANSIENT_OBJECT") : null;
		// A value of another type under the key counts as absent, so callers get null instead of a
		// ClassCastException.
		return value instanceof LifeCycleTransientObject ? (LifeCycleTransientObject) value : null;
	}
}
