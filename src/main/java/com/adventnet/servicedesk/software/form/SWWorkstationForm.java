/*
 * Holds criteria and swId as strings, the checked workstation ids as a Long array, and showWS and
 * accountId. Nothing is converted here: ids stay strings until a caller parses them, each property
 * is null until set, and getCheckbox returns the stored array itself, not a copy.
 */
package com.adventnet.servicedesk.software.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * Workstations of one software: the software id (criteria), the checked workstations and the auto-assign button.
 */
public class SWWorkstationForm extends ActionForm
{
	private static final long serialVersionUID = 1L;

	private String criteria;
	private String swId;
	private Long[] checkbox;
	private String showWS;
	private String accountId;

	public String getCriteria()
	{
		return criteria;
	}

	public void setCriteria(String criteria)
	{
		this.criteria = criteria;
	}

	public String getSwId()
	{
		return swId;
	}

	public void setSwId(String swId)
	{
		this.swId = swId;
	}

	public Long[] getCheckbox()
	{
		return checkbox;
	}

	public void setCheckbox(Long[] checkbox)
	{
		this.checkbox = checkbox;
	}

	public String getShowWS()
	{
		return showWS;
	}

	public void setShowWS(String showWS)
	{
		this.showWS = showWS;
	}

	public String getAccountId()
	{
		return accountId;
	}

	public void setAccountId(String accountId)
	{
		this.accountId = accountId;
	}
}
