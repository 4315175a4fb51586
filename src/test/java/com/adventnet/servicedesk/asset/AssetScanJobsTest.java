/*
 * Tests asset scanning and scan-job bookkeeping inside the started program by calling
 * NodeDiscovery, NetworkDiscoveryThread, SDPJobManager and the scheduled tasks directly, then
 * reading the results from the database through CoreDB. asset writes a Resources row and a
 * matching SystemInfo row with the same id, which is the form a scannable workstation takes here.
 * xml turns literal scan documents into DOM input for scanDevice. Every test works in one shared
 * database, so names and tokens carry System.nanoTime() to stay unique, and checks read only the
 * rows a test made itself.
 */
package com.adventnet.servicedesk.asset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.discovery.DiscoveryObject;
import com.adventnet.servicedesk.asset.discovery.NetworkDiscoveryThread;
import com.adventnet.servicedesk.asset.discovery.NodeDiscovery;
import com.adventnet.servicedesk.asset.discovery.ScanCountUpdater;
import com.adventnet.servicedesk.asset.task.ScheduleWorkstation;
import com.adventnet.servicedesk.asset.util.DiscoveryUtil;
import com.adventnet.servicedesk.test.SDTestServer;
import com.adventnet.servicedesk.utils.CoreDB;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.servicedesk.asset.task.SDPJobCleanUpTask;
import com.calvodex.servicedesk.asset.util.SDPJobManager;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

/** Asset scans and their bookkeeping, as the started program runs them. */
public class AssetScanJobsTest
{
	@BeforeClass
	public static void startProgram() throws Exception
	{
		SDTestServer.start();
	}

	/**
	 * The SystemInfo row reuses the new RESOURCEID as WORKSTATIONID, which ties the workstation
	 * name to the resource that scanDevice looks up by id.
	 */
	private static Long asset(String name)
	{
		Long id = CoreDB.insert("INSERT INTO Resources (RESOURCENAME) VALUES (?) RETURNING RESOURCEID", name);
		CoreDB.update("INSERT INTO SystemInfo (WORKSTATIONID, WORKSTATIONNAME) VALUES (?, ?)", id, name);
		return id;
	}

	/**
	 * Scans by id under the "Schedule scan" discovery type. fail throws an AssertionError, not a
	 * ServiceDeskException, so the catch never hides a scan that succeeded. The error code is
	 * turned back into its name before it is compared.
	 */
	private static void expectScanError(String errorName, Long workstationId) throws Exception
	{
		try
		{
			NodeDiscovery.getInstance().scanDevice(workstationId, null, null, "Schedule scan");
			fail("scan of " + workstationId + " should fail with " + errorName);
		}
		catch (ServiceDeskException ex)
		{
			assertEquals(errorName, ServiceDeskUtil.getInstance().getAdventNetErrorString(ex.getErrorCode()));
		}
	}

