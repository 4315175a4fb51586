/*
 * Holds the software console's filters as bound from a request: the view name as a string and the
 * site and manufacturer as ids. The accessors pass values through unchanged, so any check falls to
 * the code that reads the form.
 */
package com.adventnet.servicedesk.software.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * Filters of the software console: the view to show, site and manufacturer.
 */
public class AdminConsoleForm extends ActionForm
{
	private static final long serialVersionUID = 1L;

	private String consoleFilter;
	private Long site;
	private Long softwareManufacturer;

	public String getConsoleFilter()
	{
		return consoleFilter;
	}

	public void setConsoleFilter(String consoleFilter)
	{
		this.consoleFilter = consoleFilter;
	}

	public Long getSite()
	{
		return site;
	}

	public void setSite(Long site)
	{
		this.site = site;
	}

	public Long getSoftwareManufacturer()
	{
		return softwareManufacturer;
	}

	public void setSoftwareManufacturer(Long softwareManufacturer)
	{
		this.softwareManufacturer = softwareManufacturer;
	}
}
