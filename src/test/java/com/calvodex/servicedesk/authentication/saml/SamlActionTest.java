/*
 * Drives the SAML settings action over HTTP, signing in as a requester or as the administrator
 * before each test. The administrator test is one ordered scenario in which each step depends on
 * the one before. Enabling fails before anything is set up, and a certificate can be generated
 * only once. An identity provider is then added, and enabling it succeeds. Finally the settings
 * and the history reflect those steps.
 */
package com.calvodex.servicedesk.authentication.saml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.servicedesk.test.SDTestServer;


import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** The SAML settings page: organisation administrators only; certificate, identity provider, switching on, history. */
public class SamlActionTest
{
	@BeforeClass
	public static void startProgram() throws Exception
	{
		SDTestServer.start();
	}


	/**
	 * Posts a form-encoded body to /Saml.do; as the assertions read it, index 0 of the result is
	 * the status code as text and index 1 the body.
	 */
	private static String[] post(String body) throws Exception
	{
		return SDTestServer.request("POST", "/Saml.do", body, "application/x-www-form-urlencoded");
	}

	@Test
	public void requestersAreRefused() throws Exception
	{
		SDTestServer.signIn("guest");
		assertEquals("403", post("method=setSamlStatus&status=enable")[0]);
	}

	@Test
	public void administratorSetsUpSamlOnce() throws Exception
	{
		SDTestServer.signIn("administrator");
		// With no certificate and no identity provider yet, enabling must fail.
		assertEquals("failure", new JSONObject(post("method=setSamlStatus&status=enable")[1]).getString("status"));

		JSONObject cert = new JSONObject(post("method=generateCertificate")[1]);
		assertEquals(cert.toString(), "success", cert.getString("status"));
		assertTrue(cert.getJSONObject("samlsp").getString("certificate").startsWith("-----BEGIN CERTIFICATE-----"));
		assertEquals("a second certificate is refused", "failure", new JSONObject(post("method=generateCertificate")[1]).getString("status"));
		assertTrue(SDTestServer.request("GET", "/Saml.do?method=getCertificate", null, null)[1].contains("BEGIN CERTIFICATE"));

		// This entry lacks idpName and gives an ftp login URL, so it must be refused.
		assertEquals("failure", new JSONObject(post("method=addIDP&entityId=idp&loginUrl=ftp://idp")[1]).getString("status"));
		long id = new JSONObject(post("method=addIDP&idpName=Local&entityId=https://idp.localhost&loginUrl=https://idp.localhost/sso")[1]).getLong("id");
		JSONObject status = new JSONObject(post("method=setSamlStatus&status=enable&id=" + id)[1]);
		assertEquals("success", status.getString("status"));
		// Enabling still succeeds, but the answer carries an info message under idp_certificate.
		assertTrue("the IdP has no certificate yet", status.getJSONObject("infoMessages").has("idp_certificate"));

		JSONObject settings = new JSONObject(SDTestServer.request("GET", "/Saml.do?method=samlSettings&spId=" + id, null, null)[1]);
		assertTrue(settings.getJSONObject("samlidp").getBoolean("enabled"));
		// The count of three relies on this method's earlier steps having run in this order.
		assertEquals(3, new JSONObject(SDTestServer.request("GET", "/Saml.do?method=getHistory", null, null)[1]).getJSONArray("history").length());
	}
}
