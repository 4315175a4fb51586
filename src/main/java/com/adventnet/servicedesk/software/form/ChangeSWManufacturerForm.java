/*
 * Binds a manufacturer change for several software at once. softwareIdss holds the ids as one
 * ';'-separated string, which its reader must split and parse, and swManufacturer is the new
 * manufacturer's id. changeSWManufacturer is bound as a string without checks.
 */
package com.adventnet.servicedesk.software.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * The new manufacturer of the software ids given as a ';'-separated list.
 */
public class ChangeSWManufacturerForm extends ActionForm
{
	private static final long serialVersionUID = 1L;

	private String softwareIdss;
	private Long swManufacturer;
	private String changeSWManufacturer;

	public String getSoftwareIdss()
	{
		return softwareIdss;
	}

	public void setSoftwareIdss(String softwareIdss)
	{
		this.softwareIdss = softwareIdss;
	}

	public Long getSwManufacturer()
	{
		return swManufacturer;
	}

	public void setSwManufacturer(Long swManufacturer)
	{
		this.swManufacturer = swManufacturer;
	}

	public String getChangeSWManufacturer()
	{
		return changeSWManufacturer;
	}

	public void setChangeSWManufacturer(String changeSWManufacturer)
	{
		this.changeSWManufacturer = changeSWManufacturer;
	}
}
