/*
 * Stand-in for the maker's job scheduler (com.calvodex.jobscheduler.JobInputObjectStore): objects
 * handed to a one-time job besides its JSON input; kept in memory with the queued job.
 */
package com.calvodex.jobscheduler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class JobInputObjectStore
{
	private final Map<String, Object> objects = new ConcurrentHashMap<>();

	public void addObject(String key, Object value)
	{
		objects.put(key, value);
	}

	public Object getObject(String key)
	{
		return objects.get(key);
	}
}
