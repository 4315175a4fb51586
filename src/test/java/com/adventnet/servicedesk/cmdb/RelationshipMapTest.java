package com.adventnet.servicedesk.cmdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.servicedesk.test.SDTestServer;
import com.adventnet.servicedesk.utils.CoreDB;

import java.net.CookieHandler;
import java.net.CookieManager;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** The CI relationship map (/RelationshipMap.do) and the business views of CIs (/BusinessView.do). */
public class RelationshipMapTest
{
	@BeforeClass
	public static void startProgram() throws Exception
	{
		SDTestServer.start();
		CookieHandler.setDefault(new CookieManager());
		assertEquals("302", SDTestServer.request("POST", "/j_security_check", "j_username=administrator&j_password=administrator", "application/x-www-form-urlencoded")[0]);
	}

	@Test
	public void mapOfACiShowsItsRelationshipAndAnInactiveCiIsRefused() throws Exception
	{
		Long ciType = CoreDB.insert("INSERT INTO EntityDefinition (API_NAME, API_PLURAL_NAME, DISPLAY_NAME) VALUES ('ci_map_server', 'ci_map_servers', 'Map server') RETURNING ENTITY_ID");
		Long server = CoreDB.insert("INSERT INTO CI (CINAME, ENTITY_ID) VALUES ('map server', ?) RETURNING CIID", ciType);
		Long app = CoreDB.insert("INSERT INTO CI (CINAME, ENTITY_ID) VALUES ('map app', ?) RETURNING CIID", ciType);
		Long type = CoreDB.insert("INSERT INTO AssociationType (TYPE_NAME, INVERSE_TYPE_NAME) VALUES ('Runs', 'Runs on') RETURNING ASSOCIATION_TYPEID");
		CoreDB.update("INSERT INTO InstanceRelationship (SOURCE_INSTANCE_ID, DESTINATION_INSTANCE_ID, ASSOCIATION_TYPEID) VALUES (?, ?, ?)", server, app, type);
		String[] r = SDTestServer.request("GET", "/RelationshipMap.do?action=getChartData&ciId=" + server, null, null);
		assertEquals(r[1], "200", r[0]);
		JSONObject map = new JSONObject(r[1]);
		assertEquals(r[1], "success", map.getString("STATUS"));
		assertTrue(r[1], r[1].contains("\"relation\":\"Runs\"") && r[1].contains("map app"));
		CoreDB.update("UPDATE CI SET INACTIVE = TRUE WHERE CIID = ?", app);
		r = SDTestServer.request("GET", "/RelationshipMap.do?action=getChartData&ciId=" + app, null, null);
		assertTrue(r[1], r[1].contains("id=\"forward\">AuthError<"));
	}

	/** A user's private view is listed to him, not another user's (the session's user id, read by /BusinessView.do, is not set by the sign-in yet). */
	@Test
	public void businessViewsListTheUsersOwnViews() throws Exception
	{
		Long ci = CoreDB.insert("INSERT INTO CI (CINAME) VALUES ('view base') RETURNING CIID");
		CoreDB.update("INSERT INTO RelationshipView (NAME, BASECIID, VISIBILITY, CREATEDBY) VALUES ('my view', ?, 'private', 1), ('their view', ?, 'private', 2)", ci, ci);
		// Called by name: the class joins the build when the pom's exclude list is next recomputed.
		Class<?> util = Class.forName("com.calvodex.servicedesk.cmdb.util.BusinessViewUtil");
		String views = util.getMethod("getUserPermittedViews", Long.class, Long.class).invoke(util.getMethod("getInstance").invoke(null), 1L, null).toString();
		assertTrue(views, views.contains("my view") && !views.contains("their view"));
	}
}
