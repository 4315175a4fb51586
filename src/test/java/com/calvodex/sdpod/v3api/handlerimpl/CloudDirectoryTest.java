/*
 * Tests the cloud-directory account, user and domain entities against a local HttpServer that
 * returns fixed JSON. setUp binds the server to a free loopback port, registers one canned answer
 * per path, starts it and points the graph.url system property at its /graph prefix. tearDown
 * clears the property and stops the server. Accounts and domains use base + /token as their token
 * URL, so tokens and directory data all come from the local server. Credentials set through an
 * update must be in place before sync_now, and the domain test switches to the refusing path only
 * at the end.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static com.calvodex.sdpod.v3api.handlerimpl.HandlerTestSupport.call;
import static com.calvodex.sdpod.v3api.handlerimpl.HandlerTestSupport.code;
import static com.calvodex.sdpod.v3api.handlerimpl.HandlerTestSupport.result;
import static com.calvodex.sdpod.v3api.handlerimpl.HandlerTestSupport.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Office 365 accounts and users (O365AccountEntityHandler, O365UserEntityHandler) and
 * cloud-directory domains (AzureDomainEntityHandler, AzureDomainEntityValidator) against a
 * directory and Office 365 service played by a local HTTP server.
 */
public class CloudDirectoryTest
{
	private static HttpServer directory;

	/**
	 * Scheme, loopback host and the port chosen at bind time, set once the server has started.
	 */
	private static String base;

	@BeforeClass
	public static void setUp() throws Exception
	{
		HandlerTestSupport.start();
		// Port 0 asks the system for a free port, which is read back after start.
		directory = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		answer("/token", "{\"access_token\":\"directory-token\",\"token_type\":\"Bearer\",\"expires_in\":3600}");
		answer("/graph/users", "{\"value\":[{\"id\":\"u-1\",\"displayName\":\"User One\",\"userPrincipalName\":\"one@directory.test\",\"assignedLicenses\":[{\"skuId\":\"e3\"}]}]}");
		answer("/graph/users/u-1/licenseDetails", "{\"value\":[{\"skuPartNumber\":\"ENTERPRISEPACK\"}]}");
		// Answers 401 with an error body; the domain test points its token URL here to make the
		// token request fail.
		answer("/refused", 401, "{\"error\":\"invalid_client\",\"error_description\":\"bad secret\"}");
		answer("/graph/subscribedSkus", "{\"value\":[{\"skuPartNumber\":\"ENTERPRISEPACK\",\"consumedUnits\":1}]}");
		directory.start();
		base = "http://127.0.0.1:" + directory.getAddress().getPort();
		// Set before any test runs, so the /graph paths registered above receive the directory
		// requests.
		System.setProperty("graph.url", base + "/graph");
	}

	private static void answer(String path, String body)
	{
		answer(path, 200, body);
	}

