/*
 * Tells a caller when the service desk has finished starting. It holds the request open and checks
 * a shared static startup flag every five seconds until the flag turns true. It then writes the
 * fixed text ServiceDeskServerRunning.
 */
package com.adventnet.servicedesk.servlet;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SDServerStatusServlet extends HttpServlet
{
	private static Logger logger =Logger.getLogger(SDServerStatusServlet.class.getName());
	
	public void doPost (HttpServletRequest servReq, HttpServletResponse servResp) throws ServletException,IOException
	{
		doGet(servReq,servResp);
	}
	public void doGet(HttpServletRequest req , HttpServletResponse  res) throws IOException, ServletException
	{
		logger.log(Level.INFO,"Inside doGet called ---->> SDServerStatusServlet ");
		try
		{
			// The request thread stays in this loop with no timeout until the flag is set, so the
			// response itself signals that startup is complete.
			while(true)
			{
				logger.log(Level.INFO,"SDServerStatusServlet is calling >>>>> {0}",ServiceDeskUtil.iS_SERVICE_STARTED);
				if(ServiceDeskUtil.iS_SERVICE_STARTED)
				{
					res.setContentType("text/plain");
					BufferedOutputStream bos = new BufferedOutputStream(res.getOutputStream());
					byte[] b = ("ServiceDeskServerRunning").getBytes();
					bos.write(b, 0, b.length);
					bos.flush();
					bos.close();
					break;
				}
				else
				{
					// An interrupt here ends the loop through the catch below, and nothing is
					// written to the response.
					Thread.sleep(5000);
				}
			}
		}
		catch(Exception ex)
		{
			logger.log(Level.INFO,"Exception is getting while checking the server status {0}",ex);
		}
	}
}
