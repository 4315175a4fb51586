package com.adventnet.servicedesk.setup.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.servicedesk.setup.util.ADUtil;
import com.adventnet.servicedesk.setup.util.SDADMappingUtil;
import com.adventnet.servicedesk.test.SDTestServer;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.ads.fw.adsync.ADSyncUtil;
import com.calvodex.mdh.MDHDB;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

/** LDAP import at /ImportLdapUser.do and AD import at /ImportADUsers.do from the local directory of bin/ldap-start.sh (tests that need it are skipped when no directory answers). */
public class ImportLdapUserActionTest
{
	private static final int PORT = Integer.getInteger("ldap.port", 3389);

	@Before
	public void signIn() throws Exception
	{
		SDTestServer.signIn("administrator");
	}

	private static void assumeDirectory()
	{
		try (Socket s = new Socket())
		{
			s.connect(new InetSocketAddress("127.0.0.1", PORT), 1000);
		}
		catch (Exception e)
		{
			Assume.assumeNoException("no LDAP directory on port " + PORT + " (bin/ldap-start.sh starts one)", e);
		}
	}

	private static String post(String body) throws Exception
	{
		return SDTestServer.request("POST", "/ImportLdapUser.do", body, "application/x-www-form-urlencoded")[1];
	}

	private static String form(String dc) throws Exception
	{
		return "submitImport=Import&ldapType=OpenLDAP&loginAttribute=uid&userName=&userPassword="
			+ "&domainController=" + URLEncoder.encode(dc, StandardCharsets.UTF_8)
			+ "&baseDn=" + URLEncoder.encode("ou=people,dc=sdtest,dc=local", StandardCharsets.UTF_8)
			+ "&searchFilter=" + URLEncoder.encode("(objectClass=inetOrgPerson)", StandardCharsets.UTF_8);
	}

	/** Both entries are read from the directory; adding them stops at the API's licence check (expired portal), so none is added. */
	@Test
	public void twoDirectoryUsersAreReadAndTheirAddStopsAtTheLicenceCheck() throws Exception
	{
		assumeDirectory();
		String page = post(form("ldap://127.0.0.1:" + PORT));
		assertTrue(page, page.contains("id=\"forward\">enableldap<"));
		assertTrue(page, page.matches("(?s).*id=\"attr-status\">[^<]*addFailure=2[^<]*totalEntries=2.*"));
		assertEquals(0L, MDHDB.<Number>value("SELECT COUNT(*) FROM AaaLogin WHERE NAME IN ('alice', 'bob')").longValue());
		assertEquals(Boolean.TRUE, MDHDB.value("SELECT ISIMPORTED FROM LDAPAdapter WHERE DOMAINCONTROLLER = ?", "ldap://127.0.0.1:" + PORT));
	}

