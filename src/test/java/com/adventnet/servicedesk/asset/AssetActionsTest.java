/*
 * Drives asset pages of the running program through SDTestServer, started once for the class and
 * keeping the signed-in user from one request to the next. A request answer holds the status in
 * element 0 and the body in element 1; pages write their chosen forward and request attributes as
 * elements with ids "forward" and "attr-<name>", which the assertions look for. Rows are added
 * directly with CoreDB and read back with it to see what each page did. One test calls private
 * methods of ConnectRemoteHostAction by reflection with proxy request and response objects built
 * by fake.
 */
package com.adventnet.servicedesk.asset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.servicedesk.asset.action.ConnectRemoteHostAction;
import com.adventnet.servicedesk.asset.util.DiscoveryUtil;
import com.adventnet.servicedesk.test.SDTestServer;
import com.adventnet.servicedesk.utils.CoreDB;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.BeforeClass;
import org.junit.Test;

/** Asset pages reached through the *.do dispatcher by a signed-in user. */
public class AssetActionsTest
{
	@BeforeClass
	public static void startProgram() throws Exception
	{
		SDTestServer.start();
	}


	/**
	 * The body must already be form-encoded by the caller.
	 */
	private static String[] post(String path, String body) throws Exception
	{
		return SDTestServer.request("POST", path, body, "application/x-www-form-urlencoded");
	}

	/** Delete on the asset list removes the checked assets, and only those; it needs the delete role. */
	@Test
	public void assetListDeleteRemovesTheCheckedAssets() throws Exception
	{
		// RETURNING hands back the generated id, so the test knows which rows it made.
		Long a = CoreDB.insert("INSERT INTO Resources (RESOURCENAME) VALUES ('del-a') RETURNING RESOURCEID");
		Long b = CoreDB.insert("INSERT INTO Resources (RESOURCENAME) VALUES ('del-b') RETURNING RESOURCEID");
		Long kept = CoreDB.insert("INSERT INTO Resources (RESOURCENAME) VALUES ('kept') RETURNING RESOURCEID");
		// One checkbox value per asset to delete; kept is not listed, so it must survive.
		String body = "delete=Delete&checkbox=" + a + "&checkbox=" + b;

		SDTestServer.signIn("guest");
		// guest lacks the delete role: the page says so and all three assets remain.
		assertTrue(post("/AssetListView.do", body)[1].contains("Not permitted"));
		assertEquals(3L, (long) CoreDB.longValue("SELECT COUNT(*) FROM Resources WHERE RESOURCEID IN (?, ?, ?)", a, b, kept));

		SDTestServer.signIn("administrator");
		String[] r = post("/AssetListView.do", body);
		// The body is the failure message, so a failing status shows the page.
		assertEquals(r[1], "200", r[0]);
		assertTrue(r[1], r[1].contains("id=\"forward\">assetListView<"));
		// Only kept is left of the three.
		assertEquals(java.util.Arrays.asList(kept), CoreDB.column("SELECT RESOURCEID FROM Resources WHERE RESOURCEID IN (?, ?, ?)", a, b, kept));
	}

	/** The loan list page shows the list view of its asset type. */
	@Test
	public void loanListShowsTheViewOfItsAssetType() throws Exception
	{
		SDTestServer.signIn("administrator");
		// assetType picks the list view: LoanRegistry gives LoanRegistryListView, shown through
		// the forward listview.
		String[] r = SDTestServer.request("GET", "/AssetLoanListView.do?assetType=LoanRegistry", null, null);
		assertEquals(r[1], "200", r[0]);
		assertTrue(r[1], r[1].contains("id=\"forward\">listview<"));
		assertTrue(r[1], r[1].contains("id=\"attr-viewName\">LoanRegistryListView<"));
		r = SDTestServer.request("GET", "/AssetLoanListView.do?assetType=LoanableAssets", null, null);
		assertTrue(r[1], r[1].contains("id=\"attr-viewName\">LoanableAssetsListView<"));
		assertEquals("200", SDTestServer.request("GET", "/listview/LoanableAssetsListView?assetType=LoanableAssets", null, null)[0]);
		// The extra parameter expireIn must also render.
		assertEquals("200", SDTestServer.request("GET", "/listview/LoanableAssetsListView?assetType=LoanableAssets&expireIn=1", null, null)[0]);
	}

