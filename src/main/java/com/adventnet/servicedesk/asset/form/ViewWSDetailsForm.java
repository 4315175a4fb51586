/*
 * Carries one value, the workstation id as text, behind a plain getter and setter; when unset it
 * is null.
 */
package com.adventnet.servicedesk.asset.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * Form of the asset/workstation detail page.
 */
public class ViewWSDetailsForm extends ActionForm
{
	private static final long serialVersionUID = 1L;

	private String wsId;

	public String getWsId()
	{
		return wsId;
	}

	public void setWsId(String wsId)
	{
		this.wsId = wsId;
	}
}
