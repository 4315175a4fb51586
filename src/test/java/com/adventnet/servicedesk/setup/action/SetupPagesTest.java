package com.adventnet.servicedesk.setup.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.servicedesk.asset.task.AutoAssignTask;
import com.adventnet.servicedesk.software.util.ComplianceCalculationUtil;
import com.adventnet.servicedesk.test.SDTestServer;
import com.adventnet.servicedesk.utils.CoreDB;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.mdh.MDHDB;
import com.calvodex.servicedesk.asset.util.ScanUtil;
import com.calvodex.servicedesk.helpdesk.util.UEMMetaDataUtil;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** The admin pages, list and servlets of the setup area as the administrator reaches them. */
public class SetupPagesTest
{
	@Before
	public void signIn() throws Exception
	{
		SDTestServer.signIn("administrator");
	}

	private static String page(String method, String path, String body) throws Exception
	{
		String[] r = SDTestServer.request(method, path, body, "application/x-www-form-urlencoded");
		assertEquals(path + ": " + r[1], "200", r[0]);
		return r[1];
	}

	private static void assertForward(String forward, String page)
	{
		assertTrue(page, page.contains("id=\"forward\">" + forward + "<"));
	}

	/** Next and previous step through the modules of the admin home's wizard in order. */
	@Test
	public void wizardStepsThroughItsModules() throws Exception
	{
		String next = page("POST", "/SetUpWizard.do", "setUpModule=ophours&nextButton=Next");
		assertTrue(next, next.contains("id=\"attr-forwardTo\">holidays<"));
		String prev = page("POST", "/SetUpWizard.do", "setUpModule=ophours&previousButton=Previous");
		assertTrue(prev, prev.contains("id=\"attr-forwardTo\">site<"));
	}

	/**
	 * The change pages and the catalog's approval levels stop at the licence of their modules,
	 * whatever the module settings say; the first approval level is saved.
	 */
	@Test
	public void changeAndCatalogPagesStopAtTheLicence() throws Exception
	{
		MDHDB.update("INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('MODULE_ENABLED', 'ChangeModule', 'true'), ('MODULE_ENABLED', 'ServiceCatalog', 'true')"
				+ " ON CONFLICT (CATEGORY, PARAMETER) DO UPDATE SET PARAMVALUE = EXCLUDED.PARAMVALUE");
		try
		{
			String change = page("GET", "/SetUpWizard.do?forwardTo=changetype", null);
			assertTrue(change, change.contains("id=\"message\">The change module is not licensed.<"));
			assertForward("AuthError", change);
			assertForward("AuthError", page("POST", "/NotificationConfiguration.do", "mode=update&notifType=Approval_Request_Level2"));
			assertForward("success", page("POST", "/NotificationConfiguration.do", "mode=update&notifType=Approval_Request_Level1"));
		}
		finally
		{
			MDHDB.update("DELETE FROM GlobalConfig WHERE CATEGORY = 'MODULE_ENABLED' AND PARAMETER IN ('ChangeModule', 'ServiceCatalog')");
		}
	}

	/** The scheduled software compliance calculation as the scan settings page leaves it on (its seeded period). */
	private static final String COMPLIANCE_ON = "&scheduleComplianceCalculation=true&timePeriod=1&unitOfTime=Hours";

	/** Scheduled compliance calculation turned off on the scan settings page is off for the compliance task, and turned on again. */
	@Test
	public void scanSettingsTurnTheScheduledComplianceCalculationOffAndOn() throws Exception
	{
		String settings = "save=Save&swScanEnabled=true&pingDisabled=false&sysnameOverDnsname=0&addUnknownWorkstation=true&autoAssignToState=false&dontAllowXMLImportWithoutLogin=false";
		assertTrue(ComplianceCalculationUtil.getInstance().isScheduleComplianceCalculationEnabled());
		page("POST", "/AESettings.do", settings + "&scheduleComplianceCalculation=false");
		assertFalse(ComplianceCalculationUtil.getInstance().isScheduleComplianceCalculationEnabled());
		page("POST", "/AESettings.do", settings + COMPLIANCE_ON);
		assertTrue(ComplianceCalculationUtil.getInstance().isScheduleComplianceCalculationEnabled());
	}

