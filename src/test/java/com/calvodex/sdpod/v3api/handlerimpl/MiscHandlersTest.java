/*
 * Calls the entity handlers of several modules through handleAPICall, one scenario per test. Each
 * test seeds or clears rows with HandlerTestSupport.sql, makes one or more calls, then checks the
 * JSON answer and the rows in the database. Every call goes through call, which starts the test
 * server, sets user and helpdesk 1 on MDHThreadLocal, resolves the handler with EntityLocator and
 * returns the request. result reads the JSON from that request, and code takes the status code of
 * its first message. Several tests undo their changes to global configuration and files in finally
 * blocks.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static com.calvodex.sdpod.v3api.handlerimpl.HandlerTestSupport.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.servicedesk.test.SDTestServer;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Assume;
import org.junit.Test;

/**
 * Operations, validator refusals and transformer output of the handlers of several modules, behind the
 * licence check, through handleAPICall.
 */
public class MiscHandlersTest
{
	/**
	 * Shorthand for a call with an empty JSON input.
	 */
	private static APIRequest call(String entityName, EntityOperation op, Long id, String convenienceOp) throws Exception
	{
		return call(entityName, op, id, convenienceOp, new JSONObject());
	}

	/**
	 * SDTestServer.start() runs on every call, and each test also calls it before its own sql. A
	 * GET with no id and no input is built with a null JSON instead of the empty object; every
	 * other call wraps the input with the entity and id.
	 */
	private static APIRequest call(String entityName, EntityOperation op, Long id, String convenienceOp, JSONObject input) throws Exception
	{
		SDTestServer.start();
		// User 1 and helpdesk 1 are set on the thread before the handler runs. The personalization
		// rows checked later are created by 1.
		MDHThreadLocal.setUserId(1L);
		MDHThreadLocal.setHelpdeskId(1L);
		Entity entity = Entity.getByName(entityName);
		InputData data = id == null && op == EntityOperation.GET && input.length() == 0 ? new InputData(entity, (JSONObject) null) : new InputData(input, entity, id);
		APIRequest request = APIRequest.getInstance(data, null, false, op, false, 1L);
		request.entityId = id;
		request.convenienceOperationName = convenienceOp;
		EntityLocator.getEntityHandler(entity).handleAPICall(request);
		return request;
	}

	/**
	 * When request.result is null, the JSON comes from request.er for the same operation.
	 */
	private static JSONObject result(APIRequest request)
	{
		return request.result != null ? request.result.getResultJSON(request.operation) : request.er.getResultJSON(request.operation);
	}

	/** The status code of the first message of a refused call. */
	/** The attachment settings saved with the given path (all files allowed, size unchanged). */
	private static JSONObject saveAttachmentPath(String path) throws Exception
	{
		// The size is empty, all files are allowed, no extensions are given and mode is Lenient,
		// so only the path differs between the two tests that use this.
		JSONObject input = new JSONObject().put("attachment_path", path).put("attachment_size", "").put("filter_type", "All Files").put("extensions", new JSONArray()).put("mode", "Lenient");
		return result(call("attachment_setting", EntityOperation.UPDATE, 1L, null, input));
	}

	/**
	 * Reads the first message's status_code; it throws when response_status has no messages, so it
	 * is only applied to refused answers.
	 */
	private static int code(JSONObject result)
	{
		return result.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code");
	}

	@Test
	public void aLockIsReleasedOnlyWhenBadLoginHandlingIsOn() throws Exception
	{
		SDTestServer.start();
		// With IS_BAD_LOGIN_CONFIGURED removed, deleting this lock is refused with 4004 and the
		// row stays.
		long lock = sql("INSERT INTO LockedAccountDetails (ACCOUNT_ID, IPADDRESS) VALUES (995, 'unlocked-host') RETURNING LOCK_ID");
		sql("DELETE FROM GlobalConfig WHERE CATEGORY = 'SECURITY_SETTINGS' AND PARAMETER = 'IS_BAD_LOGIN_CONFIGURED'");
		APIRequest refused = call("locked_account", EntityOperation.DELETE, lock, null);
		assertEquals(result(refused).toString(), 4004, code(result(refused)));
		assertEquals(1, sql("SELECT COUNT(*) FROM LockedAccountDetails WHERE LOCK_ID = ?", lock));

		// With the setting true, the same delete succeeds and the row is gone. The finally block
		// removes the setting again.
		sql("INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('SECURITY_SETTINGS', 'IS_BAD_LOGIN_CONFIGURED', 'true')");
		try
		{
			APIRequest unlocked = call("locked_account", EntityOperation.DELETE, lock, null);
			assertEquals(result(unlocked).toString(), "success", result(unlocked).getJSONObject("response_status").getString("status"));
			assertEquals(0, sql("SELECT COUNT(*) FROM LockedAccountDetails WHERE LOCK_ID = ?", lock));
		}
		finally
		{
			sql("DELETE FROM GlobalConfig WHERE CATEGORY = 'SECURITY_SETTINGS' AND PARAMETER = 'IS_BAD_LOGIN_CONFIGURED'");
		}
	}

