/*
 * Plain data holder for one scanned computer: each fact has a field with a getter and setter that
 * store and return the value unchanged, with no validation, trimming or conversion. Scan code
 * fills it one setter at a time and the saving code reads the getters, so a fact that was never
 * set reads back as null, or false for isVirtualMachine. Nothing ties the fields together, so
 * setting one leaves the others as they are.
 */
package com.adventnet.servicedesk.asset;

import java.util.ArrayList;
import java.util.List;

/**
 * Computer-system part of a scanned workstation (name, maker, model, BIOS, memory, domain,
 * agent and boot facts), filled from scan data and read when the scan is saved.
 */
public class ComputerSystemInfo
{
	/**
	 * Identity of the machine as reported by the scan; like every object field here, it starts
	 * null.
	 */
	private String name;
	private String manufacturer;
	private String model;
	private String serviceTag;
	/**
	 * userName and loggedOnUser are separate fields, and neither setter copies into the other.
	 */
	private String userName;
	private String loggedOnUser;
	private String workGroup;
	/**
	 * The domain name, role and DNS names are separate texts, and none is derived from another.
	 */
	private String domainName;
	private String domainRole;
	private String dnsDomainName;
	private String dnsHostName;
	/**
	 * BIOS facts, the date included, are kept as raw text and are not parsed.
	 */
	private String biosName;
	private String biosManufacturer;
	private String biosVersion;
	private String biosDate;
	private String smBiosVersion;
	/**
	 * Memory total, slot count and chassis type are text, so any arithmetic on them needs parsing
	 * by the reader.
	 */
	private String totalPhysicalMemory;
	private String memorySlotsCount;
	private String chassisType;
	/**
	 * A Long rather than a primitive, so an unreported count stays null instead of reading as 0.
	 */
	private Long logicalCPUCount;
	/**
	 * A single address, unlike the per-adapter address lists of NetworkInfo.
	 */
	private String primaryIP;
	private String remoteOffice;
	/**
	 * Among the agent facts, the installed time is a Long while the last scan time is kept as
	 * text.
	 */
	private String agentId;
	private String agentVersion;
	private Long agentInstalledTime;
	private String lastAgentScanTime;
	/**
	 * Boot and contact times are Longs that stay null until a scan supplies them.
	 */
	private Long lastBootTime;
	private Long lastContactTime;
	/**
	 * A primitive, so it reads false when the scan never sets it.
	 */
	private boolean isVirtualMachine;

	public String getName()
	{
		return name;
	}

	/**
	 * Setters store the reference as passed, null included.
	 */
	public void setName(String name)
	{
		this.name = name;
	}

	public String getManufacturer()
	{
		return manufacturer;
	}

	public void setManufacturer(String manufacturer)
	{
		this.manufacturer = manufacturer;
	}

	public String getModel()
	{
		return model;
	}

	public void setModel(String model)
	{
		this.model = model;
	}

	public String getServiceTag()
	{
		return serviceTag;
	}

	public void setServiceTag(String serviceTag)
	{
		this.serviceTag = serviceTag;
	}

	public String getUserName()
	{
		return userName;
	}

	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	public String getLoggedOnUser()
	{
		return loggedOnUser;
	}

	public void setLoggedOnUser(String loggedOnUser)
	{
		this.loggedOnUser = loggedOnUser;
	}

	public String getWorkGroup()
	{
		return workGroup;
	}

	public void setWorkGroup(String workGroup)
	{
		this.workGroup = workGroup;
	}

	public String getDomainName()
	{
		return domainName;
	}

	public void setDomainName(String domainName)
	{
		this.domainName = domainName;
	}

	public String getDomainRole()
	{
		return domainRole;
	}

	public void setDomainRole(String domainRole)
	{
		this.domainRole = domainRole;
	}

	public String getDnsDomainName()
	{
		return dnsDomainName;
	}

	public void setDnsDomainName(String dnsDomainName)
	{
		this.dnsDomainName = dnsDomainName;
	}

	public String getDnsHostName()
	{
		return dnsHostName;
	}

	public void setDnsHostName(String dnsHostName)
	{
		this.dnsHostName = dnsHostName;
	}

	public String getBiosName()
	{
		return biosName;
	}

	public void setBiosName(String biosName)
	{
		this.biosName = biosName;
	}

	public String getBiosManufacturer()
	{
		return biosManufacturer;
	}

	public void setBiosManufacturer(String biosManufacturer)
	{
		this.biosManufacturer = biosManufacturer;
	}

	public String getBiosVersion()
	{
		return biosVersion;
	}

	public void setBiosVersion(String biosVersion)
	{
		this.biosVersion = biosVersion;
	}

	public String getBiosDate()
	{
		return biosDate;
	}

	public void setBiosDate(String biosDate)
	{
		this.biosDate = biosDate;
	}

	public String getSmBiosVersion()
	{
		return smBiosVersion;
	}

	public void setSmBiosVersion(String smBiosVersion)
	{
		this.smBiosVersion = smBiosVersion;
	}

	public String getTotalPhysicalMemory()
	{
		return totalPhysicalMemory;
	}

	public void setTotalPhysicalMemory(String totalPhysicalMemory)
	{
		this.totalPhysicalMemory = totalPhysicalMemory;
	}

	public String getMemorySlotsCount()
	{
		return memorySlotsCount;
	}

	public void setMemorySlotsCount(String memorySlotsCount)
	{
		this.memorySlotsCount = memorySlotsCount;
	}

	public String getChassisType()
	{
		return chassisType;
	}

	public void setChassisType(String chassisType)
	{
		this.chassisType = chassisType;
	}

	public Long getLogicalCPUCount()
	{
		return logicalCPUCount;
	}

	public void setLogicalCPUCount(Long logicalCPUCount)
	{
		this.logicalCPUCount = logicalCPUCount;
	}

	public String getPrimaryIP()
	{
		return primaryIP;
	}

	public void setPrimaryIP(String primaryIP)
	{
		this.primaryIP = primaryIP;
	}

	public String getRemoteOffice()
	{
		return remoteOffice;
	}

	public void setRemoteOffice(String remoteOffice)
	{
		this.remoteOffice = remoteOffice;
	}

	public String getAgentId()
	{
		return agentId;
	}

	public void setAgentId(String agentId)
	{
		this.agentId = agentId;
	}

	public String getAgentVersion()
	{
		return agentVersion;
	}

	public void setAgentVersion(String agentVersion)
	{
		this.agentVersion = agentVersion;
	}

	public Long getAgentInstalledTime()
	{
		return agentInstalledTime;
	}

	public void setAgentInstalledTime(Long agentInstalledTime)
	{
		this.agentInstalledTime = agentInstalledTime;
	}

	public String getLastAgentScanTime()
	{
		return lastAgentScanTime;
	}

	public void setLastAgentScanTime(String lastAgentScanTime)
	{
		this.lastAgentScanTime = lastAgentScanTime;
	}

	public Long getLastBootTime()
	{
		return lastBootTime;
	}

	public void setLastBootTime(Long lastBootTime)
	{
		this.lastBootTime = lastBootTime;
	}

	public Long getLastContactTime()
	{
		return lastContactTime;
	}

	public void setLastContactTime(Long lastContactTime)
	{
		this.lastContactTime = lastContactTime;
	}

	/**
	 * The get prefix combined with the is in the name makes bean introspection see a property
	 * called isVirtualMachine, matching the setter.
	 */
	public boolean getIsVirtualMachine()
	{
		return isVirtualMachine;
	}

	public void setIsVirtualMachine(boolean isVirtualMachine)
	{
		this.isVirtualMachine = isVirtualMachine;
	}
}
