/*
 * Requests .do paths from the test server and inspects the rendered page. The page exposes the
 * forward name, form fields and request attributes in elements with ids such as forward, form-name
 * and attr-name, and the assertions match on those markers. A result is a pair: the status code as
 * text, then the body. Some tests sign in first; one replaces the default cookie handler to act
 * with no user.
 */
package com.calvodex.servicedesk.mvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.CookieHandler;
import java.net.CookieManager;

import org.junit.Test;

import com.adventnet.servicedesk.test.SDTestServer;
import com.adventnet.servicedesk.utils.CoreDB;

/** The *.do dispatcher, through actions of the mapping file. */
public class ActionServletTest
{
	/** NotificationDefAction: form bean filled from the parameters, forward notificationRules rendered by its JSP. */
	@Test
	public void actionRunsWithItsFormAndForwardRendersItsPage() throws Exception
	{
		// comments carries URL-encoded markup, dbFields repeats to fill an array, and unknownField
		// matches no form property; the page must escape the markup and list both array values in
		// order.
		String[] r = SDTestServer.request("GET", "/NotificationDef.do?notifyID=7&comments=%3Cb%3Ex%3C%2Fb%3E&dbFields=a&dbFields=b&unknownField=1", null, null);
		assertEquals(r[1], "200", r[0]);
		assertTrue(r[1], r[1].contains("<h1>Notification rules</h1>"));
		assertTrue(r[1], r[1].contains("id=\"forward\">notificationRules<"));
		assertTrue(r[1], r[1].contains("id=\"form-notifyID\">7<"));
		assertTrue(r[1], r[1].contains("id=\"form-comments\">&lt;b&gt;x&lt;/b&gt;<"));
		assertTrue(r[1], r[1].contains("id=\"form-dbFields\">[a, b]<"));
		// No parameter supplies tabName, so a non-empty value shows that the action set it during
		// the request.
		assertTrue(r[1], r[1].matches("(?s).*id=\"attr-tabName\">[^<]+<.*"));
	}

	/** SetUpWizardAction's forward notDefconfig leads to /NotificationDef.do, which runs in the same request. */
	@Test
	public void forwardToAnotherActionRunsIt() throws Exception
	{
		String[] r = SDTestServer.request("GET", "/SetUpWizard.do?forwardTo=notDefconfig", null, null);
		assertEquals(r[1], "200", r[0]);
		assertTrue(r[1], r[1].contains("<h1>Notification rules</h1>"));
		// The forwardTo attribute is still present when the second action's page renders, which
		// shows that both actions ran in one request.
		assertTrue(r[1], r[1].contains("id=\"attr-forwardTo\">notDefconfig<"));
	}

	/** AdminHomeAction is a dispatch action: the parameter method names the method to call. */
	@Test
	public void dispatchActionRunsTheMethodItsParameterNames() throws Exception
	{
		String[] r = SDTestServer.request("GET", "/AdminHome.do?method=adminSettings", null, null);
		assertEquals(r[1], "200", r[0]);
		// A body starting with { is taken as the JSON answer of adminSettings.
		assertTrue(r[1], r[1].startsWith("{"));
		r = SDTestServer.request("GET", "/AdminHome.do?method=noSuchMethod", null, null);
		assertEquals("400", r[0]);
	}

	/** An unmapped path answers 404, also when an action's own forward leads to one. */
	@Test
	public void unknownPathIsNotFound() throws Exception
	{
		String[] r = SDTestServer.request("GET", "/NoSuchAction.do", null, null);
		assertEquals("404", r[0]);
		// With notificationModule=Asset, the action forwards to /AssetDefaultConfigDef.do, which
		// has no mapping, and the 404 page names that path.
		r = SDTestServer.request("GET", "/NotificationDef.do?notificationModule=Asset", null, null);
		assertEquals("404", r[0]);
		assertTrue(r[1], r[1].contains("/AssetDefaultConfigDef.do"));
	}

	/** SetUpWizardAction takes its forward name from the parameter forwardTo: a name the mapping lacks is an error naming it. */
	@Test
	public void forwardMissingFromTheMappingIsReported() throws Exception
	{
		String[] r = SDTestServer.request("GET", "/SetUpWizard.do?forwardTo=noSuchPage", null, null);
		assertEquals("500", r[0]);
		// The quotes around the forward name arrive HTML-escaped in the error page.
		assertTrue(r[1], r[1].contains("Forward &quot;noSuchPage&quot; is not in the mapping of /SetUpWizard.do"));
	}