	@Test
	public void rolesOfAPermissionCategoryAreNotOffered() throws Exception
	{
		SDTestServer.start();
		// md5 of random() gives each run a new role name. Each role is added to both AaaRole and
		// SDRoles.
		long plain = sql("WITH r AS (INSERT INTO AaaRole (NAME, SERVICE_ID) VALUES ('Plain role ' || md5(random()::text), 1) RETURNING ROLE_ID) INSERT INTO SDRoles SELECT ROLE_ID FROM r RETURNING ROLE_ID");
		long permission = sql("WITH r AS (INSERT INTO AaaRole (NAME, SERVICE_ID) VALUES ('Permission role ' || md5(random()::text), 1) RETURNING ROLE_ID) INSERT INTO SDRoles SELECT ROLE_ID FROM r RETURNING ROLE_ID");
		// Linking one role to category 1 is what keeps it out of the role list, while the plain
		// role and role 1 still appear.
		sql("INSERT INTO AaaRoleToCategory (ROLE_ID, CATEGORY_ID) VALUES (?, 1)", permission);
		JSONArray roles = result(call("role", EntityOperation.GET, null, null)).getJSONArray("roles");
		// Ids are joined with commas on both sides so a contains check on ",id," matches whole ids
		// only; for example ",12," does not match inside ",112,".
		String ids = ",";
		for (int i = 0; i < roles.length(); i++)
		{
			ids += roles.getJSONObject(i).getLong("id") + ",";
		}
		assertTrue(ids, ids.contains("," + plain + ","));
		assertFalse(ids, ids.contains("," + permission + ","));
		assertTrue(ids, ids.contains(",1,"));
	}

	@Test
	public void ssoStatusIsOnWithASignInFeature() throws Exception
	{
		SDTestServer.start();
		// A provider with an AUTHENTICATION feature is enough for oauth_sso_status to be true. The
		// provider row is deleted in finally.
		long provider = sql("INSERT INTO OAuthProviders (NAME) VALUES ('Sign-in SSO') RETURNING ID");
		sql("INSERT INTO OAuthFeatures (NAME, PROVIDER_ID) VALUES ('AUTHENTICATION', ?)", provider);
		try
		{
			JSONObject status = result(call("oauth_provider", EntityOperation.GET, null, "get_sso_status")).getJSONObject("oauth_provider");
			assertTrue(status.toString(), status.getBoolean("oauth_sso_status"));
		}
		finally
		{
			sql("DELETE FROM OAuthProviders WHERE ID = ?", provider);
		}
	}

