/*
 * Holds a request's input parameters in its own map and keeps a separate attribute map. Server
 * logic such as MessageUtil writes answers to the attribute map and reads them back.
 */
package com.calvodex.servicedesk.framework.util;

import java.util.HashMap;
import java.util.Map;

/**
 * A request of the API (v2) as the server logic of a module reads it: the parameters taken from
 * the call's input, and the attributes the logic leaves for the answer (StatusMessage).
 */
public class SDRequestWrapper
{
	private final Map<String, Object> parameters;
	private final Map<String, Object> attributes = new HashMap<>();

	public SDRequestWrapper(Map<String, Object> parameters)
	{
		// The copy means later changes to the caller's map are not seen. A null map throws.
		this.parameters = new HashMap<>(parameters);
	}

	/** A parameter as text, or null. */
	public String getParameter(String name)
	{
		Object value = parameters.get(name);
		return value == null ? null : value.toString();
	}

	public Object getAttribute(String name)
	{
		return attributes.get(name);
	}

	public void setAttribute(String name, Object value)
	{
		attributes.put(name, value);
	}
}
