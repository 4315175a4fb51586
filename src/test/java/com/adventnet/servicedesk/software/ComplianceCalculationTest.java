/*
 * Builds software, workstations, installations and licences with plain SQL over JDBC, sometimes
 * adds licences through the licence factory, runs ComplianceCalculationTask through the task
 * engine, and compares the stored compliance figures. figures joins installed, purchased,
 * allocated, available and compliance type into one string, such as "2 1 1 0 Under Licensed". The
 * licence type and option are created once before all tests. The names counter makes every
 * software and workstation name unique, so tests can share one database in any order.
 * runCompliance sets the full-recalculation flag before the run, while runComplianceTask runs the
 * task as its schedule does and waits for it.
 */
package com.adventnet.servicedesk.software;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.software.form.AllocateSWLicenseForm;
import com.adventnet.servicedesk.software.form.SoftwareLicenseForm;
import com.adventnet.servicedesk.test.SDTestServer;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.framework.dto.DataTransferObject;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Software licences (added, upgraded, renewed, allocated) and the compliance that the scheduled
 * ComplianceCalculationTask computes from them: installations, purchased and allocated licences per
 * software, and the compliance type that follows.
 */
public class ComplianceCalculationTest
{
	/**
	 * Created once in startProgram and used by every licence written through licence and
	 * licenceForm.
	 */
	private static long licenseType;
	private static long licenseOption;
	/**
	 * Counter shared by software and workstation names; it only grows, so no two rows get the same
	 * name.
	 */
	private static int names;

	@BeforeClass
	public static void startProgram() throws Exception
	{
		SDTestServer.start();
		licenseType = id("INSERT INTO SoftwareLicenseTypes (LICENSETYPE, DISPLAYNAME, TRACKBYID, INSTALLATIONTYPEID) VALUES ('Test Volume', 'Test Volume', 1, 2) RETURNING LICENSETYPEID");
		// The single option of the test licence type, which licenceForm needs next to the type.
		licenseOption = id("INSERT INTO SoftwareLicenseOptions (LICENSETYPEID, OPTIONNAME) VALUES (?, 'Others') RETURNING LICENSEOPTIONID", licenseType);
	}

	@Test
	public void installationsBeyondAllocatedLicencesAreUnderLicensed() throws Exception
	{
		long sw = software("Managed");
		long licence = licence(sw, 1L, false, false, "Active");
		allocate(install(sw, workstation(1)), licence);
		install(sw, workstation(1));
		runCompliance();
		// Two installations in use, one licence of one seat, allocated once: 1 purchased - 1
		// allocated = 0 available, and 2 installations above 1 allocated make it Under Licensed.
		assertEquals("2 1 1 0 Under Licensed", figures(sw));
		// The per-site row of site 2, where the helper puts every workstation, carries the same
		// installed and allocated counts.
		assertEquals("2 1 Under Licensed", value("SELECT b.INSTALLED || ' ' || b.ALLOCATED || ' ' || t.COMPLIANCETYPE FROM SWComplianceBySite b"
			+ " JOIN SWComplianceType t ON t.SWCOMPLIANCETYPEID = b.SWCOMPLIANCETYPEID WHERE b.SOFTWAREID = ? AND b.SITEID = 2", sw));
	}

	@Test
	public void licencesLeftOverAreOverLicensedAndDisposedOnesDoNotCount() throws Exception
	{
		long sw = software("Managed");
		allocate(install(sw, workstation(1)), licence(sw, 5L, false, false, "Active"));
		// The disposed licence of 3 must not add to the purchased count, which stays 5.
		licence(sw, 3L, false, false, "Disposed");
		// An installation on a workstation in state 5 is not counted: installed stays 1, and
		// available = 5 - 1 = 4.
		install(sw, workstation(5));
		runCompliance();
		assertEquals("1 5 1 4 Over Licensed", figures(sw));
	}

