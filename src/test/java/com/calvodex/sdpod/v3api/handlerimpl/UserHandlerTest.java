/*
 * Tests the user entity over HTTP with a technician key and in process through its handler. setUp
 * registers the key and removes any earlier 'Uh Requester' user, clearing PortalUsers and SDUser
 * before AaaUser. It then creates the user in all three tables and keeps its id in userId for the
 * first two tests. api sends a GET with optional URL-encoded input_data; write builds an ADD or
 * UPDATE marked as coming from the password reset; signIn returns the status of a form login. The
 * sign-in tests always sign the server back in as administrator in a finally block.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.calvodex.sdpod.v3api.handlerimpl.HandlerTestSupport.sql;

import com.adventnet.servicedesk.test.SDTestServer;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** The user entity through UserHandler: listed and read over HTTP, and a custom operation in process. */
public class UserHandlerTest
{
	private static final String KEY = "userhandler-test-key";
	/**
	 * Set once by setUp and read by the list, get and profile image tests.
	 */
	private static long userId;

	@BeforeClass
	public static void setUp() throws Exception
	{
		SDTestServer.start();
		sql("INSERT INTO TechnicianKeyDefinition (TECHNICIANID, TECHNICIAN_KEY, STATUS, CREATEDTIME, EXPIRYTIME) VALUES (1, ?, 'active', 0, -1) ON CONFLICT DO NOTHING", KEY);
		// Dependent rows go first, matched through the AaaUser name, before the AaaUser row
		// itself.
		sql("DELETE FROM PortalUsers WHERE USERID IN (SELECT USER_ID FROM AaaUser WHERE FIRST_NAME = 'Uh Requester')");
		sql("DELETE FROM SDUser WHERE FIRSTNAME = 'Uh Requester'");
		sql("DELETE FROM AaaUser WHERE FIRST_NAME = 'Uh Requester'");
		userId = sql("INSERT INTO AaaUser (FIRST_NAME, CREATEDTIME) VALUES ('Uh Requester', 0) RETURNING USER_ID");
		sql("INSERT INTO SDUser (USERID, FIRSTNAME, STATUS) VALUES (?, 'Uh Requester', 'ACTIVE')", userId);
		sql("INSERT INTO PortalUsers (USERID, HELPDESKID, STATUS) VALUES (?, 1, 'ACTIVE')", userId);
		MDHThreadLocal.setUserId(1L);
		MDHThreadLocal.setHelpdeskId(1L);
	}

	private static String[] api(String path, JSONObject inputData) throws Exception
	{
		// input_data is appended only when given, as JSON encoded in UTF-8.
		String query = "?authtoken=" + KEY + (inputData != null ? "&input_data=" + URLEncoder.encode(inputData.toString(), StandardCharsets.UTF_8.name()) : "");
		// Returns [status, body] as strings.
		return SDTestServer.request("GET", "/api/v3/" + path + query, null, null);
	}

	@Test
	public void usersAreListedAndReadOverHttp() throws Exception
	{
		JSONObject listInfo = new JSONObject().put("search_fields", new JSONObject().put("name", "Uh Requester"));
		String[] list = api("users", new JSONObject().put("list_info", listInfo));
		assertEquals(list[1], "200", list[0]);
		JSONArray users = new JSONObject(list[1]).getJSONArray("users");
		// The name search must find exactly one user, which relies on setUp having removed older
		// copies.
		assertEquals(1, users.length());
		// Compared through toString, so it holds whether the id comes back as a number or as text.
		assertEquals(String.valueOf(userId), users.getJSONObject(0).get("id").toString());

		String[] one = api("users/" + userId, null);
		assertEquals(one[1], "200", one[0]);
		JSONObject user = new JSONObject(one[1]).getJSONObject("user");
		assertEquals("Uh Requester", user.getString("name"));
		// The user has no technician rows, so is_technician must be false.
		assertEquals(false, user.getBoolean("is_technician"));
	}

	@Test
	public void profileImagesOperationRemovesThePicture() throws Exception
	{
		// The picture row is inserted only if absent, so a rerun still finds one to remove.
		sql("INSERT INTO UserProfilePic (USERID, FILE_PATH) VALUES (?, '/pics/uh.png') ON CONFLICT DO NOTHING", userId);
		Entity entity = Entity.getByName("user");
		APIRequest request = APIRequest.getInstance(new InputData(new JSONObject(), entity, userId), null, false, EntityOperation.DELETE, false, 1L);
		request.entityId = userId;
		// The operation name turns this DELETE into profile_images, and its status is nested under
		// that key in the result.
		request.convenienceOperationName = "profile_images";
		EntityLocator.getEntityHandler(entity).handleAPICall(request);
		assertEquals(request.result.getResultJSON(EntityOperation.DELETE).toString(), "success",
			request.result.getResultJSON(EntityOperation.DELETE).getJSONObject("profile_images").getJSONObject("response_status").getString("status"));
		assertEquals(0L, sql("SELECT COUNT(*) FROM UserProfilePic WHERE USERID = ?", userId));
	}

