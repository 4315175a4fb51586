/*
 * Checks that MDHSettings narrows queries to the helpdesk id held in MDHThreadLocal. It covers raw
 * SQL strings rewritten by updateHelpdeskCriteriaForReport and SelectQuery objects that
 * updateHelpdeskCriteria gives criteria. The class setup adds helpdesk 7 with one active and one
 * inactive portal user. Each test sets the thread's helpdesk before the MDHSettings call, and
 * clearThread removes it after every test so later tests on the thread do not inherit it.
 */
package com.calvodex.mdh;

import static org.junit.Assert.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.test.SDTestServer;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Queries written as SQL text see only the rows of the thread's helpdesk. */
public class MDHSettingsTest
{
	@BeforeClass
	public static void twoHelpdesks() throws Exception
	{
		SDTestServer.start();
		// ON CONFLICT DO NOTHING keeps the seed repeatable across runs that share the database.
		MDHDB.update("INSERT INTO HelpDeskDetails (ID, NAME, TYPE) VALUES (7, 'Facilities', 'Custom') ON CONFLICT DO NOTHING");
		MDHDB.update("INSERT INTO PortalUsers (USERID, HELPDESKID, STATUS) VALUES (1, 7, 'ACTIVE'), (2, 7, 'INACTIVE') ON CONFLICT DO NOTHING");
	}

	@After
	public void clearThread()
	{
		MDHThreadLocal.remove();
	}

	/**
	 * Runs the statement exactly as given, so callers pass it through MDHSettings first. Each row
	 * becomes "first column/second column", for example "ACTIVE/1".
	 */
	private static List<String> run(String sql) throws Exception
	{
		List<String> rows = new ArrayList<>();
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql))
		{
			while (rs.next())
			{
				rows.add(rs.getString(1) + "/" + rs.getString(2));
			}
		}
		return rows;
	}

	@Test
	public void reportSqlIsLimitedToTheThreadsHelpdeskInItsOuterQuery() throws Exception
	{
		// The subquery picks the user ids of helpdesk 7, but the outer query has no helpdesk
		// filter, so the thread's helpdesk alone decides which PortalUsers rows are counted.
		String perStatus = "select pu.STATUS, count(*) from PortalUsers pu LEFT JOIN AaaUser u ON u.USER_ID = pu.USERID"
			+ " where pu.USERID IN (select USERID from PortalUsers where HELPDESKID = 7) GROUP BY pu.STATUS ORDER BY pu.STATUS";
		MDHThreadLocal.setHelpdeskId(7L);
		// With helpdesk 7 on the thread the outer rows are the two seeded users, giving one ACTIVE
		// and one INACTIVE.
		assertEquals(List.of("ACTIVE/1", "INACTIVE/1"), run(MDHSettings.getInstance().updateHelpdeskCriteriaForReport(perStatus)));
		MDHThreadLocal.setHelpdeskId(1L);
		// With helpdesk 1 the outer filter keeps the helpdesk 1 rows of those same user ids
		// instead, and the test expects two of them, both ACTIVE.
		assertEquals(List.of("ACTIVE/2"), run(MDHSettings.getInstance().updateHelpdeskCriteriaForReport(perStatus)));

		String noWhere = "select HELPDESKID, count(*) from PortalUsers GROUP BY HELPDESKID";
		// The expected rows come from a hand-written WHERE on helpdesk 1, so the rewrite must add
		// a WHERE clause when the statement has none.
		List<String> ownHelpdesk = run("select HELPDESKID, count(*) from PortalUsers where HELPDESKID = 1 GROUP BY HELPDESKID");
		assertEquals(ownHelpdesk, run(MDHSettings.getInstance().updateHelpdeskCriteriaForReport(noWhere)));
		MDHThreadLocal.removeHelpdesk();
		// Compares the strings themselves: with no helpdesk set, the SQL comes back unchanged.
		assertEquals("no helpdesk on the thread: every helpdesk", noWhere, MDHSettings.getInstance().updateHelpdeskCriteriaForReport(noWhere));
	}

	@Test
	public void objectQueriesAreLimitedToTheThreadsHelpdesk() throws Exception
	{
		MDHThreadLocal.setHelpdeskId(7L);
		SelectQuery query = new SelectQueryImpl(Table.getTable("PortalUsers"));
		query.addSelectColumn(Column.getColumn("PortalUsers", "*"));
		// The return value is ignored and the same query object is run afterwards, so the criteria
		// must be added to the query in place.
		MDHSettings.getInstance().updateHelpdeskCriteria(query);
		DataObject dob = DataAccess.get(query);
		TreeSet<Long> helpdesks = new TreeSet<>();
		for (Iterator<?> it = dob.getRows("PortalUsers"); it.hasNext(); )
		{
			helpdesks.add(((Row) it.next()).getLong("HELPDESKID"));
		}
		// The TreeSet collapses repeats, so "[7]" means every returned row belongs to helpdesk 7.
		// The size check then confirms both seeded users came back.
		assertEquals("[7]", helpdesks.toString());
		assertEquals(2, dob.size("PortalUsers"));
	}
}