	@Test
	public void scanSettingsPageShowsAndSavesTheSettings() throws Exception
	{
		String p = page("GET", "/AESettings.do", null);
		assertForward("showSettingsPage", p);
		assertTrue(p, p.matches("(?s).*id=\"attr-ScanSettings\">[^<]*isScanLinuxSW=true.*"));
		String saved = page("POST", "/AESettings.do", "save=Save&swScanEnabled=true&pingDisabled=true&sysnameOverDnsname=0&addUnknownWorkstation=true&autoAssignToState=false&dontAllowXMLImportWithoutLogin=false" + COMPLIANCE_ON);
		assertTrue(saved, saved.contains("id=\"attr-StatusMessage\">The settings have been saved.") && saved.matches("(?s).*id=\"attr-ScanSettings\">[^<]*isPingDisabled=true.*"));
		page("POST", "/AESettings.do", "save=Save&swScanEnabled=true&pingDisabled=false&sysnameOverDnsname=0&addUnknownWorkstation=true&autoAssignToState=false&dontAllowXMLImportWithoutLogin=false" + COMPLIANCE_ON);
	}

	/**
	 * Auto-assign switched on schedules its task, which moves a computer not scanned for the set
	 * days to Disposed, ending its ownership (a state keeping ownership opens a new one, linked to
	 * the change); a computer whose scan succeeded since stays, and a second run leaves the
	 * disposed computers as they are.
	 */
	@Test
	public void autoAssignDisposesComputersNotScannedForItsDays() throws Exception
	{
		String on = page("POST", "/AESettings.do", "save=Save&swScanEnabled=true&pingDisabled=false&sysnameOverDnsname=0&addUnknownWorkstation=true&autoAssignToState=true&autoAssignPeriod=30&autoAssignIsDeleteEnabled=false&dontAllowXMLImportWithoutLogin=false" + COMPLIANCE_ON);
		assertTrue(on, on.contains("id=\"attr-StatusMessage\">The settings have been saved."));
		assertEquals(1L, CoreDB.longValue("SELECT COUNT(*) FROM Task_Input i JOIN Schedule s ON s.SCHEDULE_ID = i.SCHEDULE_ID WHERE s.SCHEDULE_NAME = 'AutoAssignSchedule'").longValue());
		String computer = "INSERT INTO Resources (RESOURCENAME, RESOURCESTATEID, ENTITY_ID) SELECT ?, 1, ENTITY_ID FROM EntityDefinition WHERE API_NAME = 'asset_workstation' RETURNING RESOURCEID";
		Long stale = CoreDB.insert(computer, "stale-desk");
		Long fresh = CoreDB.insert(computer, "fresh-desk");
		ScanUtil.getInstance().addAudit(stale, "SUCCESS", "", null, 0, null, System.currentTimeMillis() - 40 * 86400000L, null);
		ScanUtil.getInstance().addAudit(fresh, "SUCCESS", "", null, 0, null, null, null);
		Long owned = CoreDB.insert(computer, "owned-desk");
		ScanUtil.getInstance().addAudit(owned, "SUCCESS", "", null, 0, null, System.currentTimeMillis() - 40 * 86400000L, null);
		CoreDB.update("INSERT INTO ResourceOwner (RESOURCEID, USERID) VALUES (?, 1), (?, 1)", stale, owned);
		CoreDB.update("INSERT INTO ResourceOwnerHistory (RESOURCEID, USERID, STARTTIME) VALUES (?, 1, 1)", stale);
		List<Object[]> states = CoreDB.rows("SELECT RESOURCEID, RESOURCESTATEID FROM Resources WHERE RESOURCEID NOT IN (?, ?, ?)", stale, fresh, owned);
		try
		{
			new AutoAssignTask().executeTask(new TaskContext());
			assertEquals("Disposed", CoreDB.value("SELECT s.STATEDESC FROM Resources r JOIN ResourceState s ON s.RESOURCESTATEID = r.RESOURCESTATEID WHERE r.RESOURCEID = ?", stale));
			assertEquals(Long.valueOf(1), CoreDB.longValue("SELECT RESOURCESTATEID FROM Resources WHERE RESOURCEID = ?", fresh));
			assertEquals(0L, CoreDB.longValue("SELECT COUNT(*) FROM ResourceOwnerHistory WHERE RESOURCEID = ? AND ENDTIME IS NULL", stale).longValue());
			new AutoAssignTask().executeTask(new TaskContext());
			assertEquals(1L, CoreDB.longValue("SELECT COUNT(*) FROM ResourceStateHistory WHERE RESOURCEID = ?", stale).longValue());

			CoreDB.update("UPDATE Resources SET RESOURCESTATEID = 1 WHERE RESOURCEID = ?", owned);
			CoreDB.update("UPDATE ResourceState SET MAINTAINOWNERSHIP = TRUE WHERE STATEDESC = 'Disposed'");
			new AutoAssignTask().executeTask(new TaskContext());
			assertEquals(Arrays.asList(CoreDB.value("SELECT STATEHISTORYID FROM ResourceStateHistory WHERE RESOURCEID = ? AND ENDTIME IS NULL", owned), 1L, "Not scanned for 30 days"),
					Arrays.asList(CoreDB.rows("SELECT STATEHISTORYID, USERID, COMMENTS FROM ResourceOwnerHistory WHERE RESOURCEID = ? AND ENDTIME IS NULL", owned).get(0)));
		}
		finally
		{
			CoreDB.update("UPDATE ResourceState SET MAINTAINOWNERSHIP = FALSE WHERE STATEDESC = 'Disposed'");
			for (Object[] state : states)
			{
				CoreDB.update("UPDATE Resources SET RESOURCESTATEID = ? WHERE RESOURCEID = ?", state[1], state[0]);
			}
			page("POST", "/AESettings.do", "save=Save&swScanEnabled=true&pingDisabled=false&sysnameOverDnsname=0&addUnknownWorkstation=true&autoAssignToState=false&dontAllowXMLImportWithoutLogin=false" + COMPLIANCE_ON);
		}
	}

