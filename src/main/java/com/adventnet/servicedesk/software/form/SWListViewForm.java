/*
 * Holds the list view posting: the checked row ids as a Long array and the three button strings
 * add, delete and listws. Accessors store and return values unchanged; getCheckbox hands back the
 * very array it was given, so edits through it show in the form, and it is null when nothing was
 * set.
 */
package com.adventnet.servicedesk.software.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * The software list view: the checked software and its add, delete and list-workstations buttons.
 */
public class SWListViewForm extends ActionForm
{
	private static final long serialVersionUID = 1L;

	private Long[] checkbox;
	private String add;
	private String delete;
	private String listws;

	public Long[] getCheckbox()
	{
		return checkbox;
	}

	public void setCheckbox(Long[] checkbox)
	{
		this.checkbox = checkbox;
	}

	public String getAdd()
	{
		return add;
	}

	public void setAdd(String add)
	{
		this.add = add;
	}

	public String getDelete()
	{
		return delete;
	}

	public void setDelete(String delete)
	{
		this.delete = delete;
	}

	public String getListws()
	{
		return listws;
	}

	public void setListws(String listws)
	{
		this.listws = listws;
	}
}
