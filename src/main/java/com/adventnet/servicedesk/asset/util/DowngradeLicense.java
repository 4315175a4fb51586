/*
 * A plain data holder with public mutable fields; it has no behaviour and validates nothing.
 */
package com.adventnet.servicedesk.asset.util;

/**
 * A licence made by downgrading a base licence to an older software: its id, key and whether it is
 * allocated to an installation.
 */
public class DowngradeLicense
{
	public Long licenseId;
	public String licenseKey;
	public boolean isLicenseAllocated;
}
