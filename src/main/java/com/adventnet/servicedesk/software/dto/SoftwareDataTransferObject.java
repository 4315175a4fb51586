/*
 * Carries a licence operation's status and message, plus the id of the licence it created, which
 * the factory sets on success.
 */
package com.adventnet.servicedesk.software.dto;

import com.calvodex.framework.dto.DataTransferObject;

/**
 * The outcome of a software licence operation, with the id of the licence it made.
 */
public class SoftwareDataTransferObject extends DataTransferObject
{
	private Long licenseId;

	public Long getLicenseId()
	{
		return licenseId;
	}

	public void setLicenseId(Long licenseId)
	{
		this.licenseId = licenseId;
	}
}
