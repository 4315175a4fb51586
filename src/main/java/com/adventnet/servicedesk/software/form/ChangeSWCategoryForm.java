/*
 * Binds a category change for several software at once. softwareIds is one string of ids separated
 * by ';', which its reader must split and parse, and swCategory is the new category as text.
 */
package com.adventnet.servicedesk.software.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * The new category of the software ids given as a ';'-separated list.
 */
public class ChangeSWCategoryForm extends ActionForm
{
	private static final long serialVersionUID = 1L;

	private String softwareIds;
	private String swCategory;
	private String changeSWCategory;

	public String getSoftwareIds()
	{
		return softwareIds;
	}

	public void setSoftwareIds(String softwareIds)
	{
		this.softwareIds = softwareIds;
	}

	public String getSwCategory()
	{
		return swCategory;
	}

	public void setSwCategory(String swCategory)
	{
		this.swCategory = swCategory;
	}

	public String getChangeSWCategory()
	{
		return changeSWCategory;
	}

	public void setChangeSWCategory(String changeSWCategory)
	{
		this.changeSWCategory = changeSWCategory;
	}
}