	/** The scan that ScanWorkstation and Scan now ask for: an asset that does not answer is audited as failed. */
	@Test
	public void scanOfUnreachableAssetIsAuditedAsFailed() throws Exception
	{
		// The reserved .invalid suffix never resolves, so the ping check must fail. The nanoTime
		// part keeps this host unique in the shared database.
		Long id = asset("host-" + System.nanoTime() + ".invalid");
		expectScanError("ER_NO_RESPONSE_FOR_PING", id);
		// get(0) takes the first joined audit row. If no failure audit was written, the test stops
		// here with an index error.
		Object[] audit = CoreDB.rows("SELECT h.AUDITSTATUS, f.ERRORCODE, t.TYPENAME FROM AuditHistory h JOIN AuditFailureInfo f ON f.AUDITID = h.AUDITID"
				+ " JOIN DiscoveryTypeConstants t ON t.TYPEID = h.DISCOVERYTYPEID WHERE h.WORKSTATIONID = ?", id).get(0);
		assertEquals("FAILED", audit[0]);
		assertEquals(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_RESPONSE_FOR_PING"), audit[1]);
		assertEquals("Schedule scan", audit[2]);
	}

	/** An excluded device, a state with scanning off and an unknown id are refused before any network check or audit. */
	@Test
	public void scanRefusesExcludedDisabledAndUnknownAssets() throws Exception
	{
		String name = "excluded-" + System.nanoTime();
		Long excluded = asset(name);
		// The excluded name is stored upper-cased while the asset keeps its lower-case name. For
		// example, excluded-123 is listed as EXCLUDED-123, so the exclusion check must match
		// without regard to case.
		CoreDB.update("INSERT INTO ExcludeDevice (DEVICENAME, EXCLUDEDTIME) VALUES (?, 0)", name.toUpperCase());
		expectScanError("ER_WS_EXCLUDED", excluded);

		Long state = CoreDB.insert("INSERT INTO ResourceState (STATEDESC, DISPLAYSTATE, ISSCANENABLED) VALUES ('Disposed', 'Disposed', FALSE) RETURNING RESOURCESTATEID");
		Long disposed = asset("disposed-" + System.nanoTime());
		CoreDB.update("UPDATE Resources SET RESOURCESTATEID = ? WHERE RESOURCEID = ?", state, disposed);
		expectScanError("ER_STATE_SCAN_DISABLED", disposed);

		// -1 matches no RESOURCEID, which exercises the missing-asset path.
		expectScanError("ER_NO_DATA_EXISTS", -1L);
		// Refused scans must leave no audit history for either asset, which shows the checks run
		// before any audit row is written.
		assertEquals(0L, (long) CoreDB.longValue("SELECT COUNT(*) FROM AuditHistory WHERE WORKSTATIONID IN (?, ?)", excluded, disposed));
	}

	private static Document xml(String text) throws Exception
	{
		// The text is encoded as UTF-8 bytes and parsed into a DOM document, the form scanDevice
		// takes for an uploaded scan.
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * A standalone audit document (ImportWindowsWS, ScannedXMLDataTask) updates the asset of its
	 * name; one of a new name would add an asset and is refused by the exhausted asset licence.
	 */
	@Test
	public void standaloneAuditDocumentUpdatesItsAssetAndMeetsTheLicenceForANewOne() throws Exception
	{
		String name = "pc-" + System.nanoTime();
		Long id = asset(name);
		// %<s reuses the previous argument. So String.format(doc, name, "TAG-1") writes the name
		// into both Computer elements and TAG-1 as the ServiceTag.
		String doc = "<DocRoot><Computer_Info><Computer Name='%s'/></Computer_Info><Hardware_Info><Computer Name='%<s' ServiceTag='%s' Manufacturer='Maker' Model='M1'/></Hardware_Info></DocRoot>";
		DiscoveryObject known = new DiscoveryObject(name);
		NodeDiscovery.getInstance().scanDevice(known, xml(String.format(doc, name, "TAG-1")), null, null, "Standalone audit");
		// The scan writes the resolved device id and the new audit id back into the
		// DiscoveryObject passed in.
		assertEquals(id, known.getDeviceId());
		assertNotNull(known.getAuditId());
		assertEquals("TAG-1", CoreDB.value("SELECT SERVICETAG FROM SystemInfo WHERE WORKSTATIONID = ?", id));

		String newName = "new-" + System.nanoTime();
		try
		{
			NodeDiscovery.getInstance().scanDevice(new DiscoveryObject(newName), xml(String.format(doc, newName, "TAG-" + newName)), null, null, "Standalone audit");
			fail("a new asset is refused by the licence");
		}
		catch (ServiceDeskException ex)
		{
			assertEquals("ER_LICENSE_WSCOUNT_VIOLATION", ServiceDeskUtil.getInstance().getAdventNetErrorString(ex.getErrorCode()));
		}
		// The refused document must not leave a partly created asset behind.
		assertEquals(0L, (long) CoreDB.longValue("SELECT COUNT(*) FROM Resources WHERE RESOURCENAME = ?", newName));

		try
		{
			// With a null name and no Computer_Info element, the document names no computer, so
			// parsing fails.
			NodeDiscovery.getInstance().scanDevice(new DiscoveryObject((String) null), xml("<DocRoot><Hardware_Info/></DocRoot>"), null, null, "Standalone audit");
			fail("a document without a computer is refused");
		}
		catch (ServiceDeskException ex)
		{
			assertEquals("ER_PARSING_SCANNED_XML", ServiceDeskUtil.getInstance().getAdventNetErrorString(ex.getErrorCode()));
		}
	}

	/**
	 * A Linux script document (OS_Category, the rpm package list) installs its packages on the
	 * computer; a Mac's (its command outputs in Hardware_Info) keeps its operating system and
	 * network adapter as MacDataCollectionUtil reads them.
	 */
	@Test
	public void linuxAndMacScriptDocumentsAreStored() throws Exception
	{
		String name = "lx-" + System.nanoTime();
		Long id = asset(name);
		// After the rpm -qa header, each package line reads name::version::release::summary. Only
		// the name and the second field end up as SOFTWARENAME and FILEVERSION.
		NodeDiscovery.getInstance().scanDevice(new DiscoveryObject(name), xml("<DocRoot><Computer_Info><Computer Name='" + name + "'/></Computer_Info>"
				+ "<OS_Category>\n<Value>Linux</Value></OS_Category><Installed_Softwares>\n<Value>rpm -qa\nbash-" + name + "::5.1.8::6.el9::shell\nopenssl-" + name + "::3.0.7::24.el9::tls\n</Value></Installed_Softwares></DocRoot>"),
				null, null, "Script scan");
		// ORDER BY 1 sorts the joined "name version" strings, so bash comes before openssl
		// whatever order they were stored in.
		assertEquals("bash-" + name + " 5.1.8, openssl-" + name + " 3.0.7", String.join(", ", CoreDB.<String>column("SELECT l.SOFTWARENAME || ' ' || i.FILEVERSION FROM SoftwareInfo i"
				+ " JOIN SoftwareList l ON l.SOFTWAREID = i.SOFTWAREID WHERE i.WORKSTATIONID = ? ORDER BY 1", id)));

		String mac = "mac-" + System.nanoTime();
		Long macId = asset(mac);
		// The Mac document holds raw command outputs. sw_vers supplies ProductName and
		// ProductVersion, and the ifconfig block supplies the inet address and the ether address.
		NodeDiscovery.getInstance().scanDevice(new DiscoveryObject(mac), xml("<DocRoot><Computer_Info><Computer Name='" + mac + "'/></Computer_Info><OS_Category>\n<Value>Darwin</Value></OS_Category>"
				+ "<Hardware_Info><Data><Cmd>sw_vers</Cmd><Out>ProductName: macOS\nProductVersion: 14.2\nBuildVersion: 23C64</Out></Data>"
				+ "<Data><Cmd>/sbin/ifconfig</Cmd><Out>en0: flags=8863\n\tether a4:83:e7:00:00:01\n\tinet 10.1.2.3 netmask 0xffffff00 broadcast 10.1.2.255</Out></Data></Hardware_Info></DocRoot>"),
				null, null, "Script scan");
		assertEquals("macOS 14.2", CoreDB.value("SELECT OSNAME || ' ' || VERSION FROM OsInfo WHERE WORKSTATIONID = ?", macId));
		assertEquals("10.1.2.3 a4:83:e7:00:00:01", CoreDB.value("SELECT IPADDRESS || ' ' || MACADDRESS FROM NetworkInfo WHERE WORKSTATIONID = ?", macId));
	}

	/** A network scan as DomainScanner starts it: each device counted once, as failed or excluded, and the run completed. */
	@Test
	public void networkScanCountsEachDeviceAndCompletesTheRun() throws Exception
	{
		String token = "NETWORK_SCAN_" + System.nanoTime();
		// Registers the run's token under the "Network scan" type. The returned id keys the
		// SDPJobsInfo rows checked at the end.
		Long tokenId = com.adventnet.servicedesk.asset.util.DiscoveryUtil.getInstance().registerAuditToken(token, NodeDiscovery.getInstance().getDiscoveryTypeConstant("Network scan"), "Network scan");
		String excluded = "skip-" + System.nanoTime();
		CoreDB.update("INSERT INTO ExcludeDevice (DEVICENAME, EXCLUDEDTIME) VALUES (?, 0)", excluded);
		final java.util.List<String> counts = new java.util.concurrent.CopyOnWriteArrayList<>();
		// The dynamic proxy stands in for the counter interface. It records each call as
		// method:arg0:arg1, for example upDateExcludedRequestCount:skip-5:false. The copy-on-write
		// list tolerates the scan thread writing while the test thread reads.
		ScanCountUpdater counter = (ScanCountUpdater) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ScanCountUpdater.class},
			(proxy, method, args) -> { counts.add(method.getName() + (args == null ? "" : ":" + args[0] + (args.length > 1 ? ":" + args[1] : ""))); return null; });

		// The first device cannot resolve and the second is on the exclusion list, so each goes
		// down a different counting path.
		Thread scan = new NetworkDiscoveryThread(new String[] {"gone-" + System.nanoTime() + ".invalid", excluded}, counter, token, null, null, 1L, null);
		scan.start();
		// Waits at most 30 seconds. If the thread is still running after that, the counts below
		// are checked as they stand.
		scan.join(30000);
		assertEquals(counts.toString(), 1, counts.stream().filter(c -> c.startsWith("upDateFailedRequestCount:gone-") && c.endsWith(":ER_NO_RESPONSE_FOR_PING")).count());
		assertEquals(counts.toString(), 1, counts.stream().filter(c -> c.equals("upDateExcludedRequestCount:" + excluded + ":false")).count());
		assertEquals("COMPLETED", com.calvodex.servicedesk.asset.util.SDPJobManager.getProgressByAuditToken(token));
		// Ordering by SDPJOBID expects the failed job to be created before the excluded one, the
		// same order as the devices in the array.
		assertEquals(java.util.Arrays.asList("FAILED", "SCAN_EXCLUDED"), CoreDB.column("SELECT CASE STATUSID WHEN 3 THEN 'FAILED' WHEN 4 THEN 'SCAN_EXCLUDED' ELSE 'OTHER' END FROM SDPJobsInfo WHERE AUDITTOKENID = ? ORDER BY SDPJOBID", tokenId));
	}

