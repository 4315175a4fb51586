/*
 * Probes a port by binding a throwaway server socket to it on the wildcard address and closing it
 * at once; a successful bind means the port is free.
 */
package com.adventnet.servicedesk.server.utils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Tells whether a TCP port of this machine is still free for a server of the product to listen on. */
public class PortCheckerUtil
{
	private static Logger logger = Logger.getLogger(PortCheckerUtil.class.getName());
	private static PortCheckerUtil instance = new PortCheckerUtil();

	public static PortCheckerUtil getInstance()
	{
		return instance;
	}

	/** True when a server socket can be bound to the port on every interface. */
	public boolean checkPortAvailability(int port)
	{
		try (ServerSocket socket = new ServerSocket())
		{
			// Reuse is turned off before binding, so a port still held by a lingering connection
			// is reported as busy instead of being bound over.
			socket.setReuseAddress(false);
			socket.bind(new InetSocketAddress(port));
			return true;
		}
		catch (IOException ex)
		{
			logger.log(Level.INFO, "Port {0} is in use: {1}", new Object[]{port, ex.getMessage()});
			return false;
		}
	}
}
