/*
 * Stand-in for the hypervisor SDK's data class com.vmware.vim25.VirtualMachineConfigInfo (JAX-WS style: protected
 * fields named as the SDK's XML elements, getters, lists created on first use); no registry
 * serves these classes with that shape. Filled from SOAP answers by the product's
 * vmware.sdk.connection.ServerConnection.
 */
package com.vmware.vim25;

/**
 * Keeps five fields, while the SDK's class has many more, such as the name, uuid and files.
 */
public class VirtualMachineConfigInfo
{
	protected String instanceUuid;
	protected String guestFullName;
	protected VirtualHardware hardware;
	protected ResourceAllocationInfo cpuAllocation;
	protected ResourceAllocationInfo memoryAllocation;

	public String getInstanceUuid()
	{
		return instanceUuid;
	}

	public String getGuestFullName()
	{
		return guestFullName;
	}

	public VirtualHardware getHardware()
	{
		return hardware;
	}

	public ResourceAllocationInfo getCpuAllocation()
	{
		return cpuAllocation;
	}

	public ResourceAllocationInfo getMemoryAllocation()
	{
		return memoryAllocation;
	}
}
