/*
 * Checks the login page's domain look-ups over HTTP against the test server, and makes one direct
 * call to the servlet's mobile-app preference method. The class setup seeds two domains and two
 * logins with the same name, one in a domain and one local, and the search tests read these back.
 * get() fails on any status other than 200 and returns only the response body, so the tests
 * compare plain text.
 */
package com.adventnet.servicedesk.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.adventnet.servicedesk.test.SDTestServer;
import com.adventnet.servicedesk.utils.CoreDB;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.BeforeClass;
import org.junit.Test;

/** The login page's domain look-ups at /servlet/AJaxDomainServlet. */
public class AJaxDomainServletTest
{
	@BeforeClass
	public static void addLogins() throws Exception
	{
		SDTestServer.start();
		// Deleting the seed rows first lets the inserts below run again on a database kept from an
		// earlier run without creating duplicates.
		CoreDB.update("DELETE FROM AaaLogin WHERE NAME = 'ajaxtest'");
		CoreDB.update("DELETE FROM DomainInfo WHERE DOMAINNAME IN ('AJAXCORP', 'AJAXLAB')");
		CoreDB.update("INSERT INTO DomainInfo (DOMAINNAME) VALUES ('AJAXCORP'), ('AJAXLAB')");
		// Both logins are named ajaxtest. One is in AJAXCORP and the other has domain '-', which
		// is the row the local-auth search is expected to report as Not in Domain. AJAXLAB holds
		// no login, so no search lists it.
		CoreDB.update("INSERT INTO AaaLogin (USER_ID, NAME, DOMAINNAME) VALUES (1, 'ajaxtest', 'AJAXCORP'), (1, 'ajaxtest', '-')");
	}

	private static String get(String query) throws Exception
	{
		String[] res = SDTestServer.request("GET", "/servlet/AJaxDomainServlet?" + query, null, null);
		// The response body is the failure message, so a non-200 answer shows the server's text.
		// request() returns the status at index 0 and the body at index 1.
		assertEquals(res[1], "200", res[0]);
		return res[1];
	}

	@Test
	public void domainSearchesListTheDomainsHoldingTheLoginName() throws Exception
	{
		// The search is sent in mixed case but still finds the lower-case login, and the answer
		// echoes the search as sent in the login attribute.
		assertEquals("<domains login=\"AjaxTest\"><domain>AJAXCORP</domain></domains>", get("action=searchDomain&search=AjaxTest"));
		assertEquals("AJAXCORP|Not in Domain", get("action=searchLocalAuthDomain&search=ajaxtest"));
	}

	@Test
	public void unknownLoginsAndMissingSearchGiveNull() throws Exception
	{
		assertEquals("null", get("action=searchLocalAuthDomain&search=nosuchlogin"));
		// With no search parameter, the body is the literal text null rather than an empty
		// document.
		assertEquals("null", get("action=searchDomain"));
	}

	/**
	 * Over HTTP the edition check (multi-account editions only) stops the preference; behind it,
	 * the page whose open-in-mobile-app prompt was declined keeps it off for the session.
	 */
	@Test
	public void aDeclinedMobileAppPromptStaysOffForTheSession() throws Exception
	{
		assertEquals("null", get("action=saveOpenInMobileAppPreference&fromPage=LoginPage"));
		Map<String, Object> attributes = new HashMap<>();
		// The session proxy records only setAttribute calls into the map and answers null to
		// everything else, so the map holds exactly what the method stores in the session.
		HttpSession session = (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(), new Class<?>[] {HttpSession.class},
			(p, m, a) -> "setAttribute".equals(m.getName()) ? attributes.put((String) a[0], a[1]) : null);
		// The request proxy returns that session for getSession and ReqHeaderPage for the fromPage
		// parameter, and null for every other call and parameter.
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
			(p, m, a) -> "getSession".equals(m.getName()) ? session : "getParameter".equals(m.getName()) && "fromPage".equals(a[0]) ? "ReqHeaderPage" : null);
		new AJaxDomainServlet().saveOpenInMobileAppPreference(request);
		assertEquals("no", attributes.get("openInMobileAppReqHeaderPage"));
		// The attribute key is openInMobileApp followed by fromPage, so nothing is stored under
		// the LoginPage key that the HTTP call used.
		assertNull(attributes.get("openInMobileAppLoginPage"));
	}
}
