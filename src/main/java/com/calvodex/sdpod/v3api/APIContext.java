/*
 * Holds, for each thread, the API request being served and a map of values kept alongside it.
 * setAPIrequest and removeAPIRequest bracket the serving of a request, and removeAPIRequest drops
 * both, so a pooled thread starts its next request with neither.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.mdh.MDHThreadLocal;

import java.util.HashMap;
import java.util.Map;

/**
 * The API request that the current thread is serving, and a per-thread map of values the handlers
 * keep for the length of it.
 */
public class APIContext
{
	private static final ThreadLocal<APIRequest> REQUEST = new ThreadLocal<>();
	/**
	 * Each thread gets a fresh empty HashMap on its first getThreadLocal, and again on the first
	 * call after removeAPIRequest.
	 */
	private static final ThreadLocal<Map> VALUES = ThreadLocal.withInitial(HashMap::new);

	private APIContext()
	{
	}

	public static APIRequest getAPIRequest()
	{
		return REQUEST.get();
	}

	public static void setAPIrequest(APIRequest request)
	{
		REQUEST.set(request);
	}

	public static void removeAPIRequest()
	{
		REQUEST.remove();
		VALUES.remove();
	}

	public static Map getThreadLocal()
	{
		return VALUES.get();
	}

	/**
	 * The user of the current API request, else the thread's user.
	 */
	public static Long getLoggedInUserId()
	{
		APIRequest request = REQUEST.get();
		if (request != null && request.userId != null)
		{
			return request.userId;
		}
		// Reached when no request is set or its userId is null.
		return MDHThreadLocal.getUserId();
	}
}
