/*
 * Loads the host implementation lazily by reflection, once per process, and hands every caller the
 * same instance.
 */
package com.calvodex.sdpod.v3api.interfaces;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The host's ApiInterface: the product's ApiImpl, loaded by name once.
 */
public class ApiInterfaceUtil
{
	private static final Logger LOGGER = Logger.getLogger(ApiInterfaceUtil.class.getName());
	private static final String IMPL = "com.calvodex.servicedesk.v3api.impl.ApiImpl";
	private static volatile ApiInterface impl;
	private static volatile boolean tried;

	private ApiInterfaceUtil()
	{
	}

	/**
	 * The host implementation, or null when it is not in the build.
	 */
	public static ApiInterface getApiInterfaceImpl()
	{
		// Double-checked on the volatile tried flag: the lock is taken only until the first
		// attempt, and a failed load is logged once, after which null is returned with no retry.
		if (!tried)
		{
			synchronized (ApiInterfaceUtil.class)
			{
				if (!tried)
				{
					try
					{
						impl = (ApiInterface) Class.forName(IMPL).getDeclaredConstructor().newInstance();
					}
					catch (Throwable t)
					{
						LOGGER.log(Level.WARNING, "The API host implementation is not available: {0}", t.toString());
					}
					tried = true;
				}
			}
		}
		return impl;
	}
}