	@Test
	public void allocatedOrUnlimitedLicencesAreCompliant() throws Exception
	{
		long allocated = software("Managed");
		long licence = licence(allocated, 2L, false, false, "Active");
		allocate(install(allocated, workstation(1)), licence);
		allocate(install(allocated, workstation(1)), licence);
		long unlimited = software("Managed");
		licence(unlimited, null, false, false, "Active");
		install(unlimited, workstation(1));
		runCompliance();
		assertEquals("2 2 2 0 Compliant", figures(allocated));
		// A licence with no count gives purchased -1 and makes the software Compliant without any
		// allocation.
		assertEquals("1 -1 0 0 Compliant", figures(unlimited));
	}

	@Test
	public void upgradeLicenceCountsForTheNewVersionOnly() throws Exception
	{
		long oldVersion = software("Managed");
		long newVersion = software("Managed");
		long base = licence(oldVersion, 1L, false, false, "Active");
		allocate(install(oldVersion, workstation(1)), base);
		// the upgrade added as the licence page adds it, which leaves its base active and allocated
		SoftwareLicenseForm upgrade = licenceForm(newVersion, 1L, "CC-UP-KEY");
		upgrade.setLicensedSoftware(oldVersion);
		upgrade.setAlreadyPurchasedLicense(base);
		// The form comes back with the new licence id set, which the allocation below reads.
		assertEquals(Integer.valueOf(200), factory("addOtherSoftwareLicense", upgrade).statusCode);
		allocate(install(newVersion, workstation(1)), upgrade.getLicenseID());
		runCompliance();
		// The base licence stays active and allocated, so the old version still counts 1 purchased
		// and 1 allocated.
		assertEquals("1 1 1 0 Compliant", figures(oldVersion));
		assertEquals("1 1 1 0 Compliant", figures(newVersion));
	}

	@Test
	public void downgradeLicenceCoversTheOlderVersionOutOfTheBaseLicence() throws Exception
	{
		long oldVersion = software("Managed");
		long newVersion = software("Managed");
		long base = licence(newVersion, 2L, false, false, "Active");
		long downgrade = licence(oldVersion, 2L, false, true, "Active");
		// Ties the downgrade licence of the old version to its base licence of the new version.
		sql("INSERT INTO DowngradeLicenses (BASELICENSEID, DOWNGRADEDLICENSEID, DOWNGRADEDFROM, DOWNGRADEDTO) VALUES (?, ?, ?, ?)", base, downgrade, newVersion, oldVersion);
		allocate(install(oldVersion, workstation(1)), downgrade);
		allocate(install(newVersion, workstation(1)), base);
		install(newVersion, workstation(1));
		runCompliance();
		// The downgrade licence adds no purchases to the old version (purchased 0), yet its
		// allocation counts, so the version is Compliant.
		assertEquals("1 0 1 0 Compliant", figures(oldVersion));
		assertEquals("1", value("SELECT ALLOCATEDTODOWNGRADESW FROM SWComplianceDetails WHERE SOFTWAREID = ?", newVersion));
		// New version: 2 purchased - 1 allocated - 1 allocated to the downgrade software = 0
		// available, and 2 installations above 1 allocated make it Under Licensed.
		assertEquals("2 2 1 0 Under Licensed", figures(newVersion));
	}

	/**
	 * A member installed as part of its suite counts for the suite, whose licence covers it, and not
	 * for the member. (The suite scan rule that marks such installations adds the suite's own
	 * installation through the v3 API, which refuses writes while the licence counts as expired.)
	 */
	@Test
	public void suiteInstallationsCountForTheSuiteNotItsMember() throws Exception
	{
		long suite = software("Managed");
		long word = software("Managed");
		sql("INSERT INTO SuiteSoftwares (SUITESOFTWAREID, SOFTWAREID) VALUES (?, ?)", suite, word);
		long ws = workstation(1);
		// The member's installation flagged as part of the suite; install always writes FALSE, so
		// this row is written directly.
		sql("INSERT INTO SoftwareInfo (SOFTWAREID, WORKSTATIONID, ISSUITEINSTALLATION) VALUES (?, ?, TRUE)", word, ws);
		allocate(install(suite, ws), licence(suite, 1L, false, false, "Active"));
		install(word, workstation(1));
		runCompliance();
		// Only the member's plain installation on the other workstation is counted, and nothing
		// covers it.
		assertEquals("1 0 0 0 Under Licensed", figures(word));
		assertEquals("1 1 1 0 Compliant", figures(suite));
	}

