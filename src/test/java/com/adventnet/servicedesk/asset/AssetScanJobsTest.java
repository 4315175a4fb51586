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
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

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
