/*
 * Stand-in for the hypervisor SDK's data class com.vmware.vim25.HostSystemIdentificationInfo (JAX-WS style: protected
 * fields named as the SDK's XML elements, getters, lists created on first use); no registry
 * serves these classes with that shape. Filled from SOAP answers by the product's
 * vmware.sdk.connection.ServerConnection.
 */
package com.vmware.vim25;

public class HostSystemIdentificationInfo
{
	protected String identifierValue;
	protected ElementDescription identifierType;

	public String getIdentifierValue()
	{
		return identifierValue;
	}

	public ElementDescription getIdentifierType()
	{
		return identifierType;
	}
}
