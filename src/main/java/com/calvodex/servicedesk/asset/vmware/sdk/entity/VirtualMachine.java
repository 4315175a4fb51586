/*
 * Typed view of a virtual machine whose getters convert the config, capability, summary and guest
 * values that getData fetched. A property that was not fetched gives null.
 */
package com.calvodex.servicedesk.asset.vmware.sdk.entity;

import com.calvodex.servicedesk.asset.vmware.sdk.connection.ServiceInstance;
import com.vmware.vim25.GuestInfo;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VirtualMachineCapability;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineSummary;

/** A virtual machine: properties config, capability, summary and guest. */
public class VirtualMachine extends ManagedEntity
{
	public VirtualMachine(ServiceInstance serviceInstance, ManagedObjectReference mor)
	{
		super(serviceInstance, mor);
	}

	public VirtualMachineConfigInfo getConfig() throws Exception
	{
		return get("config", VirtualMachineConfigInfo.class);
	}

	public VirtualMachineCapability getCapability() throws Exception
	{
		return get("capability", VirtualMachineCapability.class);
	}

	public VirtualMachineSummary getSummary() throws Exception
	{
		return get("summary", VirtualMachineSummary.class);
	}

	/**
	 * Like the other getters, this returns a snapshot taken at getData time; calling
	 * getData("guest") again refreshes it.
	 */
	public GuestInfo getGuest() throws Exception
	{
		return get("guest", GuestInfo.class);
	}
}
