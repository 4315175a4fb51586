/*
 * Exercises the site form handler at /SiteDef.do end to end. Each test signs in as a named user
 * through SDTestServer, sends form-encoded POSTs through post, and checks both the returned page
 * or JSON and the rows that CoreDB reads back. The server must be started once before any test.
 * All tests share one database, so each uses site names of its own and finds its sites by name
 * rather than by a fixed id.
 */
package com.adventnet.servicedesk.setup.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.test.SDTestServer;
import com.adventnet.servicedesk.utils.CoreDB;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.ResourceBundle;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.BeforeClass;
import org.junit.Test;

/** Sites at /SiteDef.do. (Adding and renaming as an admin need request.isUserInRole from the sign-in stand-in.) */
public class SiteDefActionTest
{
	/**
	 * A role-details form parameter whose single orgroles entry has an empty role_details array,
	 * URL-encoded so it can be appended after the site name; an add carrying it asks for no role
	 * holders.
	 */
	private static final String NO_ROLES = "&roleDetails=" + URLEncoder.encode("{\"orgroles\":[{\"role_details\":[]}]}", StandardCharsets.UTF_8);

	@BeforeClass
	public static void startProgram() throws Exception
	{
		SDTestServer.start();
	}


	private static String post(String body) throws Exception
	{
		// The tests treat element 1 of the array that request returns as the response body; it
		// holds either an HTML page or a JSON text, depending on the mode.
		return SDTestServer.request("POST", "/SiteDef.do", body, "application/x-www-form-urlencoded")[1];
	}

	private static Long siteCount(String name)
	{
		// Counts a name only when its organization row also has a SiteDefinition row, so an
		// organization that is not a site gives 0.
		return CoreDB.longValue("SELECT COUNT(*) FROM SDOrganization o JOIN SiteDefinition s ON s.SITEID = o.ORG_ID WHERE o.NAME = ?", name);
	}

	@Test
	public void requestersMayNotChangeSites() throws Exception
	{
		SDTestServer.signIn("guest");
		// A requester's add must be refused in the page itself rather than by an exception, and
		// the next assertion checks that nothing was written.
		assertTrue(post("mode=add&siteName=Guest+Site" + NO_ROLES).contains("Not permitted"));
		assertEquals(Long.valueOf(0), siteCount("Guest Site"));
	}

	/**
	 * The site is added and reported so; the asset build leaves the organization roles of the form
	 * out (behind that edition check RoleUtils gives the site those role holders).
	 */
	@Test
	public void administratorAddsASite() throws Exception
	{
		SDTestServer.signIn("administrator");
		// RETURNING hands back the new role's id, which is used both in the request and in the
		// mapping check below.
		Long role = CoreDB.insert("INSERT INTO OrgRoles (NAME, ASSOCIATEDENTITY) VALUES ('Site lead', 'SITE') RETURNING ORGROLEID");
		// A single association: the new role held by the user with id 1.
		JSONArray roles = new JSONArray().put(new JSONObject().put("org_role", new JSONObject().put("id", role)).put("user", new JSONObject().put("id", 1L)));
		// Wraps the associations in the same {"orgroles":[{"role_details":[...]}]} shape that
		// NO_ROLES carries with an empty array.
		String details = new JSONObject().put("orgroles", new JSONArray().put(new JSONObject().put("role_details", roles))).toString();
		String page = post("mode=add&siteName=Admin+Site&roleDetails=" + URLEncoder.encode(details, StandardCharsets.UTF_8));
		String added = ResourcesUtil.getInstance().getResourceBundle(Locale.ENGLISH).getString("sdp.admin.site.addsite.success");
		// The message must appear as the bracketed list inside the element with id
		// attr-successMessages; passing the page as the assertion message shows the whole page on
		// failure.
		assertTrue(page, page.contains("id=\"attr-successMessages\">[" + added + "]<"));
		assertEquals(Long.valueOf(1), siteCount("Admin Site"));
		Long site = CoreDB.longValue("SELECT ORG_ID FROM SDOrganization WHERE NAME = 'Admin Site'");
		String holder = "SELECT COUNT(*) FROM SiteRoleToUserMapping WHERE SITEID = ? AND ORGROLEID = ? AND USERID = 1";
		// Right after the add, the role holder mapping is still absent even though the form named
		// one.
		assertEquals(Long.valueOf(0), CoreDB.longValue(holder, site, role));
		// Calling RoleUtils directly with the same array under role_associations writes the
		// mapping that the add skipped, as the next assertion shows.
		RoleUtils.getInstance().updateAdminEntity("site", site, new JSONObject().put("role_associations", roles));
		assertEquals(Long.valueOf(1), CoreDB.longValue(holder, site, role));
	}

	private static String failure(String page)
	{
		String marker = "id=\"attr-failureMessages\">[";
		int at = page.indexOf(marker);
		// Returns the text between the marker and the next "]<"; for example, a page holding
		// id="attr-failureMessages">[Name taken]< gives "Name taken". When there is no marker, the
		// whole page is returned, so a failed assertEquals prints it.
		return at < 0 ? page : page.substring(at + marker.length(), page.indexOf("]<", at));
	}

