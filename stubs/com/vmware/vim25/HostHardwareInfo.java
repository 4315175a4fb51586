/*
 * Stand-in for the hypervisor SDK's data class com.vmware.vim25.HostHardwareInfo (JAX-WS style: protected
 * fields named as the SDK's XML elements, getters, lists created on first use); no registry
 * serves these classes with that shape. Filled from SOAP answers by the product's
 * vmware.sdk.connection.ServerConnection.
 */
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

/**
 * Lacks the SDK class's setters and fields such as numaInfo and pciDevice.
 */
public class HostHardwareInfo
{
	protected HostSystemInfo systemInfo;
	protected HostBIOSInfo biosInfo;
	protected HostCpuInfo cpuInfo;
	protected List<HostCpuPackage> cpuPkg;
	protected long memorySize;

	public HostSystemInfo getSystemInfo()
	{
		return systemInfo;
	}

	public HostBIOSInfo getBiosInfo()
	{
		return biosInfo;
	}

	public HostCpuInfo getCpuInfo()
	{
		return cpuInfo;
	}

	public List<HostCpuPackage> getCpuPkg()
	{
		if (cpuPkg == null)
		{
			cpuPkg = new ArrayList<HostCpuPackage>();
		}
		return cpuPkg;
	}

	public long getMemorySize()
	{
		return memorySize;
	}
}