	private static void answer(String path, int status, String body)
	{
		// Each path gets a handler that sends the same body every time, with its byte length as
		// the response length, and then closes the exchange.
		directory.createContext(path, exchange -> {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "application/json");
			exchange.sendResponseHeaders(status, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
	}

	@AfterClass
	public static void tearDown()
	{
		System.clearProperty("graph.url");
		directory.stop(0);
	}

	/**
	 * Merges the extra fields into the base account body, so more can add or override keys such as
	 * start_date and frequency.
	 */
	private static long account(String tenant, JSONObject more) throws Exception
	{
		JSONObject account = new JSONObject().put("tenant_id", tenant).put("tenant_name", "Office " + tenant);
		for (String key : more.keySet())
		{
			account.put(key, more.get(key));
		}
		APIRequest add = call(Entity.getByName("o365_account"), EntityOperation.ADD, null, null, new JSONObject().put("o365_account", account));
		assertTrue(result(add, EntityOperation.ADD).toString(), SDPAPIUtil.isAPICallSuccessfull(add));
		return result(add, EntityOperation.ADD).getJSONObject("o365_account").getLong("id");
	}

	private static APIRequest update(Entity entity, long id, String operation, JSONObject change) throws Exception
	{
		// Wraps the change under the entity's own name. A null change sends no body, as sync_now
		// does.
		return call(entity, EntityOperation.UPDATE, id, operation, change == null ? null : new JSONObject().put(entity.getName(), change));
	}

	@Test
	public void theScanScheduleFollowsStartAndFrequency() throws Exception
	{
		// Removes any schedule left by an earlier run under the name this account is expected to
		// create.
		sql("DELETE FROM Schedule WHERE SCHEDULE_NAME = 'O365_Tenant_tenant-a'");
		// Start one day ahead with frequency 7; the Periodic TIME_PERIOD of the created schedule
		// is expected to be 7.
		long id = account("tenant-a", new JSONObject().put("start_date", new JSONObject().put("value", System.currentTimeMillis() + 86400000L)).put("frequency", 7));
		long schedule = sql("SELECT SCHEDULE_ID FROM O365Account WHERE ACCOUNTID = ?", id);
		assertEquals(schedule, sql("SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME = 'O365_Tenant_tenant-a'"));
		assertEquals(7, sql("SELECT TIME_PERIOD FROM Periodic WHERE SCHEDULE_ID = ?", schedule));

		// Setting frequency to JSON null is expected to delete the schedule and clear the
		// account's SCHEDULE_ID.
		assertTrue(SDPAPIUtil.isAPICallSuccessfull(update(Entity.getByName("o365_account"), id, null, new JSONObject().put("frequency", JSONObject.NULL))));
		assertEquals(0, sql("SELECT COUNT(*) FROM Schedule WHERE SCHEDULE_NAME = 'O365_Tenant_tenant-a'"));
		assertEquals(0, sql("SELECT COUNT(*) FROM O365Account WHERE ACCOUNTID = ? AND SCHEDULE_ID IS NOT NULL", id));
	}

	@Test
	public void aSyncReadsTheUsersAndTheirLicences() throws Exception
	{
		Entity accounts = Entity.getByName("o365_account"), users = Entity.getByName("o365_user");
		long id = account("tenant-b", new JSONObject());
		// sync_now fails with 4004 while no client id, secret or token URL is stored.
		assertEquals(4004, code(update(accounts, id, "sync_now", null), EntityOperation.UPDATE));

		// The result is not checked here; the sync that follows shows whether the credentials were
		// stored.
		update(accounts, id, null, new JSONObject().put("client_id", "c").put("client_secret", "s").put("token_url", base + "/token"));
		assertTrue(SDPAPIUtil.isAPICallSuccessfull(update(accounts, id, "sync_now", null)));
		// The user row comes from the /graph/users answer, matched by its principal name.
		long user = sql("SELECT ID FROM O365Users WHERE ACCOUNTID = ? AND USERPRINCIPALNAME = 'one@directory.test'", id);
		assertTrue(user > 0);
		// fetch_graphdata is expected to pass on the /graph/subscribedSkus entries with their
		// skuPartNumber.
		JSONArray skus = result(call(accounts, EntityOperation.GET, id, "fetch_graphdata", null), EntityOperation.GET).getJSONObject("fetch_graphdata").getJSONArray("subscribed_skus");
		assertEquals("ENTERPRISEPACK", skus.getJSONObject(0).getString("skuPartNumber"));

		// Listed under the account's users path, the single canned user gives exactly one row.
		JSONArray listed = result(call(users, EntityOperation.GET, null, null, new JSONObject().put("list_info", new JSONObject().put("row_count", 10)), 1L, "/o365_accounts/" + id + "/users"), EntityOperation.GET).getJSONArray("o365_users");
		assertEquals(1, listed.length());
		// The licences come from /graph/users/u-1/licenseDetails; u-1 is the directory id of the
		// synced user.
		JSONObject licences = result(call(users, EntityOperation.GET, user, "fetch_user_licenses_services_data", null), EntityOperation.GET).getJSONObject("fetch_user_licenses_services_data");
		assertEquals("ENTERPRISEPACK", licences.getJSONArray("licenses").getJSONObject(0).getString("skuPartNumber"));
	}

	@Test
	public void aDomainKeepsCriteriaValuesAndReachesTheDirectory() throws Exception
	{
		Entity domains = Entity.getByName("azure_domain");
		// The first value is a string holding a JSON object and the second is plain text.
		JSONObject criterion = new JSONObject().put("field", "userType").put("condition", "is").put("values", new JSONArray().put("{\"id\":\"Guest\"}").put("plain"));
		JSONObject domain = new JSONObject().put("name", "directory.test").put("client_id", "c").put("client_secret", "s").put("token_url", base + "/token")
			.put("azure_selected_field", new JSONArray().put(new JSONObject().put("azure_field_id", 5))).put("criteria_json", new JSONArray().put(criterion));
		// a selected field must name its directory field
		JSONObject unnamed = new JSONObject(domain.toString()).put("name", "unnamed-field.test").put("azure_selected_field", new JSONArray().put(new JSONObject().put("id", 5)));
		assertEquals(4004, code(call(domains, EntityOperation.ADD, null, null, new JSONObject().put("azure_domain", unnamed)), EntityOperation.ADD));
		// The refused add leaves no domain row behind.
		assertEquals(0, sql("SELECT COUNT(*) FROM AzureDomain WHERE DOMAIN_NAME = 'unnamed-field.test'"));
		APIRequest add = call(domains, EntityOperation.ADD, null, null, new JSONObject().put("azure_domain", domain));
		long id = result(add, EntityOperation.ADD).getJSONObject("azure_domain").getLong("id");
		// A value that is a JSON object is kept as an object, the others as text.
		assertEquals(1, sql("SELECT COUNT(*) FROM AzureDomain WHERE DOMAIN_ID = ? AND CRITERIA_JSON LIKE ?", id, "%\"values\":[{\"id\":\"Guest\"},\"plain\"]%"));

		// Both calls reach /token with the stored client id and secret.
		assertEquals("success", result(call(domains, EntityOperation.GET, id, "test_domain_connection", null), EntityOperation.GET).getJSONObject("test_domain_connection").getString("status"));
		assertEquals("directory-token", result(call(domains, EntityOperation.GET, id, "get_access_token", null), EntityOperation.GET).getJSONObject("get_access_token").getString("access_token"));

		// After the token URL points at /refused, the next connection test receives 401.
		update(domains, id, null, new JSONObject().put("token_url", base + "/refused"));
		JSONObject refused = result(call(domains, EntityOperation.GET, id, "test_domain_connection", null), EntityOperation.GET).getJSONObject("test_domain_connection");
		assertEquals("failure", refused.getString("status"));
		// The expected message differs from the server's error_description ('bad secret'), so it
		// is taken from the invalid_client error rather than copied.
		assertEquals("The client secret is not valid for the application.", refused.getString("message"));
	}
}
