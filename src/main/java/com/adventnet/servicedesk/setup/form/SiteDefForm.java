/*
 * Carries one site form's values between the request and the action code as plain properties.
 * Every field starts null, each getter returns what its setter last stored, and no setter checks
 * or converts its input. Text fields hold exactly the strings they were given. Latitude, longitude
 * and the three site references are boxed numbers, so a value that was never given stays null
 * rather than reading as zero.
 */
package com.adventnet.servicedesk.setup.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * The site form: name, description, region and time zone, address and contacts, the settings
 * the site takes from another site ("refer") or keeps itself, the role associations (JSON) and
 * the add/update buttons pressed.
 */
public class SiteDefForm extends ActionForm
{
	/**
	 * Name and free-text description of the site; neither is checked here for being empty or
	 * unique.
	 */
	private String siteName = null;
	private String description = null;
	private String region = null;
	/**
	 * Time zone kept as text; nothing in this class checks that it names a real zone.
	 */
	private String timeZone = null;
	/**
	 * Address parts from doorNumber to country, each stored separately and each null on its own
	 * when not entered.
	 */
	private String doorNumber = null;
	private String street = null;
	private String landmark = null;
	private String city = null;
	private String postalCode = null;
	private String state = null;
	private String country = null;
	/**
	 * Organization contact details; none is validated here as an email address, phone number or
	 * URL.
	 */
	private String organizationEmail = null;
	private String organizationPhone = null;
	private String organizationFax = null;
	private String organizationUrl = null;
	/**
	 * Coordinates as Double: null means no position was given, which a primitive double could not
	 * tell apart from 0.0.
	 */
	private Double latitude = null;
	private Double longitude = null;
	/**
	 * The setting fields hold, as text, the choice made for each kind of configuration, whether
	 * the site refers to another site or keeps its own; this class accepts any text.
	 */
	private String relatedSettings = null;
	private String operationalHoursSetting = null;
	private String holidaysSetting = null;
	private String departmentsSetting = null;
	private String groupsSetting = null;
	private String assocTechSetting = null;
	private String slaSetting = null;
	/**
	 * Ids of the referred sites, one general and two more, boxed so that an absent choice stays
	 * null.
	 */
	private Long siteRefer = null;
	private Long siteReferOper = null;
	private Long siteReferHoli = null;
	/**
	 * itemID and siteisDeleted are kept as strings, so any parsing into numbers or flags happens
	 * in the code that reads them.
	 */
	private String itemID = null;
	private String siteisDeleted = null;
	/**
	 * Role associations are kept as raw text; this class neither parses nor validates it.
	 */
	private String roleDetails = null;
	private String divToShow = null;
	/**
	 * The four button fields are separate strings, so more than one can be set at once; nothing
	 * here chooses between them.
	 */
	private String addButton = null;
	private String addAndAddNew = null;
	private String updateButton = null;
	private String updateAndAddNew = null;

	public String getSiteName()
	{
		return siteName;
	}