	/** A stand-in request with the given parameters, or a response that writes to the given writer. */
	private static <T> T fake(Class<T> type, Map<String, Object> answers)
	{
		// Every call on the proxy returns the map entry for the method's name, except
		// getParameter, whose key is its first argument; anything missing returns null, and a
		// method with a primitive return type and no entry would fail with a NullPointerException
		// on unboxing.
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> answers.get("getParameter".equals(method.getName()) ? args[0] : method.getName())));
	}

	/**
	 * Remote control stops at the licence of its module, whatever the module setting says. Behind
	 * the check: the list of its credentials, and a workstation linked to one.
	 */
	@Test
	public void remoteControlLinksTheWorkstationToACredential() throws Exception
	{
		Long protocol = CoreDB.longValue("SELECT PROTOCOLID FROM Protocols WHERE PROTOCOLNAME = 'Remote Control'");
		// nanoTime makes the name unique across runs, so the list check below finds this
		// credential only.
		String name = "rc-" + System.nanoTime();
		Long credential = CoreDB.insert("INSERT INTO Credentials (NAME, USERNAME, PROTOCOLID) VALUES (?, 'rcuser', ?) RETURNING CREDENTIALID", name, protocol);
		Long ws = CoreDB.insert("INSERT INTO Resources (RESOURCENAME) VALUES ('rc-ws') RETURNING RESOURCEID");
		SDTestServer.signIn("administrator");
		// Upsert so the setting is on whatever state earlier runs left; the page is still expected
		// to refuse with the licence error.
		CoreDB.update("INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('MODULE_ENABLED', 'RemoteDesktop', 'true')"
				+ " ON CONFLICT (CATEGORY, PARAMETER) DO UPDATE SET PARAMVALUE = EXCLUDED.PARAMVALUE");
		try
		{
			String[] refused = SDTestServer.request("GET", "/ConnectRemoteHost.do?action=getCredentialsList", null, null);
			assertTrue(refused[1], refused[1].contains("id=\"forward\">displayLicenseError<") && refused[1].contains("id=\"attr-license_failed\">true<"));
		}
		finally
		{
			// Removed in finally so later tests never see the module switched on.
			CoreDB.update("DELETE FROM GlobalConfig WHERE CATEGORY = 'MODULE_ENABLED' AND PARAMETER = 'RemoteDesktop'");
		}

		ConnectRemoteHostAction action = new ConnectRemoteHostAction();
		StringWriter list = new StringWriter();
		// The method is private, so setAccessible is needed before invoke.
		Method setCredentialsList = ConnectRemoteHostAction.class.getDeclaredMethod("setCredentialsList", HttpServletResponse.class);
		setCredentialsList.setAccessible(true);
		// A response whose getWriter writes into list, so the output can be read back.
		setCredentialsList.invoke(action, fake(HttpServletResponse.class, Map.of("getWriter", new PrintWriter(list))));
		assertTrue(list.toString(), list.toString().contains("CredentialId=\"" + credential + "\" CredentialName=\"" + name + "\""));
		Method save = ConnectRemoteHostAction.class.getDeclaredMethod("saveRemoteCredential", HttpServletRequest.class);
		save.setAccessible(true);
		// A request carrying only the parameters wsId and credentialId.
		save.invoke(action, fake(HttpServletRequest.class, Map.of("wsId", ws.toString(), "credentialId", credential.toString())));
		// The saved link shows as the credential's user name for the workstation.
		assertEquals("rcuser", DiscoveryUtil.getInstance().getRdsCredential(ws).getProperty("USERNAME"));
	}

	/** The auto-assign wizard needs the modify role; the contracts tab tells what kind of resource it shows. */
	@Test
	public void autoAssignWizardAndContractsTab() throws Exception
	{
		SDTestServer.signIn("guest");
		// guest lacks the modify role and is sent to AuthError.
		assertTrue(SDTestServer.request("GET", "/AutoAssign.do", null, null)[1].contains("id=\"forward\">AuthError<"));
		SDTestServer.signIn("administrator");
		String[] wizard = SDTestServer.request("GET", "/AutoAssign.do", null, null);
		assertTrue(wizard[1], wizard[1].contains("id=\"forward\">showAutoAssignWiz<") && wizard[1].contains("id=\"attr-OS\">"));

		Long ws = CoreDB.insert("INSERT INTO Resources (RESOURCENAME) VALUES ('contract-ws') RETURNING RESOURCEID");
		// A SystemInfo row for the resource is what makes the tab report it as a workstation.
		CoreDB.update("INSERT INTO SystemInfo (WORKSTATIONID, WORKSTATIONNAME) VALUES (?, 'contract-ws')", ws);
		String[] tab = SDTestServer.request("GET", "/ViewResourceContracts.do?wsId=" + ws, null, null);
		assertTrue(tab[1], tab[1].contains("id=\"forward\">wsContractDetails<"));
		assertTrue(tab[1], tab[1].contains("id=\"attr-isWorkstation\">true<"));
	}

	/** The loan registry lists a loan under its own number, linked to the loan's page. */
	@Test
	public void loanRegistryLinksEachLoanToItsPage() throws Exception
	{
		Long asset = CoreDB.insert("INSERT INTO Resources (RESOURCENAME) VALUES ('lent-laptop') RETURNING RESOURCEID");
		// The loan ends one day after now (86,400,000 ms).
		long end = System.currentTimeMillis() + 86400000L;
		Long loan = CoreDB.insert("INSERT INTO Loan (LOANCUSTOMID, USERID, STATUS, STARTTIME, EXTENDEDTO, CREATEDON, CREATEDBY) VALUES (4711, 1, 'On Loan', 0, ?, 0, 1) RETURNING LOANID", end);
		CoreDB.update("INSERT INTO LoanResources (LOANID, RESOURCEID, STARTTIME, ENDTIME) VALUES (?, ?, 0, ?)", loan, asset, end);
		SDTestServer.signIn("administrator");
		String[] page = SDTestServer.request("GET", "/listview/LoanRegistryListView", null, null);
		assertEquals(page[1], "200", page[0]);
		// Either spelling is accepted, as the link's ampersand may be written escaped as &amp; or
		// not.
		assertTrue(page[1], page[1].contains("/AssetLoan.do?mode=viewLoan&amp;loanId=" + loan) || page[1].contains("/AssetLoan.do?mode=viewLoan&loanId=" + loan));
		assertTrue(page[1], page[1].contains("4711"));
	}

	/** The web remote port check answers whether the port is free on this machine; a port out of range is never free. */
	@Test
	public void webRemotePortCheckTellsAFreePortFromABusyOne() throws Exception
	{
		SDTestServer.signIn("administrator");
		// Port 0 takes a free port; while this socket holds it, the check must report it busy.
		try (java.net.ServerSocket busy = new java.net.ServerSocket(0))
		{
			int port = busy.getLocalPort();
			assertEquals("<status>false</status>", SDTestServer.request("GET", "/WebRemoteSettings.do?action=portcheck&serverPortCheck=" + port, null, null)[1].trim());
			// Closing frees the port for the second check; the second close by the try block has
			// no further effect.
			busy.close();
			assertEquals("<status>true</status>", SDTestServer.request("GET", "/WebRemoteSettings.do?action=portcheck&serverPortCheck=" + port, null, null)[1].trim());
		}
		// 70000 is above the highest TCP port, 65535.
		assertEquals("<status>false</status>", SDTestServer.request("GET", "/WebRemoteSettings.do?action=portcheck&serverPortCheck=70000", null, null)[1].trim());
	}

	/** The web remote settings are saved over the seeded gateway rows; a port out of range saves nothing. */
	@Test
	public void webRemoteSettingsAreSaved() throws Exception
	{
		SDTestServer.signIn("administrator");
		String[] r = post("/WebRemoteSettings.do", "action=Submit&serverPort=8090&sessionRecording=off&webRDP=on&rdpDefaultPort=3390&cleanUpDays=45");
		assertTrue(r[1], r[1].contains("attr-operation_success"));
		// Ordered by PARAMETER: rdpDefaultPort, serverPort, sessionRecording, webRDP, so off is
		// saved as "0" and on as "true".
		assertEquals(java.util.Arrays.asList("3390", "8090", "0", "true"), CoreDB.column("SELECT PARAMVALUE FROM GatewayConf WHERE PARAMETER IN ('serverPort', 'sessionRecording', 'webRDP', 'rdpDefaultPort') ORDER BY PARAMETER"));
		assertEquals("45", CoreDB.value("SELECT PARAMVALUE FROM GlobalConfig WHERE CATEGORY = 'WEBREMOTE' AND PARAMETER = 'CLEANUP'"));
		// An out-of-range port fails and leaves serverPort at the 8090 saved above.
		assertTrue(post("/WebRemoteSettings.do", "action=Submit&serverPort=70000&cleanUpDays=45")[1].contains("attr-operation_failed"));
		assertEquals("8090", CoreDB.value("SELECT PARAMVALUE FROM GatewayConf WHERE PARAMETER = 'serverPort'"));
	}
}