	/** The AD settings page while the full sync schedule has not run yet. */
	@Test
	public void activeDirectoryPageBeforeTheSyncScheduleFirstRuns() throws Exception
	{
		Long schedule = CoreDB.insert("INSERT INTO Schedule (SCHEDULE_NAME) VALUES ('ADFullUserSyncSchedule') RETURNING SCHEDULE_ID");
		try
		{
			CoreDB.update("INSERT INTO Periodic (SCHEDULE_ID, TIME_PERIOD, UNIT_OF_TIME) VALUES (?, 168, 'Hours')", schedule);
			CoreDB.update("INSERT INTO Task_Input (SCHEDULE_ID, TASK_ID, ADMIN_STATUS, SCHEDULE_TIME) SELECT ?, MIN(TASK_ID), 4, now() + interval '1 day' FROM TaskEngine_Task", schedule);
			assertTrue(page("GET", "/ActiveDirectory.do", null).contains("id=\"attr-jsonResponse\">{"));
		}
		finally
		{
			CoreDB.update("DELETE FROM Schedule WHERE SCHEDULE_ID = ?", schedule);
		}
	}

	/** The AD settings page, and the AD import, which is refused while the password it gives new users misses the password policy. */
	@Test
	public void activeDirectoryPagesAndThePasswordOfImportedUsers() throws Exception
	{
		assertTrue(page("GET", "/ActiveDirectory.do", null).contains("id=\"attr-jsonResponse\">{"));
		assertForward("GetActiveDirDetails", page("GET", "/ImportADUsers.do?operation=view", null));
		GlobalConfigUtil settings = GlobalConfigUtil.getInstance();
		MDHDB.update("UPDATE AaaPasswordRule SET MIN_LENGTH = 40 WHERE NAME = 'Normal'");
		settings.addOrUpdateGlobalConfig("Password_Policy", "LocalAuth", "true");
		try
		{
			assertForward("AuthError", page("GET", "/ImportADUsers.do?operation=view", null));
			settings.addOrUpdateGlobalConfig("RANDOM_PASSWORD", "USER_IMPORT", "true");
			assertForward("GetActiveDirDetails", page("GET", "/ImportADUsers.do?operation=view", null));
		}
		finally
		{
			settings.addOrUpdateGlobalConfig("RANDOM_PASSWORD", "USER_IMPORT", "false");
			settings.addOrUpdateGlobalConfig("Password_Policy", "LocalAuth", "false");
			MDHDB.update("UPDATE AaaPasswordRule SET MIN_LENGTH = 2 WHERE NAME = 'Normal'");
		}
	}

