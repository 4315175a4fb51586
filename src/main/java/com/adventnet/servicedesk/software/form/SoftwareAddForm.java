/*
 * Holds the fields of the add-software form: name, version, type, category and description as
 * strings, manufacturer as a Long id, cost as a Double, suite members and workstations as Long id
 * arrays, and the swAdd and cancel button values. All setters but one store their argument
 * unchanged, so those properties stay null until set; suiteRuleId is the exception, starting at 0
 * and never becoming null.
 */
package com.adventnet.servicedesk.software.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * A new software or software suite as entered on the add form.
 */
public class SoftwareAddForm extends ActionForm
{
	private static final long serialVersionUID = 1L;

	private String softwareName;
	private String version;
	private String type;
	private String category;
	private Long softwareManufacturer;
	private String desc;
	/**
	 * A Double wrapper, null until set; unboxing an unset cost throws NullPointerException, and no
	 * sign or range check is made.
	 */
	private Double cost;
	private Long[] suitesoftwares;
	/** 0 when no suite rule is chosen (sent empty or not at all). */
	private Long suiteRuleId = 0L;
	private Long[] workstationIds;
	private String swAdd;
	private String cancel;

	public String getSoftwareName()
	{
		return softwareName;
	}

	public void setSoftwareName(String softwareName)
	{
		this.softwareName = softwareName;
	}

	public String getVersion()
	{
		return version;
	}

	public void setVersion(String version)
	{
		this.version = version;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getCategory()
	{
		return category;
	}

	public void setCategory(String category)
	{
		this.category = category;
	}

	public Long getSoftwareManufacturer()
	{
		return softwareManufacturer;
	}

	public void setSoftwareManufacturer(Long softwareManufacturer)
	{
		this.softwareManufacturer = softwareManufacturer;
	}

	public String getDesc()
	{
		return desc;
	}

	public void setDesc(String desc)
	{
		this.desc = desc;
	}

	public Double getCost()
	{
		return cost;
	}

	public void setCost(Double cost)
	{
		this.cost = cost;
	}

	public Long[] getSuitesoftwares()
	{
		return suitesoftwares;
	}

	public void setSuitesoftwares(Long[] suitesoftwares)
	{
		this.suitesoftwares = suitesoftwares;
	}

	public Long getSuiteRuleId()
	{
		return suiteRuleId;
	}

	public void setSuiteRuleId(Long suiteRuleId)
	{
		// Maps null to 0 so the getter never returns null: setSuiteRuleId(null) leaves 0,
		// setSuiteRuleId(7L) stores 7, and callers can compare with 0 without a null check.
		this.suiteRuleId = suiteRuleId == null ? 0L : suiteRuleId;
	}

	public Long[] getWorkstationIds()
	{
		return workstationIds;
	}

	public void setWorkstationIds(Long[] workstationIds)
	{
		this.workstationIds = workstationIds;
	}

	public String getSwAdd()
	{
		return swAdd;
	}

	public void setSwAdd(String swAdd)
	{
		this.swAdd = swAdd;
	}

	public String getCancel()
	{
		return cancel;
	}

	public void setCancel(String cancel)
	{
		this.cancel = cancel;
	}
}
