/*
 * Typed view of a hypervisor host whose getters convert properties already fetched by getData.
 * getDatastores turns the host's "datastore" references into Datastore entities on the same
 * session.
 */
package com.calvodex.servicedesk.asset.vmware.sdk.entity;

import com.calvodex.servicedesk.asset.vmware.sdk.connection.ServiceInstance;
import com.vmware.vim25.HostConfigInfo;
import com.vmware.vim25.HostHardwareInfo;
import com.vmware.vim25.HostListSummary;
import com.vmware.vim25.ManagedObjectReference;

/** A hypervisor host: properties hardware, config, summary and datastore. */
public class HostSystem extends ManagedEntity
{
	public HostSystem(ServiceInstance serviceInstance, ManagedObjectReference mor)
	{
		super(serviceInstance, mor);
	}

	public HostHardwareInfo getHardware() throws Exception
	{
		return get("hardware", HostHardwareInfo.class);
	}

	public HostConfigInfo getConfig() throws Exception
	{
		return get("config", HostConfigInfo.class);
	}

	public HostListSummary getSummary() throws Exception
	{
		return get("summary", HostListSummary.class);
	}

	/**
	 * Works only after getData fetched "datastore"; otherwise the array is empty. The new
	 * Datastore objects have fetched nothing yet, so each needs its own getData before its getters
	 * return values.
	 */
	public Datastore[] getDatastores() throws Exception
	{
		ManagedObjectReference[] refs = getReferences("datastore");
		Datastore[] datastores = new Datastore[refs.length];
		for (int i = 0; i < refs.length; i++)
		{
			datastores[i] = new Datastore(serviceInstance, refs[i]);
		}
		return datastores;
	}
}
