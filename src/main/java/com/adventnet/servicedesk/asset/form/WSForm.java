/*
 * Carries the id of the workstation to scan as text, through a plain getter and setter with no
 * parsing or check.
 */
package com.adventnet.servicedesk.asset.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * Form of the "scan now" action of one workstation.
 */
public class WSForm extends ActionForm
{
	private static final long serialVersionUID = 1L;

	private String workstationId;

	public String getWorkstationId()
	{
		return workstationId;
	}

	public void setWorkstationId(String workstationId)
	{
		this.workstationId = workstationId;
	}
}
