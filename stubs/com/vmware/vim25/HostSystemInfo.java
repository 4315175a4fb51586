/*
 * Stand-in for the hypervisor SDK's data class com.vmware.vim25.HostSystemInfo (JAX-WS style: protected
 * fields named as the SDK's XML elements, getters, lists created on first use); no registry
 * serves these classes with that shape. Filled from SOAP answers by the product's
 * vmware.sdk.connection.ServerConnection.
 */
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's class also holds the host's uuid, which this stub leaves out.
 */
public class HostSystemInfo
{
	protected String vendor;
	protected String model;
	protected List<HostSystemIdentificationInfo> otherIdentifyingInfo;

	public String getVendor()
	{
		return vendor;
	}

	public String getModel()
	{
		return model;
	}

	public List<HostSystemIdentificationInfo> getOtherIdentifyingInfo()
	{
		if (otherIdentifyingInfo == null)
		{
			otherIdentifyingInfo = new ArrayList<HostSystemIdentificationInfo>();
		}
		return otherIdentifyingInfo;
	}
}
