/*
 * Starts the test server and sends its OAuth answer servlet a state value no session issued,
 * expecting a redirect to the root path instead of any use of the code.
 */
package com.calvodex.servicedesk.authentication.oauth;

import static org.junit.Assert.assertEquals;

import com.adventnet.servicedesk.test.SDTestServer;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;

/** The providers' redirect URL of the started program refuses an answer whose state the session never sent. */
public class SDOAuthResponseTest
{
	@Test
	public void forgedStateIsRefused() throws Exception
	{
		HttpURLConnection con = (HttpURLConnection) new URL(SDTestServer.start() + "/servlet/OAuthResponseServlet?state=forged&code=abc").openConnection();
		// Redirects are not followed, so the 302 status and its Location header can be read
		// directly.
		con.setInstanceFollowRedirects(false);
		assertEquals(302, con.getResponseCode());
		assertEquals("/", new URL(con.getHeaderField("Location")).getPath());
	}
}