	@Test
	public void aReplenishmentLevelIsReadWithTheStockInStore() throws Exception
	{
		SDTestServer.start();
		// Fixed ids with ON CONFLICT DO NOTHING let the definitions be inserted once and reused by
		// later runs. The product's resources are cleared so the count starts fresh.
		sql("INSERT INTO EntityDefinition (ENTITY_ID, API_NAME, DISPLAY_NAME) VALUES (998101, 'test_stock_type', 'Test Stock Type') ON CONFLICT DO NOTHING");
		sql("INSERT INTO ComponentDefinition (COMPONENTID, COMPONENTNAME, COMPONENTTYPEID) VALUES (998111, 'Test Stock Product', 998101) ON CONFLICT DO NOTHING");
		sql("DELETE FROM Resources WHERE COMPONENTID = 998111");
		// Two resources In Store and one In Use give an inventory_count of 2, not 3.
		sql("INSERT INTO Resources (RESOURCENAME, COMPONENTID, RESOURCESTATEID) SELECT 'stock-' || n, 998111, (SELECT MIN(RESOURCESTATEID) FROM ResourceState WHERE STATEDESC = 'In Store') FROM generate_series(1, 2) n");
		sql("INSERT INTO Resources (RESOURCENAME, COMPONENTID, RESOURCESTATEID) SELECT 'stock-used', 998111, MIN(RESOURCESTATEID) FROM ResourceState WHERE STATEDESC = 'In Use'");
		long level = sql("INSERT INTO AssetReplenishments (PRODUCTID, PRODUCTTYPEID, THRESHOLDCOUNT) VALUES (998111, 998101, 3) RETURNING ASSETREPLENISHMENTID");
		JSONObject read = result(call("asset_replenishment", EntityOperation.GET, level, null)).getJSONObject("asset_replenishment");
		assertEquals(read.toString(), 2, read.getLong("inventory_count"));
		// The level was inserted without a site, and the site comes back with id "-1" as a string.
		assertEquals(read.toString(), "-1", read.getJSONObject("site").getString("id"));
	}

	@Test
	public void attachmentSettingsRefuseAnUnknownExtension() throws Exception
	{
		SDTestServer.start();
		// One unknown extension next to pdf refuses the whole update with 4001, and no saved
		// extension value contains it.
		JSONObject input = new JSONObject().put("filter_type", "Include").put("extensions", new JSONArray().put("pdf").put("unknownext"));
		JSONObject refused = result(call("attachment_setting", EntityOperation.UPDATE, 1L, null, input));
		assertEquals(refused.toString(), 4001, code(refused));
		assertEquals(0, sql("SELECT COUNT(*) FROM AttachmentConfig WHERE PARAMETER = 'FileExtensions' AND PARAMVALUE LIKE '%unknownext%'"));
	}

	@Test
	public void theAttachmentPathIsKeptWhenTheAttachmentsCannotBeCopied() throws Exception
	{
		SDTestServer.start();
		// The current attachment path, made canonical, is the old store. A file is written under
		// fileAttachments/uncopied so there is something to copy.
		File oldStore = new File(new File(ServiceDeskUtil.getInstance().getAttachmentPath()).getCanonicalPath());
		File attachment = new File(oldStore, "fileAttachments/uncopied/a.txt");
		attachment.getParentFile().mkdirs();
		Files.write(attachment.toPath(), "a".getBytes(StandardCharsets.UTF_8));
		File newStore = Files.createTempDirectory("store").toFile().getCanonicalFile();
		File readOnly = new File(newStore, "fileAttachments/uncopied");
		readOnly.mkdirs();
		// the test runs as root, who writes in any folder: the new store's folder is made immutable instead
		Assume.assumeTrue(new ProcessBuilder("chattr", "+i", readOnly.getPath()).start().waitFor() == 0);
		// The old path is stored in GlobalConfig so the test can check it is still there after the
		// refused save.
		sql("INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('FileAttachment', 'Attachment_Path', ?)", oldStore.getPath());
		try
		{
			// Copying into the immutable folder fails, so the answer is 4004 and GlobalConfig
			// still holds the old path.
			JSONObject refused = saveAttachmentPath(newStore.getPath());
			assertEquals(refused.toString(), 1, sql("SELECT COUNT(*) FROM GlobalConfig WHERE PARAMETER = 'Attachment_Path' AND PARAMVALUE = ?", oldStore.getPath()));
			assertEquals(refused.toString(), 4004, code(refused));
		}
		finally
		{
			// The immutable flag is cleared first, because the new store could not be deleted
			// while it is set.
			new ProcessBuilder("chattr", "-i", readOnly.getPath()).start().waitFor();
			sql("DELETE FROM GlobalConfig WHERE CATEGORY = 'FileAttachment' AND PARAMETER = 'Attachment_Path'");
			FileUtils.deleteDirectory(newStore);
			FileUtils.deleteDirectory(attachment.getParentFile());
		}
	}

