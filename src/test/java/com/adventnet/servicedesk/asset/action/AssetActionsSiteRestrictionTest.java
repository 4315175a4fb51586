/*
 * Tests that a site-restricted technician can act only on workstations of his own site. Each test
 * creates two sites in the database, a technician mapped to one of them and one workstation in
 * each site, then runs an asset action as that technician and checks which rows were changed. The
 * first test calls the scan settings action directly, using the mapping read from the action
 * mapping file and a proxy request, while the compliance run flag is set. The second test signs in
 * and posts to the software details page. The thread-local user is removed after each test.
 */
package com.adventnet.servicedesk.asset.action;

import static org.junit.Assert.assertEquals;

import com.adventnet.servicedesk.asset.form.WsScanSettingsForm;
import com.adventnet.servicedesk.software.util.ComplianceCalculationUtil;
import com.adventnet.servicedesk.test.SDTestServer;
import com.adventnet.servicedesk.utils.CoreDB;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.mvc.ActionServlet;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Asset actions used by a technician restricted to the sites he is mapped to: his workstations, never those of other sites. */
public class AssetActionsSiteRestrictionTest
{
	@BeforeClass
	public static void startProgram() throws Exception
	{
		// Runs once for the class, before any test writes to the database or signs in.
		SDTestServer.start();
	}

	@After
	public void clearThread()
	{
		// The first test sets the user id on the thread-local; removing it keeps that user from
		// carrying over into a later test on the same thread.
		MDHThreadLocal.remove();
	}

	private static String unique(String name)
	{
		// Appends the nanosecond clock, giving, for example, North123456789, so site names and
		// logins from separate calls and runs differ.
		return name + System.nanoTime();
	}

	private static Long site(String name)
	{
		// A site needs an organization row and a non-deleted SiteDefinition row with the same id.
		Long siteId = CoreDB.insert("INSERT INTO SDOrganization (NAME) VALUES (?) RETURNING ORG_ID", name);
		CoreDB.update("INSERT INTO SiteDefinition (SITEID, ISDELETED) VALUES (?, FALSE)", siteId);
		return siteId;
	}

	/** A technician restricted to the site, with the login as password and the inventory view role; returns his user id. */
	private static Long restrictedTechnician(String login, Long siteId) throws Exception
	{
		// Builds the chain user, login, account and password, each keyed by the id returned from
		// the row before it.
		Long userId = CoreDB.insert("INSERT INTO AaaUser (FIRST_NAME) VALUES (?) RETURNING USER_ID", login);
		Long loginId = CoreDB.insert("INSERT INTO AaaLogin (USER_ID, NAME, DOMAINNAME) VALUES (?, ?, '-') RETURNING LOGIN_ID", userId, login);
		Long accountId = CoreDB.insert("INSERT INTO AaaAccount (LOGIN_ID, SERVICE_ID) VALUES (?, 1) RETURNING ACCOUNT_ID", loginId);
		// The login is hashed with salt s and SHA-512, and the same salt and algorithm are stored
		// with the hash, so the login works as the password.
		String hash = com.adventnet.authentication.util.AuthUtil.getEncryptedPassword(login, "s", "SHA-512");
		Long passwordId = CoreDB.insert("INSERT INTO AaaPassword (PASSWORD, SALT, ALGORITHM, CREATEDTIME) VALUES (?, 's', 'SHA-512', 0) RETURNING PASSWORD_ID", hash);
		CoreDB.update("INSERT INTO AaaAccPassword (ACCOUNT_ID, PASSWORD_ID) VALUES (?, ?)", accountId, passwordId);
		// The department in this site ties the user to the site.
		Long deptId = CoreDB.insert("INSERT INTO DepartmentDefinition (DEPTNAME, SITEID) VALUES (?, ?) RETURNING DEPTID", login, siteId);
		CoreDB.update("INSERT INTO UserDepartment (USERID, DEPTID) VALUES (?, ?)", userId, deptId);
		// The user becomes a portal user of helpdesk 1 and is then marked as a technician.
		Long portalUser = CoreDB.insert("INSERT INTO PortalUsers (USERID, HELPDESKID) VALUES (?, 1) RETURNING ID", userId);
		CoreDB.update("INSERT INTO PortalTechnicians (ID) VALUES (?)", portalUser);
		for (String role : new String[] {"ViewInventoryWS", "Restrict site access"})
		{
			// Roles are looked up by name; a name with no AaaRole row inserts nothing, and the
			// technician then lacks that role.
			CoreDB.update("INSERT INTO SDAuthorizedRole (ACCOUNT_ID, ROLE_ID, HELPDESKID) SELECT ?, ROLE_ID, NULL FROM AaaRole WHERE NAME = ?", accountId, role);
		}
		// The user-to-site row that restricts the technician to the given site.
		CoreDB.update("INSERT INTO UserSiteMapping (USERID, SITEID) VALUES (?, ?)", userId, siteId);
		return userId;
	}

