/*
 * Stand-in for the hypervisor SDK's data class com.vmware.vim25.HostNetworkInfo (JAX-WS style: protected
 * fields named as the SDK's XML elements, getters, lists created on first use); no registry
 * serves these classes with that shape. Filled from SOAP answers by the product's
 * vmware.sdk.connection.ServerConnection.
 */
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class HostNetworkInfo
{
	protected List<HostVirtualNic> vnic;
	protected List<HostVirtualNic> consoleVnic;

	public List<HostVirtualNic> getVnic()
	{
		if (vnic == null)
		{
			vnic = new ArrayList<HostVirtualNic>();
		}
		return vnic;
	}

	public List<HostVirtualNic> getConsoleVnic()
	{
		if (consoleVnic == null)
		{
			consoleVnic = new ArrayList<HostVirtualNic>();
		}
		return consoleVnic;
	}
}
