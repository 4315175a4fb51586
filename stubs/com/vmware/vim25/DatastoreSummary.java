/*
 * Stand-in for the hypervisor SDK's data class com.vmware.vim25.DatastoreSummary (JAX-WS style: protected
 * fields named as the SDK's XML elements, getters, lists created on first use); no registry
 * serves these classes with that shape. Filled from SOAP answers by the product's
 * vmware.sdk.connection.ServerConnection.
 */
package com.vmware.vim25;

/**
 * Lacks the SDK class's setters, datastore reference and accessibility fields.
 */
public class DatastoreSummary
{
	protected String name;
	protected String url;
	protected long capacity;
	protected long freeSpace;
	protected String type;

	public String getName()
	{
		return name;
	}

	public String getUrl()
	{
		return url;
	}

	public long getCapacity()
	{
		return capacity;
	}

	public long getFreeSpace()
	{
		return freeSpace;
	}

	public String getType()
	{
		return type;
	}
}
