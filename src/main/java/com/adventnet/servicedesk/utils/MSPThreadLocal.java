/*
 * Holds one map per thread, created empty on the first get(); callers put values straight into the
 * map it returns. Call remove() when work ends on a pooled thread, or the next task on that thread
 * sees the old values.
 */
package com.adventnet.servicedesk.utils;

import java.util.HashMap;

/**
 * Per-thread values of the multi-account (MSP) edition during imports and scans, such as the
 * account id under key "1". get() gives the thread's map, an empty one when none is set.
 */
public final class MSPThreadLocal
{
	private static final ThreadLocal<HashMap> VALUES = ThreadLocal.withInitial(HashMap::new);

	private MSPThreadLocal()
	{
	}

	public static HashMap get()
	{
		return VALUES.get();
	}

	public static void set(HashMap values)
	{
		VALUES.set(values == null ? new HashMap() : values);
	}

	public static void remove()
	{
		VALUES.remove();
	}
}
