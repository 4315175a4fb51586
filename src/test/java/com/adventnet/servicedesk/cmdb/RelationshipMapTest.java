/*
 * Drives the relationship map and business view actions over HTTP as the administrator, who signs
 * in once for the class. Each test inserts its own CI type, CIs, association type and
 * relationships under distinct names. It then calls a map or view action and checks the JSON or
 * page text, and for views also the stored RelationshipView and RelationshipViewData rows. A view
 * is sent as JSON whose nodes are keyed by CIID and whose links name source, target and
 * relationshipId.
 */
package com.adventnet.servicedesk.cmdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.servicedesk.test.SDTestServer;
import com.adventnet.servicedesk.utils.CoreDB;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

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
		// Signing in once here sets the session cookie that the shared cookie manager sends with
		// every test's requests; 302 means the sign-in redirected.
		assertEquals("302", SDTestServer.request("POST", "/j_security_check", "j_username=administrator&j_password=administrator", "application/x-www-form-urlencoded")[0]);
	}

	@Test
	public void mapOfACiShowsItsRelationshipAndAnInactiveCiIsRefused() throws Exception
	{
		Long ciType = CoreDB.insert("INSERT INTO EntityDefinition (API_NAME, API_PLURAL_NAME, DISPLAY_NAME) VALUES ('ci_map_server', 'ci_map_servers', 'Map server') RETURNING ENTITY_ID");
		Long server = CoreDB.insert("INSERT INTO CI (CINAME, ENTITY_ID) VALUES ('map server', ?) RETURNING CIID", ciType);
		Long app = CoreDB.insert("INSERT INTO CI (CINAME, ENTITY_ID) VALUES ('map app', ?) RETURNING CIID", ciType);
		Long type = CoreDB.insert("INSERT INTO AssociationType (TYPE_NAME, INVERSE_TYPE_NAME) VALUES ('Runs', 'Runs on') RETURNING ASSOCIATION_TYPEID");
		// One relationship, server Runs app, so the server's chart data should name the relation
		// Runs and list app.
		CoreDB.update("INSERT INTO InstanceRelationship (SOURCE_INSTANCE_ID, DESTINATION_INSTANCE_ID, ASSOCIATION_TYPEID) VALUES (?, ?, ?)", server, app, type);
		String[] r = SDTestServer.request("GET", "/RelationshipMap.do?action=getChartData&ciId=" + server, null, null);
		assertEquals(r[1], "200", r[0]);
		JSONObject map = new JSONObject(r[1]);
		assertEquals(r[1], "success", map.getString("STATUS"));
		assertTrue(r[1], r[1].contains("\"relation\":\"Runs\"") && r[1].contains("map app"));
		// Once app is inactive, asking for its own map gives a page whose forward marker is
		// AuthError instead of chart JSON.
		CoreDB.update("UPDATE CI SET INACTIVE = TRUE WHERE CIID = ?", app);
		r = SDTestServer.request("GET", "/RelationshipMap.do?action=getChartData&ciId=" + app, null, null);
		assertTrue(r[1], r[1].contains("id=\"forward\">AuthError<"));
	}

	/** The D3 map of a CI answers its related CIs; a business view saved from it is listed to its owner and loads its map; a view needs a name. */
	@Test
	public void businessViewIsSavedListedAndLoaded() throws Exception
	{
		Long ciType = CoreDB.insert("INSERT INTO EntityDefinition (API_NAME, API_PLURAL_NAME, DISPLAY_NAME) VALUES ('ci_view_server', 'ci_view_servers', 'View server') RETURNING ENTITY_ID");
		Long server = CoreDB.insert("INSERT INTO CI (CINAME, ENTITY_ID) VALUES ('view server', ?) RETURNING CIID", ciType);
		Long app = CoreDB.insert("INSERT INTO CI (CINAME, ENTITY_ID) VALUES ('view app', ?) RETURNING CIID", ciType);
		Long type = CoreDB.insert("INSERT INTO AssociationType (TYPE_NAME, INVERSE_TYPE_NAME) VALUES ('Hosts', 'Hosted on') RETURNING ASSOCIATION_TYPEID");
		Long rel = CoreDB.insert("INSERT INTO InstanceRelationship (SOURCE_INSTANCE_ID, DESTINATION_INSTANCE_ID, ASSOCIATION_TYPEID) VALUES (?, ?, ?) RETURNING INSTANCE_ID", server, app, type);
		// showRelD3 only answers the d3view page; the related CIs come from the separate getData
		// call.
		assertTrue(SDTestServer.request("GET", "/RelationshipMapD3.do?operation=showRelD3&ciId=" + server, null, null)[1].contains("id=\"forward\">d3view<"));
		String[] r = SDTestServer.request("GET", "/RelationshipMapD3.do?operation=getData&ciId=" + server, null, null);
		assertTrue(r[1], r[1].contains("view app"));

		// Both nodes and links name the CIs by id, and relationshipId is the relationship inserted
		// above.
		String map = "{\"nodes\": {\"" + server + "\": {\"CIID\": " + server + "}, \"" + app + "\": {\"CIID\": " + app + "}}, \"links\": [{\"source\": " + server + ", \"target\": " + app + ", \"relationshipId\": " + rel + "}]}";
		// The URL ends with viewName= so each call appends its own name. All parameters travel in
		// the query string and the body stays empty.
		String save = "/BusinessView.do?operation=saveView&baseCiid=" + server + "&description=Mail&viewData=" + URLEncoder.encode(map, StandardCharsets.UTF_8) + "&viewName=";
		// + is a form-encoded space, so the stored name is "Mail servers". saveView answers the
		// user's views as listOfViews, together with the new viewId.
		r = SDTestServer.request("POST", save + "Mail+servers", null, null);
		JSONObject saved = new JSONObject(r[1]);
		assertTrue(r[1], saved.getJSONArray("listOfViews").toString().contains("Mail servers"));
		assertTrue(SDTestServer.request("GET", "/BusinessView.do?operation=getListOfViews", null, null)[1].contains("Mail servers"));
		// getData with a viewId in place of a ciId answers the saved viewData, which still names
		// app.
		r = SDTestServer.request("GET", "/RelationshipMapD3.do?operation=getData&viewId=" + saved.getLong("viewId"), null, null);
		assertTrue(r[1], r[1].contains("viewData") && r[1].contains("\"CIID\":" + app));
		// A lone + decodes to a single space, which is a blank name, and is refused with the plain
		// text viewnameempty.
		assertEquals("viewnameempty", SDTestServer.request("POST", save + "+", null, null)[1].trim());
		// A public view saved with its editable box unchecked, so without the editable parameter, is stored as not editable.
		r = SDTestServer.request("POST", save + "Public+servers&visibility=public", null, null);
		assertEquals(r[1], Boolean.FALSE, CoreDB.value("SELECT ISEDITABLE FROM RelationshipView WHERE ID = ?", new JSONObject(r[1]).getLong("viewId")));
	}

	/** updateView replaces a view's map, answers nothing and records who edited it and when; getViewDetails answers the view's fields. */
	@Test
	public void businessViewIsUpdatedAndItsDetailsAnswered() throws Exception
	{
		Long ciType = CoreDB.insert("INSERT INTO EntityDefinition (API_NAME, API_PLURAL_NAME, DISPLAY_NAME) VALUES ('ci_edit_server', 'ci_edit_servers', 'Edit server') RETURNING ENTITY_ID");
		Long server = CoreDB.insert("INSERT INTO CI (CINAME, ENTITY_ID) VALUES ('edit server', ?) RETURNING CIID", ciType);
		Long app = CoreDB.insert("INSERT INTO CI (CINAME, ENTITY_ID) VALUES ('edit app', ?) RETURNING CIID", ciType);
		Long db = CoreDB.insert("INSERT INTO CI (CINAME, ENTITY_ID) VALUES ('edit db', ?) RETURNING CIID", ciType);
		Long type = CoreDB.insert("INSERT INTO AssociationType (TYPE_NAME, INVERSE_TYPE_NAME) VALUES ('Serves', 'Served by') RETURNING ASSOCIATION_TYPEID");
		Long toApp = CoreDB.insert("INSERT INTO InstanceRelationship (SOURCE_INSTANCE_ID, DESTINATION_INSTANCE_ID, ASSOCIATION_TYPEID) VALUES (?, ?, ?) RETURNING INSTANCE_ID", server, app, type);
		Long toDb = CoreDB.insert("INSERT INTO InstanceRelationship (SOURCE_INSTANCE_ID, DESTINATION_INSTANCE_ID, ASSOCIATION_TYPEID) VALUES (?, ?, ?) RETURNING INSTANCE_ID", server, db, type);
		// One template serves both saves: %1$d is the second CI and %2$d the relationship to it.
		// Formatting with (app, toApp) and then (db, toDb) swaps the map's edge.
		String map = "{\"nodes\": {\"" + server + "\": {\"CIID\": " + server + "}, \"%1$d\": {\"CIID\": %1$d}}, \"links\": [{\"source\": " + server + ", \"target\": %1$d, \"relationshipId\": %2$d}]}";
		String[] r = SDTestServer.request("POST", "/BusinessView.do?operation=saveView&baseCiid=" + server + "&description=Edge&viewName=Edited+servers&viewData="
			+ URLEncoder.encode(String.format(map, app, toApp), StandardCharsets.UTF_8), null, null);
		Long view = new JSONObject(r[1]).getLong("viewId");
		// Read before the update, so a LASTEDITEDAT set during the request is at least this value.
		long before = System.currentTimeMillis();
		r = SDTestServer.request("POST", "/BusinessView.do?operation=updateView&viewId=" + view + "&baseCiid=" + server + "&viewData="
			+ URLEncoder.encode(String.format(map, db, toDb), StandardCharsets.UTF_8), null, null);
		assertEquals(r[1], "200", r[0]);
		assertEquals("", r[1]);
		// After the update, the view's row under parent server names db instead of app.
		assertEquals(db, CoreDB.longValue("SELECT CIID FROM RelationshipViewData WHERE VIEWID = ? AND PARENTCIID = ?", view, server));
		// LASTEDITEDBY must equal the USER_ID of administrator, whose session sent the update.
		assertEquals(CoreDB.longValue("SELECT USER_ID FROM AaaLogin WHERE NAME = 'administrator'"), CoreDB.longValue("SELECT LASTEDITEDBY FROM RelationshipView WHERE ID = ?", view));
		assertTrue(CoreDB.longValue("SELECT LASTEDITEDAT FROM RelationshipView WHERE ID = ?", view) >= before);

		r = SDTestServer.request("GET", "/BusinessView.do?operation=getViewDetails&viewId=" + view, null, null);
		assertEquals(r[1], "200", r[0]);
		JSONObject details = new JSONObject(r[1]);
		assertEquals("Edited servers", details.getString("name"));
		assertEquals("Edge", details.getString("description"));
		// baseciid comes back as the server CI the view was saved from.
		assertEquals(server.longValue(), details.getLong("baseciid"));
		// A name longer than the column holds is not saved, and not answered as saved.
		r = SDTestServer.request("POST", "/BusinessView.do?operation=editViewDetails&viewId=" + view + "&viewName=" + "n".repeat(251), null, null);
		assertTrue(r[1], !r[1].trim().equals("success") && CoreDB.value("SELECT NAME FROM RelationshipView WHERE ID = ?", view).equals("Edited servers"));
	}
}
