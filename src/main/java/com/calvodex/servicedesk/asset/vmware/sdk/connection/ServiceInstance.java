/*
 * Opens a session with a hypervisor's SOAP API. The constructor first reads the service content
 * through ServerConnection, then logs in at the session manager that content names, and only then
 * hands that manager to the connection. Entities later reach both the connection and the service
 * content (property collector, view manager, root folder) through this one object.
 */
package com.calvodex.servicedesk.asset.vmware.sdk.connection;

import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ServiceContent;

import java.net.URL;

/** The root of a hypervisor's API: its service content, read at connect, and a logged-in session. */
public class ServiceInstance
{
	private final ServerConnection connection;
	private final ServiceContent serviceContent;

	/** Connects to <url> (…/sdk) and logs in; a refused login or an unreachable host throws. */
	public ServiceInstance(URL url, String userName, String password) throws Exception
	{
		connection = new ServerConnection(url);
		// RetrieveServiceContent has to come first: Login is sent to the session manager named in
		// its answer.
		serviceContent = ServerConnection.toBean(ServerConnection.first(connection.invoke("RetrieveServiceContent",
				"<_this type=\"ServiceInstance\">ServiceInstance</_this>"), "returnval"), ServiceContent.class);
		connection.invoke("Login", ServerConnection.moRef("_this", serviceContent.getSessionManager()) + "<userName>" + xml(userName)
				+ "</userName><password>" + xml(password) + "</password>");
		// Reached only after Login returned, because a refused Login throws before the connection
		// is given a session manager.
		connection.setSessionManager(serviceContent.getSessionManager());
	}

	public ServiceContent getServiceContent()
	{
		return serviceContent;
	}

	public ServerConnection getServerConnection()
	{
		return connection;
	}

	/**
	 * Escapes &, < and > so that a name or password such as a<b&c stays text inside its XML
	 * element; null gives an empty element.
	 */
	private static String xml(String text)
	{
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
