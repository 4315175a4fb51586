/*
 * Binds the request that adds installations to one workstation: wsId names the workstation and
 * selectedList holds the chosen software ids. add is bound as a string like the others, without
 * checks.
 */
package com.adventnet.servicedesk.software.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * Software chosen to be added as installations of one workstation.
 */
public class AssociateSWToWSForm extends ActionForm
{
	private static final long serialVersionUID = 1L;

	private Long wsId;
	private Long[] selectedList;
	private String add;

	public Long getWsId()
	{
		return wsId;
	}

	public void setWsId(Long wsId)
	{
		this.wsId = wsId;
	}

	public Long[] getSelectedList()
	{
		return selectedList;
	}

	public void setSelectedList(Long[] selectedList)
	{
		this.selectedList = selectedList;
	}

	public String getAdd()
	{
		return add;
	}

	public void setAdd(String add)
	{
		this.add = add;
	}
}
