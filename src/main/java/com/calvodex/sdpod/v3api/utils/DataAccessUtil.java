/*
 * Gives the REST code its own singleton of the inherited persistence operations and adds no
 * behaviour of its own.
 */
package com.calvodex.sdpod.v3api.utils;

/**
 * The persistence entry of the REST API code; the same operations as the older
 * {@link com.adventnet.servicedesk.utils.DataAccessUtil}.
 */
public class DataAccessUtil extends com.adventnet.servicedesk.utils.DataAccessUtil
{
	private static final DataAccessUtil INSTANCE = new DataAccessUtil();

	public static DataAccessUtil getInstance()
	{
		return INSTANCE;
	}
}
