/*
 * Checks the asset list's delete end to end: the test seeds a parent and a child resource, links
 * them, posts the delete as the administrator, then reads the database to confirm the parent is
 * gone and the child changed state with a history note.
 */
package com.adventnet.servicedesk.asset.action;

import static org.junit.Assert.assertEquals;

import com.adventnet.servicedesk.test.SDTestServer;
import com.adventnet.servicedesk.utils.CoreDB;

import org.junit.BeforeClass;
import org.junit.Test;

/** The buttons of the asset list, as the administrator uses them. */
public class AssetListViewActionTest
{
	/**
	 * Runs once before the test so the server and its database are up for both the CoreDB calls
	 * and the HTTP request.
	 */
	@BeforeClass
	public static void startProgram() throws Exception
	{
		SDTestServer.start();
	}

	/** Deleting an asset moves the resources associated with it to the In Store state, with a note why. */
	@Test
	public void deletingAnAssetMovesItsAssociatedResourcesInStore() throws Exception
	{
		Long inUse = CoreDB.longValue("SELECT RESOURCESTATEID FROM ResourceState WHERE STATEDESC = 'In Use'");
		Long inStore = CoreDB.longValue("SELECT RESOURCESTATEID FROM ResourceState WHERE STATEDESC = 'In Store'");
		// Both resources start In Use, so a later In Store state can only come from the delete.
		Long parent = CoreDB.insert("INSERT INTO Resources (RESOURCENAME, RESOURCESTATEID) VALUES ('del-parent', ?) RETURNING RESOURCEID", inUse);
		Long child = CoreDB.insert("INSERT INTO Resources (RESOURCENAME, RESOURCESTATEID) VALUES ('del-child', ?) RETURNING RESOURCEID", inUse);
		CoreDB.update("INSERT INTO ResourceAssociation (RESOURCEID, ASSTTORESOURCEID) VALUES (?, ?)", child, parent);

		SDTestServer.signIn("administrator");
		// The form sends the delete button and the parent's id as the checked box; the answer
		// holds the status in slot 0 and the body in slot 1, which is shown if the status check
		// fails.
		String[] r = SDTestServer.request("POST", "/AssetListView.do", "delete=Delete&checkbox=" + parent, "application/x-www-form-urlencoded");
		assertEquals(r[1], "200", r[0]);
		assertEquals(0L, (long) CoreDB.longValue("SELECT COUNT(*) FROM Resources WHERE RESOURCEID = ?", parent));
		assertEquals(inStore, CoreDB.longValue("SELECT RESOURCESTATEID FROM Resources WHERE RESOURCEID = ?", child));
		assertEquals("After deleting main asset the associated resources are moved to In Store state.",
				CoreDB.value("SELECT COMMENTS FROM ResourceStateHistory WHERE RESOURCEID = ? AND RESOURCESTATEID = ?", child, inStore));
	}
}
