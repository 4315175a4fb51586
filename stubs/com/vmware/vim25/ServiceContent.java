/*
 * Stand-in for the hypervisor SDK's data class com.vmware.vim25.ServiceContent (JAX-WS style: protected
 * fields named as the SDK's XML elements, getters, lists created on first use); no registry
 * serves these classes with that shape. Filled from SOAP answers by the product's
 * vmware.sdk.connection.ServerConnection.
 */
package com.vmware.vim25;

/**
 * Keeps five of the SDK's service references; the SDK's class holds many more, such as the search
 * index and the authorization manager.
 */
public class ServiceContent
{
	protected AboutInfo about;
	protected ManagedObjectReference rootFolder;
	protected ManagedObjectReference propertyCollector;
	protected ManagedObjectReference viewManager;
	protected ManagedObjectReference sessionManager;

	public AboutInfo getAbout()
	{
		return about;
	}

	public ManagedObjectReference getRootFolder()
	{
		return rootFolder;
	}

	public ManagedObjectReference getPropertyCollector()
	{
		return propertyCollector;
	}

	public ManagedObjectReference getViewManager()
	{
		return viewManager;
	}

	public ManagedObjectReference getSessionManager()
	{
		return sessionManager;
	}
}