	/** Each device result of a run handed to the endpoint-management server ends that device's job, so the run completes. */
	@Test
	public void endpointManagerRunCompletesWhenEachDeviceReports() throws Exception
	{
		String token = "UEM_SCAN_" + System.nanoTime();
		Long tokenId = DiscoveryUtil.getInstance().registerAuditToken(token, NodeDiscovery.getInstance().getDiscoveryTypeConstant("Network scan"), "Network scan");
		// A nanoTime value serves as an endpoint-manager job id that no other run uses.
		long dcJob = System.nanoTime();
		// Opens one job per device under the token, each device mapped to its own number.
		new SDPJobManager().startJobInBulk(java.util.Map.of("uem-a", 71L, "uem-b", 72L), tokenId, dcJob);
		new SDPJobManager().completeJob(null, dcJob, "FAILED", null, "uem-a", null, 71L);
		new SDPJobManager().completeJob(null, dcJob, "FAILED", null, "uem-b", null, 72L);
		// The run reads COMPLETED only after the second device has reported.
		assertEquals("COMPLETED", SDPJobManager.getProgressByAuditToken(token));
	}

	/**
	 * The hourly scan-job clean-up fails the unfinished job of a run open past the scan timeout and
	 * closes that run; a run started just now stays open.
	 */
	@Test
	public void jobCleanUpClosesRunsPastTheScanTimeout() throws Exception
	{
		Long typeId = NodeDiscovery.getInstance().getDiscoveryTypeConstant("Network scan");
		// The old token starts 2 × 3600 × 1000 = 7,200,000 ms (two hours) ago, so the test relies
		// on the scan timeout being shorter than that.
		Long old = CoreDB.insert("INSERT INTO AuditTokens (AUDITTOKEN, SCANTYPEID, SCANSTARTTIME, DISCOVERY_STATUS) VALUES (?, ?, ?, 'IN_PROGRESS') RETURNING TOKENID",
				"OLD_" + System.nanoTime(), typeId, new Timestamp(System.currentTimeMillis() - 2 * 3600 * 1000L));
		Long recent = DiscoveryUtil.getInstance().registerAuditToken("RECENT_" + System.nanoTime(), typeId, "Network scan");
		Long ws = asset("127.0.0.1");
		// An unfinished job on the old run gives the clean-up task something to mark as failed.
		Long job = CoreDB.insert("INSERT INTO SDPJobsInfo (RESOURCEID, RESOURCENAME, AUDITTOKENID, DCJOBID, STATUSID) VALUES (?, '127.0.0.1', ?, ?, ?) RETURNING SDPJOBID",
				ws, old, System.nanoTime(), SDPJobManager.STATUS_IN_PROGRESS);

		new SDPJobCleanUpTask().executeTask(new TaskContext());
		assertEquals("COMPLETED", CoreDB.value("SELECT DISCOVERY_STATUS FROM AuditTokens WHERE TOKENID = ?", old));
		assertEquals("IN_PROGRESS", CoreDB.value("SELECT DISCOVERY_STATUS FROM AuditTokens WHERE TOKENID = ?", recent));
		assertEquals(SDPJobManager.getScanStatusId("FAILED"), (long) CoreDB.longValue("SELECT STATUSID FROM SDPJobsInfo WHERE SDPJOBID = ?", job));
	}

