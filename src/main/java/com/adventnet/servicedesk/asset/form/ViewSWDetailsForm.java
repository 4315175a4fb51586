/*
 * Carries the workstation id, the add and delete fields and the checked boxes of the software tab,
 * each behind a plain getter and setter with no checks.
 */
package com.adventnet.servicedesk.asset.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * Form of the software and hotfix tab of a workstation.
 */
public class ViewSWDetailsForm extends ActionForm
{
	private static final long serialVersionUID = 1L;

	private String wsId;
	private String add;
	private String delete;
	private String[] checkbox;

	public String getWsId()
	{
		return wsId;
	}

	public void setWsId(String wsId)
	{
		this.wsId = wsId;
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

	public String[] getCheckbox()
	{
		return checkbox;
	}

	/**
	 * The array is stored and returned as given, not copied, so a caller that changes it changes
	 * the form.
	 */
	public void setCheckbox(String[] checkbox)
	{
		this.checkbox = checkbox;
	}
}
