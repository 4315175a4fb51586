/*
 * Stand-in for the hypervisor SDK's data class com.vmware.vim25.VirtualHardware (JAX-WS style: protected
 * fields named as the SDK's XML elements, getters, lists created on first use); no registry
 * serves these classes with that shape. Filled from SOAP answers by the product's
 * vmware.sdk.connection.ServerConnection.
 */
package com.vmware.vim25;

public class VirtualHardware
{
	protected int numCPU;

	public int getNumCPU()
	{
		return numCPU;
	}
}
