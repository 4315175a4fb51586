/*
 * Holds one summary entry in public mutable fields, with the id and count kept as strings.
 * isUnlimitedPurchased starts as FALSE rather than null, while otherLicenseTypes stays null until
 * set and is stored without copying.
 */
package com.adventnet.servicedesk.software.util;

import java.util.List;

/**
 * One entry of the licences-by-type summary of a software: a licence type (or a total, keyed by a
 * negative id) with its licence count; unlimited purchases are flagged.
 */
public class LicenseDetails
{
	public String licenseTypeId;
	public String licenseTypeName;
	public String licenseCount;
	public Boolean isUnlimitedPurchased = Boolean.FALSE;
	private List<Long> otherLicenseTypes;

	public List<Long> getOtherLicenseTypes()
	{
		return otherLicenseTypes;
	}

	public void setOtherLicenseTypes(List<Long> otherLicenseTypes)
	{
		this.otherLicenseTypes = otherLicenseTypes;
	}
}
