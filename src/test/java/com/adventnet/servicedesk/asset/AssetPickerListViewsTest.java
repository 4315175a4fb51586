/*
 * Tests the list-view servlet's asset pickers against a started test server. Each test writes rows
 * straight into the database through CoreDB, fetches a page over HTTP, and looks for the seeded
 * names in the returned markup. get requires status 200 and returns the page body. product builds
 * the resource type, component type and component definition that a Resources row points to. All
 * tests share one database and the sign-in made once for the class.
 */
package com.adventnet.servicedesk.asset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.servicedesk.test.SDTestServer;
import com.adventnet.servicedesk.utils.CoreDB;

import org.junit.BeforeClass;
import org.junit.Test;

/** The asset pickers of the list-view servlet: the group member picker and the auto-assign wizard's workstation list. */
public class AssetPickerListViewsTest
{
	/**
	 * Runs once for the class, so every request in the tests below uses the administrator session.
	 */
	@BeforeClass
	public static void signIn() throws Exception
	{
		SDTestServer.start();
		SDTestServer.signIn("administrator");
	}

	/**
	 * The request answer holds the status in slot 0 and the body in slot 1. On a status other than
	 * 200 the body becomes the failure message.
	 */
	private static String get(String path) throws Exception
	{
		String[] answer = SDTestServer.request("GET", path, null, null);
		assertEquals(answer[1], "200", answer[0]);
		return answer[1];
	}

	/**
	 * Reuses the lowest existing resource type id of that TYPE, or inserts one. Every call adds a
	 * new component type named after the product plus " type", and a definition under it. The
	 * returned COMPONENTID is what a Resources row links to.
	 */
	private static Long product(String type, String name)
	{
		Long resourceType = CoreDB.longValue("SELECT MIN(RESOURCETYPEID) FROM ResourceType WHERE TYPE = ?", type);
		if (resourceType == null)
		{
			resourceType = CoreDB.insert("INSERT INTO ResourceType (TYPE) VALUES (?) RETURNING RESOURCETYPEID", type);
		}
		Long productType = CoreDB.insert("INSERT INTO ComponentType (COMPONENTTYPENAME, RESOURCETYPEID) VALUES (?, ?) RETURNING COMPONENTTYPEID", name + " type", resourceType);
		return CoreDB.insert("INSERT INTO ComponentDefinition (COMPONENTNAME, COMPONENTTYPEID) VALUES (?, ?) RETURNING COMPONENTID", name, productType);
	}

	/** The group picker lists assets, not components, by resource type, and finds an asset by its barcode or its owner. */
	@Test
	public void groupPickerFiltersByResourceTypeAndSearchesBarcodesAndOwners() throws Exception
	{
		// The barcode search below uses the prefix GP-BC-47 of this value, so it shows that a
		// partial barcode is enough.
		Long barcode = CoreDB.insert("INSERT INTO Barcodes (BARCODE) VALUES ('GP-BC-4711') RETURNING BARCODEID");
		Long asset = CoreDB.insert("INSERT INTO Resources (RESOURCENAME, COMPONENTID, RESOURCESTATEID, BARCODEID) VALUES ('gp-laptop', ?, 1, ?) RETURNING RESOURCEID", product("Asset", "GP laptop"), barcode);
		CoreDB.update("INSERT INTO Resources (RESOURCENAME, COMPONENTID, RESOURCESTATEID) VALUES ('gp-ram', ?, 1)", product("Component", "GP memory"));
		// Gives the laptop owner user 1 in department 1. The later search for "Administration"
		// must therefore match through this owner row, and it must still leave out the unowned
		// component.
		CoreDB.update("INSERT INTO ResourceOwner (RESOURCEID, USERID, DEPTID) VALUES (?, 1, 1)", asset);
		String page = get("/listview/GroupListView?TYPE=1&STATE=0");
		assertTrue(page, page.contains("gp-laptop") && !page.contains("gp-ram"));
		page = get("/listview/GroupListView?SEARCHSTRING=GP-BC-47");
		assertTrue(page, page.contains("gp-laptop"));
		page = get("/listview/GroupListView?SEARCHSTRING=Administration");
		assertTrue(page, page.contains("gp-laptop") && !page.contains("gp-ram"));
	}

	/** The group picker's first load, with no type, state or search text, lists every asset. */
	@Test
	public void groupPickerFirstLoadListsAssetsUnfiltered() throws Exception
	{
		// The name gp-first is distinct from the other tests' rows, so finding it proves the
		// unfiltered page lists assets of any product.
		CoreDB.update("INSERT INTO Resources (RESOURCENAME, COMPONENTID, RESOURCESTATEID) VALUES ('gp-first', ?, 1)", product("Asset", "GP desktop"));
		SDTestServer.signIn("administrator");
		String page = get("/listview/GroupListView");
		assertTrue(page, page.contains("gp-first"));
	}

	/** An unowned workstation is offered with the user last logged in to it, and his department, as suggestions. */
	@Test
	public void autoAssignSuggestsTheLastLoggedInUser() throws Exception
	{
		// The NOT EXISTS guard inserts the workstation entity only when no test or seed has added
		// it yet, so the same API_NAME never appears twice.
		CoreDB.update("INSERT INTO EntityDefinition (API_NAME, API_PLURAL_NAME, DISPLAY_NAME) SELECT 'asset_workstation', 'asset_workstations', 'Workstation'"
				+ " WHERE NOT EXISTS (SELECT 1 FROM EntityDefinition WHERE API_NAME = 'asset_workstation')");
		Long ws = CoreDB.insert("INSERT INTO Resources (RESOURCENAME, RESOURCESTATEID, ENTITY_ID) SELECT 'aa-ws', 1, ENTITY_ID FROM EntityDefinition WHERE API_NAME = 'asset_workstation' RETURNING RESOURCEID");
		CoreDB.update("INSERT INTO SystemInfo (WORKSTATIONID, WORKSTATIONNAME, LOGGEDUSER) VALUES (?, 'aa-ws', 'administrator')", ws);
		String page = get("/listview/AutoAssignListView");
		// The expected row shows, in order: the workstation name, the LOGGEDUSER from SystemInfo,
		// the suggested user, and a department cell whose div id carries the resource id.
		assertTrue(page, page.contains("<tr><td>aa-ws</td><td>administrator</td><td>administrator</td><td><div id=\"userDept_" + ws + "\">Administration</div></td></tr>"));
	}
}