	/**
	 * The schedule scan (on in a fresh install) queues a scan of each IT asset scanned successfully
	 * before, whose audit recorded what triggered it (an unreachable one is audited as failed), logs
	 * the excluded ones and leaves out assets never scanned successfully and those the agent scans.
	 */
	@Test
	public void scheduleScanScansAssetsScannedBeforeAndLogsExcludedOnes() throws Exception
	{
		// a shipped IT product type (and its asset module of the same id)
		Long type = CoreDB.longValue("SELECT COMPONENTTYPEID FROM ComponentType WHERE INTERNALNAME = 'Room Sensor'");
		// Checks that the WorkstationSchedule task input holds the admin status the test relies on
		// before running the task.
		assertEquals(3L, (long) CoreDB.longValue("SELECT i.ADMIN_STATUS FROM Task_Input i JOIN Schedule s ON s.SCHEDULE_ID = i.SCHEDULE_ID WHERE s.SCHEDULE_NAME = 'WorkstationSchedule'"));
		Long trigger = CoreDB.longValue("SELECT TRIGGER_ID FROM OperationTrigger WHERE DISPLAY_NAME = 'Scan now'");
		String excludedName = "sched-skip-" + System.nanoTime();
		// The assets are, in order: [0] scanned before and unreachable, [1] excluded, [2] never
		// scanned successfully, [3] scanned by the agent.
		Long[] ids = new Long[4];
		String[] names = {"sched-" + System.nanoTime() + ".invalid", excludedName, "sched-never-" + System.nanoTime(), "sched-agent-" + System.nanoTime() + ".invalid"};
		for (int i = 0; i < 4; i++)
		{
			ids[i] = asset(names[i]);
			CoreDB.update("UPDATE Resources SET ENTITY_ID = ?, RESOURCESTATEID = 1 WHERE RESOURCEID = ?", type, ids[i]);
			// Only the excluded asset gets a prior successful trigger, "Scan now". Assets 0 and 3
			// get theirs from the scans that follow, and asset 2 keeps null.
			CoreDB.update("INSERT INTO AssetActivityField (RESOURCEID, LAST_SCAN_SUCCESS_TRIGGER_ID) VALUES (?, ?)", ids[i], i == 1 ? trigger : null);
		}
		// The document scan records "Standalone audit" as the asset's last successful trigger,
		// which makes the unreachable host a candidate for the schedule.
		NodeDiscovery.getInstance().scanDevice(new DiscoveryObject(names[0]), xml("<DocRoot><Computer_Info><Computer Name='" + names[0] + "'/></Computer_Info></DocRoot>"), null, null, "Standalone audit");
		assertEquals("Standalone audit", CoreDB.value("SELECT o.DISPLAY_NAME FROM AssetActivityField a JOIN OperationTrigger o ON o.TRIGGER_ID = a.LAST_SCAN_SUCCESS_TRIGGER_ID WHERE a.RESOURCEID = ?", ids[0]));
		NodeDiscovery.getInstance().scanDevice(new DiscoveryObject(names[3]), xml("<DocRoot><Computer_Info><Computer Name='" + names[3] + "'/></Computer_Info></DocRoot>"), null, null, "UEM Agent");
		// The exclusion is added only after asset 1 has its prior success recorded, so it stays a
		// candidate that must then be skipped and logged.
		CoreDB.update("INSERT INTO ExcludeDevice (DEVICENAME, EXCLUDEDTIME) VALUES (?, 0)", excludedName);
		try
		{
			new ScheduleWorkstation().executeTask(new TaskContext());
			String audit = "SELECT t.AUDITTOKEN FROM AuditHistory h JOIN AuditTokens t ON t.TOKENID = h.AUDITTOKENID JOIN DiscoveryTypeConstants d ON d.TYPEID = h.DISCOVERYTYPEID"
					+ " WHERE h.WORKSTATIONID = ? AND h.AUDITSTATUS = 'FAILED' AND d.TYPENAME = 'Schedule scan'";
			// The schedule queues its scans, so this polls up to 100 times at 100 ms, about ten
			// seconds, for the failed audit to appear.
			for (int i = 0; i < 100 && CoreDB.value(audit, ids[0]) == null; i++)
			{
				Thread.sleep(100);
			}
			// String.valueOf turns a missing token into "null", so the assertion fails instead of
			// throwing a NullPointerException.
			assertTrue(String.valueOf((String) CoreDB.value(audit, ids[0])).startsWith("SCHEDULE_SCAN_"));
			assertEquals(1L, (long) CoreDB.longValue("SELECT COUNT(*) FROM ErrorLog WHERE MESSAGE = ?", "Device excluded during schedule scan: " + excludedName));
			assertEquals(0L, (long) CoreDB.longValue("SELECT COUNT(*) FROM AuditHistory WHERE WORKSTATIONID IN (?, ?)", ids[1], ids[2]));
			assertEquals(0L, (long) CoreDB.longValue("SELECT COUNT(*) FROM AuditHistory WHERE WORKSTATIONID = ? AND AUDITSTATUS = 'FAILED'", ids[3]));
		}
		finally
		{
			// Runs even when an assertion fails, and removes these four assets' entity id so they
			// no longer carry the IT product type for later tests in the shared database.
			CoreDB.update("UPDATE Resources SET ENTITY_ID = NULL WHERE RESOURCEID IN (?, ?, ?, ?)", ids[0], ids[1], ids[2], ids[3]);
		}
	}
}