	@Test
	public void anInaccessibleAttachmentPathIsAnsweredWithAWarning() throws Exception
	{
		SDTestServer.start();
		// A path that does not exist, made unique with nanoTime, is answered with the message that
		// the previous path is kept.
		JSONObject kept = saveAttachmentPath("/no-such-store-" + System.nanoTime());
		assertEquals(kept.toString(), "The attachment path is not accessible; the previous path is kept.", kept.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("message"));
	}

	@Test
	public void aPersonalizationIsKeptPerUserAndReadBack() throws Exception
	{
		SDTestServer.start();
		// The same key is added twice, first compact then wide. This leaves one row,
		// request_list_layout_1 created by 1, and reading by the bare key returns the later data.
		JSONObject layout = new JSONObject().put("key", "request_list_layout").put("data", "compact");
		APIRequest added = call("personalization", EntityOperation.ADD, null, null, new JSONObject().put("personalization", layout));
		assertEquals(result(added).toString(), "request_list_layout_1", result(added).getJSONObject("personalization").getString("key"));
		// layout.put changes the same object and returns it, so the second add sends key
		// request_list_layout with data wide.
		call("personalization", EntityOperation.ADD, null, null, new JSONObject().put("personalization", layout.put("data", "wide")));
		assertEquals(1, sql("SELECT COUNT(*) FROM UserPersonalize WHERE PERSONALIZEKEY = 'request_list_layout_1' AND CREATEDBY = 1"));
		JSONObject read = result(call("personalization", EntityOperation.GET, null, null, new JSONObject().put("personalization", new JSONObject().put("key", "request_list_layout"))));
		assertEquals(read.toString(), "wide", read.getJSONObject("personalization").getString("data"));

		// user_personalization takes the key as the convenience operation. Add, read and delete
		// each answer under portal_theme, and the delete removes the row.
		JSONObject theme = new JSONObject().put("user_personalization", new JSONObject().put("key", "portal_theme").put("data", "dark"));
		call("user_personalization", EntityOperation.ADD, null, "portal_theme", theme);
		assertEquals("dark", result(call("user_personalization", EntityOperation.GET, null, "portal_theme")).getJSONObject("portal_theme").getString("data"));
		assertTrue(result(call("user_personalization", EntityOperation.DELETE, null, "portal_theme")).getJSONObject("portal_theme").getBoolean("success"));
		assertEquals(0, sql("SELECT COUNT(*) FROM UserPersonalize WHERE PERSONALIZEKEY = 'portal_theme'"));
	}

	@Test
	public void aCIWithHalfALinkOrWrittenThroughTheOldPathIsRefused() throws Exception
	{
		SDTestServer.start();
		// The cmdb category and a test_appliance entity under it are set up with a fixed id so the
		// entity can be called by name.
		sql("INSERT INTO EntityCategories (NAME) VALUES ('cmdb') ON CONFLICT DO NOTHING");
		sql("INSERT INTO EntityDefinition (ENTITY_ID, API_NAME, API_PLURAL_NAME, DISPLAY_NAME, CATEGORY_ID) SELECT 998201, 'test_appliance', 'test_appliances', 'Test Appliance', CATEGORY_ID FROM EntityCategories WHERE NAME = 'cmdb' ON CONFLICT DO NOTHING");
		// A CI given a module and linked_instance 5 is refused with 4012, and no CI of that name
		// is written.
		JSONObject halfLink = new JSONObject().put("name", "half-linked").put("module", new JSONObject().put("id", 998201)).put("linked_instance", 5);
		JSONObject refused = result(call("test_appliance", EntityOperation.ADD, null, null, new JSONObject().put("test_appliance", halfLink)));
		assertEquals(refused.toString(), 4012, code(refused));
		assertEquals(0, sql("SELECT COUNT(*) FROM CI WHERE CINAME = 'half-linked'"));

		// A CI of the test type, updated through the cmdb entity, is refused with 4007 and keeps
		// its name.
		long ci = sql("INSERT INTO CI (CINAME, ENTITY_ID) VALUES ('old-path', 998201) RETURNING CIID");
		JSONObject old = result(call("cmdb", EntityOperation.UPDATE, ci, null, new JSONObject().put("cmdb", new JSONObject().put("name", "old-path-renamed"))));
		assertEquals(old.toString(), 4007, code(old));
		assertEquals(0, sql("SELECT COUNT(*) FROM CI WHERE CINAME = 'old-path-renamed'"));
	}

