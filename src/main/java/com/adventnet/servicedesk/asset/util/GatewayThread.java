/*
 * Reloads the web remote configuration first and only then restarts the gateway, so the restart
 * runs with freshly loaded settings.
 */
package com.adventnet.servicedesk.asset.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Loads the web remote settings and starts the remote-desktop gateway with them (thread "WebRemote"). */
public class GatewayThread implements Runnable
{
	private static Logger logger = Logger.getLogger(GatewayThread.class.getName());

	public void run()
	{
		try
		{
			WebRemoteUtil.getInstance().loadWebRemoteConf();
			WebRemoteUtil.getInstance().restartWebRemote();
		}
		catch (Exception ex)
		{
			// Failures are only logged, so the thread ends quietly.
			logger.log(Level.WARNING, "Web remote gateway not started", ex);
		}
	}
}
