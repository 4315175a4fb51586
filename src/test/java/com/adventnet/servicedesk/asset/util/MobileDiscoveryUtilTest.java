package com.adventnet.servicedesk.asset.util;

import static org.junit.Assert.assertEquals;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.test.SDTestServer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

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
		long ci = id("INSERT INTO CI (CINAME, SITEID) VALUES ('scanned phone', 5) RETURNING CIID");
		long device = id("INSERT INTO Resources (RESOURCENAME, CIID) VALUES ('scanned phone', ?) RETURNING RESOURCEID", ci);
		long osType = id("SELECT OSTYPEID FROM MobileOSType WHERE OS = 'android'");
		sql("INSERT INTO MobileDevices (RESOURCEID, UDID, OSTYPEID) VALUES (?, 'phone-udid', ?)", device, osType);
		DataObject result = MobileDiscoveryUtil.getInstance().getMobileDeviceDetails(device);
		assertEquals("phone-udid", result.getFirstRow("MobileDevices").get("UDID"));
		assertEquals(5L, ((Number) result.getFirstRow("CI").get("SITEID")).longValue());
		assertEquals("android", result.getFirstRow("MobileOSType").get("OS"));
	}

	private static void sql(String statement, Object... params) throws SQLException
	{
		try (Connection con = DriverManager.getConnection(System.getProperty("db.url"), "sdpadmin", "sdpadmin"); PreparedStatement ps = con.prepareStatement(statement))
		{
			for (int i = 0; i < params.length; i++)
			{
				ps.setObject(i + 1, params[i]);
			}
			ps.execute();
		}
	}

	private static long id(String query, Object... params) throws SQLException
	{
		try (Connection con = DriverManager.getConnection(System.getProperty("db.url"), "sdpadmin", "sdpadmin"); PreparedStatement ps = con.prepareStatement(query))
		{
			for (int i = 0; i < params.length; i++)
			{
				ps.setObject(i + 1, params[i]);
			}
			try (ResultSet rs = ps.executeQuery())
			{
				rs.next();
				return rs.getLong(1);
			}
		}
	}
}
