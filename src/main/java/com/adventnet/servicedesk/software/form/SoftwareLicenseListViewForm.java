/*
 * Holds the licence list posting: the checked licence ids as a Long array and the delete button
 * value, both null until set; getCheckbox returns the stored array itself.
 */
package com.adventnet.servicedesk.software.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * The licence list view: the checked licences and the delete button.
 */
public class SoftwareLicenseListViewForm extends ActionForm
{
	private static final long serialVersionUID = 1L;

	private Long[] checkbox;
	private String delete;

	public Long[] getCheckbox()
	{
		return checkbox;
	}

	public void setCheckbox(Long[] checkbox)
	{
		this.checkbox = checkbox;
	}

	public String getDelete()
	{
		return delete;
	}

	public void setDelete(String delete)
	{
		this.delete = delete;
	}
}