	/** BusinessViewAction's skipTour stores the user's choice and answers the null forward: the action has answered, no page follows. */
	@Test
	public void nullForwardRendersNothing() throws Exception
	{
		SDTestServer.signIn("administrator");
		String[] r = SDTestServer.request("POST", "/BusinessView.do?operation=skipTour", null, null);
		assertEquals(r[1], "200", r[0]);
		// A 200 status with an empty body is all the null forward produces.
		assertEquals("", r[1]);
		// The stored preference is read straight from the database rather than from the page.
		assertEquals("true", CoreDB.value("SELECT PREFVALUE FROM UserPreference WHERE PREFKEY = 'skipBusinessViewPopUp'"));
	}

	/** ContractViewAction handles a failed configureContract and forwards under its name: the contract list with the failure. */
	@Test
	public void failureHandledByTheActionShowsItsView() throws Exception
	{
		SDTestServer.signIn("administrator");
		// data=x cannot be configured, so the action records failureMessages and forwards to
		// configureContract instead of leaving an error page to answer.
		String[] r = SDTestServer.request("POST", "/ContractView.do", "contractMode=configureContract&data=x", "application/x-www-form-urlencoded");
		assertEquals(r[1], "200", r[0]);
		assertTrue(r[1], r[1].contains("id=\"forward\">configureContract<") && r[1].contains("id=\"attr-failureMessages\">"));
	}

	/** Objects without a text of their own show their properties: the choices of a pick-list (getters), a site's compliance (public fields). */
	@Test
	public void objectsAreShownByTheirProperties() throws Exception
	{
		SDTestServer.signIn("administrator");
		String[] r = SDTestServer.request("GET", "/ChangeSWCategory.do?changeSWCatg=true", null, null);
		// The first pick-list choice must render as its getter properties id, isVipUser and name,
		// inside the list's brackets.
		assertTrue(r[1], r[1].matches("(?s).*id=\"attr-swCategorys\">\\[[^<]*\\{id=\\d+, isVipUser=false, name=Select a category\\}.*"));
		// A software row with one site compliance record and no site: 3 licences, 1 installed and
		// 1 allocated; the page then shows difference=2.
		Long sw = CoreDB.insert("INSERT INTO SoftwareList (SOFTWARENAME) VALUES ('shown tool') RETURNING SOFTWAREID");
		CoreDB.update("INSERT INTO SWComplianceBySite (SOFTWAREID, INSTALLED, ALLOCATED, ALLOCATEDTODOWNGRADESW, TOTALSITELICENSES, SWCOMPLIANCETYPEID) VALUES (?, 1, 1, 0, 3, 3)", sw);
		r = SDTestServer.request("GET", "/SoftwareHome.do?operation=showsitebasedcompliance&softwareId=" + sw, null, null);
		assertTrue(r[1], r[1].contains("id=\"attr-compliancedetails\">[{siteId=-2, siteName=Not associated to any site, purchased=3, installed=1, allocated=1,"));
		assertTrue(r[1], r[1].contains("difference=2}]<"));
	}

	/** AddSoftwareInfoAction refuses a write by GET through the global forward AuthError. */
	@Test
	public void authErrorIsAGlobalForward() throws Exception
	{
		String[] r = SDTestServer.request("GET", "/AddSoftwareInfo.do?module=addswtype", null, null);
		// The refusal still answers 200; the denial shows only in the rendered page and its
		// forward name.
		assertEquals(r[1], "200", r[0]);
		assertTrue(r[1], r[1].contains("<h1>Not permitted</h1>"));
		assertTrue(r[1], r[1].contains("id=\"forward\">AuthError<"));
	}

	/** AdminHomeAction keys the user's tab by the user's id: with no user signed in it answers AuthError. */
	@Test
	public void actionFailingWithNoUserSignedInAnswersAuthError() throws Exception
	{
		// Replaces the JVM's default cookie handler with an empty one, dropping any session cookie
		// left by earlier sign-ins.
		CookieHandler.setDefault(new CookieManager());
		String[] r = SDTestServer.request("GET", "/AdminHome.do", null, null);
		assertEquals(r[1], "200", r[0]);
		assertTrue(r[1], r[1].contains("id=\"forward\">AuthError<"));
	}

	/** A mapping without an action class goes to its forward success, here a list view. */
	@Test
	public void mappingWithoutActionClassForwards() throws Exception
	{
		String[] r = SDTestServer.request("GET", "/WorkstationListView.do", null, null);
		assertEquals(r[1], "200", r[0]);
		// The list view's element id confirms that the success forward rendered, although no
		// action class ran.
		assertTrue(r[1], r[1].contains("id=\"assetWorkstationList\""));
	}
}
