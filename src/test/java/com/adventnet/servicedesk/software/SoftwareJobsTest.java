/*
 * Checks licence agreements, software metering and the licence CSV reader against a running
 * program and its database. Each test seeds rows with plain JDBC through sql, id and value, then
 * calls the program's agreement factory, task engine or reader, and reads the stored rows back
 * with value. Every helper call opens its own connection in JDBC's default auto-commit mode, so a
 * seeded row is committed before the program reads it. startProgram must run first: the database
 * URL in db.url and the task engine used by runTask both belong to the started program.
 */
package com.adventnet.servicedesk.software;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adventnet.servicedesk.software.core.LicenseAgreementFactory;
import com.adventnet.servicedesk.software.form.LicenseAgreementForm;
import com.adventnet.servicedesk.software.util.LicenseExpiryNotification;
import com.adventnet.servicedesk.test.SDTestServer;
import com.adventnet.servicedesk.util.CSVReader;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.framework.dto.DataTransferObject;

import java.io.EOFException;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/** Licence agreements and their expiry, software metering and the licence CSV, each through the program's own code. */
public class SoftwareJobsTest
{
	/**
	 * Milliseconds in one day, used to place metering periods relative to the current time.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	@BeforeClass
	public static void startProgram() throws Exception
	{
		// Runs once before all tests of the class; every test needs the program and its database
		// up.
		SDTestServer.start();
	}

	@Test
	public void agreementTakesItsLicencesAndGivesThemItsDates() throws Exception
	{
		// The licence is first a Resources row; its generated RESOURCEID is then reused as the
		// SoftwareLicenses key.
		long licence = id("INSERT INTO Resources (RESOURCENAME) VALUES ('agreement licence') RETURNING RESOURCEID");
		sql("INSERT INTO SoftwareLicenses (RESOURCEID) VALUES (?)", licence);
		LicenseAgreementForm form = agreement("LA-100", "2020-01-15", "2020-12-31");
		// The licence is linked to the agreement through the form, so adding the agreement also
		// writes the LAAssociation row checked below.
		form.setSearchedLicenseId(new Long[] { licence });
		DataTransferObject result = new LicenseAgreementFactory().addLicenseAgreement(form);
		assertEquals(Integer.valueOf(200), result.statusCode);
		long agreementId = (Long) result.getDataObject().getFirstRow("LicenseAgreement").get("AGREEMENTID");
		// The expiry 2020-12-31 is already past when the agreement is added, so the stored status
		// is Expired from the start.
		assertEquals("Expired", value("SELECT s.STATUSNAME FROM LicenseAgreement a JOIN AgreementStatus s ON s.STATUSID = a.STATUSID WHERE a.AGREEMENTID = ?", agreementId));
		assertEquals(String.valueOf(licence), value("SELECT LICENSEID FROM LAAssociation WHERE AGREEMENTID = ?", agreementId));
		// Dates are stored as epoch milliseconds; dividing by 1000 gives the seconds that
		// to_timestamp expects, so both dates can be compared as text in one string.
		assertEquals("2020-01-15 2020-12-31", value("SELECT to_char(to_timestamp(ACQUISITIONDATE / 1000), 'YYYY-MM-DD') || ' ' || to_char(to_timestamp(EXPIRYDATE / 1000), 'YYYY-MM-DD') FROM Resources WHERE RESOURCEID = ?", licence));
		// The agreement list shows an expired agreement's days in red.
		String page = SDTestServer.request("GET", "/listview/LicenseAgreementListView", null, null)[1];
		assertTrue(page, page.contains("<tr><td>LA-100</td><td>31/12/2020</td><td><span style='color: rgb(255, 0, 0);' >"));
		// The call returns how many licences it marked; with the one id given, 1.
		assertEquals(1, LicenseExpiryNotification.getInstance().markExpiredLicenses(Collections.singletonList(licence)));
		assertEquals("Expired", value("SELECT s.STATUSNAME FROM SoftwareLicenses sl JOIN LicenseStatus s ON s.STATUSID = sl.STATUSID WHERE sl.RESOURCEID = ?", licence));
	}

	@Test
	public void agreementNumberIsUsedOnceAndRecipientsNeedAFutureExpiry() throws Exception
	{
		// An expiry far in the future keeps the agreement Active, which the recipient list needs
		// to be stored.
		LicenseAgreementForm form = agreement("LA-200", "2024-01-01", "2999-06-30");
		form.setNotifyUsersList(new Long[] { 1L });
		form.setNotifyBefore(7L);
		DataTransferObject first = new LicenseAgreementFactory().addLicenseAgreement(form);
		assertEquals(Integer.valueOf(200), first.statusCode);
		long agreementId = (Long) first.getDataObject().getFirstRow("LicenseAgreement").get("AGREEMENTID");
		// The three joined values are the status, the notify-before days (7) and the one
		// recipient's user id (1), checked as one string.
		assertEquals("Active 7 1", value("SELECT s.STATUSNAME || ' ' || a.NOTIFYBEFORE || ' ' || n.USERID FROM LicenseAgreement a JOIN AgreementStatus s ON s.STATUSID = a.STATUSID"
			+ " JOIN EscalateToN n ON n.ESCALATETOID = a.NOTIFYTOID WHERE a.AGREEMENTID = ?", agreementId));
		// A second agreement whose number differs only in letter case is refused with status 1021
		// instead of 200, so the number check ignores case.
		assertEquals(Integer.valueOf(1021), new LicenseAgreementFactory().addLicenseAgreement(agreement("la-200", null, null)).statusCode);

		// The same form is reused with the new id, so the update keeps the number LA-200 and is
		// not refused as a duplicate of itself.
		form.setAgreementId(agreementId);
		form.setExpiryDate("2021-01-31");
		assertEquals(Integer.valueOf(200), new LicenseAgreementFactory().updateLicenseAgreement(form).statusCode);
		// Moving the expiry into the past drops the recipient link, so the join finds no row and
		// value returns null.
		assertNull(value("SELECT NOTIFYTOID FROM LicenseAgreement a JOIN EscalateToN n ON n.ESCALATETOID = a.NOTIFYTOID WHERE a.AGREEMENTID = ?", agreementId));
		assertEquals("Expired", value("SELECT s.STATUSNAME FROM LicenseAgreement a JOIN AgreementStatus s ON s.STATUSID = a.STATUSID WHERE a.AGREEMENTID = ?", agreementId));
	}

	@Test
	public void meteringClassifiesInstallationsByRunCountAndRunTime() throws Exception
	{
		long software = id("INSERT INTO SoftwareList (SOFTWARENAME) VALUES ('Metered editor') RETURNING SOFTWAREID");
		long workstation = id("INSERT INTO Resources (RESOURCENAME, RESOURCESTATEID) VALUES ('metered ws', 1) RETURNING RESOURCEID");
		sql("INSERT INTO SystemInfo (WORKSTATIONID, WORKSTATIONNAME) VALUES (?, 'metered ws')", workstation);
		// Two installations of the same title on the same workstation, told apart only by their
		// usage rows below.
		long busy = id("INSERT INTO SoftwareInfo (SOFTWAREID, WORKSTATIONID) VALUES (?, ?) RETURNING SOFTWAREINFOID", software, workstation);
		long idle = id("INSERT INTO SoftwareInfo (SOFTWAREID, WORKSTATIONID) VALUES (?, ?) RETURNING SOFTWAREINFOID", software, workstation);
		// Both metering periods begin 89 days back and end now.
		long start = System.currentTimeMillis() - 89 * DAY;
		// Default configuration: at least 30 runs or 36000 s is frequent, at most 5 runs or 3600 s is rare.
		sql("INSERT INTO SWMeteringData (SOFTWAREINFOID, RUNCOUNT, RUNTIME, STARTUSEDTIME, LASTUSED) VALUES (?, 40, 7200, ?, ?), (?, 2, 600, ?, ?)",
			busy, start, System.currentTimeMillis(), idle, start, System.currentTimeMillis());
		// A suite installed there takes its usage from its members on the same workstation.
		long suite = id("INSERT INTO SoftwareList (SOFTWARENAME) VALUES ('Metered suite') RETURNING SOFTWAREID");
		long suiteInstall = id("INSERT INTO SoftwareInfo (SOFTWAREID, WORKSTATIONID) VALUES (?, ?) RETURNING SOFTWAREINFOID", suite, workstation);
		sql("INSERT INTO SuiteSoftwares (SUITESOFTWAREID, SOFTWAREID) VALUES (?, ?)", suite, software);
		// The task runs on the program's engine; runTask waits for its result before the rows are
		// read.
		runTask("SoftwareMeteringTask");
		// The suite's run count is the sum of its member's installations on that workstation, 40 +
		// 2 = 42.
		assertEquals("Occasionally 42", value("SELECT t.TYPENAME || ' ' || u.OVERALLRUNCOUNT FROM SWUsageInfo u JOIN SWUsageTypes t ON t.TYPEID = u.SOFTWAREUSAGETYPEID WHERE u.SOFTWAREINFOID = ?", suiteInstall));
		assertEquals("Frequently 40", value("SELECT t.TYPENAME || ' ' || u.OVERALLRUNCOUNT FROM SWUsageInfo u JOIN SWUsageTypes t ON t.TYPEID = u.SOFTWAREUSAGETYPEID WHERE u.SOFTWAREINFOID = ?", busy));
		assertEquals("Rarely", value("SELECT t.TYPENAME FROM SWUsageInfo u JOIN SWUsageTypes t ON t.TYPEID = u.SOFTWAREUSAGETYPEID WHERE u.SOFTWAREINFOID = ?", idle));

		// The next run covers the workstations scanned since: here a program of one, found among many metered
		// programs of a workstation not scanned again.
		long unscanned = id("INSERT INTO Resources (RESOURCENAME, RESOURCESTATEID) VALUES ('unscanned ws', 1) RETURNING RESOURCEID");
		long rescanned = id("INSERT INTO Resources (RESOURCENAME, RESOURCESTATEID) VALUES ('rescanned ws', 1) RETURNING RESOURCEID");
		sql("INSERT INTO SystemInfo (WORKSTATIONID) VALUES (?), (?)", unscanned, rescanned);
		// One thousand titles named 'Metered tool 1' to 'Metered tool 1000'.
		sql("INSERT INTO SoftwareList (SOFTWARENAME) SELECT 'Metered tool ' || g FROM generate_series(1, 1000) g");
		// Only 'Metered tool 1000' is installed on the rescanned workstation; the other 999 go to
		// the unscanned one.
		sql("INSERT INTO SoftwareInfo (SOFTWAREID, WORKSTATIONID) SELECT SOFTWAREID, CASE SOFTWARENAME WHEN 'Metered tool 1000' THEN ? ELSE ? END FROM SoftwareList"
			+ " WHERE SOFTWARENAME LIKE 'Metered tool %'", rescanned, unscanned);
		sql("INSERT INTO SWMeteringData (SOFTWAREINFOID, RUNCOUNT, RUNTIME, STARTUSEDTIME, LASTUSED) SELECT SOFTWAREINFOID, 40, 7200, ?, ? FROM SoftwareInfo WHERE WORKSTATIONID IN (?, ?)",
			start, System.currentTimeMillis(), unscanned, rescanned);
		// A successful audit recorded now, linked through LastAuditInfo, is what marks the
		// rescanned workstation as scanned since the last run.
		long audit = id("INSERT INTO AssetHistory (RESOURCEID, OPERATIONTIME) VALUES (?, ?) RETURNING HISTORYID", rescanned, System.currentTimeMillis());
		sql("INSERT INTO LastAuditInfo (WORKSTATIONID, LAST_SUCCESS_AUDITID) VALUES (?, ?)", rescanned, audit);
		runTask("SoftwareMeteringTask");
		// The rescanned workstation has the single installation, so the query returns exactly one
		// usage row.
		assertEquals("Frequently", value("SELECT t.TYPENAME FROM SWUsageInfo u JOIN SWUsageTypes t ON t.TYPEID = u.SOFTWAREUSAGETYPEID JOIN SoftwareInfo i ON i.SOFTWAREINFOID = u.SOFTWAREINFOID"
			+ " WHERE i.WORKSTATIONID = ?", rescanned));
	}

	@Test
	public void licenceCsvRowsKeepQuotedCommasAndEndWithEOF() throws Exception
	{
		// Header row, then a row whose quoted fields hold a comma and doubled quotes, then a row
		// with only two of the three fields.
		CSVReader reader = new CSVReader(new StringReader("Key,Software,Count\n\"K-1,2\",\"Office \"\"Pro\"\"\",5\nK-3,Visio\n"));
		// Header names keep the file's column order.
		assertEquals("[Key, Software, Count]", reader.getCSVHeaders().keySet().toString());
		Map<String, String> row = reader.getNextRow();
		// Inside quotes the comma stays part of the value and each doubled quote becomes one
		// quote: "K-1,2" and Office "Pro".
		assertEquals("K-1,2|Office \"Pro\"|5", row.get("Key") + "|" + row.get("Software") + "|" + row.get("Count"));
		// The short row has no third field, so Count is absent and get returns null.
		assertNull(reader.getNextRow().get("Count"));
		try
		{
			// Past the last row the reader throws EOFException rather than returning null or an
			// empty map.
			reader.getNextRow();
			fail("no more rows");
		}
		catch (EOFException expected)
		{
		}
	}

	/**
	 * Builds an agreement form with only number and dates set; null dates are passed on unchanged,
	 * as the duplicate-number check uses.
	 */
	private static LicenseAgreementForm agreement(String number, String purchaseDate, String expiryDate)
	{
		LicenseAgreementForm form = new LicenseAgreementForm();
		form.setAgreementNumber(number);
		form.setPurchaseDate(purchaseDate);
		form.setExpiryDate(expiryDate);
		return form;
	}

