/*
 * Holds a single epoch-millisecond time, set once by the constructor and kept in a public field
 * that callers read and overwrite directly.
 */
package com.adventnet.servicedesk.asset.discovery;

/**
 * When a software title was last seen changed by a scan; compliance of the titles is calculated
 * again once they have been idle for a while.
 */
public class DiscoverDetails
{
	/** Epoch milliseconds of the last change. */
	public long lastScanTime;

	public DiscoverDetails(long lastScanTime)
	{
		this.lastScanTime = lastScanTime;
	}
}
