/*
 * Checks several entities over HTTP with a technician key passed as authtoken. Each test first
 * makes sure the key row exists; ON CONFLICT DO NOTHING lets the tests share it and run in any
 * order or alone. The first test seeds one row per entity and hands triples of plural path,
 * singular key and insert SQL to HandlerTestSupport.assertListedAndRead. The second defines a
 * custom module and a web_tab entity in the cm_base category and expects every list and get on
 * them to answer status code 7001. The third reads attachment setting 1 and expects HTTP 200 with
 * filter type All Files.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.Assert.assertEquals;
import static com.calvodex.sdpod.v3api.handlerimpl.HandlerTestSupport.sql;

import com.adventnet.servicedesk.test.SDTestServer;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The entities of the loaned-asset, locked-account, role, installation, OAuth and relationship-type
 * handlers answer a list and a get.
 */
public class MiscEntitiesHttpTest
{
	/**
	 * The token shared by all three tests; each inserts it itself, so none depends on another
	 * having run first.
	 */
	static final String KEY = "misc-entities-http-key";

	@Test
	public void eachEntityAnswersAListAndAGet() throws Exception
	{
		SDTestServer.start();
		// Technician 1 gets the key; on a rerun the existing row is kept and the insert does
		// nothing.
		sql("INSERT INTO TechnicianKeyDefinition (TECHNICIANID, TECHNICIAN_KEY, STATUS, CREATEDTIME, EXPIRYTIME) VALUES (1, ?, 'active', 0, -1) ON CONFLICT DO NOTHING", KEY);
		// The loan comes first because the loaned asset row below needs its LOANID, which is
		// spliced into that SQL text.
		long loan = sql("INSERT INTO Loan (STATUS, COMMENTS) VALUES ('On Loan', 'Listed loan') RETURNING LOANID");
		// The upsert sets UPDATEDTIME to now even on a rerun. It keeps a bad-login row for account
		// 994 at 'locked-host', the same account and host as the lock inserted below.
		sql("INSERT INTO AaaAccBadLoginStatus (ACCOUNT_ID, HOST, ATTEMPTS, UPDATEDTIME) VALUES (994, 'locked-host', 5, ?) ON CONFLICT (ACCOUNT_ID, HOST) DO UPDATE SET UPDATEDTIME = EXCLUDED.UPDATEDTIME", System.currentTimeMillis());
		// Each insert returns the id of the row that the single get reads. The WITH statements
		// create the parent rows (role, workstation and hotfix, phone and app, provider) in the
		// same statement, so one id comes back. The md5 of a random value makes role and
		// relationship type names new on every run.
		String[][] entities = {
			{"loaned_assets", "loaned_asset", "INSERT INTO LoanResources (LOANID, STARTTIME, ENDTIME, COMMENTS) VALUES (" + loan + ", 0, 1, 'Listed loaned asset') RETURNING LOANRESOURCEID"},
			{"locked_accounts", "locked_account", "INSERT INTO LockedAccountDetails (ACCOUNT_ID, IPADDRESS) VALUES (994, 'locked-host') RETURNING LOCK_ID"},
			{"roles", "role", "WITH r AS (INSERT INTO AaaRole (NAME, SERVICE_ID) VALUES ('Listed role ' || md5(random()::text), 1) RETURNING ROLE_ID) INSERT INTO SDRoles SELECT ROLE_ID FROM r RETURNING ROLE_ID"},
			{"service_pack_installations", "service_pack_installation", "WITH w AS (INSERT INTO Resources (RESOURCENAME, RESOURCESTATEID) SELECT 'listed-ws', MIN(RESOURCESTATEID) FROM ResourceState WHERE STATEDESC = 'In Use' RETURNING RESOURCEID), h AS (INSERT INTO HotFixList (HOTFIXNAME) VALUES ('KB-Listed') RETURNING HOTFIXID) INSERT INTO SystemHotFixInfo (WORKSTATIONID, HOTFIXID) SELECT RESOURCEID, HOTFIXID FROM w, h RETURNING SYSTEMHOTFIXINFOID"},
			{"mobile_application_installations", "mobile_application_installation", "WITH r AS (INSERT INTO Resources (RESOURCENAME, RESOURCESTATEID) SELECT 'listed-phone', MIN(RESOURCESTATEID) FROM ResourceState WHERE STATEDESC = 'In Use' RETURNING RESOURCEID), a AS (INSERT INTO MobileApplications (APPNAME) VALUES ('Listed App') RETURNING APPID) INSERT INTO MobileAppInfo (RESOURCEID, APPID) SELECT RESOURCEID, APPID FROM r, a RETURNING MOBILEAPPINFOID"},
			{"oauth_providers", "oauth_provider", "INSERT INTO OAuthProviders (NAME) VALUES ('Listed provider') RETURNING ID"},
			{"oauth_features", "oauth_feature", "WITH p AS (INSERT INTO OAuthProviders (NAME) VALUES ('Feature provider') RETURNING ID) INSERT INTO OAuthFeatures (NAME, PROVIDER_ID) SELECT 'IMPORT', ID FROM p RETURNING ID"},
			{"relationship_types", "relationship_type", "INSERT INTO AssociationType (TYPE_NAME, INVERSE_TYPE_NAME) VALUES ('Listed type ' || md5(random()::text), 'Listed type inverse') RETURNING ASSOCIATION_TYPEID"}};
		// Lists each entity and reads its new row back with the key, one entity at a time.
		HandlerTestSupport.assertListedAndRead(KEY, entities);
	}

