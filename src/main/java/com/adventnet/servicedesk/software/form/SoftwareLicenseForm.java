/*
 * Holds every value of the software licence form and its allocation choices: licence, software and
 * agreement ids, licence type and option, counts, flags, purchase and activity dates, cost, vendor
 * and order details, site and department, and the workstations and users a licence goes to. It is
 * a plain holder: each setter stores its argument and each getter returns it, with no parsing,
 * range checks or cross-field rules. Every property is therefore null until set, and any relation
 * between fields has to be enforced by the callers that read them.
 */
package com.adventnet.servicedesk.software.form;

import com.calvodex.servicedesk.mvc.ActionForm;
import java.util.Map;

/**
 * A software licence as entered on the licence form, and the allocation choices that go with it.
 */
public class SoftwareLicenseForm extends ActionForm
{
	private static final long serialVersionUID = 1L;

	private String operation;
	/**
	 * A single licence id and the licenseIds array are set independently; nothing here keeps them
	 * consistent with each other.
	 */
	private Long licenseID;
	/**
	 * Like every array property in this form, the getter and setter pass the same array instance,
	 * so an edit through either side changes the form's state.
	 */
	private Long[] licenseIds;
	private Long[] agreementIds;
	private Long[] searchedLicenseId;
	private Long expirydays;
	/**
	 * Component and software ids are separate properties; neither is derived from the other here.
	 */
	private Long componentID;
	private Long softwareID;
	private String softwareName;
	private Long softwareManufacturer;
	private String licenseName;
	/**
	 * Stored verbatim, like alreadyPurchasedLicenseKey, with no trimming or format check.
	 */
	private String licenseKey;
	/**
	 * The type id and licenseTypeName are set separately and can disagree; the form does not look
	 * one up from the other.
	 */
	private Long licenseType;
	private String licenseTypeName;
	private Long licenseOption;
	private String licenseCategory;
	private Long licensedSoftware;
	/**
	 * Raw Map: key and value types are not checked at compile time, so readers must cast entries,
	 * and the map passed to the setter is stored as is, not copied.
	 */
	private Map downgradeSoftwares;
	private Long alreadyPurchasedLicense;
	private String alreadyPurchasedLicenseKey;
	/**
	 * Integer, whereas installationCount and calLicenseCount are Long, so code moving values
	 * between them has to convert; unboxing any unset count throws NullPointerException.
	 */
	private Integer licenseCount;
	private Long installationCount;
	private Long calLicenseCount;
	private Integer processorCount;
	private Long noOfUsersAllowed;
	private String installationType;
	private String trackby;
	private Long userAccessType;
	/**
	 * These five flags are Boolean wrappers that stay null until set, so null is a third state
	 * beside true and false, and testing one directly in a condition throws NullPointerException
	 * when it is unset.
	 */
	private Boolean isperpetual;
	private Boolean isfreelicense;
	private Boolean isfreesupport;
	private Boolean iscompanylicense;
	private Boolean isnodelockedlicense;
	/**
	 * The four dates are kept as the raw strings given; no format is checked and nothing compares
	 * purchase, expiry or active dates, so an expiry before the purchase passes through unchanged.
	 */
	private String purchaseDate;
	private String expiryDate;
	private String activeFromDate;
	private String activeToDate;
	private Double purchaseCost;
	private Long vendorID;
	private String poNumber;
	private String description;
	/**
	 * A Long with no default, so an unset site is null rather than any number.
	 */
	private Long site;
	private Long departmentName;
	private Long associatedServer;
	/**
	 * One workstation as a Long, while allocateToWSList holds several as strings, so ids taken
	 * from the list need parsing before they match this field's type.
	 */
	private Long allocateToWorkstation;
	private String[] allocateToWSList;
	/**
	 * allocateToUser and allUserList are Long arrays but userList is a String array, so values
	 * moved between them need conversion.
	 */
	private Long[] allocateToUser;
	private Long[] allUserList;
	private String[] userList;
	private Long namedLicenseUsedBy;
	/**
	 * getOSName maps to the bean property OSName, not oSName, because java.beans.Introspector
	 * leaves a name whose first two letters are capitals unchanged; lookups by property name must
	 * use OSName.
	 */
	private String OSName;
	private String hostID;
	private Long notifyBefore;
	private Long[] installationIds;

	public String getOperation()
	{
		return operation;
	}

	public void setOperation(String operation)
	{
		this.operation = operation;
	}

	public Long getLicenseID()
	{
		return licenseID;
	}

	public void setLicenseID(Long licenseID)
	{
		this.licenseID = licenseID;
	}

	public Long[] getLicenseIds()
	{
		return licenseIds;
	}

	public void setLicenseIds(Long[] licenseIds)
	{
		this.licenseIds = licenseIds;
	}