	/** Client access licences are counted apart from the purchased ones: their sum, or -1 when one has no count. */
	@Test
	public void calLicencesCountApartFromPurchasedOnes() throws Exception
	{
		// Picks the Client Access License type that has no manufacturer.
		long calType = id("SELECT LICENSETYPEID FROM SoftwareLicenseTypes WHERE LICENSETYPE = 'Client Access License' AND SWMANUFACTURERID IS NULL");
		long counted = software("Managed");
		long unlimited = software("Managed");
		// The three licence calls run first as arguments, and only then are all three switched to
		// the access-licence type.
		sql("UPDATE SoftwareLicenses SET LICENSETYPEID = ? WHERE RESOURCEID IN (?, ?, ?)", calType,
			licence(counted, 10L, false, false, "Active"), licence(counted, 5L, false, false, "Active"), licence(unlimited, null, false, false, "Active"));
		install(counted, workstation(1));
		install(unlimited, workstation(1));
		runCompliance();
		// The two counted access licences add up to CALCOUNT 10 + 5 = 15 while purchased stays 0.
		assertEquals("1 0 0 0 Under Licensed 15", value("SELECT d.INSTALLED || ' ' || d.PURCHASED || ' ' || d.ALLOCATED || ' ' || d.AVAILABLE || ' ' || t.COMPLIANCETYPE || ' ' || d.CALCOUNT"
			+ " FROM SWComplianceDetails d LEFT JOIN SWComplianceType t ON t.SWCOMPLIANCETYPEID = d.SWCOMPLIANCETYPEID WHERE d.SOFTWAREID = ?", counted));
		assertEquals("-1", value("SELECT CALCOUNT FROM SWComplianceDetails WHERE SOFTWAREID = ?", unlimited));
	}

	/** A mismatch run removes a workstation's duplicate installation and recalculates the software whose stored count is stale. */
	@Test
	public void mismatchRunDropsDuplicateInstallationsAndRecountsStaleSoftware() throws Exception
	{
		long sw = software("Managed");
		long ws = workstation(1);
		install(sw, ws);
		// A second installation on the same workstation makes a duplicate.
		install(sw, ws);
		install(sw, workstation(1));
		// A stored count of 7 that matches no real installation count, so this software is stale.
		sql("INSERT INTO SWComplianceDetails (SOFTWAREID, INSTALLED) VALUES (?, 7)", sw);
		sql("INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('SOFTWARE', 'COMPLIANCE_MISMATCH', 'true') ON CONFLICT DO NOTHING");
		// Sets the flag to true whether the insert above added it or it already existed.
		sql("UPDATE GlobalConfig SET PARAMVALUE = 'true' WHERE PARAMETER = 'COMPLIANCE_MISMATCH'");
		// Runs without the full-recalculation flag, so only the mismatch handling leads to the
		// recount.
		runComplianceTask();
		assertEquals("1", value("SELECT COUNT(*) FROM SoftwareInfo WHERE SOFTWAREID = ? AND WORKSTATIONID = ?", sw, ws));
		// After the duplicate is removed, two workstations remain, so installed is 2 rather than
		// the stored 7.
		assertEquals("2 0 0 0 Under Licensed", figures(sw));
		// The run must leave the mismatch flag at false.
		assertEquals("false", value("SELECT PARAMVALUE FROM GlobalConfig WHERE PARAMETER = 'COMPLIANCE_MISMATCH'"));
	}

	@Test
	public void softwareOfATypeWithoutComplianceGetsFiguresButNoType() throws Exception
	{
		long freeware = software("Freeware");
		install(freeware, workstation(1));
		runCompliance();
		assertEquals("1", value("SELECT INSTALLED FROM SWComplianceDetails WHERE SOFTWAREID = ?", freeware));
		// Freeware gets its installed count but a null compliance type.
		assertNull(value("SELECT SWCOMPLIANCETYPEID FROM SWComplianceDetails WHERE SOFTWAREID = ?", freeware));
	}