	public void setSiteName(String siteName)
	{
		this.siteName = siteName;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getRegion()
	{
		return region;
	}

	public void setRegion(String region)
	{
		this.region = region;
	}

	public String getTimeZone()
	{
		return timeZone;
	}

	public void setTimeZone(String timeZone)
	{
		this.timeZone = timeZone;
	}

	public String getDoorNumber()
	{
		return doorNumber;
	}

	public void setDoorNumber(String doorNumber)
	{
		this.doorNumber = doorNumber;
	}

	public String getStreet()
	{
		return street;
	}

	public void setStreet(String street)
	{
		this.street = street;
	}

	public String getLandmark()
	{
		return landmark;
	}

	public void setLandmark(String landmark)
	{
		this.landmark = landmark;
	}

	public String getCity()
	{
		return city;
	}

	public void setCity(String city)
	{
		this.city = city;
	}

	public String getPostalCode()
	{
		return postalCode;
	}

	public void setPostalCode(String postalCode)
	{
		this.postalCode = postalCode;
	}

	public String getState()
	{
		return state;
	}

	public void setState(String state)
	{
		this.state = state;
	}

	public String getCountry()
	{
		return country;
	}

	public void setCountry(String country)
	{
		this.country = country;
	}

	public String getOrganizationEmail()
	{
		return organizationEmail;
	}

	public void setOrganizationEmail(String organizationEmail)
	{
		this.organizationEmail = organizationEmail;
	}

	public String getOrganizationPhone()
	{
		return organizationPhone;
	}

	public void setOrganizationPhone(String organizationPhone)
	{
		this.organizationPhone = organizationPhone;
	}

	public String getOrganizationFax()
	{
		return organizationFax;
	}

	public void setOrganizationFax(String organizationFax)
	{
		this.organizationFax = organizationFax;
	}

	public String getOrganizationUrl()
	{
		return organizationUrl;
	}

	public void setOrganizationUrl(String organizationUrl)
	{
		this.organizationUrl = organizationUrl;
	}

	/**
	 * Returns null when no latitude was set; unboxing that to double in a caller throws
	 * NullPointerException.
	 */
	public Double getLatitude()
	{
		return latitude;
	}

	public void setLatitude(Double latitude)
	{
		this.latitude = latitude;
	}

	public Double getLongitude()
	{
		return longitude;
	}

	public void setLongitude(Double longitude)
	{
		this.longitude = longitude;
	}

	public String getRelatedSettings()
	{
		return relatedSettings;
	}

	public void setRelatedSettings(String relatedSettings)
	{
		this.relatedSettings = relatedSettings;
	}

	public String getOperationalHoursSetting()
	{
		return operationalHoursSetting;
	}

	public void setOperationalHoursSetting(String operationalHoursSetting)
	{
		this.operationalHoursSetting = operationalHoursSetting;
	}

	public String getHolidaysSetting()
	{
		return holidaysSetting;
	}

	public void setHolidaysSetting(String holidaysSetting)
	{
		this.holidaysSetting = holidaysSetting;
	}

	public String getDepartmentsSetting()
	{
		return departmentsSetting;
	}

	public void setDepartmentsSetting(String departmentsSetting)
	{
		this.departmentsSetting = departmentsSetting;
	}

	public String getGroupsSetting()
	{
		return groupsSetting;
	}

	public void setGroupsSetting(String groupsSetting)
	{
		this.groupsSetting = groupsSetting;
	}

	public String getAssocTechSetting()
	{
		return assocTechSetting;
	}

	public void setAssocTechSetting(String assocTechSetting)
	{
		this.assocTechSetting = assocTechSetting;
	}

	public String getSlaSetting()
	{
		return slaSetting;
	}

	public void setSlaSetting(String slaSetting)
	{
		this.slaSetting = slaSetting;
	}

	/**
	 * May return null; comparing two Long ids with == compares references, so equals is needed.
	 */
	public Long getSiteRefer()
	{
		return siteRefer;
	}

	public void setSiteRefer(Long siteRefer)
	{
		this.siteRefer = siteRefer;
	}

	public Long getSiteReferOper()
	{
		return siteReferOper;
	}

	public void setSiteReferOper(Long siteReferOper)
	{
		this.siteReferOper = siteReferOper;
	}

	public Long getSiteReferHoli()
	{
		return siteReferHoli;
	}

	public void setSiteReferHoli(Long siteReferHoli)
	{
		this.siteReferHoli = siteReferHoli;
	}

	public String getItemID()
	{
		return itemID;
	}

	public void setItemID(String itemID)
	{
		this.itemID = itemID;
	}

	public String getSiteisDeleted()
	{
		return siteisDeleted;
	}

	public void setSiteisDeleted(String siteisDeleted)
	{
		this.siteisDeleted = siteisDeleted;
	}

	public String getRoleDetails()
	{
		return roleDetails;
	}

	public void setRoleDetails(String roleDetails)
	{
		this.roleDetails = roleDetails;
	}

	public String getDivToShow()
	{
		return divToShow;
	}

	public void setDivToShow(String divToShow)
	{
		this.divToShow = divToShow;
	}

	public String getAddButton()
	{
		return addButton;
	}

	public void setAddButton(String addButton)
	{
		this.addButton = addButton;
	}

	public String getAddAndAddNew()
	{
		return addAndAddNew;
	}

	public void setAddAndAddNew(String addAndAddNew)
	{
		this.addAndAddNew = addAndAddNew;
	}

	public String getUpdateButton()
	{
		return updateButton;
	}

	public void setUpdateButton(String updateButton)
	{
		this.updateButton = updateButton;
	}

	public String getUpdateAndAddNew()
	{
		return updateAndAddNew;
	}

	public void setUpdateAndAddNew(String updateAndAddNew)
	{
		this.updateAndAddNew = updateAndAddNew;
	}
}