	private static Long workstation(String name, Long siteId)
	{
		// The site id places the workstation in a site; the SystemInfo row with the same id
		// records it as a workstation.
		Long id = CoreDB.insert("INSERT INTO Resources (RESOURCENAME, RESOURCESTATEID, SITEID) VALUES (?, 1, ?) RETURNING RESOURCEID", name, siteId);
		CoreDB.update("INSERT INTO SystemInfo (WORKSTATIONID, WORKSTATIONNAME) VALUES (?, ?)", id, name);
		return id;
	}

	/** The mapping of the path as the dispatcher reads it from the mapping file. */
	private static ActionMapping mapping(String path) throws Exception
	{
		// The private static load method is called by reflection, with a null target, to parse the
		// mapping file as the dispatcher does.
		Method load = ActionServlet.class.getDeclaredMethod("load", InputStream.class);
		load.setAccessible(true);
		// The path is relative to the working directory; the stream is closed after parsing, and
		// get returns null for an unknown path.
		try (InputStream in = new FileInputStream("../src/main/webapp/WEB-INF/action-mappings.xml"))
		{
			return (ActionMapping) ((Map<?, ?>) load.invoke(null, in)).get(path);
		}
	}

	/** A request with the given parameters and attributes, which keeps the attributes the action sets. */
	private static HttpServletRequest request(Map<String, String> parameters, Map<String, Object> attributes)
	{
		// The request answers only these four methods. Any other method returns null, which throws
		// a NullPointerException for a method with a primitive return type.
		return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> {
			switch (method.getName())
			{
				case "getParameter": return parameters.get(args[0]);
				case "getAttribute": return attributes.get(args[0]);
				case "setAttribute": attributes.put((String) args[0], args[1]); return null;
				case "removeAttribute": attributes.remove(args[0]); return null;
				default: return null;
			}
		});
	}

	/**
	 * Save and scan of a workstation while the scheduled compliance run is active saves the scan
	 * settings only of a workstation of the technician's site: the one of another site is refused
	 * and keeps no settings.
	 */
	@Test
	public void saveAndScanDuringComplianceRunKeepsToTheTechniciansSites() throws Exception
	{
		// The technician is mapped only to the north site, so the south workstation must be
		// refused.
		Long north = site(unique("North"));
		Long south = site(unique("South"));
		Long technician = restrictedTechnician(unique("scantech"), north);
		Long own = workstation("scan-own", north);
		Long foreign = workstation("scan-foreign", south);
		// Any existing device type is enough, so the lowest id is taken.
		Long deviceType = CoreDB.longValue("SELECT MIN(DEVICETYPEID) FROM DeviceTypes");
		ActionMapping mapping = mapping("/WsScanSettings");
		// The action runs on the test thread, so the current user is set here rather than through
		// a sign-in.
		MDHThreadLocal.setUserId(technician);
		// The finally block turns the flag back off, even when an assertion fails.
		ComplianceCalculationUtil.getInstance().setScheduleComplianceStatus(true);
		try
		{
			for (Long ws : new Long[] {foreign, own})
			{
				WsScanSettingsForm form = new WsScanSettingsForm();
				form.setWsId(ws.toString());
				form.setSaveandScan("Scan");
				// This map is mutable because setAttribute on the proxy writes into it; a Map.of
				// result would throw UnsupportedOperationException.
				Map<String, Object> attributes = new HashMap<>(Map.of("isWorkstation", "true"));
				ActionForward forward = new WsScanSettingsAction().execute(mapping, form, request(Map.of("wsId", ws.toString(), "DeviceTypeId", deviceType.toString()), attributes), null);
				// Own workstation goes to the settings page; foreign goes to the authorization
				// error page.
				assertEquals(ws.equals(own) ? "/jsp/asset/WsScanSettings.jsp" : "/jsp/AuthError.jsp", forward.getPath());
			}
		}
		finally
		{
			ComplianceCalculationUtil.getInstance().setScheduleComplianceStatus(false);
		}
		// Only the own workstation's id may appear in DiscoveryDetails.
		assertEquals(Arrays.asList(own), CoreDB.column("SELECT RESOURCEID FROM DiscoveryDetails WHERE RESOURCEID IN (?, ?)", own, foreign));
	}

	/**
	 * On the software tab of his own workstation, the technician deletes the service packs and
	 * software installations of that workstation; ids of another site's workstation sent with it
	 * are not deleted.
	 */
	@Test
	public void softwareTabDeletesOnlyFromTheWorkstationShown() throws Exception
	{
		Long north = site(unique("North"));
		Long south = site(unique("South"));
		String login = unique("swtech");
		restrictedTechnician(login, north);
		Long own = workstation("sw-own", north);
		Long foreign = workstation("sw-foreign", south);
		// One service pack and one installation of the same software on each workstation.
		Long ownPack = CoreDB.insert("INSERT INTO SystemHotFixInfo (WORKSTATIONID) VALUES (?) RETURNING SYSTEMHOTFIXINFOID", own);
		Long foreignPack = CoreDB.insert("INSERT INTO SystemHotFixInfo (WORKSTATIONID) VALUES (?) RETURNING SYSTEMHOTFIXINFOID", foreign);
		Long sw = CoreDB.insert("INSERT INTO SoftwareList (SOFTWARENAME) VALUES (?) RETURNING SOFTWAREID", unique("tab-sw"));
		Long ownInstall = CoreDB.insert("INSERT INTO SoftwareInfo (SOFTWAREID, WORKSTATIONID) VALUES (?, ?) RETURNING SOFTWAREINFOID", sw, own);
		Long foreignInstall = CoreDB.insert("INSERT INTO SoftwareInfo (SOFTWAREID, WORKSTATIONID) VALUES (?, ?) RETURNING SOFTWAREINFOID", sw, foreign);

		SDTestServer.signIn(login);
		// The wsId is the technician's own workstation, but the checkboxes carry ids from both
		// workstations.
		String[] r = SDTestServer.request("POST", "/ViewSWDetails.do", "action=deleteServicePacks&deleteSp=true&wsId=" + own + "&checkbox=" + ownPack + "&checkbox=" + foreignPack,
				"application/x-www-form-urlencoded");
		// r[1] holds the status code, and r[0] is shown as the failure message.
		assertEquals(r[1], "200", r[0]);
		r = SDTestServer.request("POST", "/ViewSWDetails.do", "action=deleteSoftware&delete=Delete&wsId=" + own + "&checkbox=" + ownInstall + "&checkbox=" + foreignInstall,
				"application/x-www-form-urlencoded");
		assertEquals(r[1], "200", r[0]);
		// Only the foreign workstation's rows may remain.
		assertEquals(Arrays.asList(foreignPack), CoreDB.column("SELECT SYSTEMHOTFIXINFOID FROM SystemHotFixInfo WHERE WORKSTATIONID IN (?, ?)", own, foreign));
		assertEquals(Arrays.asList(foreignInstall), CoreDB.column("SELECT SOFTWAREINFOID FROM SoftwareInfo WHERE WORKSTATIONID IN (?, ?)", own, foreign));
	}
}