	@Test
	public void aBlankSiteDescriptionIsStoredEmpty() throws Exception
	{
		SDTestServer.start();
		// The site is an SDOrganization row plus a SiteDefinition row with the same id.
		long site = sql("WITH o AS (INSERT INTO SDOrganization (NAME, DESCRIPTION) VALUES ('Blank description site ' || md5(random()::text), 'old') RETURNING ORG_ID) INSERT INTO SiteDefinition (SITEID, ISDELETED) SELECT ORG_ID, FALSE FROM o RETURNING SITEID");
		// A description of only spaces succeeds and is stored as the empty string.
		APIRequest update = call("site", EntityOperation.UPDATE, site, null, new JSONObject().put("site", new JSONObject().put("description", "   ")));
		assertEquals(result(update).toString(), "success", result(update).getJSONObject("response_status").getString("status"));
		assertEquals(1, sql("SELECT COUNT(*) FROM SDOrganization WHERE ORG_ID = ? AND DESCRIPTION = ''", site));
	}

	@Test
	public void usersAreReadWithTheirType() throws Exception
	{
		SDTestServer.start();
		// User 1 reads as Technician, and a user in both SDUser and PortalUsers reads as User.
		assertEquals("Technician", result(call("user", EntityOperation.GET, 1L, null)).getJSONObject("user").getString("type"));
		long requester = sql("WITH u AS (INSERT INTO AaaUser (FIRST_NAME, CREATEDTIME) VALUES ('Portal Requester', 0) RETURNING USER_ID) INSERT INTO SDUser (USERID, FIRSTNAME, STATUS) SELECT USER_ID, 'Portal Requester', 'ACTIVE' FROM u RETURNING USERID");
		sql("INSERT INTO PortalUsers (USERID, HELPDESKID, STATUS) VALUES (?, 1, 'ACTIVE')", requester);
		assertEquals("User", result(call("user", EntityOperation.GET, requester, null)).getJSONObject("user").getString("type"));
	}

	@Test
	public void aLoanedAssetIsNotReopenedNorEndedBeforeItsStart() throws Exception
	{
		SDTestServer.start();
		long loan = sql("INSERT INTO Loan (STATUS, COMMENTS) VALUES ('On Loan', 'Refused changes') RETURNING LOANID");
		long asset = sql("INSERT INTO Resources (RESOURCENAME) VALUES ('loaned-laptop') RETURNING RESOURCEID");
		// This loan runs from 100000 to 200000. An end_time of 50000, before its start, is refused
		// with 4001 and ENDTIME stays 200000.
		long open = sql("INSERT INTO LoanResources (LOANID, RESOURCEID, STARTTIME, ENDTIME) VALUES (?, ?, 100000, 200000) RETURNING LOANRESOURCEID", loan, asset);
		JSONObject early = new JSONObject().put("loaned_asset", new JSONObject().put("end_time", new JSONObject().put("value", 50000)));
		JSONObject refused = result(call("loaned_asset", EntityOperation.UPDATE, open, null, early));
		assertEquals(refused.toString(), 4001, code(refused));
		assertEquals(200000, sql("SELECT ENDTIME FROM LoanResources WHERE LOANRESOURCEID = ?", open));

		// A returned loan cannot be set back to not returned: the update answers 4001 and
		// ISRETURNED stays true.
		long returned = sql("INSERT INTO LoanResources (LOANID, RESOURCEID, STARTTIME, ENDTIME, ISRETURNED) VALUES (?, ?, 100000, 200000, TRUE) RETURNING LOANRESOURCEID", loan, asset);
		JSONObject reopen = new JSONObject().put("loaned_asset", new JSONObject().put("is_returned", false));
		JSONObject again = result(call("loaned_asset", EntityOperation.UPDATE, returned, null, reopen));
		assertEquals(again.toString(), 4001, code(again));
		assertEquals(1, sql("SELECT COUNT(*) FROM LoanResources WHERE LOANRESOURCEID = ? AND ISRETURNED", returned));
	}

