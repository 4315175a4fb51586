/*
 * Discovers a hypervisor's inventory. getServiceInstance builds the SDK URL from the credential
 * properties and logs in. DiscoverVMware then lists every HostSystem and VirtualMachine through
 * short-lived container views. The returned entities only carry references; callers must call
 * getData on each before reading properties.
 */
package com.calvodex.servicedesk.asset.vmware.util;

import com.calvodex.servicedesk.asset.vmware.sdk.connection.ServerConnection;
import com.calvodex.servicedesk.asset.vmware.sdk.connection.ServiceInstance;
import com.calvodex.servicedesk.asset.vmware.sdk.entity.HostSystem;
import com.calvodex.servicedesk.asset.vmware.sdk.entity.ManagedEntity;
import com.calvodex.servicedesk.asset.vmware.sdk.entity.VirtualMachine;
import com.vmware.vim25.ManagedObjectReference;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Element;

/** Connects to a hypervisor with the scan credential and lists its hosts and virtual machines. */
public class VMwareDiscoveryUtil
{
	private static VMwareDiscoveryUtil instance = new VMwareDiscoveryUtil();

	public static VMwareDiscoveryUtil getInstance()
	{
		return instance;
	}

	/** A logged-in session; credential keys USER_NAME and PASSWORD, optional PROTOCOL (https) and PORT (443). */
	public ServiceInstance getServiceInstance(String deviceName, Properties credProp) throws Exception
	{
		// Only the exact value "http" selects plain HTTP; a missing, misspelt or upper-case value
		// falls back to https.
		String protocol = "http".equals(credProp.getProperty("PROTOCOL")) ? "http" : "https";
		// The default port follows the protocol: with PROTOCOL "http" and no PORT the port is 80,
		// and with nothing set it is 443. A non-numeric PORT throws NumberFormatException.
		int port = Integer.parseInt(credProp.getProperty("PORT", "https".equals(protocol) ? "443" : "80"));
		return new ServiceInstance(new URL(protocol, deviceName, port, "/sdk"), credProp.getProperty("USER_NAME"), credProp.getProperty("PASSWORD"));
	}

	/** Every HostSystem and VirtualMachine below the root folder, by type name. */
	public Map<String, ManagedEntity[]> DiscoverVMware(String deviceName, ServiceInstance si) throws Exception
	{
		Map<String, ManagedEntity[]> entities = new HashMap<>();
		// Hosts and machines are listed with separate views, so a machine created between the two
		// calls can appear without its host.
		ManagedObjectReference[] hosts = listAll(si, "HostSystem");
		ManagedEntity[] hostEntities = new ManagedEntity[hosts.length];
		for (int i = 0; i < hosts.length; i++)
		{
			hostEntities[i] = new HostSystem(si, hosts[i]);
		}
		ManagedObjectReference[] vms = listAll(si, "VirtualMachine");
		ManagedEntity[] vmEntities = new ManagedEntity[vms.length];
		for (int i = 0; i < vms.length; i++)
		{
			vmEntities[i] = new VirtualMachine(si, vms[i]);
		}
		// Both keys are always present; a hypervisor without machines maps "VirtualMachine" to an
		// empty array.
		entities.put("HostSystem", hostEntities);
		entities.put("VirtualMachine", vmEntities);
		return entities;
	}

	/**
	 * Creates a recursive container view of the given type under the root folder, reads the view's
	 * "view" property to get the object references, and destroys the view afterwards.
	 */
	private ManagedObjectReference[] listAll(ServiceInstance si, String type) throws Exception
	{
		ServerConnection con = si.getServerConnection();
		Element created = con.invoke("CreateContainerView", ServerConnection.moRef("_this", si.getServiceContent().getViewManager())
				+ ServerConnection.moRef("container", si.getServiceContent().getRootFolder()) + "<type>" + type + "</type><recursive>true</recursive>");
		ManagedObjectReference view = ServerConnection.toBean(ServerConnection.first(created, "returnval"), ManagedObjectReference.class);
		try
		{
			Element value = con.retrieveProperties(si.getServiceContent().getPropertyCollector(), view, "view").get("view");
			// An absent "view" value, for an empty inventory, gives an empty result rather than an
			// exception.
			List<Element> refs = value == null ? List.of() : ServerConnection.children(value, "ManagedObjectReference");
			ManagedObjectReference[] result = new ManagedObjectReference[refs.size()];
			for (int i = 0; i < result.length; i++)
			{
				result[i] = ServerConnection.toBean(refs.get(i), ManagedObjectReference.class);
			}
			return result;
		}
		finally
		{
			// Runs even when reading the view fails, so each call leaves no view behind on the
			// server; a failing DestroyView replaces any earlier exception.
			con.invoke("DestroyView", ServerConnection.moRef("_this", view));
		}
	}
}
