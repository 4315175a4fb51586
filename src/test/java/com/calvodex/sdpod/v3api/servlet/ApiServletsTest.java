/*
 * Checks over real HTTP requests to a started test server that three servlets answer outside
 * callers with a recognizable refusal. The device-data receivers and the unauthenticated launcher
 * call are read through json, which requires status 200 and parses the body; the authenticated
 * launcher calls are read as HTML. The launcher steps depend on database rows added in order: the
 * key row before the two form POSTs, and the role, its grant and the module setting before the
 * last POST, removed again afterwards while the key and workstation rows stay.
 */
package com.calvodex.sdpod.v3api.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.servicedesk.test.SDTestServer;
import com.adventnet.servicedesk.utils.CoreDB;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The servlets that monitoring tools and mobile clients call answer their requests: the device
 * data receivers with a JSON response status, the web remote-desktop launcher with its refusal of
 * an unauthenticated caller and, for a valid key, of the unlicensed module.
 */
public class ApiServletsTest
{
	/**
	 * Treats answer as the pair the test server returns, status code at index 0 and body at index
	 * 1; the body doubles as the failure message, so an unexpected status shows what the servlet
	 * said.
	 */
	private static JSONObject json(String[] answer)
	{
		assertEquals(answer[1], "200", answer[0]);
		return new JSONObject(answer[1]);
	}

	@Test
	public void receiversAndLauncherAnswer() throws Exception
	{
		SDTestServer.start();
		// the device-data receivers stop at the licence of their modules, and say so
		JSONObject rule = json(SDTestServer.request("GET", "/servlet/IntegrationRuleServlet?datafrom=OpManager", null, null));
		// The error text sits in the first element of response_status.message, itself an object
		// with its own message field.
		assertEquals("Not licensed", rule.getJSONObject("response_status").getJSONArray("message").getJSONObject(0).getString("message"));
		// Posts an empty form body, so the receiver has no device data to process.
		JSONObject relationship = json(SDTestServer.request("POST", "/servlet/IntegrationRelationshipServlet?datafrom=OpManager", "", "application/x-www-form-urlencoded"));
		assertEquals("failed", relationship.getJSONObject("response_status").getString("status"));
		// the launcher wants the caller's key first
		JSONObject remote = json(SDTestServer.request("GET", "/servlet/WebRemoteAPIServlet?woId=1&action=webremote", null, null));
		// 3005 is read from operation.result.statuscode, a different response envelope from the
		// receivers' response_status.
		assertEquals(3005, remote.getJSONObject("operation").getJSONObject("result").getInt("statuscode"));
		// a valid key without the remote-control permission is shown the error page the code forwards to as "//jsp//AuthError.jsp"
		CoreDB.update("INSERT INTO TechnicianKeyDefinition (TECHNICIANID, TECHNICIAN_KEY, STATUS) VALUES (1, 'remote-launcher-key', 'active')");
		// The key travels as a form field rather than as a query parameter.
		String[] page = SDTestServer.request("POST", "/servlet/WebRemoteAPIServlet", "TECHNICIAN_KEY=remote-launcher-key&wsId=1", "application/x-www-form-urlencoded");
		assertTrue(page[1], page[1].contains("<h1>Not permitted</h1>"));
		// with the permission, and the module switched on in the settings, it stops at the licence of the module
		Long ws = CoreDB.insert("INSERT INTO Resources (RESOURCENAME) VALUES ('remote-ws') RETURNING RESOURCEID");
		// Adds the role only when no row of that name exists, with the next ROLE_ID after the
		// current maximum, so rerunning the test does not duplicate it.
		CoreDB.update("INSERT INTO AaaRole (ROLE_ID, NAME, SERVICE_ID) SELECT MAX(ROLE_ID) + 1, 'AERemoteControl', 1 FROM AaaRole WHERE NOT EXISTS (SELECT 1 FROM AaaRole WHERE NAME = 'AERemoteControl')");
		CoreDB.update("INSERT INTO SDAuthorizedRole (ACCOUNT_ID, ROLE_ID) SELECT 1, ROLE_ID FROM AaaRole WHERE NAME = 'AERemoteControl'");
		// Upserts the setting so the step works whether or not the row already exists.
		CoreDB.update("INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('MODULE_ENABLED', 'RemoteDesktop', 'true') ON CONFLICT (CATEGORY, PARAMETER) DO UPDATE SET PARAMVALUE = EXCLUDED.PARAMVALUE");
		try
		{
			// Uses the id of the freshly inserted workstation rather than a fixed one.
			page = SDTestServer.request("POST", "/servlet/WebRemoteAPIServlet", "TECHNICIAN_KEY=remote-launcher-key&wsId=" + ws, "application/x-www-form-urlencoded");
			assertTrue(page[1], page[1].contains("<p id=\"message\">You are not permitted to perform this operation.</p>"));
		}
		finally
		{
			// Runs even when the assertion fails, so the grant and the module switch do not leak
			// into other tests; the key and workstation rows are left in place.
			CoreDB.update("DELETE FROM SDAuthorizedRole WHERE ACCOUNT_ID = 1 AND ROLE_ID IN (SELECT ROLE_ID FROM AaaRole WHERE NAME = 'AERemoteControl')");
			CoreDB.update("DELETE FROM GlobalConfig WHERE CATEGORY = 'MODULE_ENABLED' AND PARAMETER = 'RemoteDesktop'");
		}
	}
}
