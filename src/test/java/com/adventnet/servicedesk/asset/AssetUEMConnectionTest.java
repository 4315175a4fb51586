/*
 * Checks the endpoint-management connection test and API-key validation against an HTTP server run
 * inside the test JVM on a free port. The responder always answers product metadata on paths
 * ending in productmeta; on any other path it returns success only when the Authorization header
 * is exactly "good-key". The integration row is pointed at that port before DCBundlingUtil is
 * used. The final calls, made after the server stops, show that the key check has three outcomes:
 * "true", "false" and null when nothing answers.
 */
package com.adventnet.servicedesk.asset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.servicedesk.test.SDTestServer;
import com.adventnet.servicedesk.utils.CoreDB;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.helpdesk.util.UEMMetaDataUtil;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** The endpoint-management server's connection test and API-key check, against a stand-in server on this machine. */
public class AssetUEMConnectionTest
{
	@Test
	public void connectionTestAndApiKeyCheckFollowTheServer() throws Exception
	{
		SDTestServer.start();
		// Port 0 lets the system pick a free port, which is read back below; a backlog of 0 takes
		// the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/api/1.4/sdp/", exchange -> {
			boolean goodKey = "good-key".equals(exchange.getRequestHeaders().getFirst("Authorization"));
			String body = exchange.getRequestURI().getPath().endsWith("productmeta")
					? "{\"status\":\"success\",\"message_response\":{\"productName\":\"Endpoint Central\",\"buildNumber\":\"110000\",\"productCode\":\"DCEE\",\"productEdition\":\"Enterprise\"}}"
					: goodKey ? "{\"status\":\"success\",\"message_response\":{\"name\":\"admin\",\"allRoles\":[]}}" : "{\"status\":\"error\",\"error_code\":\"IAM0001\",\"error_description\":\"Authentication key is invalid\"}";
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			// The exact byte length is sent as the Content-Length, and close() ends the exchange
			// so the client sees a complete reply.
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		int port = server.getAddress().getPort();
		// This upserts on NAME, so a rerun overwrites the stored port with this run's port instead
		// of failing on the unique name.
		CoreDB.update("INSERT INTO IntegrationService (NAME, IS_INTEGRATED, CONFIGURATION) VALUES ('UEM Products', TRUE, ?)"
				+ " ON CONFLICT (NAME) DO UPDATE SET IS_INTEGRATED = TRUE, CONFIGURATION = EXCLUDED.CONFIGURATION",
				"{\"protocol\":\"http\",\"server\":\"localhost\",\"port\":" + port + "}");
		DCBundlingUtil dc = DCBundlingUtil.getInstance();
		try
		{
			// The key is set before the calls because the validation request sends it in the
			// Authorization header.
			dc.setDCParameter("API_KEY", "good-key");
			assertTrue(dc.testDCConnection());
			assertTrue(UEMMetaDataUtil.getIsReachable());
			assertEquals("Endpoint Central", dc.getIntegProdName());
			// requestValidateAPIKey answers with strings, not booleans, so "true" and "false" are
			// compared as text.
			assertEquals("true", dc.requestValidateAPIKey());

			dc.setDCParameter("API_KEY", "wrong-key");
			assertEquals("false", dc.requestValidateAPIKey());
		}
		finally
		{
			// Stopping in finally frees the port even when an assertion above fails; stop(0) does
			// not wait for open exchanges.
			server.stop(0);
		}
		// The good key is set again so that the failures below can come only from the server being
		// unreachable.
		dc.setDCParameter("API_KEY", "good-key");
		assertFalse(dc.testDCConnection());
		assertNull(dc.requestValidateAPIKey());
	}
}
