package com.adventnet.servicedesk.setup.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.servicedesk.server.utils.SDDataManager;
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
import com.calvodex.sdpod.v3api.message.MessageType;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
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

	/** The user add (or update) as an import sends it, served by the user handler: just behind the API's licence check. */
	private static APIRequest behindTheCheck(EntityOperation operation, Long id, JSONObject record) throws Exception
	{
		Entity user = Entity.getByName("user");
		APIRequest request = APIRequest.getInstance(new InputData(record, user, id), null, false, operation, true, 1L);
		request.entityId = id;
		EntityLocator.getEntityHandler(user).handleAPICall(request);
		assertEquals(request.er.getResultJSON(operation).toString(), MessageType.SUCCESS, request.er.getFinalStatus());
		return request;
	}

	/** The record that the LDAP import sends for an entry of ou=people (with a password for a new user). */
	private static JSONObject ldapRecord(String login, String firstName, String phone, String ldapId)
	{
		return new JSONObject().put("name", login).put("first_name", firstName).put("last_name", "Ldap").put("isFrom", "LDAP").put("ldap_id", ldapId).put("dn", "uid=" + login + ",ou=people,dc=sdtest,dc=local")
			.put("email_id", login + "@sdtest.local").put("phone", phone).put("login_name", login).put("dataFrom", "LDAP");
	}

	/**
	 * Both entries are read from the directory; adding them stops at the API's licence check
	 * (expired portal), so none is added. Just behind the check, the records that the import sends
	 * for them (the directory's names, DN and id, mail and phone, and its marks) store the two users
	 * with those fields, and the update it sends for a user read again stores the new phone.
	 */
	@Test
	public void twoDirectoryUsersAreReadAndStoredBehindTheLicenceCheck() throws Exception
	{
		assumeDirectory();
		String page = post(form("ldap://127.0.0.1:" + PORT));
		assertTrue(page, page.contains("id=\"forward\">enableldap<"));
		assertTrue(page, page.matches("(?s).*id=\"attr-status\">[^<]*addFailure=2[^<]*totalEntries=2.*"));
		assertEquals(0L, MDHDB.<Number>value("SELECT COUNT(*) FROM AaaLogin WHERE NAME IN ('alice', 'bob')").longValue());
		assertEquals(Boolean.TRUE, MDHDB.value("SELECT ISIMPORTED FROM LDAPAdapter WHERE DOMAINCONTROLLER = ?", "ldap://127.0.0.1:" + PORT));

		MDHThreadLocal.setUserId(1L);
		MDHThreadLocal.setHelpdeskId(1L);
		String ldapId = String.valueOf(MDHDB.<Number>value("SELECT LDAP_ID FROM LDAPAdapter WHERE DOMAINCONTROLLER = ?", "ldap://127.0.0.1:" + PORT));
		behindTheCheck(EntityOperation.ADD, null, ldapRecord("alice", "Alice", "111-1111", ldapId).put("password", "Imp0rt!pw"));
		behindTheCheck(EntityOperation.ADD, null, ldapRecord("bob", "Bob", "222-2222", ldapId).put("password", "Imp0rt!pw"));
		long bob = MDHDB.<Number>value("SELECT USER_ID FROM AaaLogin WHERE NAME = 'bob'").longValue();
		behindTheCheck(EntityOperation.UPDATE, bob, ldapRecord("bob", "Bob", "333-3333", ldapId));
		assertEquals("alice Alice Ldap uid=alice,ou=people,dc=sdtest,dc=local " + ldapId + " alice@sdtest.local 111-1111 | bob Bob Ldap uid=bob,ou=people,dc=sdtest,dc=local " + ldapId + " bob@sdtest.local 333-3333",
			MDHDB.value("SELECT string_agg(l.NAME || ' ' || s.FIRSTNAME || ' ' || s.LASTNAME || ' ' || s.USER_DN || ' ' || s.LDAP_ID || ' ' || c.EMAILID || ' ' || c.LANDLINE, ' | ' ORDER BY l.NAME)"
				+ " FROM AaaLogin l JOIN SDUser s ON s.USERID = l.USER_ID JOIN AaaUserContactInfo uc ON uc.USER_ID = l.USER_ID JOIN AaaContactInfo c ON c.CONTACTINFO_ID = uc.CONTACTINFO_ID WHERE l.NAME IN ('alice', 'bob')"));
	}

	/**
	 * The domain named on the page is stored with its controller, this machine (its port a
	 * setting), and the page's field mapping: the import of the OU chosen (ad) reads its two users,
	 * not erin of another OU, and adds neither, as a new user goes to the user API, whose licence
	 * check refuses it. Just behind the check (the add served by the user handler) the two users
	 * are stored in the domain with the fields the page maps, one to an attribute other than its
	 * default. The import by the groups chosen reads the members of the one the directory holds.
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
		importDomain(mapping, "ouenable=on");
		long read = MDHDB.<Number>value("SELECT r.OBJECT_COUNT FROM ADSADSyncResults r JOIN ADSADSynchronization s ON s.AD_SYNC_ID = r.AD_SYNC_ID"
			+ " WHERE s.DOMAIN_NAME = 'sdtest.local' AND r.OBJECT_TYPE = 'user' ORDER BY r.RESULT_ID DESC LIMIT 1").longValue();
		Assume.assumeTrue("the directory has no domain users under ou=ad (an older bin/ldap-start.sh started it)", read > 0);
		assertEquals(2L, read);
		// the import's time and user are kept for the pages that show them, and the sync hands its
		// results on: the summary of the two users, both failed at the check, listed in the failed users' file
		HashMap<String, String> settings = ADUtil.getInstance().getADConfigDetails();
		assertTrue(Long.parseLong(settings.get("LAST_IMPORTED_AT")) > 0);
		assertEquals(String.valueOf(MDHDB.<Number>value("SELECT USER_ID FROM AaaLogin WHERE NAME = 'administrator'")), settings.get("LAST_IMPORTED_BY"));
		String summary = "SELECT ERRORLOGID FROM ErrorLog WHERE MESSAGE LIKE ? AND COMMENTS = ? ORDER BY ERRORLOGID DESC LIMIT 1";
		Number failed = MDHDB.value(summary, "Active Directory import records detail %: sdtest.local%Total: 2 %Added: 0 %Updated: 0 %Failure: 2%Full sync", "[" + domain + "] user-count-with-failure: 2\n");
		assertEquals(List.of("\"carol\",\"sdtest.local\"", "\"dave\",\"sdtest.local\"", "LoginName,Reason"), Files.readAllLines(Paths.get(SDDataManager.getInstance().getRootDir(), "failedUsers", failed + ".csv")).stream().sorted().collect(Collectors.toList()));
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
				return behindTheCheck(EntityOperation.ADD, null, input);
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

		// imported again, the two stored users are updated, and dave reports to his manager carol
		importDomain(mapping, "ouenable=on");
		assertNotNull(MDHDB.<Object>value(summary, "%: sdtest.local%Total: 2 %Added: 0 %Updated: 2 %Failure: 0%Full sync", "[" + domain + "] user-count: 2\n"));
		assertEquals(MDHDB.<Object>value("SELECT USER_ID FROM AaaLogin WHERE NAME = 'carol'"), MDHDB.<Object>value("SELECT s.REPORTINGTO FROM SDUser s JOIN AaaLogin l ON l.USER_ID = s.USERID WHERE l.NAME = 'dave'"));

		// imported by the groups Helpdesk (dave and erin) and Nobody, no OU: dave is updated, erin stops at the check, Nobody is missing
		Assume.assumeTrue("the directory has no group Helpdesk (an older bin/ldap-start.sh started it)", ADSyncUtil.getObjectUsingSearchString("sdtest.local", "(cn=Helpdesk)", List.of("cn")) != null);
		importDomain(mapping, "groupenable=on&jsonGroupObject=Helpdesk,Nobody");
		failed = MDHDB.value(summary, "%: sdtest.local_Users from selected Group - Total: 2_Added: 0 _Updated: 1 %Failure: 1_The following groups are not present in the Active Directory: Nobody_Full sync",
			"[" + domain + "] user-count-with-failure: 2\n");
		assertEquals("LoginName,Reason\n\"erin\",\"sdtest.local\"\n", Files.readString(Paths.get(SDDataManager.getInstance().getRootDir(), "failedUsers", failed + ".csv")));
	}

	/** Refreshes the domain's OUs on the import page, then imports now the users of the choice (the OU ad with ouenable=on). */
	private static void importDomain(String mapping, String choice) throws Exception
	{
		String page = SDTestServer.request("POST", "/ImportADUsers.do", "operation=ImportNow&domainName=sdtest.local&serverName=127.0.0.1&userName=&userPassword=&isRefresh=true" + mapping, "application/x-www-form-urlencoded")[1];
		assertTrue(page, page.matches("(?s).*<div id=\"ouTree\">.*name=\"selectedOUs\".*'>people</td>.*"));
		Object ad = MDHDB.value("SELECT o.OUID FROM ADOrganizationalUnits o JOIN DomainInfo d ON d.DOMAINID = o.DOMAINID WHERE d.DOMAINNAME = 'sdtest.local' AND o.OUNAME = 'ad'");
		page = SDTestServer.request("POST", "/ImportADUsers.do", "operation=StartImporting&domainName=sdtest.local&OUorGroup=yes&inputMethod=manual&selectedOUs=" + ad + "&" + choice, "application/x-www-form-urlencoded")[1];
		assertTrue(page, page.contains("id=\"forward\">ImportDetails<"));
	}

	/** A fresh install's directory import settings again (no import yet), as other tests read them. */
	@After
	public void noImportYet()
	{
		ADUtil.getInstance().updateADConfig("LAST_IMPORTED_AT", "0");
		ADUtil.getInstance().updateADConfig("LAST_IMPORTED_BY", "");
	}

	@Test
	public void anUnreachableDirectoryIsSavedButReportedAsAFailure() throws Exception
	{
		String page = post(form("ldap://127.0.0.1:1"));
		assertTrue(page, page.contains("id=\"attr-failure\">"));
		assertEquals(Boolean.FALSE, MDHDB.value("SELECT ISIMPORTED FROM LDAPAdapter WHERE DOMAINCONTROLLER = 'ldap://127.0.0.1:1'"));
	}

	/** The directory's bind password is stored encrypted, not as its Base64 text; a save that keeps it binds with it, as with one stored before as Base64. */
	@Test
	public void theBindPasswordIsStoredEncryptedAndStillBinds() throws Exception
	{
		assumeDirectory();
		String bind = "userName=" + URLEncoder.encode("cn=admin,dc=sdtest,dc=local", StandardCharsets.UTF_8) + "&userPassword=";
		post(form("ldap://127.0.0.1:" + PORT).replace("userName=&userPassword=", bind + "admin"));
		long ldapId = MDHDB.<Number>value("SELECT MAX(LDAP_ID) FROM LDAPAdapter WHERE USERNAME = 'cn=admin,dc=sdtest,dc=local'").longValue();
		String stored = "SELECT p.DOMAINPASSWORD FROM LDAPAdapter l JOIN PasswordInfo p ON p.PASSWORDID = l.PASSWORDID WHERE l.LDAP_ID = ?";
		assertNotEquals("YWRtaW4=", MDHDB.value(stored, ldapId));
		String again = "ldapId=" + ldapId + "&changePwd=&" + form("ldap://127.0.0.1:" + PORT).replace("userName=&userPassword=", bind);
		String read = "(?s).*id=\"attr-status\">[^<]*totalEntries=2.*";
		assertTrue(post(again).matches(read));
		MDHDB.update("UPDATE PasswordInfo SET DOMAINPASSWORD = 'YWRtaW4=' WHERE PASSWORDID = (SELECT PASSWORDID FROM LDAPAdapter WHERE LDAP_ID = ?)", ldapId);
		assertTrue(post(again).matches(read));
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