	/**
	 * The domain named on the page is stored with its controller, this machine (its port a
	 * setting), and the page's field mapping: the import reads its two users and adds neither, as
	 * a new user goes to the user API, whose licence check refuses it. Just behind the check (the
	 * add served by the user handler) the two users are stored in the domain with the fields the
	 * page maps, one to an attribute other than its default.
	 */
	@Test
	public void adImportReadsTheDomainUsersAndStoresThemBehindTheLicenceCheck() throws Exception
	{
		assumeDirectory();
		MDHDB.update("DELETE FROM DomainInfo WHERE DOMAINNAME = 'sdtest.local'");
		String mapping = "&mobile=true&mobileField=mobile&email=true&emailField=mail&employeeid=true&employeeidField=userPrincipalName";
		String page = SDTestServer.request("POST", "/ImportADUsers.do", "operation=ImportNow&domainName=sdtest.local&serverName=127.0.0.1&userName=&userPassword=" + mapping, "application/x-www-form-urlencoded")[1];
		assertTrue(page, page.contains("id=\"forward\">SelectOU<"));
		long domain = MDHDB.<Number>value("SELECT DOMAINID FROM DomainInfo WHERE DOMAINNAME = 'sdtest.local'").longValue();
		assertEquals("the page's field mapping is kept for the new domain", "mobile", MDHDB.value("SELECT ADFieldName FROM SDADFieldMap WHERE DOMAIN_ID = ? AND SDFieldName = 'mobile'", domain));
		assertEquals("127.0.0.1", MDHDB.value("SELECT SERVER_NAME FROM SDActiveDirectoryInfo WHERE DOMAIN_ID = ?", domain));
		MDHDB.update("INSERT INTO DomainBasedADConfig (DOMAINID, PARAMETER, PARAMVALUE) VALUES (?, 'PORT', ?)", domain, String.valueOf(PORT));
		page = SDTestServer.request("POST", "/ImportADUsers.do", "operation=ImportNow&domainName=sdtest.local&serverName=127.0.0.1&userName=&userPassword=&isRefresh=true" + mapping, "application/x-www-form-urlencoded")[1];
		assertTrue(page, page.matches("(?s).*<div id=\"ouTree\">.*name=\"selectedOUs\".*'>people</td>.*"));
		page = SDTestServer.request("POST", "/ImportADUsers.do", "operation=StartImporting&domainName=sdtest.local&OUorGroup=yes&inputMethod=manual", "application/x-www-form-urlencoded")[1];
		assertTrue(page, page.contains("id=\"forward\">ImportDetails<"));
		long read = MDHDB.<Number>value("SELECT r.OBJECT_COUNT FROM ADSADSyncResults r JOIN ADSADSynchronization s ON s.AD_SYNC_ID = r.AD_SYNC_ID"
			+ " WHERE s.DOMAIN_NAME = 'sdtest.local' AND r.OBJECT_TYPE = 'user' ORDER BY r.RESULT_ID DESC LIMIT 1").longValue();
		Assume.assumeTrue("the directory has no domain users under ou=ad (an older bin/ldap-start.sh started it)", read > 0);
		assertEquals(2L, read);
		String stored = "SELECT string_agg(l.NAME || ' ' || l.DOMAINNAME || ' ' || u.FIRST_NAME || ' ' || s.FIRSTNAME || ' ' || s.LASTNAME || ' ' || c.EMAILID || ' ' || s.EMPLOYEEID || ' ' || s.USER_DN, ' | ' ORDER BY l.NAME)"
			+ " FROM AaaLogin l JOIN AaaUser u ON u.USER_ID = l.USER_ID JOIN SDUser s ON s.USERID = l.USER_ID AND s.IS_IN_AD AND s.DOMAIN_ID = ?"
			+ " JOIN AaaUserContactInfo uc ON uc.USER_ID = l.USER_ID JOIN AaaContactInfo c ON c.CONTACTINFO_ID = uc.CONTACTINFO_ID WHERE l.NAME IN ('carol', 'dave')";
		assertEquals(null, MDHDB.value(stored, domain));

		MDHThreadLocal.setUserId(1L);
		MDHThreadLocal.setHelpdeskId(1L);
		ADUtil behind = new ADUtil()
		{
			@Override
			protected APIRequest addUser(JSONObject input) throws Exception
			{
				Entity user = Entity.getByName("user");
				APIRequest request = APIRequest.getInstance(new InputData(input, user, null), null, false, EntityOperation.ADD, false, 1L);
				EntityLocator.getEntityHandler(user).handleAPICall(request);
				return request;
			}
		};
		// each user read as the import of single users reads it, with the attributes of the domain's mapping
		Properties fields = SDADMappingUtil.getInstance().getSDADMapping("sdtest.local");
		for (String login : new String[] {"carol", "dave"})
		{
			Properties user = ADSyncUtil.getObjectUsingSearchString("sdtest.local", "(&(objectClass=user)(objectCategory=person)(samAccountName=" + login + "))", ADUtil.getInstance().getAttributeListForDomain("sdtest.local", fields));
			assertEquals("added", behind.importUser(user, domain, "sdtest.local", fields).get("userStatus"));
		}
		assertEquals("carol sdtest.local Carol Ad Carol Ad carol@sdtest.local carol@sdtest.local cn=Carol Ad,ou=ad,dc=sdtest,dc=local"
			+ " | dave sdtest.local Dave Ad Dave Ad dave@sdtest.local dave@sdtest.local cn=Dave Ad,ou=ad,dc=sdtest,dc=local", MDHDB.value(stored, domain));
	}

	@Test
	public void anUnreachableDirectoryIsSavedButReportedAsAFailure() throws Exception
	{
		String page = post(form("ldap://127.0.0.1:1"));
		assertTrue(page, page.contains("id=\"attr-failure\">"));
		assertEquals(Boolean.FALSE, MDHDB.value("SELECT ISIMPORTED FROM LDAPAdapter WHERE DOMAINCONTROLLER = 'ldap://127.0.0.1:1'"));
	}

	/** The LDAPFullUserSyncSchedule task (ADSyncronizationTask, by its task name) is scheduled and reads each imported directory again. */
	@Test
	public void syncTaskReadsTheImportedDirectoryAgain() throws Exception
	{
		assertEquals(1L, MDHDB.<Number>value("SELECT COUNT(*) FROM Task_Input i JOIN Schedule s ON s.SCHEDULE_ID = i.SCHEDULE_ID JOIN TaskEngine_Task t ON t.TASK_ID = i.TASK_ID"
			+ " WHERE s.SCHEDULE_NAME = 'LDAPFullUserSyncSchedule' AND t.TASK_NAME = 'ADSyncronizationTask' AND i.ADMIN_STATUS = 3 AND i.SCHEDULE_TIME IS NOT NULL").longValue());
		assumeDirectory();
		post(form("ldap://127.0.0.1:" + PORT));
		String done = "SELECT COUNT(*) FROM ErrorLog WHERE MESSAGE LIKE 'LDAP import completed%Total records: 2%'";
		long before = MDHDB.<Number>value(done).longValue();
		long adapters = MDHDB.<Number>value("SELECT COUNT(*) FROM LDAPAdapter WHERE ISIMPORTED").longValue();
		ResourcesUtil.getInstance().getTaskEngine().executeAsynchronously(ResourcesUtil.getInstance().getTaskClassName("ADSyncronizationTask"), 0L, null, null, -1, null, null);
		for (int i = 0; i < 100 && MDHDB.<Number>value(done).longValue() < before + adapters; i++)
		{
			Thread.sleep(100);
		}
		assertEquals(before + adapters, MDHDB.<Number>value(done).longValue());
	}
}
