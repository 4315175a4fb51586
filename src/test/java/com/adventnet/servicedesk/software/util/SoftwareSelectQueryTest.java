/*
 * Runs two SoftwareUtil queries against the live database after seeding the rows they join. One
 * test builds the software list query for a type and a name search and runs it through
 * DataAccessUtil. The other seeds two users who each own a workstation with the same software,
 * then asks for that software's users limited to one of them. Each test collects one column of the
 * returned rows into a list and compares its printed form.
 */
package com.adventnet.servicedesk.software.util;

import static org.junit.Assert.assertEquals;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.test.SDTestServer;
import com.adventnet.servicedesk.utils.CoreDB;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** The software list query of SoftwareUtil, run on the program's database. */
public class SoftwareSelectQueryTest
{
	@BeforeClass
	public static void startProgram() throws Exception
	{
		SDTestServer.start();
	}

	@Test
	public void searchKeepsTheSoftwareTypeFilter() throws Exception
	{
		// Type 1 is Managed and type 2 Prohibited in the seed.
		CoreDB.update("INSERT INTO SoftwareList (SOFTWARENAME, SOFTWARETYPEID) VALUES ('Typed search editor', 1), ('Typed search player', 2)");
		// Type 1 and the search text both apply: the type-2 player matches the text but must drop
		// out, so only the editor is left.
		DataObject result = DataAccessUtil.getInstance().get(new SoftwareUtil().getSoftwareSelectQuery(1L, "Typed search", null, null, null));
		List<Object> names = new ArrayList<>();
		for (Iterator<?> rows = result.getRows("SoftwareList"); rows.hasNext();)
		{
			names.add(((Row) rows.next()).get("SOFTWARENAME"));
		}
		// Comparing the list's printed form also checks that exactly one row came back.
		assertEquals("[Typed search editor]", names.toString());
	}

	@Test
	public void usersOfSoftwareAreOnlyTheGivenUsers() throws Exception
	{
		long software = CoreDB.insert("INSERT INTO SoftwareList (SOFTWARENAME) VALUES ('Notified editor') RETURNING SOFTWAREID");
		Long[] users = new Long[2];
		for (int i = 0; i < 2; i++)
		{
			// Each user gets AaaUser, SDUser and an active PortalUsers row, plus an owned
			// workstation with the software installed, so both users would qualify without the
			// third argument below.
			users[i] = CoreDB.insert("INSERT INTO AaaUser (FIRST_NAME) VALUES ('editor user') RETURNING USER_ID");
			CoreDB.update("INSERT INTO SDUser (USERID) VALUES (?)", users[i]);
			CoreDB.update("INSERT INTO PortalUsers (USERID, STATUS) VALUES (?, 'ACTIVE')", users[i]);
			long workstation = CoreDB.insert("INSERT INTO Resources (RESOURCENAME) VALUES ('editor workstation') RETURNING RESOURCEID");
			CoreDB.update("INSERT INTO SystemInfo (WORKSTATIONID, WORKSTATIONNAME) VALUES (?, 'editor workstation')", workstation);
			CoreDB.update("INSERT INTO ResourceOwner (RESOURCEID, USERID) VALUES (?, ?)", workstation, users[i]);
			CoreDB.update("INSERT INTO SoftwareInfo (SOFTWAREID, WORKSTATIONID) VALUES (?, ?)", software, workstation);
		}
		// The last argument narrows the result to the given user ids; the second user, equally
		// qualified, must be left out.
		DataObject result = new SoftwareUtil().getUsersOfSw(software, null, new Long[] {users[0]});
		List<Object> found = new ArrayList<>();
		for (Iterator<?> rows = result.getRows("AaaUser"); rows.hasNext();)
		{
			found.add(((Row) rows.next()).get("USER_ID"));
		}
		assertEquals("[" + users[0] + "]", found.toString());
	}
}
