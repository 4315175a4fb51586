package com.adventnet.servicedesk.software.repository;

import static org.junit.Assert.assertEquals;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.test.SDTestServer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.BeforeClass;
import org.junit.Test;

/** The software repository's queries, run on the program's database. */
public class SoftwareRepositoryTest
{
	@BeforeClass
	public static void startProgram() throws Exception
	{
		SDTestServer.start();
	}

	@Test
	public void installationDetailsGiveTheWorkstationsCIAndSite() throws Exception
	{
		long ci = id("INSERT INTO CI (CINAME, SITEID) VALUES ('installed ws', 4) RETURNING CIID");
		long workstation = id("INSERT INTO Resources (RESOURCENAME, CIID) VALUES ('installed ws', ?) RETURNING RESOURCEID", ci);
		sql("INSERT INTO SystemInfo (WORKSTATIONID, WORKSTATIONNAME) VALUES (?, 'installed ws')", workstation);
		long software = id("INSERT INTO SoftwareList (SOFTWARENAME, SOFTWARETYPEID) VALUES ('Installed editor', 1) RETURNING SOFTWAREID");
		sql("INSERT INTO SoftwareInfo (SOFTWAREID, WORKSTATIONID) VALUES (?, ?)", software, workstation);
		// Type 2 (Prohibited) is excluded; the software is type 1.
		DataObject result = new SoftwareRepository().getSoftwareInstallationDetails(new Long[] { software }, 2L);
		assertEquals("installed ws", result.getFirstRow("Resources").get("RESOURCENAME"));
		Row ciRow = result.getFirstRow("CI");
		assertEquals(ci + " 4", ciRow.get("CIID") + " " + ciRow.get("SITEID"));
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
