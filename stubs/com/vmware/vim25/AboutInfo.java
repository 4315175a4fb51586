/*
 * Stand-in for the hypervisor SDK's data class com.vmware.vim25.AboutInfo (JAX-WS style: protected
 * fields named as the SDK's XML elements, getters, lists created on first use); no registry
 * serves these classes with that shape. Filled from SOAP answers by the product's
 * vmware.sdk.connection.ServerConnection.
 */
package com.vmware.vim25;

/**
 * Unlike the SDK class, this has no setters and few fields.
 */
public class AboutInfo
{
	protected String productLineId;
	protected String fullName;
	protected String version;
	protected String build;

	public String getProductLineId()
	{
		return productLineId;
	}

	public String getFullName()
	{
		return fullName;
	}

	public String getVersion()
	{
		return version;
	}

	public String getBuild()
	{
		return build;
	}
}
