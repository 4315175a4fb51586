package com.adventnet.servicedesk.asset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.discovery.DiscoveryObject;
import com.adventnet.servicedesk.asset.discovery.NodeDiscovery;
import com.adventnet.servicedesk.test.SDTestServer;
import com.adventnet.servicedesk.utils.CoreDB;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

/** Asset scans and their bookkeeping, as the started program runs them. */
public class AssetScanJobsTest
{
	private static final long DAY = 24L * 60 * 60 * 1000;

	@BeforeClass
	public static void startProgram() throws Exception
	{
		SDTestServer.start();
	}

	private static Long asset(String name)
	{
		Long id = CoreDB.insert("INSERT INTO Resources (RESOURCENAME) VALUES (?) RETURNING RESOURCEID", name);
		CoreDB.update("INSERT INTO SystemInfo (WORKSTATIONID, WORKSTATIONNAME) VALUES (?, ?)", id, name);
		return id;
	}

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

	/** The task CleanupAuditRecords, run by its name: old audits go, each asset's latest stays. */
	@Test
	public void cleanupTaskDropsOldAuditsButEachLatest() throws Exception
	{
		long now = System.currentTimeMillis();
		Long a = asset("cleanup-a-" + now);
		Long b = asset("cleanup-b-" + now);
		String insert = "INSERT INTO AuditHistory (WORKSTATIONID, AUDITTIME, AUDITSTATUS) VALUES (?, ?, 'SUCCESS') RETURNING AUDITID";
		Long oldA = CoreDB.insert(insert, a, now - 200 * DAY);
		CoreDB.update("INSERT INTO AuditFailureInfo (AUDITID, ERRORCODE) VALUES (?, 1)", oldA);
		CoreDB.insert(insert, a, now - 100 * DAY);
		Long recentA = CoreDB.insert(insert, a, now - DAY);
		Long onlyB = CoreDB.insert(insert, b, now - 300 * DAY);

		Long lastRun = CoreDB.longValue("SELECT COALESCE(MAX(RUN_ID), 0) FROM TaskEngine_Run");
		ResourcesUtil.getInstance().getTaskEngine().executeAsynchronously(ResourcesUtil.getInstance().getTaskClassName("CleanupAuditRecords"), 0L, null, null, -1, new HashMap<>(), "Asset");
		long deadline = System.currentTimeMillis() + 20000;
		while (!"SUCCEEDED".equals(CoreDB.value("SELECT STATUS FROM TaskEngine_Run WHERE RUN_ID > ? AND CLASS_NAME LIKE '%CleanupAuditRecords'", lastRun)))
		{
			if (System.currentTimeMillis() > deadline)
			{
				fail("CleanupAuditRecords did not finish");
			}
			Thread.sleep(100);
		}
		assertEquals(java.util.Arrays.asList(recentA), CoreDB.column("SELECT AUDITID FROM AuditHistory WHERE WORKSTATIONID = ?", a));
		assertEquals("the only audit of an asset is kept", java.util.Arrays.asList(onlyB), CoreDB.column("SELECT AUDITID FROM AuditHistory WHERE WORKSTATIONID = ?", b));
		assertEquals(0L, (long) CoreDB.longValue("SELECT COUNT(*) FROM AuditFailureInfo WHERE AUDITID = ?", oldA));
	}

	/** The scan that ScanWorkstation and Scan now ask for: an asset that does not answer is audited as failed. */
	@Test
	public void scanOfUnreachableAssetIsAuditedAsFailed() throws Exception
	{
		Long id = asset("host-" + System.nanoTime() + ".invalid");
		expectScanError("ER_NO_RESPONSE_FOR_PING", id);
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
		CoreDB.update("INSERT INTO ExcludeDevice (DEVICENAME, EXCLUDEDTIME) VALUES (?, 0)", name.toUpperCase());
		expectScanError("ER_WS_EXCLUDED", excluded);

		Long state = CoreDB.insert("INSERT INTO ResourceState (STATEDESC, DISPLAYSTATE, ISSCANENABLED) VALUES ('Disposed', 'Disposed', FALSE) RETURNING RESOURCESTATEID");
		Long disposed = asset("disposed-" + System.nanoTime());
		CoreDB.update("UPDATE Resources SET RESOURCESTATEID = ? WHERE RESOURCEID = ?", state, disposed);
		expectScanError("ER_STATE_SCAN_DISABLED", disposed);

		expectScanError("ER_NO_DATA_EXISTS", -1L);
		assertEquals(0L, (long) CoreDB.longValue("SELECT COUNT(*) FROM AuditHistory WHERE WORKSTATIONID IN (?, ?)", excluded, disposed));
	}

	private static Document xml(String text) throws Exception
	{
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
	}

	/** A standalone audit document (ImportWindowsWS, ScannedXMLDataTask) becomes an asset, and a later one updates it. */
	@Test
	public void standaloneAuditDocumentAddsThenUpdatesItsAsset() throws Exception
	{
		String name = "pc-" + System.nanoTime();
		String doc = "<DocRoot><Computer_Info><Computer Name='" + name + "'/></Computer_Info><Hardware_Info><Computer Name='" + name
				+ "' ServiceTag='%s' Manufacturer='Maker' Model='M1'/></Hardware_Info></DocRoot>";
		DiscoveryObject first = new DiscoveryObject(name);
		assertNull(first.getDeviceId());
		NodeDiscovery.getInstance().scanDevice(first, xml(String.format(doc, "TAG-1")), null, null, "Standalone audit");
		assertNotNull(first.getAuditId());

		DiscoveryObject second = new DiscoveryObject(name);
		assertEquals(first.getDeviceId(), second.getDeviceId());
		NodeDiscovery.getInstance().scanDevice(second, xml(String.format(doc, "TAG-2")), null, null, "Standalone audit");
		assertEquals("TAG-2", CoreDB.value("SELECT SERVICETAG FROM SystemInfo WHERE WORKSTATIONID = ?", first.getDeviceId()));
		assertEquals(2L, (long) CoreDB.longValue("SELECT COUNT(*) FROM AuditHistory WHERE WORKSTATIONID = ? AND AUDITSTATUS = 'SUCCESS'", first.getDeviceId()));

		try
		{
			NodeDiscovery.getInstance().scanDevice(new DiscoveryObject((String) null), xml("<DocRoot><Hardware_Info/></DocRoot>"), null, null, "Standalone audit");
			fail("a document without a computer is refused");
		}
		catch (ServiceDeskException ex)
		{
			assertEquals("ER_PARSING_SCANNED_XML", ServiceDeskUtil.getInstance().getAdventNetErrorString(ex.getErrorCode()));
		}
	}
}
