/*
 * Plain data holder for one row of the site-based compliance page; callers fill and read the
 * public fields directly, and nothing here is checked or derived.
 */
package com.adventnet.servicedesk.software.util;

/**
 * Compliance figures of one software in one site, as listed on the site-based compliance page.
 * siteId -2 stands for the installations that belong to no site.
 */
public class SiteBasedCompliance
{
	public Long siteId;
	public String siteName;
	public Long purchased;
	public Long installed;
	public Long allocated;
	public Integer orglicensesallocatedcount;
	public Integer allocatedDowngradeLicenseCount;
	public Long difference;
}
