/*
 * Stand-in for the hypervisor SDK's data class com.vmware.vim25.HostBIOSInfo (JAX-WS style: protected
 * fields named as the SDK's XML elements, getters, lists created on first use); no registry
 * serves these classes with that shape. Filled from SOAP answers by the product's
 * vmware.sdk.connection.ServerConnection.
 */
package com.vmware.vim25;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Lacks the SDK class's setters and most fields.
 */
public class HostBIOSInfo
{
	protected String biosVersion;
	protected XMLGregorianCalendar releaseDate;

	public String getBiosVersion()
	{
		return biosVersion;
	}

	public XMLGregorianCalendar getReleaseDate()
	{
		return releaseDate;
	}
}
