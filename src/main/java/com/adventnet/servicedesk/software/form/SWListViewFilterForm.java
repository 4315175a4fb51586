/*
 * Holds the list filter values: site and manufacturer as Long ids, and software type and
 * forwardedFrom as strings. Properties are null until set, and the setters keep what they are
 * given, so an unset id is a null Long rather than zero and readers must check for null before
 * unboxing.
 */
package com.adventnet.servicedesk.software.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * Filters of the software list: site, manufacturer, software type and the search text.
 */
public class SWListViewFilterForm extends ActionForm
{
	private static final long serialVersionUID = 1L;

	private Long site;
	private Long softwareManufacturer;
	private String swType;
	private String forwardedFrom;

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

	public String getSwType()
	{
		return swType;
	}

	public void setSwType(String swType)
	{
		this.swType = swType;
	}

	public String getForwardedFrom()
	{
		return forwardedFrom;
	}

	public void setForwardedFrom(String forwardedFrom)
	{
		this.forwardedFrom = forwardedFrom;
	}
}
