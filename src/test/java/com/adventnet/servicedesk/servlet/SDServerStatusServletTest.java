/*
 * Requests the server status servlet over HTTP and expects status 200 with the body
 * ServiceDeskServerRunning; this class does not start the test server itself.
 */
package com.adventnet.servicedesk.servlet;

import static org.junit.Assert.assertEquals;

import com.adventnet.servicedesk.test.SDTestServer;

import org.junit.Test;

public class SDServerStatusServletTest
{
	@Test
	public void answersRunningOnceTheProgramHasStarted() throws Exception
	{
		String[] answer = SDTestServer.request("GET", "/servlet/SDServerStatusServlet", null, null);
		assertEquals("200", answer[0]);
		assertEquals("ServiceDeskServerRunning", answer[1]);
	}
}
