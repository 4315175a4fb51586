/*
 * API constants in a class with a private constructor; the memory unit list is unmodifiable and an
 * index gives the power of 1024, e.g. MB at index 2 is 1,048,576 bytes.
 */
package com.calvodex.servicedesk.sdpapi.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Constants of the API.
 */
public class SDPAPIConstants
{
	/**
	 * The units of memory fields, each 1024 of the one before.
	 */
	public static final List<String> MEMORY_ALLOWED_UNITS = Collections.unmodifiableList(Arrays.asList("bytes", "KB", "MB", "GB", "TB", "PB"));

	private SDPAPIConstants()
	{
	}
}
