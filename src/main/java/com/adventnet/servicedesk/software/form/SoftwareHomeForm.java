/*
 * Holds selections posted from the software home page: software and workstation ids as Long
 * arrays, a suite id and a type id as Longs, and the createNewSuite flag. Setters store values
 * unchanged and getters return them, arrays included, without copying.
 */
package com.adventnet.servicedesk.software.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * Selections posted to the software home page: software, workstations, suite and type.
 */
public class SoftwareHomeForm extends ActionForm
{
	private static final long serialVersionUID = 1L;

	private Long[] softwareId;
	private Long[] wsId;
	private Long suiteId;
	private Long swTypeId;
	private Boolean createNewSuite;

	public Long[] getSoftwareId()
	{
		return softwareId;
	}

	public void setSoftwareId(Long[] softwareId)
	{
		this.softwareId = softwareId;
	}

	public Long[] getWsId()
	{
		return wsId;
	}

	public void setWsId(Long[] wsId)
	{
		this.wsId = wsId;
	}

	public Long getSuiteId()
	{
		return suiteId;
	}

	public void setSuiteId(Long suiteId)
	{
		this.suiteId = suiteId;
	}

	public Long getSwTypeId()
	{
		return swTypeId;
	}

	public void setSwTypeId(Long swTypeId)
	{
		this.swTypeId = swTypeId;
	}

	/**
	 * Returns the Boolean wrapper, null until set; using it directly in a condition unboxes it and
	 * throws NullPointerException when unset.
	 */
	public Boolean isCreateNewSuite()
	{
		return createNewSuite;
	}

	public void setCreateNewSuite(Boolean createNewSuite)
	{
		this.createNewSuite = createNewSuite;
	}
}
