/*
 * Runs admin settings entities through their handlers, either directly via call or over HTTP with
 * the technician key. It covers the global variables list per use, the OAuth sign-in switch, and
 * site creation with its settings. setUp registers the key, sets the thread's user and help desk,
 * removes groups and providers left by earlier runs and turns OAuth sign-in off, so each test
 * starts from known rows. Tests insert their own rows by SQL and read the results back from the
 * tables.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.calvodex.sdpod.v3api.handlerimpl.HandlerTestSupport.sql;

import com.adventnet.servicedesk.test.SDTestServer;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Admin settings entities of the v3 API through their handlers: the global variables list, the
 * login configuration with its OAuth sign-in rule, and sites with their settings.
 */
public class AdminSettingsHandlersTest
{
	private static final String KEY = "admin-settings-handlers-key";

	@BeforeClass
	public static void setUp() throws Exception
	{
		SDTestServer.start();
		sql("INSERT INTO TechnicianKeyDefinition (TECHNICIANID, TECHNICIAN_KEY, STATUS, CREATEDTIME, EXPIRYTIME) VALUES (1, ?, 'active', 0, -1) ON CONFLICT DO NOTHING", KEY);
		MDHThreadLocal.setUserId(1L);
		MDHThreadLocal.setHelpdeskId(1L);
		sql("DELETE FROM GlobalVariableGroup WHERE NAME LIKE 'HandlerTest%'");
		sql("DELETE FROM OAuthProviders WHERE NAME LIKE 'HandlerTest%'");
		// The sign-in test expects the switch to be off at first; without this reset, a previous
		// run's successful enable would make its first assertion fail.
		sql("UPDATE LoginConfig SET PARAMVALUE = 'false' WHERE CATEGORY = 'OAUTH_SSO' AND PARAMETER = 'ENABLED'");
	}

	private static APIRequest call(String entityName, EntityOperation op, Long id, String convenienceOp, JSONObject input) throws Exception
	{
		Entity entity = Entity.getByName(entityName);
		InputData data = new InputData(input, entity, id);
		APIRequest request = APIRequest.getInstance(data, null, false, op, false, 1L);
		request.entityId = id;
		// A convenience operation such as get_variables_list travels alongside the plain
		// operation; null for ordinary calls.
		request.convenienceOperationName = convenienceOp;
		EntityLocator.getEntityHandler(entity).handleAPICall(request);
		return request;
	}