	@Test
	public void anIntegrationRuleIsNotAddedForAnInactiveProductType() throws Exception
	{
		SDTestServer.start();
		sql("INSERT INTO EntityCategories (NAME) VALUES ('asset') ON CONFLICT DO NOTHING");
		// The destination type is inserted with IS_ACTIVE false. A sync rule to it is therefore
		// refused with 4001 and nothing reaches IntegrationDataSync.
		sql("INSERT INTO EntityDefinition (ENTITY_ID, API_NAME, API_PLURAL_NAME, DISPLAY_NAME, CATEGORY_ID, IS_ACTIVE) SELECT 998301, 'retired_router', 'retired_routers', 'Retired Router', CATEGORY_ID, FALSE FROM EntityCategories WHERE NAME = 'asset' ON CONFLICT DO NOTHING");
		long type = sql("INSERT INTO IntegrationDeviceType (NAME, SERVICE_ID) VALUES ('Router device', 1) RETURNING TYPE_ID");
		JSONObject rule = new JSONObject().put("source_module", new JSONObject().put("id", type)).put("destination_module", new JSONObject().put("id", 998301));
		JSONObject refused = result(call("integration_sync_rule", EntityOperation.ADD, null, null, new JSONObject().put("integration_sync_rule", rule)));
		assertEquals(refused.toString(), 4001, code(refused));
		assertEquals(0, sql("SELECT COUNT(*) FROM IntegrationDataSync WHERE SOURCE_ENTITY_ID = ?", type));
	}

	@Test
	public void aServicePackAddedToAWorkstationMarksItsActivityAndDisposedOnesAreNotListed() throws Exception
	{
		SDTestServer.start();
		// The workstation is In Use and starts with an activity row whose MODIFIEDTIME is 0, so a
		// later time shows that the add touched it.
		long ws = sql("INSERT INTO Resources (RESOURCENAME, RESOURCESTATEID) SELECT 'patched-ws', MIN(RESOURCESTATEID) FROM ResourceState WHERE STATEDESC = 'In Use' RETURNING RESOURCEID");
		sql("INSERT INTO AssetActivityField (RESOURCEID, MODIFIEDTIME) VALUES (?, 0)", ws);
		long pack = sql("INSERT INTO HotFixList (HOTFIXNAME) VALUES ('KB-Added') RETURNING HOTFIXID");
		JSONObject input = new JSONObject().put("service_pack_installation", new JSONObject().put("workstation", new JSONObject().put("id", ws)).put("service_pack", pack));
		APIRequest added = call("service_pack_installation", EntityOperation.ADD, null, null, input);
		assertEquals(result(added).toString(), "success", result(added).getJSONObject("response_status").getString("status"));
		assertEquals(1, sql("SELECT COUNT(*) FROM SystemHotFixInfo WHERE WORKSTATIONID = ? AND HOTFIXID = ?", ws, pack));
		// The add leaves MODIFIEDBY as user 1 with a MODIFIEDTIME above 0.
		assertEquals(1, sql("SELECT MODIFIEDBY FROM AssetActivityField WHERE RESOURCEID = ? AND MODIFIEDTIME > 0", ws));
		// an installation keeps no history of its own, and its edit is saved
		long installed = result(added).getJSONObject("service_pack_installation").getLong("id");
		APIRequest edited = call("service_pack_installation", EntityOperation.UPDATE, installed, null, new JSONObject().put("service_pack_installation", new JSONObject().put("installed_by", "installer")));
		assertEquals(result(edited).toString(), 1, sql("SELECT COUNT(*) FROM SystemHotFixInfo WHERE SYSTEMHOTFIXINFOID = ? AND INSTALLEDBY = 'installer'", installed));

		// Once the workstation is Disposed, a search by the pack name, with up to 100 rows, lists
		// none of its installations.
		sql("UPDATE Resources SET RESOURCESTATEID = (SELECT MIN(RESOURCESTATEID) FROM ResourceState WHERE DISPLAYSTATE = 'Disposed') WHERE RESOURCEID = ?", ws);
		JSONArray listed = result(call("service_pack_installation", EntityOperation.GET, null, null, new JSONObject().put("list_info", new JSONObject().put("row_count", 100).put("search_fields", new JSONObject().put("name", "KB-Added"))))).getJSONArray("service_pack_installations");
		assertEquals(listed.toString(), 0, listed.length());
	}
}