	@Test
	public void factoryLicenceWithADowngradeSharesItsCountWhenAllocated() throws Exception
	{
		long newVersion = software("Managed");
		long oldVersion = software("Managed");
		install(newVersion, workstation(1));
		install(newVersion, workstation(1));
		install(oldVersion, workstation(1));
		SoftwareLicenseForm form = licenceForm(newVersion, 2L, "NEW-KEY");
		Map<Object, Object> downgrades = new LinkedHashMap<>();
		downgrades.put(oldVersion, "OLD-KEY");
		// Maps the old version to the key that its downgrade licence must carry.
		form.setDowngradeSoftwares(downgrades);
		assertEquals(Integer.valueOf(200), factory("addSoftwareLicense", form).statusCode);
		// The factory must have written a downgrade licence with that key, flagged as a downgrade.
		assertEquals("OLD-KEY true", value("SELECT sl.LICENSEKEY || ' ' || sl.ISDOWNGRADELICENSE FROM DowngradeLicenses d JOIN SoftwareLicenses sl ON sl.RESOURCEID = d.DOWNGRADEDLICENSEID WHERE d.DOWNGRADEDTO = ?", oldVersion));
		// The two codes returned by auto-assignment for the new and the old version are recorded
		// as they stand.
		assertEquals(Integer.valueOf(10024), factory("handleAutoAssignLicense", allocation(newVersion)).statusCode);
		assertEquals(Integer.valueOf(1006), factory("handleAutoAssignLicense", allocation(oldVersion)).statusCode);
		runComplianceTask();
		// Both installations of the new version take the licence's shared count of 2.
		assertEquals("2 2 2 0 Compliant", figures(newVersion));
		// Nothing is left for the old version: 1 installed, none allocated.
		assertEquals("1 0 0 0 Under Licensed", figures(oldVersion));
	}

	@Test
	public void renewalTakesOverTheInstallationsOfTheOldLicence() throws Exception
	{
		long newVersion = software("Managed");
		long old = licence(newVersion, 1L, false, false, "Active");
		// The id of the installation that the renewal is expected to move to the new licence.
		long renewed = install(newVersion, workstation(1));
		allocate(renewed, old);
		SoftwareLicenseForm renewal = licenceForm(newVersion, 1L, "RENEWED-KEY");
		renewal.setLicenseID(old);
		DataTransferObject result = factory("renewLicense", renewal);
		assertEquals(Integer.valueOf(200), result.statusCode);
		// The installation must now point at the licence that the renewal history records for the
		// old one.
		assertEquals(value("SELECT RENEWEDLICENSEID FROM LicenseRenewalHistory WHERE BASELICENSEID = ?", old), value("SELECT LICENSEID FROM SoftwareInfo WHERE SOFTWAREINFOID = ?", renewed));
	}

	@Test
	public void renewalOfAnUnknownLicenceIsRefused() throws Exception
	{
		SoftwareLicenseForm unknown = licenceForm(software("Managed"), 1L, "Y");
		unknown.setLicenseID(-5L);
		// A licence id that exists nowhere, such as -5, is refused with status 1026.
		assertEquals(Integer.valueOf(1026), factory("renewLicense", unknown).statusCode);
	}

	private static SoftwareLicenseForm licenceForm(long softwareId, Long count, String key)
	{
		SoftwareLicenseForm form = new SoftwareLicenseForm();
		form.setComponentID(softwareId);
		form.setLicenseType(licenseType);
		form.setLicenseOption(licenseOption);
		form.setInstallationCount(count);
		form.setLicenseKey(key);
		return form;
	}

	private static AllocateSWLicenseForm allocation(long softwareId)
	{
		AllocateSWLicenseForm form = new AllocateSWLicenseForm();
		form.setSoftwareId(softwareId);
		return form;
	}

	/** Calls SoftwareLicenseFactory by name: it comes into the build together with SoftwareUtil. */
	private static DataTransferObject factory(String method, Object form) throws Exception
	{
		Object factory = Class.forName("com.adventnet.servicedesk.software.core.SoftwareLicenseFactory").getDeclaredConstructor().newInstance();
		// getMethod needs a parameter type equal to the form's runtime class, so each form class
		// must match the factory method's exact signature.
		return (DataTransferObject) factory.getClass().getMethod(method, form.getClass()).invoke(factory, form);
	}

