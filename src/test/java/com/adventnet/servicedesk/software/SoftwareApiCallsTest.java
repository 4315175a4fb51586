package com.adventnet.servicedesk.software;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adventnet.servicedesk.software.util.CalculateCompliance;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.adventnet.servicedesk.test.SDTestServer;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.utils.SoftwareAPIUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.json.JSONException;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The software jobs that write through the v3 API in-process: the suite scan rule of the compliance
 * run (it adds the suite's installation on each workstation where enough of its members are
 * installed) and the software reconcile that moves the attachments of a software. The licence
 * stand-in refuses every write of an expired portal; the tests go behind that refusal as the
 * product's own org-admin operations do.
 */
public class SoftwareApiCallsTest
{
	private static int names;

	@BeforeClass
	public static void startProgram() throws Exception
	{
		SDTestServer.start();
		MDHThreadLocal.setUserId(1L);
		MDHThreadLocal.setHelpdeskId(1L);
	}

	@After
	public void licenceRefusesAgain()
	{
		MDHThreadLocal.setOrgAdminOperation(false);
	}

	@Test
	public void suiteScanRuleAddsTheSuiteWhereItsMembersAreInstalled() throws Exception
	{
		long suite = software();
		long word = software();
		long excel = software();
		sql("INSERT INTO SuiteSoftwares (SUITESOFTWAREID, SOFTWAREID) VALUES (?, ?), (?, ?)", suite, word, suite, excel);
		sql("INSERT INTO SuiteScanRule (SOFTWAREID, RULEVALUE) VALUES (?, 2)", suite);
		long both = workstation();
		long one = workstation();
		install(word, both);
		install(excel, both);
		install(word, one);
		MDHThreadLocal.setOrgAdminOperation(true);
		new CalculateCompliance().calculate(new Long[] { suite, word, excel });
		assertEquals(String.valueOf(both), value("SELECT string_agg(WORKSTATIONID::text, ',') FROM SoftwareInfo WHERE SOFTWAREID = ?", suite));
		assertEquals("true", value("SELECT bool_and(ISSUITEINSTALLATION)::text FROM SoftwareInfo WHERE WORKSTATIONID = ? AND SOFTWAREID <> ?", both, suite));
		assertEquals("false", value("SELECT ISSUITEINSTALLATION::text FROM SoftwareInfo WHERE WORKSTATIONID = ?", one));
	}

	@Test
	public void reconcileMovesTheChildsAttachmentsToTheParent() throws Exception
	{
		long parent = software();
		long child = software();
		sameMaker(parent, child);
		long own = attachment(parent);
		long moved = attachment(child);
		MDHThreadLocal.setOrgAdminOperation(true);
		assertTrue(SoftwareUtil.getInstance().softwaresReconcile(parent, child));
		assertEquals(parent + "," + parent, value("SELECT string_agg(SOFTWAREID::text, ',') FROM SoftwareAttachments WHERE ATTACHMENTID IN (?, ?)", own, moved));
		assertNull(value("SELECT SOFTWARENAME FROM SoftwareList WHERE SOFTWAREID = ?", child));
	}

	/** The software kept and the one merged into it may hold 50 attachments together: 45 and 6 are refused. */
	@Test
	public void reconcileRefusesMoreThanFiftyAttachments() throws Exception
	{
		long parent = software();
		long child = software();
		sameMaker(parent, child);
		for (int i = 0; i < 51; i++)
		{
			attachment(i < 45 ? parent : child);
		}
		MDHThreadLocal.setOrgAdminOperation(true);
		try
		{
			SoftwareUtil.getInstance().softwaresReconcile(parent, child);
			fail("refused");
		}
		catch (Exception e)
		{
			assertEquals(new SDResourceBundle(1L).getString("sdp.software.attachment.limit"), e.getMessage());
		}
		assertEquals("6", value("SELECT COUNT(*) FROM SoftwareAttachments WHERE SOFTWAREID = ?", child));
	}

	/** A refused write reaches the caller as the API's message, for one record and for a bulk operation of one id. */
	@Test
	public void refusedWritesGiveTheApiMessage() throws Exception
	{
		long sw = software();
		long ws = workstation();
		for (int i = 0; i < 2; i++)
		{
			try
			{
				if (i == 0)
				{
					SoftwareAPIUtil.getInstance().addSoftwareInstallations(sw, new Long[] { ws });
				}
				else
				{
					SoftwareAPIUtil.getInstance().calculateSoftwareCompliance(new Long[] { sw });
				}
				fail("refused");
			}
			catch (Exception e)
			{
				assertFalse(e.toString(), e instanceof JSONException);
				assertEquals(new SDPAPIException("sdp.api.retiredportal", 4002).getMessage(), e.getMessage());
			}
		}
	}

	private static long software() throws SQLException
	{
		return id("INSERT INTO SoftwareList (SOFTWARENAME, SOFTWARETYPEID) SELECT ?, SOFTWARETYPEID FROM SoftwareType WHERE SOFTWARETYPE = 'Managed' RETURNING SOFTWAREID",
			"Api calls test " + ++names);
	}

	/** The reconcile takes only software of one manufacturer. */
	private static void sameMaker(long parent, long child) throws SQLException
	{
		long maker = id("INSERT INTO SoftwareManufacturer (NAME) VALUES (?) RETURNING SWMANUFACTURERID", "Api calls maker " + ++names);
		sql("UPDATE SoftwareList SET SWMANUFACTURERID = ? WHERE SOFTWAREID IN (?, ?)", maker, parent, child);
	}

	private static long attachment(long softwareId) throws SQLException
	{
		long id = id("INSERT INTO SDeskAttachment (ATTACHMENTNAME, ATTACHMENTSIZE) VALUES ('notes.txt', 5) RETURNING ATTACHMENTID");
		sql("INSERT INTO SoftwareAttachments (ATTACHMENTID, SOFTWAREID) VALUES (?, ?)", id, softwareId);
		return id;
	}

	private static long workstation() throws SQLException
	{
		long id = id("INSERT INTO Resources (RESOURCENAME, RESOURCESTATEID, SITEID) VALUES (?, 1, 2) RETURNING RESOURCEID", "apiws" + ++names);
		sql("INSERT INTO SystemInfo (WORKSTATIONID, WORKSTATIONNAME) VALUES (?, ?)", id, "apiws" + names);
		return id;
	}

	private static void install(long softwareId, long workstationId) throws SQLException
	{
		sql("INSERT INTO SoftwareInfo (SOFTWAREID, WORKSTATIONID, ISSUITEINSTALLATION) VALUES (?, ?, FALSE)", softwareId, workstationId);
	}

	private static void sql(String statement, Object... params) throws SQLException
	{
		try (Connection con = connect(); PreparedStatement ps = prepare(con, statement, params))
		{
			ps.execute();
		}
	}

	private static long id(String statement, Object... params) throws SQLException
	{
		return Long.parseLong(value(statement, params));
	}

	private static String value(String query, Object... params) throws SQLException
	{
		try (Connection con = connect(); PreparedStatement ps = prepare(con, query, params); ResultSet rs = ps.executeQuery())
		{
			return rs.next() ? rs.getString(1) : null;
		}
	}

	private static Connection connect() throws SQLException
	{
		return DriverManager.getConnection(System.getProperty("db.url"), "sdpadmin", "sdpadmin");
	}

	private static PreparedStatement prepare(Connection con, String statement, Object... params) throws SQLException
	{
		PreparedStatement ps = con.prepareStatement(statement);
		for (int i = 0; i < params.length; i++)
		{
			ps.setObject(i + 1, params[i]);
		}
		return ps;
	}
}