	private static void runTask(String taskName) throws Exception
	{
		// The task is started by its class name, looked up from its configured name.
		String className = ResourcesUtil.getInstance().getTaskClassName(taskName);
		// The highest run id before the start, 0 on an empty table, so the poll below sees only
		// the run started here.
		String lastRun = value("SELECT COALESCE(MAX(RUN_ID), 0) FROM TaskEngine_Run");
		ResourcesUtil.getInstance().getTaskEngine().executeAsynchronously(className, 0L, null, null, -1, null, null);
		String status = null;
		// Polls every 100 ms for at most 600 rounds, about 60 seconds, stopping as soon as the run
		// ends either way.
		for (int i = 0; i < 600 && !"SUCCEEDED".equals(status) && !"FAILED".equals(status); i++)
		{
			Thread.sleep(100);
			// The first run of this class newer than lastRun; until its row exists the status
			// stays null.
			status = value("SELECT STATUS FROM TaskEngine_Run WHERE CLASS_NAME = ? AND RUN_ID > ? ORDER BY RUN_ID LIMIT 1", className, Long.valueOf(lastRun));
		}
		// A failed run, or one still unfinished after the last round, fails the test here.
		assertEquals("SUCCEEDED", status);
	}

	private static void sql(String statement, Object... params) throws SQLException
	{
		// Parameters are bound by position, 1-based, in the order given; each call uses a fresh
		// connection.
		try (Connection con = DriverManager.getConnection(System.getProperty("db.url"), "sdpadmin", "sdpadmin"); PreparedStatement ps = con.prepareStatement(statement))
		{
			for (int i = 0; i < params.length; i++)
			{
				ps.setObject(i + 1, params[i]);
			}
			ps.execute();
		}
	}

	private static long id(String statement, Object... params) throws SQLException
	{
		// Expects a one-column numeric result such as a RETURNING id; no row gives null, which
		// Long.parseLong rejects with NumberFormatException.
		return Long.parseLong(value(statement, params));
	}

	private static String value(String query, Object... params) throws SQLException
	{
		try (Connection con = DriverManager.getConnection(System.getProperty("db.url"), "sdpadmin", "sdpadmin"); PreparedStatement ps = con.prepareStatement(query))
		{
			for (int i = 0; i < params.length; i++)
			{
				ps.setObject(i + 1, params[i]);
			}
			try (ResultSet rs = ps.executeQuery())
			{
				// Only the first column of the first row is read, as text; further rows are
				// ignored and an empty result gives null.
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}
}