	/** A used name and an empty one are refused, each with its own message (error codes 1001 and 1004). */
	@Test
	public void usedAndEmptySiteNamesAreRefusedWithTheirMessages() throws Exception
	{
		SDTestServer.signIn("administrator");
		ResourceBundle bundle = ResourcesUtil.getInstance().getResourceBundle(Locale.ENGLISH);
		// The first add creates Twin Site; its page is not checked.
		post("mode=add&siteName=Twin+Site" + NO_ROLES);
		// The second add of the same name must fail with the duplicate message.
		assertEquals(bundle.getString("sdp.admin.site.addsite.failure.duplicate"), failure(post("mode=add&siteName=Twin+Site" + NO_ROLES)));
		// The refused add must not write a second site with that name.
		assertEquals(Long.valueOf(1), siteCount("Twin Site"));
		// In form encoding "+" decodes to one space, so a blank name is expected to get the
		// null-value message, the same as an empty one.
		assertEquals(bundle.getString("sdp.admin.site.addsite.failure.nullvalue"), failure(post("mode=add&siteName=+" + NO_ROLES)));
	}

	/**
	 * The sites offered to take over deleted ones are the listed sites left unchecked that are not
	 * deleted; deleted sites keep their association until they are made active again.
	 */
	@Test
	public void deletedSitesAreAssociatedWithAnotherAndMadeActiveAgain() throws Exception
	{
		SDTestServer.signIn("administrator");
		for (String name : new String[] {"North", "South", "Keeper"})
		{
			post("mode=add&siteName=" + name + NO_ROLES);
		}
		long north = CoreDB.longValue("SELECT ORG_ID FROM SDOrganization WHERE NAME = 'North'");
		long south = CoreDB.longValue("SELECT ORG_ID FROM SDOrganization WHERE NAME = 'South'");
		long keeper = CoreDB.longValue("SELECT ORG_ID FROM SDOrganization WHERE NAME = 'Keeper'");
		// Lists all three sites; outputjson is left open so each request can append its own
		// URL-encoded checked map.
		String listed = "&sites=" + north + "," + south + "," + keeper + "&outputjson=";
		// North and South are checked for deletion; Keeper carries an empty object, so it counts
		// as unchecked.
		JSONObject checked = new JSONObject().put(String.valueOf(north), new JSONObject().put("CHECKED", true)).put(String.valueOf(south), new JSONObject().put("CHECKED", true)).put(String.valueOf(keeper), new JSONObject());
		// The reply is a JSON object keyed by site id whose values are the site names offered for
		// the association.
		JSONObject offered = new JSONObject(post("mode=siteassoc" + listed + URLEncoder.encode(checked.toString(), StandardCharsets.UTF_8)));
		assertEquals("Keeper", offered.getString(String.valueOf(keeper)));
		// Besides Keeper, an entry under the key "0" is expected.
		assertTrue(offered.has("0"));
		assertFalse(offered.has(String.valueOf(north)) || offered.has(String.valueOf(south)));

		// Deletes North and South and hands them to Keeper through assocSite; the reply is JSON
		// with a status field.
		JSONObject deleted = new JSONObject(post("mode=delete&sites=" + north + "," + south + "&assocSite=" + keeper));
		assertEquals(deleted.toString(), "success", deleted.getString("status"));
		// Counts the associations of a site whose associated site is marked deleted.
		String associated = "SELECT COUNT(*) FROM SiteAssociation a JOIN SiteDefinition s ON s.SITEID = a.ASSOCIATED_SITEID WHERE a.SITEID = ? AND s.ISDELETED";
		// Expects 2: North and South, both now deleted and tied to Keeper.
		assertEquals(Long.valueOf(2), CoreDB.longValue(associated, keeper));
		JSONObject none = new JSONObject().put(String.valueOf(keeper), new JSONObject().put("CHECKED", true));
		// With only Keeper checked and the other two deleted, the reply must hold exactly one
		// entry, so neither deleted site is offered.
		assertEquals("deleted sites are not offered", 1, new JSONObject(post("mode=siteassoc" + listed + URLEncoder.encode(none.toString(), StandardCharsets.UTF_8))).length());

		// siteID is repeated once per site to reactivate both; the reply is not read, and only the
		// database is checked.
		SDTestServer.request("POST", "/SiteDef.do", "mode=markAsActiveSite&siteID=" + north + "&siteID=" + south, "application/x-www-form-urlencoded");
		// Reactivation must drop Keeper's associations with the two sites.
		assertEquals(Long.valueOf(0), CoreDB.longValue("SELECT COUNT(*) FROM SiteAssociation WHERE SITEID = ?", keeper));
		// Both sites must have ISDELETED cleared.
		assertEquals(Long.valueOf(0), CoreDB.longValue("SELECT COUNT(*) FROM SiteDefinition WHERE SITEID IN (?, ?) AND ISDELETED", north, south));
	}
}