	/** The AD settings page gives the signed-in user's zone offset, of the zone the page's times are shown in. */
	@Test
	public void activeDirectoryPageGivesTheUsersZoneOffset() throws Exception
	{
		Long zone = CoreDB.insert("INSERT INTO TimeZoneDefinition (TIMEZONECODE) VALUES ('Asia/Kolkata') ON CONFLICT (TIMEZONECODE) DO UPDATE SET TIMEZONECODE = EXCLUDED.TIMEZONECODE RETURNING TIMEZONEID");
		Long admin = CoreDB.longValue("SELECT USER_ID FROM AaaLogin WHERE NAME = 'administrator'");
		CoreDB.update("INSERT INTO SDUserProfile (USERID, TIMEZONEID) VALUES (?, ?)", admin, zone);
		try
		{
			String page = page("GET", "/ActiveDirectory.do", null);
			assertTrue(page, page.contains("logggedInUserTZOffset&quot;:330"));
		}
		finally
		{
			CoreDB.update("DELETE FROM SDUserProfile WHERE USERID = ?", admin);
		}
	}

	@Test
	public void organizationDetailsAreSavedWithTheirAddress() throws Exception
	{
		page("POST", "/OrgDef.do?mode=update", "organizationName=Acme+Org&organizationDesc=Tests&city=Lyon");
		String saved = page("POST", "/OrgDef.do?mode=update", "organizationName=Acme+Org&organizationDesc=Tests&city=Paris");
		assertForward("orgPage", saved);
		assertFalse(saved, saved.contains("attr-failureMessages"));
		String p = page("GET", "/OrgDef.do", null);
		assertTrue(p, p.contains("id=\"form-organizationName\">Acme Org<"));
		assertTrue("the second save updates the address", p.contains("id=\"form-city\">Paris<"));
	}

	/** Pages that only show settings: each answers its own view. */
	@Test
	public void settingsPagesAnswerTheirViews() throws Exception
	{
		assertForward("apisettings", page("GET", "/API.do?action=apisettings", null));
		assertForward("AgentScanDef", page("GET", "/AgentScanDef.do", null));
		assertForward("securitysettings", page("GET", "/SecuritySettings.do?action=securitysettings", null));
		assertForward("success", page("GET", "/NotificationConfiguration.do?notifType=ReqNotifyForTech", null));
		assertTrue(page("GET", "/SearchItem.do?criteria=Requester+Name&siteID=-1", null).contains("id=\"attr-itemArrayList\">[{id="));
		assertEquals("$", page("GET", "/CurrencyConfig.do?operation=fetchCurrencySymbol&currencyId=1", null).trim());
	}

	@Test
	public void userAuditListsItsModules() throws Exception
	{
		String p = page("GET", "/servlet/UserAuditServlet?action=modules&input_data=%7B%7D", null);
		assertTrue(p, p.contains("\"status_code\":2000") && p.contains("{\"name\":\"asset\",\"id\":\"asset\"}"));
	}

	/** The user list links each name to the user's CI page when it is opened from the CMDB (citype=requester). */
	@Test
	public void userListLinksNamesToTheirCIPageFromTheCmdb() throws Exception
	{
		String p = page("GET", "/listview/RequesterListView?citype=requester", null);
		assertTrue(p, p.contains("ViewCIDetails.do?ciId=") && p.contains(">guest<"));
		assertFalse(page("GET", "/listview/RequesterListView", null).contains("ViewCIDetails.do"));
	}

	/** The endpoint-management server's server-info sync without a valid server and port is logged as failed. */
	@Test
	public void uemServerInfoSyncWithoutAServerIsLoggedAsFailed() throws Exception
	{
		String failed = "SELECT COUNT(*) FROM ErrorLog WHERE MESSAGE = 'Error in executing syncserverinfo: Connection failed'";
		long before = MDHDB.<Number>value(failed).longValue();
		page("POST", "/servlet/SDPAERequestHandler?action=syncServerInfo", "server=uem.local&port=x");
		assertEquals(before + 1, MDHDB.<Number>value(failed).longValue());
	}

