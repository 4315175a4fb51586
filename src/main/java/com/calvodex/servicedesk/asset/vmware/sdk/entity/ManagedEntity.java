/*
 * Base of the inventory entities: holds the session's ServiceInstance and the object's reference,
 * and caches property values as raw XML elements. getData fills the cache through the property
 * collector, and get and getReferences convert cached elements on demand, so getData must run
 * before any getter.
 */
package com.calvodex.servicedesk.asset.vmware.sdk.entity;

import com.calvodex.servicedesk.asset.vmware.sdk.connection.ServerConnection;
import com.calvodex.servicedesk.asset.vmware.sdk.connection.ServiceInstance;
import com.vmware.vim25.ManagedObjectReference;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * An object of the hypervisor's inventory. getData fetches the named properties in one call; the
 * getters then read the fetched values (null for a property not fetched).
 */
public class ManagedEntity
{
	protected final ServiceInstance serviceInstance;
	protected final ManagedObjectReference mor;
	/**
	 * Property name to its raw value element, filled only by getData and never cleared.
	 */
	private final Map<String, Element> properties = new HashMap<>();

	public ManagedEntity(ServiceInstance serviceInstance, ManagedObjectReference mor)
	{
		this.serviceInstance = serviceInstance;
		this.mor = mor;
	}

	/**
	 * putAll lets a later call add names or overwrite values from an earlier one; for example,
	 * getData("name") then getData("summary") leaves both cached.
	 */
	public void getData(String... propertyNames) throws Exception
	{
		properties.putAll(serviceInstance.getServerConnection().retrieveProperties(serviceInstance.getServiceContent().getPropertyCollector(), mor, propertyNames));
	}

	public String getName() throws Exception
	{
		return get("name", String.class);
	}

	protected <T> T get(String property, Class<T> type) throws Exception
	{
		// An uncached property gives properties.get null, which the getters document as a null
		// result.
		return ServerConnection.toBean(properties.get(property), type);
	}

	/** The references in a fetched property that holds an array of them. */
	protected ManagedObjectReference[] getReferences(String property) throws Exception
	{
		Element value = properties.get(property);
		// A property that was not fetched gives an empty array rather than null, so callers can
		// loop without checking.
		if (value == null)
		{
			return new ManagedObjectReference[0];
		}
		java.util.List<Element> refs = ServerConnection.children(value, "ManagedObjectReference");
		ManagedObjectReference[] result = new ManagedObjectReference[refs.size()];
		for (int i = 0; i < result.length; i++)
		{
			result[i] = ServerConnection.toBean(refs.get(i), ManagedObjectReference.class);
		}
		return result;
	}
}
