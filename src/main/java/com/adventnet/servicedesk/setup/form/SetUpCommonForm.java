/*
 * Holds three text fields, name, category and resource type, for a form shared by simple admin
 * definitions; each starts null, and the setters store whatever they are given, null included.
 */
package com.adventnet.servicedesk.setup.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * Common form of the simple admin definitions (a name with its category and resource type, for
 * example a product type); base of the role form.
 */
public class SetUpCommonForm extends ActionForm
{
	private String name = null;
	private String category = null;
	private String resourceType = null;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getCategory()
	{
		return category;
	}

	public void setCategory(String category)
	{
		this.category = category;
	}

	public String getResourceType()
	{
		return resourceType;
	}

	public void setResourceType(String resourceType)
	{
		this.resourceType = resourceType;
	}
}