	/**
	 * Wraps the fields under "user" and uses the same id both in the InputData and as entityId;
	 * the id is null for ADD.
	 */
	private static APIRequest write(EntityOperation op, Long id, JSONObject user) throws Exception
	{
		Entity entity = Entity.getByName("user");
		APIRequest request = APIRequest.getInstance(new InputData(new JSONObject().put("user", user), entity, id), null, false, op, false, 1L);
		request.entityId = id;
		// as the password-reset link sends it
		request.setTransientValue("isForgotPassword", "true");
		EntityLocator.getEntityHandler(entity).handleAPICall(request);
		return request;
	}

	private static String signIn(String login, String password) throws Exception
	{
		// Posts the login form and returns only the status: 302 is expected for a correct password
		// and 401 for a wrong one.
		return SDTestServer.request("POST", "/j_security_check", "j_username=" + login + "&j_password=" + URLEncoder.encode(password, StandardCharsets.UTF_8.name()), "application/x-www-form-urlencoded")[0];
	}

	/** A user added with a login and a password signs in with them; a new password, as the reset link sends it, replaces the old one. */
	@Test
	public void theLoginAndPasswordAreStoredWhereTheSignInReadsThem() throws Exception
	{
		// nanoTime makes the login new on every run, so no cleanup of earlier users is needed.
		String login = "uh-login-" + System.nanoTime();
		APIRequest add = write(EntityOperation.ADD, null, new JSONObject().put("name", "Uh Login").put("login_name", login).put("password", "First#Pass1"));
		// The answer is read from result when present; otherwise er is wrapped in an APIResult.
		JSONObject added = (add.result != null ? add.result : new com.calvodex.sdpod.v3api.APIResult(add.er)).getResultJSON(EntityOperation.ADD);
		assertTrue(added.toString(), added.has("user"));
		long id = added.getJSONObject("user").getLong("id");
		// The login row written by the add points at the new user.
		assertEquals(id, sql("SELECT USER_ID FROM AaaLogin WHERE NAME = ?", login));
		try
		{
			assertEquals("302", signIn(login, "First#Pass1"));
			// The update carries only the password.
			APIRequest reset = write(EntityOperation.UPDATE, id, new JSONObject().put("password", "Second#Pass2"));
			assertEquals(reset.result.getResultJSON(EntityOperation.UPDATE).toString(), "success",
				reset.result.getResultJSON(EntityOperation.UPDATE).getJSONObject("response_status").getString("status"));
			// The old password is rejected after the reset, and the new one signs in.
			assertEquals("401", signIn(login, "First#Pass1"));
			assertEquals("302", signIn(login, "Second#Pass2"));
		}
		finally
		{
			// Restores the administrator session whatever the assertions did, since the test
			// signed in as the new user.
			SDTestServer.signIn("administrator");
		}
	}

	/**
	 * A user added with the login name of another (in any case), or another user renamed to it, is
	 * refused as a duplicate; the first user's login still signs in.
	 */
	@Test
	public void aLoginNameInUseIsRefused() throws Exception
	{
		String login = "uh-taken-" + System.nanoTime();
		APIRequest first = write(EntityOperation.ADD, null, new JSONObject().put("name", "Uh First").put("login_name", login).put("password", "First#Pass1"));
		long id = first.er.getResultJSON(EntityOperation.ADD).getJSONObject("user").getLong("id");
		// The upper-cased form of the same login must also be refused, so the duplicate check
		// ignores case.
		APIRequest second = write(EntityOperation.ADD, null, new JSONObject().put("name", "Uh Second").put("login_name", login.toUpperCase()).put("password", "Second#Pass2"));
		JSONObject refusal = second.er.getResultJSON(EntityOperation.ADD).getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
		assertEquals(refusal.toString(), 4008, refusal.getInt("status_code"));
		assertEquals("login_name", refusal.getString("field"));
		// The refused add created no AaaUser row.
		assertEquals(0L, sql("SELECT COUNT(*) FROM AaaUser WHERE FIRST_NAME = 'Uh Second'"));
		// nor may another user's login be renamed to it
		long other = write(EntityOperation.ADD, null, new JSONObject().put("name", "Uh Other").put("login_name", login + "-other")).er.getResultJSON(EntityOperation.ADD).getJSONObject("user").getLong("id");
		// Renaming the other user's login to the taken one is refused with the same code.
		APIRequest rename = write(EntityOperation.UPDATE, other, new JSONObject().put("login_name", login));
		assertEquals(4008, rename.er.getResultJSON(EntityOperation.UPDATE).getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"));
		// Exactly one login row matches the name in any case, and it still belongs to the first
		// user.
		assertEquals(id, sql("SELECT USER_ID FROM AaaLogin WHERE LOWER(NAME) = LOWER(?)", login));
		assertEquals(1L, sql("SELECT COUNT(*) FROM AaaLogin WHERE LOWER(NAME) = LOWER(?)", login));
		try
		{
			assertEquals("302", signIn(login, "First#Pass1"));
			// The refused user's password was never stored, so it does not sign in.
			assertEquals("401", signIn(login, "Second#Pass2"));
		}
		finally
		{
			SDTestServer.signIn("administrator");
		}
	}
}