	@Test
	public void customModulesAndTheirRecordsStopAtTheirLicenceCheck() throws Exception
	{
		SDTestServer.start();
		sql("INSERT INTO TechnicianKeyDefinition (TECHNICIANID, TECHNICIAN_KEY, STATUS, CREATEDTIME, EXPIRYTIME) VALUES (1, ?, 'active', 0, -1) ON CONFLICT DO NOTHING", KEY);
		// Fixed ENTITY_IDs 998001 and 998002 with ON CONFLICT DO NOTHING make these definitions
		// repeatable across runs.
		sql("INSERT INTO EntityDefinition (ENTITY_ID, API_NAME, API_PLURAL_NAME, DISPLAY_NAME, ENTITY_TYPE) VALUES (998001, 'test_custom_module', 'test_custom_modules', 'Test Custom Module', 'CUSTOM_MODULE') ON CONFLICT DO NOTHING");
		sql("INSERT INTO EntityCategories (NAME) VALUES ('cm_base') ON CONFLICT DO NOTHING");
		// The web_tab entity takes the CATEGORY_ID that the name cm_base has, via the SELECT, so
		// it follows whatever id the insert above produced or found.
		sql("INSERT INTO EntityDefinition (ENTITY_ID, API_NAME, API_PLURAL_NAME, DISPLAY_NAME, CATEGORY_ID, ENTITY_TYPE) SELECT 998002, 'test_visit', 'test_visits', 'Test Visit', CATEGORY_ID, 'web_tab' FROM EntityCategories WHERE NAME = 'cm_base' ON CONFLICT DO NOTHING");
		// The record belongs to entity 998002, so test_visits/<id> below names a real row and the
		// refusal is not a missing-record answer.
		long visit = sql("INSERT INTO CustomModuleInstance (ENTITY_ID, TITLE) VALUES (998002, 'Site visit') RETURNING INSTANCE_ID");
		// Both the list and a single get are tried for the module definitions and for the module's
		// records.
		for (String path : new String[]{"custom_modules", "custom_modules/998001", "test_visits", "test_visits/" + visit})
		{
			String[] answer = SDTestServer.request("GET", "/api/v3/" + path + "?authtoken=" + KEY, null, null);
			// Every call must answer 7001 in its first message; the path and body go into the
			// message so a failure shows which call differed.
			assertEquals(path + " " + answer[1], 7001, new JSONObject(answer[1]).getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"));
		}
	}

	@Test
	public void attachmentSettingsAreRead() throws Exception
	{
		SDTestServer.start();
		sql("INSERT INTO TechnicianKeyDefinition (TECHNICIANID, TECHNICIAN_KEY, STATUS, CREATEDTIME, EXPIRYTIME) VALUES (1, ?, 'active', 0, -1) ON CONFLICT DO NOTHING", KEY);
		String[] one = SDTestServer.request("GET", "/api/v3/attachment_settings/1?authtoken=" + KEY, null, null);
		// request returns the HTTP status as a string in its first entry and the body in its
		// second.
		assertEquals(one[1], "200", one[0]);
		assertEquals("All Files", new JSONObject(one[1]).getJSONObject("attachment_settings").getString("filter_type"));
	}
}
