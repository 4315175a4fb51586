/*
 * Stand-in for the HTML5 remote-desktop gateway (com.toremote.gateway.SparkGateway), which no
 * registry serves: init takes the gateway settings, start listens on the configured "port"
 * (default 80) and answers each connection with a plain notice that no remote-desktop gateway is
 * installed; no RDP or SSH session is relayed.
 */
package com.toremote.gateway;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SparkGateway
{
	private static final Logger LOGGER = Logger.getLogger(SparkGateway.class.getName());
	private static Properties settings = new Properties();
	private static ServerSocket server;

	public static synchronized void init(Properties props)
	{
		settings = (Properties) props.clone();
	}

	/** Listens until stopped; the call returns at once, the connections are served on a daemon thread. */
	public static synchronized void start() throws IOException
	{
		stop();
		server = new ServerSocket(Integer.parseInt(settings.getProperty("port", "80").trim()));
		ServerSocket listening = server;
		Thread acceptor = new Thread(() -> {
			while (!listening.isClosed())
			{
				try (Socket client = listening.accept(); OutputStream out = client.getOutputStream())
				{
					byte[] body = "No remote-desktop gateway is installed".getBytes(StandardCharsets.UTF_8);
					out.write(("HTTP/1.1 503 Service Unavailable\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
					out.write(body);
				}
				catch (IOException ex)
				{
					LOGGER.log(Level.FINE, "Gateway connection ended", ex);
				}
			}
		}, "SparkGateway");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public static synchronized void stop() throws IOException
	{
		if (server != null)
		{
			server.close();
			server = null;
		}
	}
}
