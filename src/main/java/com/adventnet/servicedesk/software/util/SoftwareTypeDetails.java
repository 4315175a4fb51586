/*
 * Plain data holder whose public fields callers set and read directly.
 */
package com.adventnet.servicedesk.software.util;

/**
 * A software type with the number of software of that type.
 */
public class SoftwareTypeDetails
{
	public Long softwareTypeId;
	public String softwareType;
	public Long count;
}