	public Long[] getAgreementIds()
	{
		return agreementIds;
	}

	public void setAgreementIds(Long[] agreementIds)
	{
		this.agreementIds = agreementIds;
	}

	public Long[] getSearchedLicenseId()
	{
		return searchedLicenseId;
	}

	public void setSearchedLicenseId(Long[] searchedLicenseId)
	{
		this.searchedLicenseId = searchedLicenseId;
	}

	public Long getExpirydays()
	{
		return expirydays;
	}

	public void setExpirydays(Long expirydays)
	{
		this.expirydays = expirydays;
	}

	public Long getComponentID()
	{
		return componentID;
	}

	public void setComponentID(Long componentID)
	{
		this.componentID = componentID;
	}

	public Long getSoftwareID()
	{
		return softwareID;
	}

	public void setSoftwareID(Long softwareID)
	{
		this.softwareID = softwareID;
	}

	public String getSoftwareName()
	{
		return softwareName;
	}

	public void setSoftwareName(String softwareName)
	{
		this.softwareName = softwareName;
	}

	public Long getSoftwareManufacturer()
	{
		return softwareManufacturer;
	}

	public void setSoftwareManufacturer(Long softwareManufacturer)
	{
		this.softwareManufacturer = softwareManufacturer;
	}

	public String getLicenseName()
	{
		return licenseName;
	}

	public void setLicenseName(String licenseName)
	{
		this.licenseName = licenseName;
	}

	public String getLicenseKey()
	{
		return licenseKey;
	}

	public void setLicenseKey(String licenseKey)
	{
		this.licenseKey = licenseKey;
	}

	public Long getLicenseType()
	{
		return licenseType;
	}

	public void setLicenseType(Long licenseType)
	{
		this.licenseType = licenseType;
	}

	public String getLicenseTypeName()
	{
		return licenseTypeName;
	}

	public void setLicenseTypeName(String licenseTypeName)
	{
		this.licenseTypeName = licenseTypeName;
	}

	public Long getLicenseOption()
	{
		return licenseOption;
	}

	public void setLicenseOption(Long licenseOption)
	{
		this.licenseOption = licenseOption;
	}

	public String getLicenseCategory()
	{
		return licenseCategory;
	}

	public void setLicenseCategory(String licenseCategory)
	{
		this.licenseCategory = licenseCategory;
	}

	public Long getLicensedSoftware()
	{
		return licensedSoftware;
	}

	public void setLicensedSoftware(Long licensedSoftware)
	{
		this.licensedSoftware = licensedSoftware;
	}

	public Map getDowngradeSoftwares()
	{
		return downgradeSoftwares;
	}

	public void setDowngradeSoftwares(Map downgradeSoftwares)
	{
		this.downgradeSoftwares = downgradeSoftwares;
	}

	public Long getAlreadyPurchasedLicense()
	{
		return alreadyPurchasedLicense;
	}

	public void setAlreadyPurchasedLicense(Long alreadyPurchasedLicense)
	{
		this.alreadyPurchasedLicense = alreadyPurchasedLicense;
	}

	public String getAlreadyPurchasedLicenseKey()
	{
		return alreadyPurchasedLicenseKey;
	}

	public void setAlreadyPurchasedLicenseKey(String alreadyPurchasedLicenseKey)
	{
		this.alreadyPurchasedLicenseKey = alreadyPurchasedLicenseKey;
	}

	public Integer getLicenseCount()
	{
		return licenseCount;
	}

	public void setLicenseCount(Integer licenseCount)
	{
		this.licenseCount = licenseCount;
	}

	public Long getInstallationCount()
	{
		return installationCount;
	}

	public void setInstallationCount(Long installationCount)
	{
		this.installationCount = installationCount;
	}

	public Long getCalLicenseCount()
	{
		return calLicenseCount;
	}

	public void setCalLicenseCount(Long calLicenseCount)
	{
		this.calLicenseCount = calLicenseCount;
	}

	public Integer getProcessorCount()
	{
		return processorCount;
	}

	public void setProcessorCount(Integer processorCount)
	{
		this.processorCount = processorCount;
	}

	public Long getNoOfUsersAllowed()
	{
		return noOfUsersAllowed;
	}

	public void setNoOfUsersAllowed(Long noOfUsersAllowed)
	{
		this.noOfUsersAllowed = noOfUsersAllowed;
	}

	public String getInstallationType()
	{
		return installationType;
	}

	public void setInstallationType(String installationType)
	{
		this.installationType = installationType;
	}

	public String getTrackby()
	{
		return trackby;
	}

	public void setTrackby(String trackby)
	{
		this.trackby = trackby;
	}

	public Long getUserAccessType()
	{
		return userAccessType;
	}

	public void setUserAccessType(Long userAccessType)
	{
		this.userAccessType = userAccessType;
	}

