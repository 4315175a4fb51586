package com.adventnet.servicedesk.asset.util;

import static org.junit.Assert.assertEquals;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.test.SDTestServer;
import com.adventnet.servicedesk.utils.CoreDB;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;

import org.junit.BeforeClass;
import org.junit.Test;

/** A remote server's scans exported to a zip and imported from it as distributed scans. */
public class ExportImportUtilTest
{
	@BeforeClass
	public static void startProgram() throws Exception
	{
		SDTestServer.start();
	}

	/** A host whose virtual machine was scanned as well is imported, the machine named after its own workstation. */
	@Test
	public void hostWithAScannedVirtualMachineIsImported() throws Exception
	{
		Long vm;
		Long host;
		// The workstations are exported 25 to a file; the host's machines travel in the host's file.
		do
		{
			vm = workstation("vm-" + System.nanoTime());
			host = workstation("host-" + System.nanoTime());
		}
		while (exportFile(vm) != exportFile(host));
		CoreDB.update("INSERT INTO VMInfo (WORKSTATIONID, HOSTID) VALUES (?, ?)", vm, host);

		exportAndImport();
		assertEquals("SUCCESS", CoreDB.value("SELECT h.AUDITSTATUS FROM AuditHistory h JOIN DiscoveryTypeConstants t ON t.TYPEID = h.DISCOVERYTYPEID"
				+ " WHERE h.WORKSTATIONID = ? AND t.TYPENAME = 'Distributed asset Scan'", host));
	}

	/** A workstation scanned before, so with a scan status of its own, is imported. */
	@Test
	public void workstationWithAScanStatusIsImported() throws Exception
	{
		Long pc = workstation("scanned-" + System.nanoTime());
		CoreDB.update("INSERT INTO AssetActivityField (RESOURCEID, SCAN_STATUS_ID) SELECT ?, STATUS_ID FROM OperationStatus WHERE NAME = 'COMPLETE'", pc);
		exportAndImport();
		assertEquals("SUCCESS", CoreDB.value("SELECT h.AUDITSTATUS FROM AuditHistory h JOIN DiscoveryTypeConstants t ON t.TYPEID = h.DISCOVERYTYPEID"
				+ " WHERE h.WORKSTATIONID = ? AND t.TYPENAME = 'Distributed asset Scan'", pc));
	}

	/** Exports this server's scans and imports the zip as the central server does with one it received. */
	private static void exportAndImport() throws Exception
	{
		String zip = ExportImportUtil.getInstance().exportDevices();
		Path remoteData = Paths.get(SDDataManager.getInstance().getRootDir(), "remotedata");
		Files.createDirectories(remoteData);
		Path received = Files.copy(Paths.get(SDDataManager.getInstance().getRootDir(), "exportimport", zip), remoteData.resolve(zip), StandardCopyOption.REPLACE_EXISTING);
		try
		{
			ExportImportUtil.getInstance().importDevices(received.toString(), "-1");
		}
		finally
		{
			Files.delete(received);
		}
	}

	private static Long workstation(String name) throws Exception
	{
		Long product = CoreDB.insert("INSERT INTO ComponentDefinition (COMPONENTNAME) VALUES (?) RETURNING COMPONENTID", "Model " + name);
		Long id = CoreDB.insert("INSERT INTO Resources (RESOURCENAME, COMPONENTID) VALUES (?, ?) RETURNING RESOURCEID", name, product);
		CoreDB.update("INSERT INTO SystemInfo (WORKSTATIONID, WORKSTATIONNAME) VALUES (?, ?)", id, name);
		return id;
	}

	/** The number of the export file the workstation goes into, in the order the export reads them. */
	private static int exportFile(Long workstationId) throws Exception
	{
		Iterator<?> rows = DataAccessUtil.getInstance().get("SystemInfo", (Criteria) null).getRows("SystemInfo");
		for (int index = 0; rows.hasNext(); index++)
		{
			if (workstationId.equals(((Row) rows.next()).get("WORKSTATIONID")))
			{
				return index / 25;
			}
		}
		throw new AssertionError("workstation " + workstationId + " is not exported");
	}
}