	/**
	 * Returns "group.variable" for each listed variable of a HandlerTest group, separated by
	 * spaces, e.g. "HandlerTest Mail.host"; groups not made by these tests are left out, so other
	 * data does not change the result.
	 */
	private static String variables(JSONObject input) throws Exception
	{
		APIRequest list = call("global_variable_group", EntityOperation.GET, null, "get_variables_list", input);
		// Read from result here, while the other calls read er.
		JSONArray found = list.result.getResultJSON(EntityOperation.GET).getJSONArray("global_variables_list");
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < found.length(); i++)
		{
			JSONObject gv = found.getJSONObject(i);
			if (gv.getString("group").startsWith("HandlerTest"))
			{
				names.append(gv.getString("group")).append('.').append(gv.getString("variable")).append(' ');
			}
		}
		return names.toString().trim();
	}

	@Test
	public void variablesListSkipsInternalGroupsAndEncryptedValuesExceptForWebhooks() throws Exception
	{
		long group = sql("INSERT INTO GlobalVariableGroup (NAME, ISINTERNAL) VALUES ('HandlerTest Mail', FALSE) RETURNING GROUPID");
		long internal = sql("INSERT INTO GlobalVariableGroup (NAME, ISINTERNAL) VALUES ('HandlerTest Internal', TRUE) RETURNING GROUPID");
		// Mail gets a plain host and an encrypted secret; the internal group gets a plain hidden
		// variable, which no list may show.
		sql("INSERT INTO GlobalVariable (GROUPID, VARIABLEKEY, IS_ENCRYPTED) VALUES (?, 'host', FALSE), (?, 'secret', TRUE), (?, 'hidden', FALSE)", group, group, internal);

		// the list names what it is for; any use but webhooks leaves out the encrypted values
		assertEquals("HandlerTest Mail.host", variables(new JSONObject().put("for", "other")));
		// an input that names no use at all is a list for no particular use too
		assertEquals("HandlerTest Mail.host", variables(new JSONObject().put("list_info", new JSONObject().put("row_count", 100))));
		// Over HTTP with for set to webhooks, the encrypted secret is listed, and the internal
		// group's variable still is not.
		String[] hooks = SDTestServer.request("GET", "/api/v3/global_variable_groups/get_variables_list?authtoken=" + KEY + "&input_data=" + URLEncoder.encode("{\"for\":\"webhooks\"}", StandardCharsets.UTF_8), null, null);
		assertTrue(hooks[1], hooks[1].contains("{\"variable\":\"secret\",\"group\":\"HandlerTest Mail\"}") && !hooks[1].contains("hidden"));
		// with no input_data at all the list is for no particular use
		String[] plain = SDTestServer.request("GET", "/api/v3/global_variable_groups/get_variables_list?authtoken=" + KEY, null, null);
		assertTrue(plain[1], plain[1].contains("{\"variable\":\"host\",\"group\":\"HandlerTest Mail\"}") && !plain[1].contains("secret"));

		// A get of the group by id over HTTP must answer 200 with the group's name.
		String[] http = SDTestServer.request("GET", "/api/v3/global_variable_groups/" + group + "?authtoken=" + KEY, null, null);
		assertEquals(http[1], "200", http[0]);
		assertEquals("HandlerTest Mail", new JSONObject(http[1]).getJSONObject("global_variable_group").getString("name"));
	}

	@Test
	public void oauthSignInCannotBeSwitchedOnWithoutAProvider() throws Exception
	{
		// The ENABLED row of the OAUTH_SSO category, which setUp set to false.
		long id = sql("SELECT LOGINCONFIGID FROM LoginConfig WHERE CATEGORY = 'OAUTH_SSO' AND PARAMETER = 'ENABLED'");
		// The first attempt is refused, and the stored value must stay unchanged.
		APIRequest refused = call("login_config", EntityOperation.UPDATE, id, null, new JSONObject().put("param_value", "true"));
		assertFalse(SDPAPIUtil.isAPICallSuccessfull(refused));
		assertEquals(0, sql("SELECT COUNT(*) FROM LoginConfig WHERE LOGINCONFIGID = ? AND PARAMVALUE = 'true'", id));

		// A provider with an AUTHENTICATION feature is what the second attempt needs; once they
		// exist, the same update succeeds and is stored.
		long provider = sql("INSERT INTO OAuthProviders (NAME) VALUES ('HandlerTest Provider') RETURNING ID");
		sql("INSERT INTO OAuthFeatures (NAME, PROVIDER_ID) VALUES ('AUTHENTICATION', ?)", provider);
		APIRequest enabled = call("login_config", EntityOperation.UPDATE, id, null, new JSONObject().put("param_value", "true"));
		assertTrue(enabled.er.getResultJSON(EntityOperation.UPDATE).toString(), SDPAPIUtil.isAPICallSuccessfull(enabled));
		assertEquals(1, sql("SELECT COUNT(*) FROM LoginConfig WHERE LOGINCONFIGID = ? AND PARAMVALUE = 'true'", id));
	}

	/** A site added through its handler (behind the licence check) is an organisation with its own settings; an update makes one refer to another site. */
	@Test
	public void aSiteIsAddedWithItsOrganisationAndItsSettingsChange() throws Exception
	{
		// nanoTime makes the name new on each run, so the join below finds only this site.
		String name = "HandlerTest Site " + System.nanoTime();
		APIRequest add = call("site", EntityOperation.ADD, null, null, new JSONObject().put("site", new JSONObject().put("name", name).put("description", "added")));
		assertTrue(add.er.getResultJSON(EntityOperation.ADD).toString(), SDPAPIUtil.isAPICallSuccessfull(add));
		long site = add.er.getResultJSON(EntityOperation.ADD).getJSONObject("site").getLong("id");
		// The site's id must equal the id of an organisation with the same name.
		assertEquals(site, sql("SELECT s.SITEID FROM SiteDefinition s JOIN SDOrganization o ON o.ORG_ID = s.SITEID WHERE o.NAME = ?", name));
		// Six settings rows are expected for the new site, all with SETTINGDETAIL own.
		assertEquals(6L, sql("SELECT COUNT(*) FROM SiteConfigSettings WHERE SITEID = ? AND SETTINGDETAIL = 'own'", site));

		// The settings come from a get of the site; only the groups entry is changed, to refer to
		// site 2, and the whole object is sent back.
		JSONObject settings = call("site", EntityOperation.GET, site, null, null).er.getResultJSON(EntityOperation.GET).getJSONObject("site").getJSONObject("settings");
		settings.put("groups", new JSONObject().put("mode", "refer").put("site", new JSONObject().put("id", 2)));
		APIRequest update = call("site", EntityOperation.UPDATE, site, null, new JSONObject().put("site", new JSONObject().put("settings", settings)));
		assertTrue(update.er.getResultJSON(EntityOperation.UPDATE).toString(), SDPAPIUtil.isAPICallSuccessfull(update));
		// The change is read back as a refer row for this site that points at site 2.
		assertEquals(2L, sql("SELECT REFER_TO_SITE_ID FROM SiteConfigSettings WHERE SITEID = ? AND CONFIGID = 4 AND SETTINGDETAIL = 'refer'", site));
	}
}