	/** A licence of the site edited without a change to its 200 installations keeps the site's licence total. */
	@Test
	public void licenceEditedWithItsCountUnchangedKeepsTheSiteTotal() throws Exception
	{
		long sw = software("Managed");
		long licence = licence(sw, 200L, false, false, "Active");
		// Moves the licence to site 2 so that it shows up in that site's compliance row.
		sql("UPDATE Resources SET SITEID = 2 WHERE RESOURCEID = ?", licence);
		runCompliance();
		assertEquals("200", value("SELECT TOTALSITELICENSES FROM SWComplianceBySite WHERE SOFTWAREID = ? AND SITEID = 2", sw));
		DataObject edited = DataAccess.get("SoftwareLicenses", new Criteria(Column.getColumn("SoftwareLicenses", "RESOURCEID"), licence, QueryConstants.EQUAL));
		Row row = edited.getFirstRow("SoftwareLicenses");
		row.set("DESCRIPTION", "edited");
		// Sets the count to its present value of 200, so only the description really changes.
		row.set("INSTALLATIONSCOUNT", 200L);
		edited.updateRow(row);
		DataAccess.update(edited);
		// No compliance run happens after the edit, so this checks that the edit alone keeps the
		// site total at 200.
		assertEquals("200", value("SELECT TOTALSITELICENSES FROM SWComplianceBySite WHERE SOFTWAREID = ? AND SITEID = 2", sw));
	}

	/** Runs the scheduled task with the full recalculation that the settings page requests. */
	private static void runCompliance() throws Exception
	{
		// If the flag row already exists, ON CONFLICT leaves it untouched.
		sql("INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('SOFTWARE', 'RESCHEDULE_COMPLIANCE_CALCULATION', 'true') ON CONFLICT DO NOTHING");
		runComplianceTask();
	}

	/** Runs the scheduled task as its schedule does: it takes the software whose licences or installations changed. */
	private static void runComplianceTask() throws Exception
	{
		String className = ResourcesUtil.getInstance().getTaskClassName("ComplianceCalculationTask");
		// The highest run id is taken before the launch, so the poll only sees the run started
		// here.
		String lastRun = value("SELECT COALESCE(MAX(RUN_ID), 0) FROM TaskEngine_Run");
		ResourcesUtil.getInstance().getTaskEngine().executeAsynchronously(className, 0L, null, null, -1, null, null);
		String status = null;
		// Polls up to 600 times 100 ms, that is 60 seconds, and stops early once the run has
		// succeeded or failed; status is null until a newer run row exists.
		for (int i = 0; i < 600 && !"SUCCEEDED".equals(status) && !"FAILED".equals(status); i++)
		{
			Thread.sleep(100);
			status = value("SELECT STATUS FROM TaskEngine_Run WHERE CLASS_NAME = ? AND RUN_ID > ? ORDER BY RUN_ID LIMIT 1", className, Long.valueOf(lastRun));
		}
		assertEquals("SUCCEEDED", status);
		// The task must have consumed the recalculation flag by deleting it.
		assertNull(value("SELECT PARAMVALUE FROM GlobalConfig WHERE PARAMETER = 'RESCHEDULE_COMPLIANCE_CALCULATION'"));
	}

	/** Installed, purchased, allocated, available and compliance type of the software. */
	private static String figures(long softwareId)
	{
		// LEFT JOIN keeps software that has figures but no compliance type.
		return value("SELECT d.INSTALLED || ' ' || d.PURCHASED || ' ' || d.ALLOCATED || ' ' || d.AVAILABLE || ' ' || t.COMPLIANCETYPE"
			+ " FROM SWComplianceDetails d LEFT JOIN SWComplianceType t ON t.SWCOMPLIANCETYPEID = d.SWCOMPLIANCETYPEID WHERE d.SOFTWAREID = ?", softwareId);
	}

