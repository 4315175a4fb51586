/*
 * Seeds a workstation tied to a CI in site 4, installs one type-1 software on it, and asks the
 * repository for that software's installation details with type 2 excluded. It then checks that
 * the returned DataObject carries the workstation's Resources row and its CI row with the CI id
 * and site.
 */
package com.adventnet.servicedesk.software.repository;

import static org.junit.Assert.assertEquals;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.test.SDTestServer;
import com.adventnet.servicedesk.utils.CoreDB;

import org.junit.BeforeClass;
import org.junit.Test;

/** The software repository's queries, run on the program's database. */
public class SoftwareRepositoryTest
{
	@BeforeClass
	public static void startProgram() throws Exception
	{
		// Starts the program and its database once for the class, before the CoreDB inserts below
		// run.
		SDTestServer.start();
	}

	@Test
	public void installationDetailsGiveTheWorkstationsCIAndSite() throws Exception
	{
		long ci = CoreDB.insert("INSERT INTO CI (CINAME, SITEID) VALUES ('installed ws', 4) RETURNING CIID");
		// The workstation's Resources row points at the CI, so the details can reach the CI and
		// its site through it.
		long workstation = CoreDB.insert("INSERT INTO Resources (RESOURCENAME, CIID) VALUES ('installed ws', ?) RETURNING RESOURCEID", ci);
		CoreDB.update("INSERT INTO SystemInfo (WORKSTATIONID, WORKSTATIONNAME) VALUES (?, 'installed ws')", workstation);
		long software = CoreDB.insert("INSERT INTO SoftwareList (SOFTWARENAME, SOFTWARETYPEID) VALUES ('Installed editor', 1) RETURNING SOFTWAREID");
		CoreDB.update("INSERT INTO SoftwareInfo (SOFTWAREID, WORKSTATIONID) VALUES (?, ?)", software, workstation);
		// Type 2 (Prohibited) is excluded; the software is type 1.
		DataObject result = new SoftwareRepository().getSoftwareInstallationDetails(new Long[] { software }, 2L);
		assertEquals("installed ws", result.getFirstRow("Resources").get("RESOURCENAME"));
		Row ciRow = result.getFirstRow("CI");
		// Joining the CI id and the site into one string checks both in a single assertion; for a
		// CI id of 17 the expected text is "17 4".
		assertEquals(ci + " 4", ciRow.get("CIID") + " " + ciRow.get("SITEID"));
	}
}
