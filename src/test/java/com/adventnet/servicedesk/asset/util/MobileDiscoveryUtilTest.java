/*
 * Seeds a CI, a resource and a MobileDevices row linked to the android OS type, then checks that
 * MobileDiscoveryUtil returns all of them in one DataObject.
 */
package com.adventnet.servicedesk.asset.util;

import static org.junit.Assert.assertEquals;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.test.SDTestServer;
import com.adventnet.servicedesk.utils.CoreDB;

import org.junit.BeforeClass;
import org.junit.Test;

/** Reading a scanned mobile device back from the program's database. */
public class MobileDiscoveryUtilTest
{
	@BeforeClass
	public static void startProgram() throws Exception
	{
		SDTestServer.start();
	}

	@Test
	public void deviceDetailsGiveItsCIAndOSType() throws Exception
	{
		// The CI carries SITEID 5 so the check below can tell that the CI row itself was read, not
		// only the device row.
		long ci = CoreDB.insert("INSERT INTO CI (CINAME, SITEID) VALUES ('scanned phone', 5) RETURNING CIID");
		long device = CoreDB.insert("INSERT INTO Resources (RESOURCENAME, CIID) VALUES ('scanned phone', ?) RETURNING RESOURCEID", ci);
		long osType = CoreDB.longValue("SELECT OSTYPEID FROM MobileOSType WHERE OS = 'android'");
		CoreDB.update("INSERT INTO MobileDevices (RESOURCEID, UDID, OSTYPEID) VALUES (?, 'phone-udid', ?)", device, osType);
		// The result holds rows of three tables, each read with getFirstRow.
		DataObject result = MobileDiscoveryUtil.getInstance().getMobileDeviceDetails(device);
		assertEquals("phone-udid", result.getFirstRow("MobileDevices").get("UDID"));
		assertEquals(5L, ((Number) result.getFirstRow("CI").get("SITEID")).longValue());
		assertEquals("android", result.getFirstRow("MobileOSType").get("OS"));
	}
}
