/*
 * Carries an allocation request for one software to handleAutoAssignLicense, which reads
 * softwareId, wsId, siteId and licenseId. A null wsId means every unlicensed installation, and a
 * siteId that is null or not above zero means every site. A null licenseId lets every usable
 * licence be tried in turn.
 */
package com.adventnet.servicedesk.software.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * Allocation of a licence (or of the available licences) of one software to workstations.
 */
public class AllocateSWLicenseForm extends ActionForm
{
	private static final long serialVersionUID = 1L;

	private Long licenseId;
	private Long[] wsId;
	private Long siteId;
	private Long softwareId;
	private String allocateOption;

	public Long getLicenseId()
	{
		return licenseId;
	}

	public void setLicenseId(Long licenseId)
	{
		this.licenseId = licenseId;
	}

	public Long[] getWsId()
	{
		return wsId;
	}

	public void setWsId(Long[] wsId)
	{
		this.wsId = wsId;
	}

	public Long getSiteId()
	{
		return siteId;
	}

	public void setSiteId(Long siteId)
	{
		this.siteId = siteId;
	}

	public Long getSoftwareId()
	{
		return softwareId;
	}

	public void setSoftwareId(Long softwareId)
	{
		this.softwareId = softwareId;
	}

	public String getAllocateOption()
	{
		return allocateOption;
	}

	public void setAllocateOption(String allocateOption)
	{
		this.allocateOption = allocateOption;
	}
}
