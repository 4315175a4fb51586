/*
 * Typed view of a datastore: getSummary and getInfo convert the "summary" and "info" values that
 * an earlier getData fetched, and give null for either one not fetched.
 */
package com.calvodex.servicedesk.asset.vmware.sdk.entity;

import com.calvodex.servicedesk.asset.vmware.sdk.connection.ServiceInstance;
import com.vmware.vim25.DatastoreInfo;
import com.vmware.vim25.DatastoreSummary;
import com.vmware.vim25.ManagedObjectReference;

/** A datastore of a host: properties summary and info (NAS details for NFS stores). */
public class Datastore extends ManagedEntity
{
	public Datastore(ServiceInstance serviceInstance, ManagedObjectReference mor)
	{
		super(serviceInstance, mor);
	}

	public DatastoreSummary getSummary() throws Exception
	{
		return get("summary", DatastoreSummary.class);
	}

	public DatastoreInfo getInfo() throws Exception
	{
		return get("info", DatastoreInfo.class);
	}
}
