/*
 * Runs AssetSelectQueryUtil's network-device query against the live database through
 * DataAccessUtil after seeding the rows it must find: once with an id and a CI type, once with a
 * name and an id.
 */
package com.adventnet.servicedesk.asset.util;

import static org.junit.Assert.assertEquals;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.test.SDTestServer;
import com.adventnet.servicedesk.utils.CoreDB;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import org.junit.BeforeClass;
import org.junit.Test;

/** The asset queries of AssetSelectQueryUtil, run on the program's database. */
public class AssetSelectQueryUtilTest
{
	@BeforeClass
	public static void startProgram() throws Exception
	{
		SDTestServer.start();
	}

	@Test
	public void networkDeviceQueryGivesTheDeviceWithItsCI() throws Exception
	{
		long ciType = CoreDB.longValue("SELECT ENTITY_ID FROM EntityDefinition WHERE API_NAME = 'cm_base'");
		long ci = CoreDB.insert("INSERT INTO CI (CINAME, ENTITY_ID) VALUES ('core switch', ?) RETURNING CIID", ciType);
		long device = CoreDB.insert("INSERT INTO Resources (RESOURCENAME, CIID) VALUES ('core switch', ?) RETURNING RESOURCEID", ci);
		// The name is null here, so the device id and CI type alone pick the row, and the result
		// must carry the joined CI.
		DataObject result = DataAccessUtil.getInstance().get(AssetSelectQueryUtil.getInstance().getNetworkDevicesSelectQuery(null, device, ciType));
		assertEquals("core switch", result.getFirstRow("CI").get("CINAME"));
	}

	@Test
	public void networkDeviceQueryByIdAndNameKeepsTheId() throws Exception
	{
		long device = CoreDB.insert("INSERT INTO Resources (RESOURCENAME) VALUES ('edge router') RETURNING RESOURCEID");
		// A second resource with the same name makes the id matter: one Resources row back means
		// the id narrows the name match.
		CoreDB.insert("INSERT INTO Resources (RESOURCENAME) VALUES ('edge router') RETURNING RESOURCEID");
		DataObject result = DataAccessUtil.getInstance().get(AssetSelectQueryUtil.getInstance().getNetworkDevicesSelectQuery("edge router", device, null));
		assertEquals(1, result.size("Resources"));
	}
}