	/**
	 * A server of build 10.0.500 announces itself: the administrator's console page frames it at
	 * the address it gave, a computer's name reaching its tools page whole, and a requester's is refused.
	 */
	@Test
	public void uemConsoleFramesTheAnnouncedServer() throws Exception
	{
		HttpServer uem = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		uem.createContext("/", exchange -> {
			String body = exchange.getRequestURI().getPath().endsWith("productmeta")
					? "{\"status\":\"success\",\"message_response\":{\"productName\":\"Endpoint Central\",\"buildNumber\":\"100500\",\"productCode\":\"DCEE\",\"productEdition\":\"Enterprise\"}}"
					: "{\"status\":\"success\",\"message_response\":{\"name\":\"admin\",\"allRoles\":[]}}";
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		uem.start();
		try
		{
			int port = uem.getAddress().getPort();
			page("POST", "/servlet/SDPAERequestHandler?action=syncServerInfo", "server=localhost&port=" + port + "&protocol=http&apiKey=uem-key");
			// announced again once up: its build is read by the announcement's own compatibility check, with the key it gave
			UEMMetaDataUtil.setBuildNumber(0);
			page("POST", "/servlet/SDPAERequestHandler?action=syncServerInfo", "server=localhost&port=" + port + "&protocol=http&apiKey=uem-key");
			assertEquals(100500, UEMMetaDataUtil.getBuildNumber());
			String console = page("GET", "/DCHomePage.do", null);
			assertForward("success", console);
			assertTrue(console, console.contains("id=\"attr-dcServerURL\">http://localhost:" + port + "/") && console.contains("id=\"attr-dcOrigin\">localhost<"));
			String tools = page("GET", "/DCHomePage.do?operation=showToolsAction&wsId=0&wsName=R%26D-PC", null);
			assertTrue(tools, tools.contains("computerName=R%26D-PC&amp;domainname="));
			SDTestServer.signIn("guest");
			assertForward("AuthError", page("GET", "/DCHomePage.do", null));
		}
		finally
		{
			uem.stop(0);
		}
	}

	/**
	 * The assets a computer may be connected to leave out those related to it, and the components
	 * it may contain those it contains; a candidate whose CI id is the computer's resource id is offered.
	 */
	@Test
	public void connectableAssetsAndComponentsLeaveOutThoseAlreadyJoined() throws Exception
	{
		Long componentType = CoreDB.insert("INSERT INTO ComponentType (COMPONENTTYPENAME, RESOURCETYPEID) SELECT 'Setup Keyboard', RESOURCETYPEID FROM ResourceType WHERE TYPE = 'Component' RETURNING COMPONENTTYPEID");
		Long keyboard = CoreDB.insert("INSERT INTO ComponentDefinition (COMPONENTNAME, COMPONENTTYPEID) VALUES ('Setup K1', ?) RETURNING COMPONENTID", componentType);
		Long printer = CoreDB.insert("INSERT INTO ComponentDefinition (COMPONENTNAME, COMPONENTTYPEID) SELECT 'Setup P1', COMPONENTTYPEID FROM ComponentType WHERE COMPONENTTYPENAME = 'Printer' RETURNING COMPONENTID");
		String resource = "INSERT INTO Resources (RESOURCENAME, COMPONENTID, CIID) VALUES (?, ?, (SELECT MAX(CIID) FROM CI)) RETURNING RESOURCEID";
		// CI ids run two behind resource ids: the computer's resource id is setup-printer-free's CI id, setup-printer-free's setup-kbd-free's
		CoreDB.value("SELECT setval('resources_resourceid_seq', setval('ci_ciid_seq', GREATEST((SELECT last_value FROM ci_ciid_seq), (SELECT last_value FROM resources_resourceid_seq))) + 2)");
		Long[] ids = new Long[5];
		String[] names = {"setup-ws", "setup-printer-joined", "setup-printer-free", "setup-kbd-joined", "setup-kbd-free"};
		for (int i = 0; i < ids.length; i++)
		{
			CoreDB.update("INSERT INTO CI (CINAME) VALUES (?)", names[i]);
			ids[i] = CoreDB.insert(resource, names[i], i < 3 ? printer : keyboard);
		}
		CoreDB.update("INSERT INTO InstanceRelationship (SOURCE_INSTANCE_ID, DESTINATION_INSTANCE_ID) SELECT r.CIID, w.CIID FROM Resources r, Resources w WHERE r.RESOURCEID = ? AND w.RESOURCEID = ?", ids[1], ids[0]);
		CoreDB.update("INSERT INTO ResourceAssociation (RESOURCEID, ASSTTORESOURCEID) VALUES (?, ?)", ids[3], ids[0]);
		String assets = page("GET", "/servlet/ClientUtilServlet?mode=getResourceConnectionAsset&resourceConnectionAsset=true&productType=" + printer + "&wsId=" + ids[0], null);
		assertTrue(assets, assets.contains("<value>setup-printer-free</value>") && !assets.contains("setup-printer-joined"));
		String components = page("GET", "/servlet/ClientUtilServlet?mode=getContainedComponents&containedComponents=true&productType=0&wsId=" + ids[0], null);
		assertTrue(components, components.contains("<value>setup-kbd-free</value>") && !components.contains("setup-kbd-joined"));
		components = page("GET", "/servlet/ClientUtilServlet?mode=getContainedComponents&containedComponents=true&productType=0&wsId=" + ids[2], null);
		assertTrue(components, components.contains("<value>setup-kbd-free</value>"));
	}

	/**
	 * Licence removal with nothing selected asks for a selection; a technician of restricted access
	 * who made no group reads the no-groups text as two sentences.
	 */
	@Test
	public void licenceRemovalAndGroupListMessages() throws Exception
	{
		assertEquals("Select at least one item.", page("POST", "/SoftwareLicense.do", "operation=removeAllocatedLicence").trim());
		Long user = CoreDB.insert("INSERT INTO AaaUser (FIRST_NAME) VALUES ('setupgroups') RETURNING USER_ID");
		Long login = CoreDB.insert("INSERT INTO AaaLogin (USER_ID, NAME, DOMAINNAME) VALUES (?, 'setupgroups', '-') RETURNING LOGIN_ID", user);
		Long account = CoreDB.insert("INSERT INTO AaaAccount (LOGIN_ID, SERVICE_ID) VALUES (?, 1) RETURNING ACCOUNT_ID", login);
		Long password = CoreDB.insert("INSERT INTO AaaPassword (PASSWORD, SALT, ALGORITHM, CREATEDTIME) VALUES (?, 's', 'SHA-512', 0) RETURNING PASSWORD_ID",
			AuthUtil.getEncryptedPassword("setupgroups", "s", "SHA-512"));
		CoreDB.update("INSERT INTO AaaAccPassword (ACCOUNT_ID, PASSWORD_ID) VALUES (?, ?)", account, password);
		CoreDB.update("INSERT INTO SDAuthorizedRole (ACCOUNT_ID, ROLE_ID) SELECT ?, ROLE_ID FROM AaaRole WHERE NAME IN ('Restrict site access', 'ModifyInventoryWS')", account);
		SDTestServer.signIn("setupgroups");
		assertTrue(page("GET", "/servlet/ClientUtilServlet?mode=fetchGroups&fetchGroups=true", null).contains(">No groups have been created yet. Create a group"));
	}

	/** A software type is added by POST; the same name again is refused as a duplicate. */
	@Test
	public void softwareTypeIsAddedOnce() throws Exception
	{
		String p = page("POST", "/AddSoftwareInfo.do?module=addswtype", "swtype=Setup+Tools&swtypedescription=d");
		assertForward("addswtype", p);
		assertFalse(page("POST", "/AddSoftwareInfo.do?module=addswtype", "swtype=Setup+Tools&swtypedescription=d").contains("id=\"forward\""));
		assertEquals(1L, MDHDB.<Number>value("SELECT COUNT(*) FROM SoftwareType WHERE SOFTWARETYPE = 'Setup Tools'").longValue());
	}
}
