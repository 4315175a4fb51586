/*
 * Binds a type change: swId lists the chosen software ids as an array, and swType is the new
 * type's id. swName and save carry the request values of the same names, as strings.
 */
package com.adventnet.servicedesk.software.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * The new type of the chosen software.
 */
public class ChangeSWTypeForm extends ActionForm
{
	private static final long serialVersionUID = 1L;

	private Long[] swId;
	private String swName;
	private Long swType;
	private String save;

	public Long[] getSwId()
	{
		return swId;
	}

	public void setSwId(Long[] swId)
	{
		this.swId = swId;
	}

	public String getSwName()
	{
		return swName;
	}

	public void setSwName(String swName)
	{
		this.swName = swName;
	}

	public Long getSwType()
	{
		return swType;
	}

	public void setSwType(Long swType)
	{
		this.swType = swType;
	}

	public String getSave()
	{
		return save;
	}

	public void setSave(String save)
	{
		this.save = save;
	}
}
