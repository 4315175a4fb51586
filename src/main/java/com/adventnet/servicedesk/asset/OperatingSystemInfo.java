/*
 * Holds operating-system details for an asset as strings, filled through setters and read back
 * through getters. Some getters normalize values as they read: getName adds a vendor prefix, and
 * the total-memory getters turn kilobyte strings into byte counts.
 */
package com.adventnet.servicedesk.asset;

public class OperatingSystemInfo 
{
	private String name = null;
	private String version= null;
	private String buildNumber = null;
	private String servicePackMajor = null;
	private String servicePackMinor = null;
	private String productId = null;
	private String totalPhysicalMemory = null;
	private String totalVirtualMemory = null;
	
	public void setName(String nameArg)
	{
		this.name = nameArg;
	}
	
	public String getName()
	{
		// The prefixed name no longer starts with "Windows", so repeated calls add the prefix only
		// once. For example, "Windows 10 Pro" becomes "Microsoft Windows 10 Pro" and stays that
		// way.
		if(this.name != null && this.name.startsWith("Windows"))
		{
			this.name = "Microsoft "+this.name;
		}
		return this.name;
	}
	
	public void setVersion(String versionArg)
	{
		this.version = versionArg;
	}
	
	public String getVersion()
	{
		return this.version;
	}
	
	public void setBuildNumber(String buildNumberArg)
	{
		this.buildNumber = buildNumberArg;
	}
	
	public String getBuildNumber()
	{
		return this.buildNumber;
	}
	
	public void setServicePackMajor(String servicePackMajorArg)
	{
		this.servicePackMajor = servicePackMajorArg;
	}
	
	public String getServicePackMajor()
	{
		return this.servicePackMajor;
	}
	
	public void setServicePackMinor(String servicePackMinorArg)
	{
		this.servicePackMinor = servicePackMinorArg;
	}
	
	public void setProductId(String productIdArg)
	{
		this.productId = productIdArg;
	}
	
	public String getProductId()
	{
		return this.productId;
	}
	
	public void setTotalPhysicalMemory(String totalPhysicalMemoryArg)
	{
		this.totalPhysicalMemory = totalPhysicalMemoryArg;
	}
	
	public String getTotalPhysicalMemory()
	{
		// value is stored in KB and returned in bytes
		if(this.totalPhysicalMemory != null && !"".equals(this.totalPhysicalMemory.trim()) && !"-".equals(this.totalPhysicalMemory))
		{
			// For example, "2048" becomes "2097152". A null, blank or "-" value is returned
			// unchanged, and a non-numeric string makes the Long constructor throw
			// NumberFormatException. The stored field is not modified, so each call converts the
			// same stored value.
			long bytes = new Long(this.totalPhysicalMemory).longValue()*1024;
			return ""+bytes;
		}
		return this.totalPhysicalMemory;
	}
	
	private String freePhysicalMemory = null;
	
	public void setFreePhysicalMemory(String freePhysicalMemoryArg)
	{
		// free memory is not stored
	}
	
	public String getFreePhysicalMemory()
	{
		if(this.freePhysicalMemory != null && !"".equals(this.freePhysicalMemory.trim())  && !"-".equals(this.freePhysicalMemory))
		{
			long bytes = new Long(this.freePhysicalMemory).longValue()*1024;
			this.freePhysicalMemory =  ""+bytes;
		}
		return this.freePhysicalMemory;
	}
	
	public void setTotalVirtualMemory(String totalVirtualMemoryArg)
	{
		this.totalVirtualMemory = totalVirtualMemoryArg;
	}
	
	public String getTotalVirtualMemory()
	{
		// value is stored in KB and returned in bytes
		if(this.totalVirtualMemory != null && !"".equals(this.totalVirtualMemory.trim()) && !"-".equals(this.totalVirtualMemory))
		{
			// Follows the same rules as physical memory: "512" gives "524288", and null, blank or
			// "-" pass through unchanged.
			long bytes = new Long(this.totalVirtualMemory).longValue()*1024;
			return ""+bytes;
		}
		return this.totalVirtualMemory;
	}
	
	private String freeVirtualMemory = null;
	
	public void setFreeVirtualMemory(String freeVirtualMemoryArg)
	{
		// free memory is not stored
	}
	
	public String getFreeVirtualMemory()
	{
		if(this.freeVirtualMemory != null && !"".equals(this.freeVirtualMemory.trim())  && !"-".equals(this.freeVirtualMemory))
		{
			long bytes = new Long(this.freeVirtualMemory).longValue()*1024;
			this.freeVirtualMemory =  ""+bytes;
		}
		return this.freeVirtualMemory;
	}
	
	private String licenseType = null;
	
	public void setLicenseType(String licenseTypeArg)
	{
		this.licenseType = licenseTypeArg;
	}
	
	public String getLicenseType()
	{
		return this.licenseType;
	}
	
	private String licenseStatus = null;
	
	public void setLicenseStatus(String licenseStatusArg)
	{
		this.licenseStatus = licenseStatusArg;
	}
	
	public String getLicenseStatus()
	{
		return this.licenseStatus;
	}
	
	private String systemDrive = null;
	
	public void setSystemDrive(String systemDriveArg)
	{
		this.systemDrive = systemDriveArg;
	}
	
	public String getSystemDrive()
	{
		return this.systemDrive;
	}
	
	private String osArchitecture = null;
	
	public void setOsArchitecture(String osArchitectureArg)
	{
		this.osArchitecture = osArchitectureArg;
	}
	
	public String getOsArchitecture()
	{
		return this.osArchitecture;
	}
	
}
