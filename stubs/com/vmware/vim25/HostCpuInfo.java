/*
 * Stand-in for the hypervisor SDK's data class com.vmware.vim25.HostCpuInfo (JAX-WS style: protected
 * fields named as the SDK's XML elements, getters, lists created on first use); no registry
 * serves these classes with that shape. Filled from SOAP answers by the product's
 * vmware.sdk.connection.ServerConnection.
 */
package com.vmware.vim25;

/**
 * The SDK class also has numCpuThreads and hz.
 */
public class HostCpuInfo
{
	protected short numCpuCores;

	public short getNumCpuCores()
	{
		return numCpuCores;
	}
}