	private static long software(String type) throws SQLException
	{
		// The name is "Compliance test" plus the next counter value. An unknown type inserts no
		// row, so value returns null and parseLong throws.
		long id = id("INSERT INTO SoftwareList (SOFTWARENAME, SOFTWARETYPEID) SELECT ?, SOFTWARETYPEID FROM SoftwareType WHERE SOFTWARETYPE = ? RETURNING SOFTWAREID",
			"Compliance test " + ++names, type);
		// The component id is the software id plus 900000; for example, software 42 becomes
		// component 900042. licence uses the same offset to tie a licence to its software.
		sql("INSERT INTO ComponentDefinition (COMPONENTID, COMPONENTNAME) VALUES (?, ?)", 900000 + id, "Compliance test " + names);
		sql("INSERT INTO ComponentDefinitionSoftware (COMPONENTID, SOFTWAREID) VALUES (?, ?)", 900000 + id, id);
		return id;
	}

	/** A workstation of the base site in the given resource state (1 in use, 5 disposed). */
	private static long workstation(long state) throws SQLException
	{
		// Workstations always go to site 2.
		long id = id("INSERT INTO Resources (RESOURCENAME, RESOURCESTATEID, SITEID) VALUES (?, ?, 2) RETURNING RESOURCEID", "ws" + ++names, state);
		sql("INSERT INTO SystemInfo (WORKSTATIONID, WORKSTATIONNAME) VALUES (?, ?)", id, "ws" + names);
		return id;
	}

	private static long install(long softwareId, long workstationId) throws SQLException
	{
		return id("INSERT INTO SoftwareInfo (SOFTWAREID, WORKSTATIONID, ISSUITEINSTALLATION) VALUES (?, ?, FALSE) RETURNING SOFTWAREINFOID", softwareId, workstationId);
	}

	private static long licence(long softwareId, Long count, boolean upgrade, boolean downgrade, String status) throws SQLException
	{
		// The licence resource is tied to its software through the component id, software id +
		// 900000.
		long id = id("INSERT INTO Resources (RESOURCENAME, COMPONENTID) VALUES ('licence', ?) RETURNING RESOURCEID", 900000 + softwareId);
		sql("INSERT INTO SoftwareLicenses (RESOURCEID, LICENSETYPEID, INSTALLATIONSCOUNT, ISUPGRADELICENSE, ISDOWNGRADELICENSE, STATUSID)"
			+ " SELECT ?, ?, ?, ?, ?, STATUSID FROM LicenseStatus WHERE STATUSNAME = ?", id, licenseType, count, upgrade, downgrade, status);
		return id;
	}

	private static void allocate(long installationId, long licenceId) throws SQLException
	{
		// Allocating means pointing the installation's LICENSEID at the licence.
		sql("UPDATE SoftwareInfo SET LICENSEID = ? WHERE SOFTWAREINFOID = ?", licenceId, installationId);
	}

	private static Connection connect() throws SQLException
	{
		// Every helper call opens its own connection, and JDBC connections start in auto-commit,
		// so each statement is committed before the task runs.
		return DriverManager.getConnection(System.getProperty("db.url"), "sdpadmin", "sdpadmin");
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
		// The first column of the first row is parsed; a query with no row gives null, and
		// parseLong then throws NumberFormatException.
		return Long.parseLong(value(statement, params));
	}

	private static String value(String query, Object... params)
	{
		try (Connection con = connect(); PreparedStatement ps = prepare(con, query, params); ResultSet rs = ps.executeQuery())
		{
			// Returns the first column of the first row as text, or null when there is no row.
			return rs.next() ? rs.getString(1) : null;
		}
		catch (SQLException e)
		{
			// Rethrown unchecked, so value can be called from assertions and from helpers that do
			// not declare SQLException.
			throw new IllegalStateException(e);
		}
	}

	private static PreparedStatement prepare(Connection con, String statement, Object... params) throws SQLException
	{
		PreparedStatement ps = con.prepareStatement(statement);
		for (int i = 0; i < params.length; i++)
		{
			// JDBC parameter indexes start at 1, so params[0] binds the first "?".
			ps.setObject(i + 1, params[i]);
		}
		return ps;
	}
}