	/**
	 * Because the field is a Boolean wrapper, bean tools read it through this get method as the
	 * property isperpetual; the same holds for the other four flag getters.
	 */
	public Boolean getIsperpetual()
	{
		return isperpetual;
	}

	public void setIsperpetual(Boolean isperpetual)
	{
		this.isperpetual = isperpetual;
	}

	public Boolean getIsfreelicense()
	{
		return isfreelicense;
	}

	public void setIsfreelicense(Boolean isfreelicense)
	{
		this.isfreelicense = isfreelicense;
	}

	public Boolean getIsfreesupport()
	{
		return isfreesupport;
	}

	public void setIsfreesupport(Boolean isfreesupport)
	{
		this.isfreesupport = isfreesupport;
	}

	public Boolean getIscompanylicense()
	{
		return iscompanylicense;
	}

	public void setIscompanylicense(Boolean iscompanylicense)
	{
		this.iscompanylicense = iscompanylicense;
	}

	public Boolean getIsnodelockedlicense()
	{
		return isnodelockedlicense;
	}

	public void setIsnodelockedlicense(Boolean isnodelockedlicense)
	{
		this.isnodelockedlicense = isnodelockedlicense;
	}

	public String getPurchaseDate()
	{
		return purchaseDate;
	}

	public void setPurchaseDate(String purchaseDate)
	{
		this.purchaseDate = purchaseDate;
	}

	public String getExpiryDate()
	{
		return expiryDate;
	}

	public void setExpiryDate(String expiryDate)
	{
		this.expiryDate = expiryDate;
	}

	public String getActiveFromDate()
	{
		return activeFromDate;
	}

	public void setActiveFromDate(String activeFromDate)
	{
		this.activeFromDate = activeFromDate;
	}

	public String getActiveToDate()
	{
		return activeToDate;
	}

	public void setActiveToDate(String activeToDate)
	{
		this.activeToDate = activeToDate;
	}

	public Double getPurchaseCost()
	{
		return purchaseCost;
	}

	public void setPurchaseCost(Double purchaseCost)
	{
		this.purchaseCost = purchaseCost;
	}

	public Long getVendorID()
	{
		return vendorID;
	}

	public void setVendorID(Long vendorID)
	{
		this.vendorID = vendorID;
	}

	public String getPoNumber()
	{
		return poNumber;
	}

	public void setPoNumber(String poNumber)
	{
		this.poNumber = poNumber;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public Long getSite()
	{
		return site;
	}

	public void setSite(Long site)
	{
		this.site = site;
	}

	public Long getDepartmentName()
	{
		return departmentName;
	}

	public void setDepartmentName(Long departmentName)
	{
		this.departmentName = departmentName;
	}

	public Long getAssociatedServer()
	{
		return associatedServer;
	}

	public void setAssociatedServer(Long associatedServer)
	{
		this.associatedServer = associatedServer;
	}

	public Long getAllocateToWorkstation()
	{
		return allocateToWorkstation;
	}

	public void setAllocateToWorkstation(Long allocateToWorkstation)
	{
		this.allocateToWorkstation = allocateToWorkstation;
	}

	public String[] getAllocateToWSList()
	{
		return allocateToWSList;
	}

	public void setAllocateToWSList(String[] allocateToWSList)
	{
		this.allocateToWSList = allocateToWSList;
	}

	public Long[] getAllocateToUser()
	{
		return allocateToUser;
	}

	public void setAllocateToUser(Long[] allocateToUser)
	{
		this.allocateToUser = allocateToUser;
	}

	public Long[] getAllUserList()
	{
		return allUserList;
	}

	public void setAllUserList(Long[] allUserList)
	{
		this.allUserList = allUserList;
	}

	public String[] getUserList()
	{
		return userList;
	}

	public void setUserList(String[] userList)
	{
		this.userList = userList;
	}

	public Long getNamedLicenseUsedBy()
	{
		return namedLicenseUsedBy;
	}

	public void setNamedLicenseUsedBy(Long namedLicenseUsedBy)
	{
		this.namedLicenseUsedBy = namedLicenseUsedBy;
	}

	public String getOSName()
	{
		return OSName;
	}

	public void setOSName(String OSName)
	{
		this.OSName = OSName;
	}

	public String getHostID()
	{
		return hostID;
	}

	public void setHostID(String hostID)
	{
		this.hostID = hostID;
	}

	public Long getNotifyBefore()
	{
		return notifyBefore;
	}

	public void setNotifyBefore(Long notifyBefore)
	{
		this.notifyBefore = notifyBefore;
	}

	public Long[] getInstallationIds()
	{
		return installationIds;
	}

	public void setInstallationIds(Long[] installationIds)
	{
		this.installationIds = installationIds;
	}
}
